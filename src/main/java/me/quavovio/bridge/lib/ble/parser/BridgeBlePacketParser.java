/*
 * Groups the parsers for notify packets from the bridge. Each parser is a BridgeCommandListener:
 * when all the packets of a command have been collected into one ByteBuffer, onReceivedAllPacket
 * rewinds it, builds the matching response entity with parse, and hands the result to
 * onParserResult. The concrete parsers only construct their entity and log its fields. Failures
 * arrive through onParseError, which each parser logs as an error.
 */
package me.quavovio.bridge.lib.ble.parser;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import me.quavovio.bridge.lib.ble.entity.FwUpdateResponse;
import me.quavovio.bridge.lib.ble.entity.GetAppIdResponse;
import me.quavovio.bridge.lib.ble.entity.GetWiFiListResponse;
import me.quavovio.bridge.lib.ble.entity.SetWiFiResponse;
import me.quavovio.bridge.lib.ble.entity.SignResponse;
import me.quavovio.bridge.lib.ble.listener.BridgeCommandListener;
import me.quavovio.bridge.lib.util.BridgeLog;

/**
 * BridgeBleControl パケットのパーサー群の集まりです
 *
 */
public class BridgeBlePacketParser {

  /**
   * BLE Notify Packet パーサー群
   */
  public static class Notify {

    /**
     * パケットのパーサーを抽象化した抽象クラスです
     *
     * @param <FmParserResult> パースした結果のクラスの型です
     */
    public static abstract class AbstractParser<FmParserResult> implements BridgeCommandListener {
      /**
       * Implementations must read from the buffer's current position. The entity constructors
       * consume the five-byte header first and then the body.
       */
      public abstract FmParserResult parse(ByteBuffer buffer);

      /**
       * Receives the value that parse returned for the same buffer.
       */
      public abstract void onParserResult(FmParserResult result);

      /**
       * Final so every parser keeps the same flip, parse, report order.
       */
      @Override
      public final void onReceivedAllPacket(ByteBuffer buffer) {
        // 読み込みカーソルを先頭に移動
        ((Buffer) buffer).flip();
        // The flip assumes the caller left the position just past the last written byte; after it,
        // the position is 0 and the limit is the data length. A buffer that was already flipped
        // would end up with a limit of zero and read nothing.
        final FmParserResult result = parse(buffer);
        // Runs on the same thread right after parse; an exception thrown inside parse skips this
        // call.
        onParserResult(result);
      }
    }


    /** Get App ID パーサー */
    public static class GetAppIdParser extends AbstractParser<GetAppIdResponse> {
      @Override
      public GetAppIdResponse parse(ByteBuffer buffer) {
        return new GetAppIdResponse(buffer);
      }

      @Override
      public void onParserResult(GetAppIdResponse result) {
        // Only the header values are logged; the App ID string is available through getAppId.
        BridgeLog.d(this.getClass().getSimpleName() + " Payload Size:=" + Integer.toString(result.payloadSize));
        BridgeLog.d(this.getClass().getSimpleName() + " Error Code:=" + Integer.toString(result.errorCode));
      }

      @Override
      public void onParseError() {
        BridgeLog.e("SetupUseCase_GetAppId parse error.");
      }
    }


    /** Wi-Fi AP リスト 取得　パーサー */
    public static class GetWiFiListParser extends AbstractParser<GetWiFiListResponse> {
      @Override
      public GetWiFiListResponse parse(ByteBuffer buffer) {
        return new GetWiFiListResponse(buffer);
      }

      @Override
      public void onParserResult(GetWiFiListResponse result) {
        // Logs the four header fields first, then the fields of each access point.
        BridgeLog.d(this.getClass().getSimpleName() + " Payload Size:=" + Integer.toString(result.payloadSize));
        BridgeLog.d(this.getClass().getSimpleName() + " Error Code:=" + Integer.toString(result.errorCode));
        BridgeLog.d(this.getClass().getSimpleName() + " Category ID:=" + Integer.toString(result.categoryId));
        BridgeLog.d(this.getClass().getSimpleName() + " Use Case ID:=" + Integer.toString(result.useCaseId));

        // An empty list logs only the header, for example when the body was shorter than one
        // 35-byte record.
        for (GetWiFiListResponse.WiFiAp wiFiAp : result.wifiApList) {
          BridgeLog.d(this.getClass().getSimpleName() + " SSID:=" + wiFiAp.getSSID());
          BridgeLog.d(this.getClass().getSimpleName() + " Security Type:=" + Integer.toString(wiFiAp.getSecurityType()));
          BridgeLog.d(this.getClass().getSimpleName() + " RSSI:=" + Integer.toString(wiFiAp.getRSSI()));
          BridgeLog.d(this.getClass().getSimpleName() + " Connection State:=" + Integer.toString(wiFiAp.getConnectionState()));
        }
      }

      @Override
      public void onParseError() {
        BridgeLog.e("SetupUseCase_GetWiFiList parse error.");
      }
    }


    /** Wi-Fi AP 設定　パーサー */
    public static class SetWiFiParser extends AbstractParser<SetWiFiResponse> {
      @Override
      public SetWiFiResponse parse(ByteBuffer buffer) {
        return new SetWiFiResponse(buffer);
      }

      @Override
      public void onParserResult(SetWiFiResponse result) {
        BridgeLog.d(this.getClass().getSimpleName() + " Payload Size:=" + Integer.toString(result.payloadSize));
        BridgeLog.d(this.getClass().getSimpleName() + " Error Code:=" + Integer.toString(result.errorCode));
        // Prints the signed connection result byte, so 0xFF appears as -1.
        BridgeLog.d(this.getClass().getSimpleName() + " Wi-Fi Connection Result:=" + Integer.toString(result.getWiFiConnectionResult()));
      }

      @Override
      public void onParseError() {
        BridgeLog.e("SetupUseCase_SetWiFi parse error.");
      }
    }


    /** 署名 (Signature) パーサー */
    public static class SignParser extends AbstractParser<SignResponse> {
      @Override
      public SignResponse parse(ByteBuffer buffer) {
        // The signature bytes stay in the entity; nothing beyond the header is logged.
        return new SignResponse(buffer);
      }

      @Override
      public void onParserResult(SignResponse result) {
        BridgeLog.d(this.getClass().getSimpleName() + " Payload Size:=" + Integer.toString(result.payloadSize));
        BridgeLog.d(this.getClass().getSimpleName() + " Error Code:=" + Integer.toString(result.errorCode));
      }

      @Override
      public void onParseError() {
        BridgeLog.e("SetupUseCase_SetWiFi parse error.");
      }
    }


    /** (FW) 更新 パーサー */
    public static class FwUpdateParser extends AbstractParser<FwUpdateResponse> {
      @Override
      public FwUpdateResponse parse(ByteBuffer buffer) {
        // This entity has no body, so parsing reads only the five-byte header.
        return new FwUpdateResponse(buffer);
      }

      @Override
      public void onParserResult(FwUpdateResponse result) {
        BridgeLog.d(this.getClass().getSimpleName() + " Payload Size:=" + Integer.toString(result.payloadSize));
        BridgeLog.d(this.getClass().getSimpleName() + " Error Code:=" + Integer.toString(result.errorCode));
      }

      @Override
      public void onParseError() {
        // Only logs; no other state is changed on a parse failure.
        BridgeLog.e("SetupUseCase_FwUpdate parse error.");
      }
    }



  }
}
