/*
 * Builds and refreshes a 4x1 home-screen widget that shows one chosen lock with lock and unlock
 * buttons. Every refresh path (onUpdate, onEnabled, the custom broadcast in onReceive and the two
 * progress helpers) follows the same steps: newRemoteViews wires the click targets, setAppearance
 * fills in the lock details, then AppWidgetManager pushes the views. setAppearance decides what is
 * shown by matching the key saved for the widget against the current active keys from LockUtil.
 * Other classes call requestUpdate or the progress helpers with a widget id to redraw one
 * instance.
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

public class Widget4x1Provider extends AppWidgetProvider {

    /**
     * Private action string that requestUpdate sends and onReceive listens for, so only broadcasts
     * built by this class trigger a single-widget redraw.
     */
    private static final String ACTION_UPDATE_REMOTE_VIEWS = "action_update_remote_views";

    /**
     * Each id in the batch is rebuilt from scratch, so the widget never keeps stale text or
     * visibility from an earlier RemoteViews.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            LogUtil.d(Widget4x1Provider.class.getSimpleName() + "#onUpdate appWidgetId:=" + Integer.toString(appWidgetId));

            RemoteViews remoteViews = newRemoteViews(context, appWidgetId);
            setAppearance(context, appWidgetId, remoteViews);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Asks the manager for every instance of this provider, because onEnabled gets no id list
        // of its own.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context));
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews remoteViews = newRemoteViews(context.getApplicationContext(), appWidgetId);
            setAppearance(context.getApplicationContext(), appWidgetId, remoteViews);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first turns the standard widget broadcasts into onUpdate and onEnabled
        // calls, so only the custom action needs handling here.
        super.onReceive(context, intent);

        if (intent != null) {
            if (ACTION_UPDATE_REMOTE_VIEWS.equals(intent.getAction())) {
                // A missing extra falls back to INVALID_APPWIDGET_ID, and the next check then
                // skips the redraw.
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    RemoteViews remoteViews = newRemoteViews(context.getApplicationContext(), appWidgetId);
                    setAppearance(context.getApplicationContext(), appWidgetId, remoteViews);
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    manager.updateAppWidget(appWidgetId, remoteViews);
                }
            }
        }
    }

    /**
     * The lock-select area opens the picker activity, and the two buttons get pending intents from
     * WidgetReceiver; each one carries appWidgetId so the handler knows which widget was tapped.
     */
    public static RemoteViews newRemoteViews(final Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_main);

        remoteViews.setOnClickPendingIntent(R.id.widget_4x1_lock_select_container, WidgetLockListActivity.newPendingIntent(context, appWidgetId));

        remoteViews.setOnClickPendingIntent(R.id.widget_4x1_lock_button, WidgetReceiver.newUpdateWidgetLockPendingIntent(context, appWidgetId));
        remoteViews.setOnClickPendingIntent(R.id.widget_4x1_unlock_button, WidgetReceiver.newUpdateWidgetUnlockPendingIntent(context, appWidgetId));

        return remoteViews;
    }

    /**
     * setAppearance runs after the visibility calls, so if the widget no longer matches an active
     * key, the buttons end up hidden again instead of shown.
     */
    public static void updateFinishProgressStateRemoteViews(final Context context, int appWidgetId) {
        RemoteViews remoteViews = newRemoteViews(context, appWidgetId);

        remoteViews.setViewVisibility(R.id.widget_4x1_lock_button, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_4x1_unlock_button, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_4x1_progressbar, View.GONE);
        setAppearance(context, appWidgetId, remoteViews);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(appWidgetId, remoteViews);
    }

    public static void updateStartProgressStateRemoteViews(final Context context, int appWidgetId) {
        RemoteViews remoteViews = newRemoteViews(context, appWidgetId);
        // Appearance is applied first so the visibility calls below win: the buttons become
        // invisible and the progress bar shows even though setAppearance set it to GONE.
        setAppearance(context, appWidgetId, remoteViews);

        remoteViews.setViewVisibility(R.id.widget_4x1_lock_button, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_4x1_unlock_button, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_4x1_progressbar, View.VISIBLE);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(appWidgetId, remoteViews);
    }

    public static ComponentName getComponentName(final Context context) {
        return new ComponentName(context, Widget4x1Provider.class);
    }

    /**
     * The explicit class target delivers the broadcast only to this provider, whose onReceive then
     * redraws just this id.
     */
    public static void requestUpdate(final Context context, int appWidgetId) {
        context.sendBroadcast(new Intent(context, Widget4x1Provider.class)
                .setAction(ACTION_UPDATE_REMOTE_VIEWS)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        );
    }

    /**
     * Shows the lock only when the key saved for this widget matches an active key on both eKeyId
     * and lockId. For example, a saved key with eKeyId "a" and lockId "x" matches only an active
     * entry with the same two values. Any other case, including no saved key, shows the empty
     * state.
     */
    private static void setAppearance(Context context, int widgetId, RemoteViews views) {
        WidgetEKey wk = AppUtil.getWidgetEKey(context, widgetId);

        boolean hasWidgetEKey = false;

        if (wk != null) {
            try {
                JSONArray jsonArray = LockUtil.getActiveEKeys(context);
                Type type = new TypeToken<List<WidgetEKey>>() {
                }.getType();
                // The active-key JSON is reparsed through its string form into WidgetEKey objects
                // with Gson.
                List<WidgetEKey> widgetEKeys = new Gson().fromJson(jsonArray.toString(), type);

                for (WidgetEKey widgetEKey : widgetEKeys) {
                    if (widgetEKey.eKeyId != null && widgetEKey.eKeyId.equals(wk.eKeyId) &&
                            widgetEKey.lockId != null && widgetEKey.lockId.equals(wk.lockId)) {
                        hasWidgetEKey = true;
                        // The matched active entry replaces the saved copy, so the lock name and
                        // group name shown come from the current list.
                        wk = widgetEKey;
                        break;
                    }
                }
            } catch (Exception e) {
                // Any parse or lookup error is only logged; hasWidgetEKey stays false and the
                // empty state is drawn.
                LogUtil.e(e);
            }
        }

        if (hasWidgetEKey) {
            views.setViewVisibility(R.id.widget_4x1_lock_button, View.VISIBLE);
            views.setViewVisibility(R.id.widget_4x1_unlock_button, View.VISIBLE);
            views.setViewVisibility(R.id.widget_4x1_progressbar, View.GONE);
            views.setViewVisibility(R.id.widget_4x1_lock_name_textview, View.VISIBLE);
            views.setTextViewText(R.id.widget_4x1_lock_name_textview, wk.lockName);
            views.setTextViewText(R.id.widget_4x1_ekey_group_name_textview, wk.eKeyGroupName);
        } else {
            // Empty state: both buttons, the progress bar and the lock name are hidden, and the
            // group-name view shows a fixed string resource instead.
            views.setViewVisibility(R.id.widget_4x1_lock_button, View.GONE);
            views.setViewVisibility(R.id.widget_4x1_unlock_button, View.GONE);
            views.setViewVisibility(R.id.widget_4x1_progressbar, View.GONE);
            views.setViewVisibility(R.id.widget_4x1_lock_name_textview, View.GONE);
            views.setTextViewText(R.id.widget_4x1_lock_name_textview, null);
            views.setTextViewText(R.id.widget_4x1_ekey_group_name_textview, context.getString(R.string.string_638));
        }
    }

}
