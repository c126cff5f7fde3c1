/*
 * Decodes the Wi-Fi setting response: the five-byte header from the base class, followed by a
 * single connection result byte that is returned as a signed integer.
 */
package me.quavovio.bridge.lib.ble.entity;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Wi-Fi 設定 のテキストレスポンス。
 */
public class SetWiFiResponse extends BaseDataTxResponse implements Serializable {
  /** SerialVersionUID **/
  private static final long serialVersionUID = 7454528310543401210L;

  /** (Wi-Fi)接続結果 長さ **/
  private static final int LEN_WIFI_CONNECTION_RESULT = 1;

  /** (Wi-Fi)接続結果 **/
  private byte[] wifiConnectionResult;

  public SetWiFiResponse(ByteBuffer buff) {
    super(buff);
    // Reads after super, so this is the sixth byte of the buffer.
    readWiFiConnectionResult(buff);
  }

  /**
   * (Wi-Fi)接続結果をByteBufferから読み込む。
   *
   * @param buff ByteBufferのデータ
   */
  public void readWiFiConnectionResult(ByteBuffer buff) {
    wifiConnectionResult = new byte[LEN_WIFI_CONNECTION_RESULT];
    // If the buffer is already exhausted, the byte stays zero and the result reads as 0.
    for (int i = 0; buff.hasRemaining() && i < LEN_WIFI_CONNECTION_RESULT; i++) {
      wifiConnectionResult[i] = buff.get();
    }
  }

  /**
   * (Wi-Fi)接続結果を取得する。
   *
   * @return (Wi-Fi)接続結果
   */
  public int getWiFiConnectionResult() {
    // The byte is signed, so 0xFF yields -1 and 0x01 yields 1.
    return new BigInteger(wifiConnectionResult).intValue();
  }
}
