/*
 * Tests the app's home-screen widgets by playing the launcher's part through Robolectric's
 * app-widget shadow. place binds a widget of a given provider under WIDGET_ID and sends its first
 * update. widget rebuilds the view from the widget's last update, tapWidget fires a view's click,
 * and awaitWidget runs the app until the progress bar hides. The lock comes from atHome, and
 * stopLock stops it after each test.
 */
package me.quavovio.smartlock.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.AppDriver;
import standin.HostRunner;
import standin.lock.LockStandIn;

/** The home-screen widgets: placed, configured through their lock list, and tapped. */
@RunWith(HostRunner.class)
public class WidgetTest {

    /**
     * Every test binds and reads its single widget under this one ID.
     */
    private static final int WIDGET_ID = 7;

    /**
     * Null if atHome was never reached, hence the check in stopLock.
     */
    private LockStandIn mLock;

    @After
    public void stopLock() {
        if (mLock != null) {
            mLock.stop();
        }
    }

    /**
     * Leaves the app on the home screen with the new lock registered under the name "Shed", which
     * the widget's lock list shows.
     */
    private AppDriver atHome(String mail, String serial) throws Exception {
        mLock = Flows.newLock(serial);
        return Flows.atHome(mail, mLock, "Shed");
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Places a widget of this provider, as Android does: bound to it, then its first update. */
    private static void place(AppDriver app, Class<? extends AppWidgetProvider> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        widgets().addBoundWidget(WIDGET_ID, info);
        // Sent as an explicit broadcast to the provider with the ID array, the same shape as the
        // launcher's first update. Without it the widget would have no views to read.
        app.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
    }

    /** The widget's view with this id, as the launcher shows it now. */
    private static View widget(int id) {
        // Each call rebuilds from the widget's latest update, so views read before a later update
        // are stale.
        return widgets().getViewFor(WIDGET_ID).findViewById(id);
    }

    /** Taps the widget's view as the launcher does: its PendingIntent goes off, the receiver runs. */
    private static void tapWidget(int id) {
        // The click fires the view's PendingIntent. Idling the main looper lets the receiver
        // handle it before the test looks again.
        widget(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run until the widget's progress bar has gone: the lock has done, or failed. */
    private static void awaitWidget(AppDriver app, int progressId) {
        // At most 100 rounds of settling. If the bar is still visible then, the loop returns and
        // the caller's assertions fail rather than waiting forever.
        for (int i = 0; i < 100 && widget(progressId).getVisibility() == View.VISIBLE; i++) {
            app.settle(1000, 2000);
        }
    }

    @Test
    public void aConfiguredWidgetUnlocksAndLocksTheLockWithATap() throws Exception {
        AppDriver app = atHome("lena@example.com", "S01-3C3C3C3");
        Application context = RuntimeEnvironment.getApplication();

        place(app, Widget4x1Provider.class);
        // Before any lock is chosen, the unlock button is hidden and the group-name text shows
        // string_638.
        assertEquals(View.GONE, widget(R.id.widget_4x1_unlock_button).getVisibility());
        assertEquals(context.getString(R.string.string_638),
                ((TextView) widget(R.id.widget_4x1_ekey_group_name_textview)).getText().toString());

        // The launcher starts the configure activity that the provider info names.
        app.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(context, WidgetLockListActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
        app.settle();
        app.tap("Shed");
        assertEquals(HomeActivity.class, app.current().getClass());
        assertEquals("Shed", ((TextView) widget(R.id.widget_4x1_lock_name_textview)).getText().toString());
        assertEquals(View.VISIBLE, widget(R.id.widget_4x1_unlock_button).getVisibility());

        // While the lock works the buttons give way to the progress bar, then come back.
        tapWidget(R.id.widget_4x1_unlock_button);
        assertEquals(View.VISIBLE, widget(R.id.widget_4x1_progressbar).getVisibility());
        // INVISIBLE rather than GONE, so the hidden button keeps its place in the widget's layout
        // while the bar shows.
        assertEquals(View.INVISIBLE, widget(R.id.widget_4x1_unlock_button).getVisibility());
        // Turned, the phone's launcher builds the widget anew from its last update alone.
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(WIDGET_ID);
        assertEquals("Shed", ((TextView) widget(R.id.widget_4x1_lock_name_textview)).getText().toString());
        awaitWidget(app, R.id.widget_4x1_progressbar);
        assertFalse(mLock.isLocked());
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(WIDGET_ID);
        assertEquals("Shed", ((TextView) widget(R.id.widget_4x1_lock_name_textview)).getText().toString());
        // After the unlock finishes, both buttons come back visible.
        assertEquals(View.VISIBLE, widget(R.id.widget_4x1_unlock_button).getVisibility());
        assertEquals(View.VISIBLE, widget(R.id.widget_4x1_lock_button).getVisibility());

        tapWidget(R.id.widget_4x1_lock_button);
        awaitWidget(app, R.id.widget_4x1_progressbar);
        assertTrue(mLock.isLocked());
        // The progress bar ends fully GONE, not merely invisible.
        assertEquals(View.GONE, widget(R.id.widget_4x1_progressbar).getVisibility());
    }

    @Test
    public void aWidgetTapWithTheLockOutOfReachLeavesItLocked() throws Exception {
        AppDriver app = atHome("mona@example.com", "S01-4D4D4D4");

        // A widget not yet set to a lock opens the lock list when tapped.
        place(app, Widget1x1UnlockProvider.class);
        // Tapping an unconfigured widget starts the lock list. The extra settle lets that activity
        // come up before the check.
        tapWidget(R.id.widget_1x1_unlock_unlock_button);
        app.settle();
        assertEquals(WidgetLockListActivity.class, app.current().getClass());
        app.tap("Shed");
        assertEquals(HomeActivity.class, app.current().getClass());

        mLock.stop();
        // With the lock stopped, the unlock cannot reach it. The widget must still show progress
        // and then return to its button.
        tapWidget(R.id.widget_1x1_unlock_unlock_button);
        assertEquals(View.VISIBLE, widget(R.id.widget_1x1_unlock_progressbar).getVisibility());
        awaitWidget(app, R.id.widget_1x1_unlock_progressbar);
        // The lock stays locked after the failed attempt.
        assertTrue(mLock.isLocked());
        assertEquals(View.VISIBLE, widget(R.id.widget_1x1_unlock_unlock_button).getVisibility());
        assertEquals(View.GONE, widget(R.id.widget_1x1_unlock_progressbar).getVisibility());
    }
}
