/*
 * Decodes the App ID response: the base class reads the five-byte header, then up to eight App ID
 * bytes follow, and getAppId turns them into a string cut at the first zero byte.
 */
package me.quavovio.bridge.lib.ble.entity;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * App ID取得 のテキストレスポンス。
 */
public class GetAppIdResponse extends BaseDataTxResponse implements Serializable {
  /** SerialVersionUID **/
  private static final long serialVersionUID = 6450846933413559430L;

  /** App ID 長さ **/
  private static final int LEN_APP_ID = 8;

  /** App ID **/
  private byte[] appId;

  public GetAppIdResponse(ByteBuffer buff) {
    super(buff);
    // Runs after super so the App ID read starts right after the header.
    readAppId(buff);
  }

  /**
   * App IDをByteBufferから読み込む。
   *
   * @param buff ByteBufferのデータ
   */
  private void readAppId(ByteBuffer buff) {
    appId = new byte[LEN_APP_ID];
    // Stops early if the buffer runs out, leaving the unread slots zero, so getAppId ends the
    // string there.
    for (int i = 0; buff.hasRemaining() && i < LEN_APP_ID; i++) {
      appId[i] = buff.get();
    }
  }
  /**
   * App IDを取得する。
   *
   * @return App ID
   */
  public String getAppId() {
    ByteBuffer buff = ByteBuffer.wrap(appId).order(ByteOrder.LITTLE_ENDIAN);
    while (buff.hasRemaining()) {
      // On a zero byte, step back so the position rests on it; for bytes A, B, 0 the position
      // becomes 2 and the flip keeps two bytes.
      if (buff.get() == (byte) 0x00) {
        ((Buffer) buff).position(buff.position() - 1);
        break;
      }
    }
    return toString(buff);
  }
  private String toString(ByteBuffer buff) {
    ((Buffer) buff).flip();
    byte[] byteArray = new byte[buff.remaining()];
    buff.get(byteArray);
    // Decodes with the platform default charset.
    return new String(byteArray);
  }
}
