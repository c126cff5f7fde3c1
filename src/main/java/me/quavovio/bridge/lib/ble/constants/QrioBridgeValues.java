/*
 * Holds codes exchanged with the bridge: Wi-Fi security types passed to createSetWiFiCommand and
 * result codes for a Wi-Fi connection attempt.
 */
package me.quavovio.bridge.lib.ble.constants;

/**
 * QRIO bridge constants.
 */

public class QrioBridgeValues {

    /**
     * All fit in one byte, since createSetWiFiCommand casts its securityType argument to byte.
     */
    public static final class SecurityType {
        public static final int NONE = 0x00;
        public static final int WEP_OPEN = 0x01;
        public static final int WEP_SHAREDKEY = 0x02;
        public static final int WPA_PSK = 0x03;
        public static final int WPA2_PSK = 0x04;
        public static final int WPA_WPA2_MIXED = 0x05;
    }

    public static final class WiFiConnectionResult {
        public static final byte CONNECTED = 0x00;
        public static final byte WIFI_PASSWORD_INVALID = 0x01;
        public static final byte WIFI_NOT_FOUND = 0x02;
        public static final byte INTERNET_CONNECTION_ERROR = 0x03;
    }
}
