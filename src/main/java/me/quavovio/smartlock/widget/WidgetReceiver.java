/*
 * Turns a tap on a lock or unlock widget into work for WidgetLockUnlockService. The two factory
 * methods build the pending intents that fire this receiver. onReceive then looks up the eKey
 * saved for that widget id through AppUtil. With no saved eKey it only asks the widget's provider
 * to refresh; with one it starts the service for the tapped action and puts the widget into its
 * progress state, which the service ends by drawing the finish state. Both steps pick the provider
 * by comparing the widget's registered component with each of the three provider classes.
 */
package me.quavovio.smartlock.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.quavovio.smartlock.json.WidgetEKey;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.utils.AppUtil;

/**
 * Broadcasts without either action are not rejected up front: with a valid id and no saved eKey
 * they still cause a refresh, and otherwise they are ignored.
 */
public class WidgetReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE_WIDGET_LOCK = "UPDATE_WIDGET_LOCK";
    public static final String ACTION_UPDATE_WIDGET_UNLOCK = "UPDATE_WIDGET_UNLOCK";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                // The saved eKey supplies the ids the service needs, because the broadcast itself
                // carries only the widget id.
                WidgetEKey widgetEKey = AppUtil.getWidgetEKey(context, appWidgetId);
                // With no eKey stored for this widget there is nothing to lock or unlock, so
                // requestUpdate lets the provider redraw, whatever the action was.
                if (widgetEKey == null) {
                    if (appWidgetProviderInfo != null && Widget1x1LockProvider.getComponentName(context).equals(appWidgetProviderInfo.provider)) {
                        Widget1x1LockProvider.requestUpdate(context, appWidgetId);
                    } else if (appWidgetProviderInfo != null && Widget1x1UnlockProvider.getComponentName(context).equals(appWidgetProviderInfo.provider)) {
                        Widget1x1UnlockProvider.requestUpdate(context, appWidgetId);
                    } else if (appWidgetProviderInfo != null && Widget4x1Provider.getComponentName(context).equals(appWidgetProviderInfo.provider)) {
                        Widget4x1Provider.requestUpdate(context, appWidgetId);
                    }
                } else {
                    LogUtil.d(WidgetReceiver.class.getSimpleName() + "#onReceive appWidgetId:=" + Integer.toString(appWidgetId));
                    if (ACTION_UPDATE_WIDGET_LOCK.equals(intent.getAction()) || ACTION_UPDATE_WIDGET_UNLOCK.equals(intent.getAction())) {
                        if (ACTION_UPDATE_WIDGET_LOCK.equals(intent.getAction())) {
                            // startService only queues the intent, and the service works on its
                            // own thread, so this method goes on at once to show the progress
                            // state.
                            context.startService(WidgetLockUnlockService.newActionLockIntent(context, appWidgetId, widgetEKey.eKeyId, widgetEKey.lockId));
                        } else if (ACTION_UPDATE_WIDGET_UNLOCK.equals(intent.getAction())) {
                            context.startService(WidgetLockUnlockService.newActionUnlockIntent(context, appWidgetId, widgetEKey.eKeyId, widgetEKey.lockId));
                        }

                        // Same provider match as in the null-eKey branch; an unbound id (null
                        // info) skips the redraw, but the service has already been started.
                        if (appWidgetProviderInfo != null && Widget1x1LockProvider.getComponentName(context).equals(appWidgetProviderInfo.provider)) {
                            Widget1x1LockProvider.updateStartProgressStateRemoteViews(context, appWidgetId);
                        } else if (appWidgetProviderInfo != null && Widget1x1UnlockProvider.getComponentName(context).equals(appWidgetProviderInfo.provider)) {
                            Widget1x1UnlockProvider.updateStartProgressStateRemoteViews(context, appWidgetId);
                        } else if (appWidgetProviderInfo != null && Widget4x1Provider.getComponentName(context).equals(appWidgetProviderInfo.provider)) {
                            Widget4x1Provider.updateStartProgressStateRemoteViews(context, appWidgetId);
                        }
                    }
                }
            }
        }
    }

    /**
     * The widget id doubles as request code, so each widget gets its own PendingIntent. With
     * FLAG_UPDATE_CURRENT, a later call for the same id and action replaces the extras instead of
     * creating a second one. Lock and unlock intents for one widget stay separate because their
     * actions differ.
     */
    public static PendingIntent newUpdateWidgetLockPendingIntent(final Context context, int appWidgetId) {
        // The intent names no component, so delivery depends on which receivers declare this
        // action.
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_WIDGET_LOCK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent newUpdateWidgetUnlockPendingIntent(final Context context, int appWidgetId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_WIDGET_UNLOCK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
