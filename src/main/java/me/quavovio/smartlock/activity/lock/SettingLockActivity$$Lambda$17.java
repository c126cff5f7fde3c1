/*
 * Receives a finished JSON response and hands both the JSON object and the boolean flag to
 * _lambda$getFirmwareVersionInfoFile$246 on the bound SettingLockActivity, which interprets them.
 */
package me.quavovio.smartlock.activity.lock;

import me.quavovio.smartlock.lib.Util.IJsonResponseCompleted;

import org.json.JSONObject;

final class SettingLockActivity$$Lambda$17 implements IJsonResponseCompleted {
    private final SettingLockActivity arg$1;

    private SettingLockActivity$$Lambda$17(SettingLockActivity activity) {
        this.arg$1 = activity;
    }

    public static IJsonResponseCompleted lambdaFactory$(SettingLockActivity activity) {
        return new SettingLockActivity$$Lambda$17(activity);
    }

    /**
     * Both arguments are forwarded in the order received, with no checks, so a null object reaches
     * the handler as null.
     */
    @Override
    public void onResponseCompleted(JSONObject jsonObject, boolean z) {
        this.arg$1._lambda$getFirmwareVersionInfoFile$246(jsonObject, z);
    }
}
