/*
 * Names the preferences file and the key under which the API access token is stored.
 */
package me.quavovio.bridge.lib.util;

public interface PreferencesDefine {
    /**
     * preference名
     */
    String PREFERENCES_NAME = "preference_qb";

    /**
     * accessToken
     */
    String KEY_QB_API_ACCESS_TOKEN = "qb_api_access_token";
}
