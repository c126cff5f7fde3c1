package me.quavovio.smartlock.smartentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.widget.ToggleButton;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.account.AccountActivity;
import me.quavovio.smartlock.activity.account.SettingAccountActivity;
import me.quavovio.smartlock.activity.lock.SettingLockActivity;
import me.quavovio.smartlock.activity.lock.setting.AboutHandsFreeActivity;
import me.quavovio.smartlock.activity.lock.setting.HandsFreeSettingActivity;
import me.quavovio.smartlock.activity.lock.setting.HandsFreeSetupActivity;
import me.quavovio.smartlock.activity.welcome.WelcomePageActivity;
import me.quavovio.smartlock.provider.SmartLockContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.AppDriver;
import standin.HostRunner;
import standin.gms.HostLocation;
import standin.lock.LockStandIn;

@RunWith(HostRunner.class)
public class HandsFreeTest {

    /** Home, and about 3 km to the north of it. */
    private static final double HOME_LAT = 35.6812;
    private static final double HOME_LNG = 139.7671;
    /**
     * 0.027 degrees of latitude times about 111 km per degree gives about 3 km due north; the
     * longitude stays HOME_LNG.
     */
    private static final double AWAY_LAT = HOME_LAT + 0.027;


    @After
    public void stopLocks() {
        // JUnit runs this after each test, whether the test passed or failed.
        Flows.stopLocks();
    }

    private static String text(int id, Object... args) {
        // With no args this gives the plain string; with args they fill the string's format
        // placeholders.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Lets the app run until the condition holds, up to the given seconds of real time. */
    private static boolean waitUntil(AppDriver app, BooleanSupplier condition, int seconds) {
        // The deadline is in real time, not app time; the 1000L keeps the product a long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            // Each round lets the app run for at most 1000 ms of its own time, or less if the
            // screen stays quiet that long.
            app.settle(1000, 1000);
        }
        // The condition is checked again so one that became true in the last round still counts. A
        // timeout gives false rather than a failure, which lets tests use assertFalse to show that
        // nothing happened.
        return condition.getAsBoolean();
    }

    private static int status(LockStandIn lock) {
        Context context = RuntimeEnvironment.getApplication();
        // Reads only the Status column of the row whose SmartLockID is the lock's id in string
        // form.
        try (Cursor c = context.getContentResolver().query(SmartLockContract.SmartEntry.CONTENT_URI,
                new String[] {"Status"}, "SmartLockID = ?", new String[] {lock.getLockID().toString()}, null)) {
            // The test fails here if the lock has no SmartEntry row.
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    /**
     * A registered lock, hands-free turned on from its settings: the first time leads through the
     * about page to recording the home location, where the phone is now. Ends on the hands-free
     * settings, switched on.
     */
    private AppDriver handsFreeOn(String mail, LockStandIn lock) throws Exception {
        AppDriver app = Flows.atHome(mail, lock, "Front door");
        // The third argument acts as the fix's accuracy in metres, as the 500 m test shows.
        // Setting it before recording makes the recorded home this point.
        HostLocation.set(HOME_LAT, HOME_LNG, 12);

        app.tap("button_setting_shortcut");
        assertEquals(SettingLockActivity.class, app.current().getClass());
        app.tap("setting_lock_smartEntry_container_view");
        assertEquals(HandsFreeSettingActivity.class, app.current().getClass());
        app.tap("hands_free_setting_toggle");
        assertEquals(AboutHandsFreeActivity.class, app.current().getClass());
        app.tap("confirm_checkbox");
        app.tap("setup_button");
        assertEquals(HandsFreeSetupActivity.class, app.current().getClass());
        app.tap("hands_free_setup_record_button");
        // The position is sampled for about ten seconds.
        assertTrue(app.describe(), waitUntil(app, () -> app.texts().contains(text(R.string.string_445)), 40));
        // Taps the button labelled with string_1, which must lead back to the hands-free settings
        // for the next assertion to pass.
        app.tap(text(R.string.string_1));
        assertEquals(HandsFreeSettingActivity.class, app.current().getClass());
        assertTrue(app.find("hands_free_setting_toggle", ToggleButton.class).isChecked());
        // Right after setup the phone sits at the recorded home, so the row starts as AroundHome.
        assertEquals(SmartEntryContract.Status.AroundHome.getValue(), status(lock));
        return app;
    }

    @Test
    public void comingHomeAfterGoingOutOpensTheLock() throws Exception {
        LockStandIn lock = Flows.newLock("S01-9A9A9A9");
        AppDriver app = handsFreeOn("hana@example.com", lock);
        // Two backs leave the hands-free and lock settings screens, so the app runs from its home
        // screen.
        app.back();
        app.back();
        assertTrue(lock.isLocked());

        // 3 km away: gone out.
        HostLocation.set(AWAY_LAT, HOME_LNG, 30);
        // One settle is enough for the app to handle the new fix and mark the phone as away.
        app.settle();
        assertEquals(SmartEntryContract.Status.AbsentFromHome.getValue(), status(lock));
        assertTrue(lock.isLocked());

        // Back within 50 m of home: the lock opens by itself, and then the phone counts as in the
        // house.
        HostLocation.set(HOME_LAT + 0.0002, HOME_LNG, 10);
        // 0.0002 degrees of latitude is about 22 m, which is inside the 50 m ring. Up to 40 s of
        // real time is allowed because the lock has to be opened as well as the status changed.
        assertTrue(waitUntil(app, () -> !lock.isLocked()
                && status(lock) == SmartEntryContract.Status.AroundHome.getValue(), 40));
    }

    @Test
    public void aFixWorseThan200MetresIsIgnored() throws Exception {
        LockStandIn lock = Flows.newLock("S01-9B9B9B9");
        AppDriver app = handsFreeOn("hugo@example.com", lock);
        app.back();
        app.back();
        HostLocation.set(AWAY_LAT, HOME_LNG, 30);
        app.settle();
        assertEquals(SmartEntryContract.Status.AbsentFromHome.getValue(), status(lock));

        // A coarse fix that puts the phone at the door: nothing changes, the lock stays locked.
        HostLocation.set(HOME_LAT, HOME_LNG, 500);
        // A 10 s wait that runs out is the expected result here: the 500 m fix must not open the
        // lock.
        assertFalse(waitUntil(app, () -> !lock.isLocked(), 10));
        assertEquals(SmartEntryContract.Status.AbsentFromHome.getValue(), status(lock));
    }

    @Test
    public void turningHandsFreeOffEndsTheLocationUpdates() throws Exception {
        LockStandIn lock = Flows.newLock("S01-9D9D9D9");
        AppDriver app = handsFreeOn("hiro@example.com", lock);
        // Switching hands-free on has left at least one location request open.
        assertFalse(HostLocation.requests().isEmpty());
        app.tap("hands_free_setting_toggle");
        assertFalse(app.find("hands_free_setting_toggle", ToggleButton.class).isChecked());
        // Turning the toggle off has to remove every request at once, before any settle.
        assertTrue(HostLocation.requests().isEmpty());
        app.back();
        assertEquals(SettingLockActivity.class, app.current().getClass());
        assertTrue(app.texts().contains(text(R.string.string_293)));

        // Away and back: the lock stays locked.
        HostLocation.set(AWAY_LAT, HOME_LNG, 30);
        // Both fixes come without a settle between them; with updates ended, neither should reach
        // the app.
        HostLocation.set(HOME_LAT, HOME_LNG, 10);
        assertFalse(waitUntil(app, () -> !lock.isLocked(), 10));
    }

    @Test
    public void loggingOutEndsTheLocationUpdates() throws Exception {
        LockStandIn lock = Flows.newLock("S01-9C9C9C9");
        AppDriver app = handsFreeOn("hilda@example.com", lock);
        assertFalse(HostLocation.requests().isEmpty());
        app.back();
        app.back();
        app.tap("home_account");
        assertEquals(AccountActivity.class, app.current().getClass());
        app.tap("account_account_setting");
        assertEquals(SettingAccountActivity.class, app.current().getClass());
        app.tap("logout_button");
        // Confirms the logout dialog through its string_1 button.
        app.tap(text(R.string.string_1));
        // Logging out takes longer than a settle, so the test waits up to 20 s for the string_374
        // text.
        assertTrue(app.describe(), waitUntil(app, () -> app.texts().contains(text(R.string.string_374)), 20));
        assertTrue(HostLocation.requests().isEmpty());
        // Dismissing that message lands on the welcome page, since the account is gone.
        app.tap(text(R.string.string_1));
        assertEquals(WelcomePageActivity.class, app.current().getClass());
    }
}
