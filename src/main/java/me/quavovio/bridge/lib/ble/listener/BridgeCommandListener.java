/*
 * Callback for a command's packets: either they all arrived or parsing failed.
 */
package me.quavovio.bridge.lib.ble.listener;

import java.nio.ByteBuffer;

public interface BridgeCommandListener {
  /**
   * パーサーでエラーが出たときに呼ばれる。
   */
  void onParseError();

  /**
   * コマンドの全パケットが送られてきたときに呼ばれる。
   */
  void onReceivedAllPacket(ByteBuffer byteBuffer);

}
