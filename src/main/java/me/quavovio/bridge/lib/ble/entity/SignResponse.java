/*
 * Decodes the signature response: up to 256 signature bytes follow the five-byte header, and the
 * signature can be read back as unwrapped Base64.
 */
package me.quavovio.bridge.lib.ble.entity;

import android.util.Base64;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 署名 のテキストレスポンス。
 */
public class SignResponse extends BaseDataTxResponse implements Serializable {
  /** SerialVersionUID **/
  private static final long serialVersionUID = 7454528310543401210L;
  public SignResponse(ByteBuffer buff) {
    super(buff);
    // The signature array is already allocated here, because field initializers run right after
    // super returns. A short buffer leaves the trailing bytes zero.
    for (int i = 0; buff.hasRemaining() && i < LEN_SIGNATURE; i++) {
      signature[i] = buff.get();
    }
  }

  private static final int LEN_SIGNATURE = 256;

  public final byte[] signature = new byte[LEN_SIGNATURE];

  public String signatureBase64() {
    // NO_WRAP yields a single line with no line breaks.
    return Base64.encodeToString(signature, Base64.NO_WRAP);
  }

}
