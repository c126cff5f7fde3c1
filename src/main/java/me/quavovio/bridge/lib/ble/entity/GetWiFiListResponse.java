/*
 * Decodes the Wi-Fi access point list response. After the base class reads the five-byte header,
 * the rest of the buffer is split into fixed 35-byte records, one per access point. Each WiFiAp
 * copies its raw fields in order: SSID, security type, RSSI, connection state. The getters convert
 * those bytes on demand into a string or signed integers.
 */
package me.quavovio.bridge.lib.ble.entity;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi APリスト 取得 のテキストレスポンス。
 */
public class GetWiFiListResponse extends BaseDataTxResponse implements Serializable {
  /** SerialVersionUID **/
  private static final long serialVersionUID = 6450846933413557430L;

  /** Wi-Fi APリスト **/
  public final List<WiFiAp> wifiApList;

  public GetWiFiListResponse(ByteBuffer buff) {
    super(buff);
    wifiApList = new ArrayList<>();
    // 35 is one record: 32 SSID bytes plus one byte each for security type, RSSI and connection
    // state. A trailing fragment shorter than 35 bytes is left unread, and an empty body gives an
    // empty list.
    while (35 <= buff.remaining()) {
      // Each constructor call consumes exactly 35 bytes here, because the loop has already checked
      // that much remains.
      WiFiAp wifiAp = new WiFiAp(buff);
      wifiApList.add(wifiAp);
    }
  }

  /**
   * Wi-Fi AP
   */
  public static class WiFiAp implements Serializable {
    /** SerialVersionUID **/
    private static final long serialVersionUID = 4841656392844843823L;
    /** Wi-Fi SSID長さ **/
    private static final int LEN_SSID = 32;
    /** Wi-Fiの暗号化方式の長さ **/
    private static final int LEN_SECURITY_TYPE = 1;
    /** Wi-Fi RSSIの長さ **/
    private static final int LEN_RSSI = 1;
    /** Wi-Fi Connection Stateの長さ **/
    private static final int LEN_CONNECTION_STATE = 1;

    /** Wi-Fi SSID **/
    private byte[] ssid;
    /** Wi-Fi の 暗号化方式 **/
    private byte[] securityType;
    /** Wi-Fi RSSI **/
    private byte[] rssi;
    /** Wi-Fi Connection State**/
    private byte[] connectionState;

    /**
     * The read order matches the record layout, and each read continues from where the previous
     * one left the buffer position.
     */
    public WiFiAp(ByteBuffer buff) {
      readSSID(buff);
      readSecurityType(buff);
      readRSSI(buff);
      readConnectionState(buff);
    }

    /**
     * SSIDをByteBufferから読み込む。
     *
     * @param buff ByteBufferのデータ
     */
    public void readSSID(ByteBuffer buff) {
      ssid = new byte[LEN_SSID];
      // If the buffer ends early, the remaining SSID bytes stay zero, which getSSID treats as the
      // end of the name.
      for (int i = 0; buff.hasRemaining() && i < LEN_SSID; i++) {
        ssid[i] = buff.get();
      }
    }

    /**
     * Security TypeをByteBufferから読み込む。
     *
     * @param buff ByteBufferのデータ
     */
    public void readSecurityType(ByteBuffer buff) {
      securityType = new byte[LEN_SECURITY_TYPE];
      for (int i = 0; buff.hasRemaining() && i < LEN_SECURITY_TYPE; i++) {
        securityType[i] = buff.get();
      }
    }

    /**
     * RSSIをByteBufferから読み込む。
     *
     * @param buff ByteBufferのデータ
     */
    public void readRSSI(ByteBuffer buff) {
      rssi = new byte[LEN_RSSI];
      for (int i = 0; buff.hasRemaining() && i < LEN_RSSI; i++) {
        rssi[i] = buff.get();
      }
    }

    /**
     * Connected byteをByteBufferから読み込む。
     *
     * @param buff ByteBufferのデータ
     */
    public void readConnectionState(ByteBuffer buff) {
      connectionState = new byte[LEN_CONNECTION_STATE];
      for (int i = 0; buff.hasRemaining() && i < LEN_CONNECTION_STATE; i++) {
        connectionState[i] = buff.get();
      }
    }

    /**
     * Wi-Fi SSIDを読み込む。
     *
     * @return SSID
     */
    public String getSSID() {
      ByteBuffer buff = ByteBuffer.wrap(ssid).order(ByteOrder.LITTLE_ENDIAN);
      while (buff.hasRemaining()) {
        // The first zero byte ends the SSID; stepping back one places the position on it, so the
        // flip in toString drops it and everything after it. A full 32-byte SSID with no zero is
        // returned whole.
        if (buff.get() == 0x00) {
          ((Buffer) buff).position(buff.position() - 1);
          break;
        }
      }
      return toString(buff);
    }

    /**
     * Security Typeを読み込む。
     *
     * @return Security Type
     */
    public int getSecurityType() {
      // BigInteger reads the single byte as signed two's complement, so 0x7F gives 127 and 0xFF
      // gives -1.
      BigInteger bigInt = new BigInteger(securityType);
      return bigInt.intValue();
    }

    /**
     * RSSIを読み込む。
     *
     * @return RSSI
     */
    public int getRSSI() {
      // Signed conversion suits negative readings; a byte of 0xC4 becomes -60.
      BigInteger bigInt = new BigInteger(rssi);
      return bigInt.intValue();
    }

    /**
     * ConnectionStateを読み込む。
     *
     * @return connectionState
     */
    public int getConnectionState() {
      BigInteger bigInt = new BigInteger(connectionState);
      return bigInt.intValue();
    }

    public String toString(ByteBuffer buff) {
      ((Buffer) buff).flip();
      byte[] byteArray = new byte[buff.remaining()];
      buff.get(byteArray);
      // Uses the platform default charset.
      return new String(byteArray);
    }
  }
}
