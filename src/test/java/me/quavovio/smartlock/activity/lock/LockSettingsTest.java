/*
 * Robolectric tests that drive the smart-lock app through its screens against a simulated lock and
 * a simulated server, checking that lock settings land on both. One test sets auto-lock, checks
 * that a change fails while the lock is stopped, then serves a firmware file and checks that the
 * lock receives every part of it. The other registers two locks under one account, pairs them, and
 * checks the local content-provider rows. The @After hook stops the locks and clears the server's
 * firmware offer, so one test's state does not carry into the next.
 */
package me.quavovio.smartlock.activity.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.lock.setting.AutoLockSettingActivity;
import me.quavovio.smartlock.activity.lock.setting.PairLockActivity;
import me.quavovio.smartlock.provider.SmartLockContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import java.util.UUID;

import standin.AppDriver;
import standin.HostRunner;
import standin.lock.LockStandIn;
import standin.server.Lock;

@RunWith(HostRunner.class)
public class LockSettingsTest {


    @After
    public void stopLocks() {
        Flows.stopLocks();
        // Later tests in this JVM see no update on offer.
        HostRunner.server().setLockFirmware("1.0.00", null);
    }

    /**
     * Resolves a string resource with its format arguments, so assertions compare against the same
     * text the app renders.
     */
    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * The server map is keyed by the upper-cased lock ID string, so the ID is upper-cased before
     * lookup; otherwise the lookup would miss.
     */
    private static Lock serverLock(LockStandIn lock) {
        return HostRunner.server().state().locks.get(lock.getLockID().toString().toUpperCase());
    }

    /**
     * Reads the PairingSmartLockID column of this lock's row; the assertion fails the test when no
     * row exists instead of returning null, and try-with-resources closes the cursor.
     */
    private static String pairingOf(LockStandIn lock) {
        Context context = RuntimeEnvironment.getApplication();
        try (Cursor c = context.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI,
                new String[] {"PairingSmartLockID"}, "SmartLockID = ?", new String[] {lock.getLockID().toString()}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void autoLockReachesTheLockAndServerThenTheFirmwareUpdateSendsEveryChunk() throws Exception {
        LockStandIn lock = Flows.newLock("S01-7A7A7A7");
        AppDriver app = Flows.signUp("jack@example.com");
        Flows.findLock(app, lock);
        Flows.registerAndSetUp(app, lock, "Front door");
        app.tap("button_setting_shortcut");
        assertEquals(SettingLockActivity.class, app.current().getClass());

        // Auto-lock on, then 30 seconds with the buzzer: the lock takes it, then the server.
        app.tap("setting_lock_autolock_container_view");
        assertEquals(AutoLockSettingActivity.class, app.current().getClass());
        app.tap("autolock_setting_autolock_toggle");
        // The toggle alone only has to turn auto-lock on with some nonzero time; the exact 30
        // seconds is checked after the picker.
        assertTrue(lock.getAutoLockTime() > 0);
        app.tap("autolock_setting_time_container_view");
        app.tap(text(R.string.string_407, 30));
        app.tap("autolock_setting_buzzer_toggle");
        assertEquals(30, lock.getAutoLockTime());
        assertEquals(1, lock.getAutoLockBuzzer());
        Lock onServer = serverLock(lock);
        // The server record mirrors the lock: status 1, 30 seconds, sound 1.
        assertEquals(1, onServer.autolockStatus);
        assertEquals(30, onServer.autolockSecond);
        assertEquals(1, onServer.autolockSound);

        // Out of reach, the change fails: the lock keeps its values and the app says so.
        lock.stop();
        // With the lock stopped, this toggle attempt must fail: the error text appears, the dialog
        // is dismissed, and the lock's buzzer stays at 1.
        app.tap("autolock_setting_buzzer_toggle");
        assertTrue(app.texts().contains(text(R.string.string_426)));
        app.tap(text(R.string.string_2));
        assertEquals(1, lock.getAutoLockBuzzer());
        lock.start();

        // A newer firmware on the server; the settings screen reads its version file on resume.
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        // The served file is a 4-byte info block, a 10000-byte image and a 128-byte signature,
        // 10132 bytes in all; fixed seeds 7 and 8 give the same bytes on every run.
        byte[] info = {1, 0, 1, 0};
        byte[] image = new byte[10000];
        new Random(7).nextBytes(image);
        byte[] signature = new byte[128];
        new Random(8).nextBytes(signature);
        binary.write(info);
        binary.write(image);
        binary.write(signature);
        HostRunner.server().setLockFirmware("1.0.01", binary.toByteArray());
        // Going back resumes the settings screen, which is when it picks up the new version.
        app.back();
        assertEquals(SettingLockActivity.class, app.current().getClass());

        app.tap("setting_lock_firmware_update_container_view");
        assertEquals(FWUpdateActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Firmware 1.0.01"));

        // Out of reach, the lock's version can't be read.
        lock.stop();
        // Confirming the update while the lock is stopped shows string_98, and no image reaches
        // the lock.
        app.tap("update_button");
        app.tap(text(R.string.string_333));
        assertTrue(app.texts().contains(text(R.string.string_98)));
        app.tap(text(R.string.string_1));
        assertNull(lock.getFirmwareImage());

        lock.start();
        app.tap("update_button");
        app.tap(text(R.string.string_333));
        // The transfer runs at the lock's pace: wait for its end.
        for (int i = 0; i < 120 && !app.texts().contains(text(R.string.string_581)); i++) {
            app.settle(1000, 1000);
        }
        assertTrue(app.describe(), app.texts().contains(text(R.string.string_581)));
        // Each of the three parts must arrive byte for byte, and the server must record the new
        // version.
        assertArrayEquals(info, lock.getFirmwareInfo());
        assertArrayEquals(image, lock.getFirmwareImage());
        assertArrayEquals(signature, lock.getFirmwareSignature());
        assertEquals("1.0.01", serverLock(lock).firmwareVersion);

        // The lock runs it now: home offers no update, and the settings read its version back.
        app.tap(text(R.string.string_1));
        Flows.backToHome(app);
        assertFalse(app.describe(), app.shows("firmware_update_layout"));
        app.tap("button_setting_shortcut");
        assertTrue(app.describe(), app.shows("1.0.01"));

        // A signed image in the app's own files folder is offered as a forced update.
        File forced = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "test.ota.bin.signed");
        // createNewFile returns false if the file already exists, so the test starts from a fresh
        // file; the finally block removes it so later tests do not see the forced offer.
        assertTrue(forced.createNewFile());
        try {
            app.tap("setting_lock_firmware_update_container_view");
            assertTrue(app.describe(), app.texts().contains(text(R.string.string_574, forced.getName())));
        } finally {
            forced.delete();
        }
    }

    @Test
    public void pairingTwoLocksOfOneOwnerStoresBothRows() throws Exception {
        LockStandIn front = Flows.newLock("S01-7B7B7B7");
        AppDriver app = Flows.signUp("kate@example.com");
        Flows.findLock(app, front);
        Flows.registerAndSetUp(app, front, "Front door");

        // The second lock, from the account settings' "Register a lock", the first out of reach.
        front.stop();
        LockStandIn back = Flows.newLock("S01-7C7C7C7");
        // The menu items are clicked through the Robolectric shadow, and settle lets the UI finish
        // each transition before the next step.
        shadowOf(app.current()).clickMenuItem(R.id.home_account);
        app.settle();
        shadowOf(app.current()).clickMenuItem(R.id.account_account_setting);
        app.settle();
        app.tap("rock_setting_layout");
        app.tap("button_d2_d2_2");
        // Tapping the model number chooses which kind of lock to register.
        app.tap(back.getModelNumber());
        Flows.registerAndSetUp(app, back, "Back door");

        // The first lock's settings, while it is out of reach: pairing asks to come closer.
        app.tap("button_setting_shortcut");
        assertTrue(app.texts().contains("Front door"));
        app.tap("setting_lock_pairing_container_view");
        // string_229 asks the user to come closer; the lock is started before string_436 is tapped
        // so the next attempt can reach it.
        assertTrue(app.texts().contains(text(R.string.string_229)));
        front.start();
        app.tap(text(R.string.string_436));

        app.tap("setting_lock_pairing_container_view");
        assertEquals(PairLockActivity.class, app.current().getClass());
        app.tap("Back door");
        assertEquals(SettingLockActivity.class, app.current().getClass());
        // Pairing is written to both rows, each pointing at the other lock, and the settings label
        // changes to string_292.
        assertEquals(back.getLockID().toString(), pairingOf(front));
        assertEquals(front.getLockID().toString(), pairingOf(back));
        assertEquals(text(R.string.string_292), app.find("setting_lock_pairing_textview", TextView.class).getText().toString());
    }
}
