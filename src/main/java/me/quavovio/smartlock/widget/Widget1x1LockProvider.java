/*
 * Renders a one-by-one home screen widget whose single button locks the lock bound to that widget
 * instance. The button can also open a screen for choosing a key. Every render builds fresh
 * RemoteViews with newRemoteViews. setAppearance then checks the widget's stored e-key against
 * LockUtil's active e-keys and picks the click target. WidgetReceiver-driven code is expected to
 * call the start and finish progress methods around a lock operation. requestUpdate re-renders one
 * instance through a private broadcast back to this provider.
 */
package me.quavovio.smartlock.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.json.WidgetEKey;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.LockUtil;

import org.json.JSONArray;

public class Widget1x1LockProvider extends AppWidgetProvider {

    /**
     * Sent only by requestUpdate. onReceive ignores every other action once the superclass has
     * dispatched it.
     */
    private static final String ACTION_UPDATE_REMOTE_VIEWS = "action_update_remote_views";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Each instance is rendered on its own because each can be bound to a different e-key.
        for (int appWidgetId : appWidgetIds) {
            LogUtil.d(Widget1x1LockProvider.class.getSimpleName() + "#onUpdate appWidgetId:=" + Integer.toString(appWidgetId));
            RemoteViews views = Widget1x1LockProvider.newRemoteViews(context, appWidgetId);
            Widget1x1LockProvider.setAppearance(context, appWidgetId, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // onEnabled fires when the first instance is placed. It re-renders every instance this
        // provider currently owns.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(Widget1x1LockProvider.getComponentName(context));

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = Widget1x1LockProvider.newRemoteViews(context.getApplicationContext(), appWidgetId);
            Widget1x1LockProvider.setAppearance(context.getApplicationContext(), appWidgetId, views);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            mgr.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass routes standard widget broadcasts to onUpdate and onEnabled, and those
        // broadcasts then leave through the early return below.
        super.onReceive(context, intent);

        if (intent == null || !ACTION_UPDATE_REMOTE_VIEWS.equals(intent.getAction())) {
            return;
        }

        // 0 is both the fallback and AppWidgetManager.INVALID_APPWIDGET_ID, so an intent without
        // the extra changes nothing.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        if (appWidgetId != 0) {
            RemoteViews views = Widget1x1LockProvider.newRemoteViews(context.getApplicationContext(), appWidgetId);
            Widget1x1LockProvider.setAppearance(context.getApplicationContext(), appWidgetId, views);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            mgr.updateAppWidget(appWidgetId, views);
        }

    }

    public static RemoteViews newRemoteViews(Context context, int appWidgetId) {
        // Starts from a fresh layout because updateAppWidget replaces the whole view state. The
        // default click target is the lock broadcast, which setAppearance may replace.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x1_lock_main);
        views.setOnClickPendingIntent(R.id.widget_1x1_lock_lock_button,
                WidgetReceiver.newUpdateWidgetLockPendingIntent(context, appWidgetId));
        return views;
    }

    /**
     * The finish state restores the button and hides the progress bar. It then reruns
     * setAppearance, because the bound e-key may have stopped being active during the operation.
     */
    public static void updateFinishProgressStateRemoteViews(Context context, int appWidgetId) {
        RemoteViews views = Widget1x1LockProvider.newRemoteViews(context, appWidgetId);
        views.setViewVisibility(R.id.widget_1x1_lock_lock_button, View.VISIBLE);
        views.setViewVisibility(R.id.widget_1x1_lock_progressbar, View.GONE);
        Widget1x1LockProvider.setAppearance(context, appWidgetId, views);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mgr.updateAppWidget(appWidgetId, views);
    }

    /**
     * INVISIBLE keeps the button's layout space, so the widget does not shift while the progress
     * bar shows. setAppearance is skipped, leaving the default lock intent on the hidden button.
     */
    public static void updateStartProgressStateRemoteViews(Context context, int appWidgetId) {
        RemoteViews views = Widget1x1LockProvider.newRemoteViews(context, appWidgetId);
        views.setViewVisibility(R.id.widget_1x1_lock_lock_button, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_1x1_lock_progressbar, View.VISIBLE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mgr.updateAppWidget(appWidgetId, views);
    }

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context, Widget1x1LockProvider.class);
    }

    /**
     * The explicit component means only this provider receives it, even though the unlock provider
     * uses the same action string.
     */
    public static void requestUpdate(Context context, int appWidgetId) {
        context.sendBroadcast(new Intent(context, Widget1x1LockProvider.class).setAction(ACTION_UPDATE_REMOTE_VIEWS).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
    }

    /**
     * A widget with no stored e-key, or any failure while reading or parsing the active list,
     * leaves enable false.
     */
    private static void setAppearance(Context context, int appWidgetId, RemoteViews views) {
        WidgetEKey widgetEKey = AppUtil.getWidgetEKey(context, appWidgetId);
        boolean enable = false;

        if (widgetEKey != null) {
            try {
                JSONArray jsonArray = LockUtil.getActiveEKeys(context);
                Type type = new TypeToken<List<WidgetEKey>>() {
                }.getType();
                // Gson maps each array element onto WidgetEKey. A null array or malformed JSON
                // throws, and the catch logs it and falls back to the picker.
                List<WidgetEKey> eKeys = new Gson().fromJson(jsonArray.toString(), type);

                for (WidgetEKey eKey : eKeys) {
                    // Both ids must be non-null and equal. For example, if the widget stores key A
                    // on lock L1 and the active list holds {A, L2} then {A, L1}, the first entry
                    // fails on lockId and the second sets enable.
                    if (eKey.eKeyId != null && eKey.eKeyId.equals(widgetEKey.eKeyId)
                            && eKey.lockId != null && eKey.lockId.equals(widgetEKey.lockId)) {
                        enable = true;
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        // Both branches show the button and hide the progress bar. Only the click target differs:
        // the lock broadcast, or the lock list activity for choosing a key.
        if (enable) {
            views.setViewVisibility(R.id.widget_1x1_lock_lock_button, View.VISIBLE);
            views.setViewVisibility(R.id.widget_1x1_lock_progressbar, View.GONE);
            views.setOnClickPendingIntent(R.id.widget_1x1_lock_lock_button,
                    WidgetReceiver.newUpdateWidgetLockPendingIntent(context, appWidgetId));
        } else {
            views.setViewVisibility(R.id.widget_1x1_lock_lock_button, View.VISIBLE);
            views.setViewVisibility(R.id.widget_1x1_lock_progressbar, View.GONE);
            views.setOnClickPendingIntent(R.id.widget_1x1_lock_lock_button,
                    WidgetLockListActivity.newPendingIntent(context, appWidgetId));
        }
    }
}
