/*
 * Holds app-wide values: store and web links, firmware version thresholds, reboot waits, names of
 * version files and the bases they are fetched from, remote-check timing and smart-entry retry
 * settings. The two endpoint getters pick their base on each call, from a system property first
 * and otherwise by whether the build is debuggable.
 */
package me.quavovio.smartlock.constants;

import me.quavovio.smartlock.lib.Util.DebugUtil;

public class Constants {

    public static final String URL_GOOGLE_PLAY = "market://details?id=me.qrio.smartlock";
    public static final String URL_QRIO_SUPPORT = "http://smartlock-vendor.example/support?utm_source=app&utm_medium=link";
    public static final String URL_QRIO_WELCOME = "http://smartlock-vendor.example/smartlock?utm_source=app&utm_medium=link";

    /**
     * Firmware thresholds are plain integer version codes, so they can be compared numerically.
     */
    public static final int QB_REMOTE_SETTING_SUPPORT_FW_VERSION_CODE = 1004;
    public static final int RU_BRIDGE_SUPPORT_FW_VERSION_CODE = 1400;

    public static final int QB_REFACTORED_FW_VERSION_CODE = 2000;
    /**
     * Reboot waits in milliseconds: 45 * 1000 = 45000 ms for the general case and 15000 ms for the
     * refactored firmware line.
     */
    public static final int QB_FW_REBOOT_WAIT_MILLS = 45 * 1000;
    public static final int QB_FW_REFACTORED_FW_REBOOT_WAIT_MILLS = 15 * 1000;

    /**
     * File names only; the endpoint bases below end without a slash.
     */
    public static final String QB_VERSION_JSON = "version.json";
    public static final String CU_VERSION_JSON = "cu_android_version.json";

    private static final String QB_VERSION_ENDPOINT_PRODUCTION = "https://s3-ap-northeast-1.amazonaws.com/qb-firmware";
    private static final String QB_VERSION_ENDPOINT_STAGING = "https://s3-ap-northeast-1.amazonaws.com/qb-firmware-staging";
    private static final String CU_VERSION_ENDPOINT_PRODUCTION = "https://s3-us-west-2.amazonaws.com/prod-smartlock-version";
    private static final String CU_VERSION_ENDPOINT_STAGING = "https://s3-us-west-2.amazonaws.com/stg-smartlock-version";

    /**
     * Debuggable builds read firmware version data from the staging bucket, release builds from
     * production, unless the system property smartlock.qb_version names another.
     */
    public static String getQbVersionEndpoint() {
        return System.getProperty("smartlock.qb_version", DebugUtil.isDebuggable() ? QB_VERSION_ENDPOINT_STAGING   // for developer modes
                : QB_VERSION_ENDPOINT_PRODUCTION);
    }

    /**
     * Same split as getQbVersionEndpoint, for the app version file (system property
     * smartlock.cu_version).
     */
    public static String getCuVersionEndpoint() {
        return System.getProperty("smartlock.cu_version", DebugUtil.isDebuggable() ? CU_VERSION_ENDPOINT_STAGING   // for developer modes
                : CU_VERSION_ENDPOINT_PRODUCTION);
    }

    /**
     * With a 30000 ms timeout and a 1000 ms interval, one remote check spans at most 30 intervals.
     */
    public static final int REMOTE_CHECK_TIMEOUT_MILLS = 30 * 1000;
    public static final int REMOTE_CHECK_INTERVAL_MILLS = 1000;

    /**
     * Counts are numbers of retries; the timeouts are longs in milliseconds, 5000 ms to connect
     * and 10000 ms per request.
     */
    public static final int SMART_ENTRY_DEFAULT_CONNECT_RETRY_COUNT = 4;
    public static final int SMART_ENTRY_DEFAULT_REQUEST_RETRY_COUNT = 1;
    public static final long SMART_ENTRY_DEFAULT_CONNECT_TIMEOUT = 5 * 1000;
    public static final long SMART_ENTRY_DEFAULT_REQUEST_TIMEOUT = 10 * 1000;

    /**
     * Default auto-lock delay, in seconds rather than the milliseconds used elsewhere in this
     * class.
     */
    public static final int AUTOLOCK_DEFAULT_SEC = 15;
}
