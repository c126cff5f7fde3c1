package me.quavovio.bridge.lib.ble.entity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 基本のテキストレスポンス。<br>
 * 各テキストレスポンスは、このクラスを継承する。
 */
public class BaseDataTxResponse {
  /** ペイロードサイズ **/
  public int payloadSize;
  /** 機能カテゴリID **/
  public int categoryId;
  /** ユースケースID **/
  public int useCaseId;
  /** エラーコード **/
  public int errorCode;

  /**
   * コンストラクタ。<br>
   * ByteBufferのデータから自分自身のフィールドを設定する。
   * 
   * @param buff ByteBufferのデータ
   */
  public BaseDataTxResponse(ByteBuffer buff) {
    // Header is read in wire order: 2-byte payload size, then one byte each for category, use case
    // and error code; reordering these calls shifts every later field.
    readPayloadSize(buff);
    readCategoryId(buff);
    readUseCaseId(buff);
    readErrorCode(buff);
  }

  /**
   * ペイロードサイズをByteBufferから読み込む。<br>
   * 読み込みは、リトルエンディアンで行う。<br>
   * Declare {@link #payloadSize}.
   *
   * @param buff ByteBufferのデータ
   */
  public void readPayloadSize(ByteBuffer buff) {
    // Two bytes are copied out so the shared buffer's own byte order is left untouched.
    ByteBuffer payloadBuff = ByteBuffer.wrap(new byte[]{buff.get(), buff.get()});
    payloadBuff.order(ByteOrder.LITTLE_ENDIAN);
    // getShort is signed, so a size above 32767 becomes negative, e.g. bytes 0x00 0x80 give
    // -32768.
    payloadSize = payloadBuff.getShort();
  }

  /**
   * 機能カテゴリIDをByteBufferから読み込む。
   *
   * @param buff ByteBufferのデータ
   */
  public void readCategoryId(ByteBuffer buff) {
    // buff.get() is a signed byte, so values 0x80 and up become negative ints.
    categoryId = buff.get();
  }

  /**
   * ユースケースIDをByteBufferから読み込む。
   *
   * @param buff ByteBufferのデータ
   */
  public void readUseCaseId(ByteBuffer buff) {
    useCaseId = buff.get();
  }

  /**
   * エラーコードをByteBufferから読み込む。
   *
   * @param buff ByteBufferのデータ
   */
  public void readErrorCode(ByteBuffer buff) {
    errorCode = buff.get();
  }
}
