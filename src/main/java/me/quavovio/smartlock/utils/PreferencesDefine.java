/*
 * Holds the shared preferences file name plus the key strings and stored values the app uses with
 * it; as interface fields they are all implicitly public static final constants.
 */
package me.quavovio.smartlock.utils;

public interface PreferencesDefine {

    /**
     * LogReadUtil also writes per-lock log ID markers into this file with the bare lock ID as key,
     * so no key here should equal a lock ID.
     */
    String PREFERENCES_NAME = "preference";

    String KEY_WIDGET_E_KEY_PREFIX = "WIDGET_E_KEY#";

    String KEY_FW_VERSION_DESCRIPTION = "Description";
    String KEY_FW_VERSION_BINARY_URI = "FWVersionBinaryUri";
    String KEY_FW_VERSION_DU = "FWVersionDU";
    String KEY_LOCK_DESIGN = "LockDesign";
    /**
     * These keys carry no type, so readers and writers must agree on int, long or boolean, because
     * SharedPreferences throws ClassCastException when a stored value has a different type.
     */
    String KEY_SMART_ENTRY_REQUEST_RETRY_COUNT = "SmartEntryRequestRetryCount";
    String KEY_SMART_ENTRY_REQUEST_TIMEOUT = "SmartEntryRequestTimeout";
    String KEY_SMART_ENTRY_CONNECT_RETRY_COUNT = "SmartEntryConnectRetryCount";
    String KEY_SMART_ENTRY_CONNECT_TIMEOUT = "SmartEntryConnectTimeout";
    String KEY_SMART_ENTRY_BEACON_SCAN_PERIOD = "SmartEntryBeaconScanPeriod";
    String KEY_SMART_ENTRY_BEACON_BETWEEN_SCAN_PERIOD = "SmartEntryBeaconBetweenScanPeriod";
    String KEY_SMART_ENTRY_BEACON_IS_BEACON_OPEN_ONLY = "SmartEntryBeaconIsBeaconOpenOnly";
    String KEY_SMART_ENTRY_BEACON_IS_POWER_SAVE_MODE = "SmartEntryBeaconIsPowerSaveMode";
    // 端末の位置情報更新の方式。
    // 以下3つのLOCATION_SERVICE_UPDATE_TYPE_のいずれかの値を持つ
    String KEY_LOCATION_SERVICE_UPDATE_TYPE = "LOCATION_SERVICE_UPDATE_TYPE";
    String LOCATION_SERVICE_UPDATE_TYPE_HIGH_ACCURACY = "HighAccuracyLocationUpdate";
    String LOCATION_SERVICE_UPDATE_TYPE_HIGH_FREQUENCY = "HighFrequencyLocationUpdate";
    String LOCATION_SERVICE_UPDATE_TYPE_LOW_ACCURACY = "LowAccuracyLocationUpdate";

    String KEY_FIRST_LAUNCH_PROGRESS = "first_launch_progress";
    String FIRST_LAUNCH_PROGRESS_KEY_LIST = "A1";
    String FIRST_LAUNCH_PROGRESS_REGISTER_ACCOUNT = "B2"; // アカウント登録を行っているキー
    String FIRST_LAUNCH_PROGRESS_OWNER_OR_SHARE_KEY = "E4"; // オーナーキーか共有キーを持っている状態

    // KEY_LOCK_DESIGNの値
    int LOCK_DESIGN_TOGGLE = 1;
    int LOCK_DESIGN_BUTTON = 2;

}
