/*
 * Runs a lock or unlock request for a home-screen widget, then has the widget's provider redraw it
 * out of its progress state. Callers build the request with one of the two factory methods, which
 * store the widget id, the eKey id and the lock id under the keys that onHandleIntent reads back.
 * The action picks LockUtil.lock or LockUtil.unlock. The widget's provider component is then
 * looked up so that the matching provider class redraws it.
 */
package me.quavovio.smartlock.widget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import me.quavovio.smartlock.utils.LockUtil;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so a blocking
 * LockUtil call here does not stall the UI and queued taps run in order.
 */
public class WidgetLockUnlockService extends IntentService {

    public static final String ACTION_LOCK = "LOCK";
    public static final String ACTION_UNLOCK = "UNLOCK";

    /**
     * Extra keys private to this class; only the factory methods below write them, so intents
     * built elsewhere reach LockUtil with null ids.
     */
    private static final String KEY_BUNDLE_EKEY_ID = "EKEY_ID";
    private static final String KEY_BUNDLE_LOCK_ID = "LOCK_ID";

    public WidgetLockUnlockService() {
        // The name given to IntentService becomes the name of its worker thread.
        super(WidgetLockUnlockService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Without a valid widget id there is nothing to redraw, so the intent is dropped
            // without locking or unlocking.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                if (ACTION_LOCK.equals(intent.getAction())) {
                    String eKeyId = intent.getStringExtra(KEY_BUNDLE_EKEY_ID);
                    String lockId = intent.getStringExtra(KEY_BUNDLE_LOCK_ID);
                    LockUtil.lock(getApplicationContext(), eKeyId, lockId);
                } else if (ACTION_UNLOCK.equals(intent.getAction())) {
                    String eKeyId = intent.getStringExtra(KEY_BUNDLE_EKEY_ID);
                    String lockId = intent.getStringExtra(KEY_BUNDLE_LOCK_ID);
                    LockUtil.unlock(getApplicationContext(), eKeyId, lockId);
                }

                // Reached for any action, including one that matches neither constant, so the
                // widget still leaves its progress state.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                // getAppWidgetInfo returns null when the id is no longer bound, for example if the
                // widget was removed meanwhile, and then no provider is updated. Comparing
                // provider component names picks which of the three layouts to redraw.
                if (appWidgetProviderInfo != null && Widget1x1LockProvider.getComponentName(getApplicationContext()).equals(appWidgetProviderInfo.provider)) {
                    Widget1x1LockProvider.updateFinishProgressStateRemoteViews(getApplicationContext(), appWidgetId);
                } else if (appWidgetProviderInfo != null && Widget1x1UnlockProvider.getComponentName(getApplicationContext()).equals(appWidgetProviderInfo.provider)) {
                    Widget1x1UnlockProvider.updateFinishProgressStateRemoteViews(getApplicationContext(), appWidgetId);
                } else if (appWidgetProviderInfo != null && Widget4x1Provider.getComponentName(getApplicationContext()).equals(appWidgetProviderInfo.provider)) {
                    Widget4x1Provider.updateFinishProgressStateRemoteViews(getApplicationContext(), appWidgetId);
                }
            }
        }

    }

    /**
     * Builds an explicit intent aimed at this service, to be passed to startService; it matches
     * newActionUnlockIntent except for the action.
     */
    public static Intent newActionLockIntent(final Context context, int appWidgetId, String eKeyId, String lockId) {
        Intent intent = new Intent(context, WidgetLockUnlockService.class);
        intent.setAction(WidgetLockUnlockService.ACTION_LOCK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(KEY_BUNDLE_EKEY_ID, eKeyId);
        intent.putExtra(KEY_BUNDLE_LOCK_ID, lockId);
        return intent;
    }

    public static Intent newActionUnlockIntent(final Context context, int appWidgetId, String eKeyId, String lockId) {
        Intent intent = new Intent(context, WidgetLockUnlockService.class);
        intent.setAction(WidgetLockUnlockService.ACTION_UNLOCK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(KEY_BUNDLE_EKEY_ID, eKeyId);
        intent.putExtra(KEY_BUNDLE_LOCK_ID, lockId);
        return intent;
    }

}
