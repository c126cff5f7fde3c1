/*
 * Lets the user pick which active key a widget instance should control, and acts as the widget's
 * configuration and reselection screen. It reads the widget id from the launching intent and lists
 * the active keys from LockUtil. On a tap it saves the chosen key under that id, asks the matching
 * provider to redraw, returns RESULT_OK with the id, and closes.
 */
package me.quavovio.smartlock.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.adapter.WidgetLockListAdapter;
import me.quavovio.smartlock.json.WidgetEKey;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.LockUtil;

import org.json.JSONArray;

public class WidgetLockListActivity extends AbstractBaseActivity {

    /**
     * The id of the widget being configured; after onCreate it is either valid or the activity is
     * finishing.
     */
    private int mAppWidgetId;
    private Toolbar mToolbar;
    private ListView mListView;
    private WidgetLockListAdapter mWidgetLockListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_list);

        Intent intent = getIntent();
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {

            // Views are looked up only after a valid id is known, since the other branch just
            // finishes.
            mToolbar = (Toolbar) findViewById(R.id.lock_list_toolbar);
            mListView = (ListView) findViewById(R.id.lock_list_listview);

            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Get Widget EKeys, Lock Names & EKey Group Names
            JSONArray jsonArray = LockUtil.getActiveEKeys(getApplicationContext());
            Type type = new TypeToken<List<WidgetEKey>>() {
            }.getType();
            // Parses the same active-key JSON that Widget4x1Provider.setAppearance later matches
            // against, so every listed item can pass that match.
            List<WidgetEKey> widgetEKeys = new Gson().fromJson(jsonArray.toString(), type);

            mWidgetLockListAdapter = new WidgetLockListAdapter(this, widgetEKeys);
            mListView.setAdapter(mWidgetLockListAdapter);

            mListView.setOnItemClickListener((parent, view, position, id) -> {
                WidgetEKey widgetEKey = mWidgetLockListAdapter.getItem(position);
                // Stamping the widget id on the item before saving is what lets
                // AppUtil.getWidgetEKey find it again by id.
                widgetEKey.appWidgetId = mAppWidgetId;
                AppUtil.saveWidgetEKey(getApplicationContext(), widgetEKey);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
                // Comparing the provider's component name with each known provider sends the
                // redraw to the class that owns this id; if the info is null or matches none, no
                // redraw is requested.
                if (appWidgetProviderInfo != null && Widget1x1LockProvider.getComponentName(getApplicationContext()).equals(appWidgetProviderInfo.provider)) {
                    Widget1x1LockProvider.requestUpdate(getApplicationContext(), mAppWidgetId);
                } else if (appWidgetProviderInfo != null && Widget1x1UnlockProvider.getComponentName(getApplicationContext()).equals(appWidgetProviderInfo.provider)) {
                    Widget1x1UnlockProvider.requestUpdate(getApplicationContext(), mAppWidgetId);
                } else if (appWidgetProviderInfo != null && Widget4x1Provider.getComponentName(getApplicationContext()).equals(appWidgetProviderInfo.provider)) {
                    Widget4x1Provider.requestUpdate(getApplicationContext(), mAppWidgetId);
                }

                // Returning RESULT_OK with the widget id is the result a widget configuration
                // activity gives back to finish placing the widget.
                Intent resultValue = new Intent();
                resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemID = item.getItemId();
        // The toolbar's up arrow just closes the screen with no result set.
        switch (itemID) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public static PendingIntent newPendingIntent(final Context context, final int appWidgetId) {
        Intent intent = new Intent(context, WidgetLockListActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using appWidgetId as the request code keeps a separate PendingIntent for each widget,
        // since intents that differ only in extras count as equal. FLAG_UPDATE_CURRENT refreshes
        // the extras on an existing one.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
