/*
 * Firmware update response that carries only the common header: a two-byte little-endian payload
 * size and one byte each for category, use case and error code.
 */
package me.quavovio.bridge.lib.ble.entity;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * (FW) 更新 のテキストレスポンス。
 */
public class FwUpdateResponse extends BaseDataTxResponse implements Serializable {
  /** SerialVersionUID **/
  private static final long serialVersionUID = 7454528310549401210L;
  public FwUpdateResponse(ByteBuffer buff) {
    super(buff);
  }
}
