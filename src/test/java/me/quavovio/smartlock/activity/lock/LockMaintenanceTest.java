/*
 * Drives the lock-settings screens end to end against a live lock and the host's server, and
 * checks the result on both the lock and the server's state. Each test first calls atSettings,
 * which creates a lock, brings a new account to the home screen and opens that lock's settings,
 * keeping the lock in mLock. serverLock and direct reads of the server state check what reached
 * the server. After every test, stopLocks runs.
 */
package me.quavovio.smartlock.activity.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.activity.lock.setting.OwnerRegistrationDeleteActivity;
import me.quavovio.smartlock.lib.ru.SmartLockBatteryStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;


import standin.AppDriver;
import standin.HostGallery;
import standin.HostRunner;
import standin.lock.LockStandIn;
import standin.server.EKeyGroup;
import standin.server.Lock;

@RunWith(HostRunner.class)
public class LockMaintenanceTest {

    /** The lock that atSettings set up. */
    private LockStandIn mLock;


    /**
     * JUnit runs this after every test, passed or failed. It also restores the picker as the
     * gallery's source so the next test starts from it.
     */
    @After
    public void stopLocks() {
        Flows.stopLocks();
        HostGallery.choose(HostGallery.Source.PICKER);
    }

    /** Signs up, registers and sets up a new lock, and opens its settings from the home screen. */
    private AppDriver atSettings(String mail, String serial) throws Exception {
        // mLock must be set before any test reads it. Tests copy it into a local variable right
        // after this call.
        mLock = Flows.newLock(serial);
        AppDriver app = Flows.atHome(mail, mLock, "Front door");
        app.tap("button_setting_shortcut");
        // The shortcut must land on the settings screen, otherwise every later tap in the test
        // would hit the wrong activity.
        assertEquals(SettingLockActivity.class, app.current().getClass());
        return app;
    }

    /**
     * Formats a string resource with the app's own resources, so assertions compare against
     * exactly what the screens render.
     */
    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static Lock serverLock(LockStandIn lock) {
        // Reads under the server state's monitor, the same one the other reads in this class take.
        // The map is keyed by the upper-cased lock ID string.
        synchronized (HostRunner.server().state()) {
            return HostRunner.server().state().locks.get(lock.getLockID().toString().toUpperCase());
        }
    }

    /** The picture's corner has the picker's colour (the centre has its white disc). */
    private static void assertPicture(Bitmap bitmap) {
        // The corner tolerance allows each colour channel to differ from HostGallery.COLOR by up
        // to 7, so scaling or re-encoding may shift it slightly. The centre pixel must be exactly
        // white.
        assertNotNull(bitmap);
        int corner = bitmap.getPixel(2, 2);
        assertTrue(Integer.toHexString(corner), Math.abs(Color.red(corner) - Color.red(HostGallery.COLOR)) < 8
                && Math.abs(Color.green(corner) - Color.green(HostGallery.COLOR)) < 8
                && Math.abs(Color.blue(corner) - Color.blue(HostGallery.COLOR)) < 8);
        assertEquals(Color.WHITE, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    @Test
    public void aPictureFromThePickerReachesTheServerAndShows() throws Exception {
        AppDriver app = atSettings("lena@example.com", "S01-8A8A8A8");
        LockStandIn lock = mLock;

        app.tap("setting_lock_picture_container_view");
        assertEquals(SettingLockActivity.class, app.current().getClass());
        // The upload and the new look-up run in the background, with nothing on the screen.
        for (int i = 0; i < 30 && serverLock(lock).imageName == null; i++) {
            app.settle(1000, 1000);
        }
        // One more settle lets the screen show the picture after the server has it.
        app.settle();
        String imageName = serverLock(lock).imageName;
        assertNotNull(imageName);
        byte[] uploaded;
        synchronized (HostRunner.server().state()) {
            uploaded = HostRunner.server().state().images.get(imageName);
        }
        // Cut from the middle at 288:160 and made 512 pixels wide.
        Bitmap onServer = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(512, onServer.getWidth());
        // 512 * 160 / 288 is 284 in integer division. The delta of 1 accepts 283 to 285, allowing
        // for rounding in the crop and scale.
        assertEquals(512 * 160 / 288, onServer.getHeight(), 1);
        assertPicture(onServer);
        ImageView shown = app.find("setting_lock_picture_imageview", ImageView.class);
        assertPicture(((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void theBatteryReplacementReadsBothSidesOverBluetooth() throws Exception {
        AppDriver app = atSettings("mona@example.com", "S01-8B8B8B8");
        LockStandIn lock = mLock;

        // Both sides run empty; the settings read the lock when they show, the home screen warns.
        lock.setBattery(0, 0);
        // Going back and reopening settings makes the screen read the lock again, so the empty
        // battery is picked up before the home screen is checked.
        app.back();
        app.tap("button_setting_shortcut");
        app.back();
        assertTrue(app.describe(), app.shows(text(R.string.string_569)));
        app.tap("battery_status_text");
        assertEquals(BatteryReplacementActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.shows(text(R.string.string_597)));

        // The procedure for side A; new batteries in, the lock reads full again.
        app.tap("button_a13_exchange");
        assertEquals(BatteryReplacementCompleteActivity.class, app.current().getClass());
        assertTrue(app.shows(text(R.string.string_591, text(R.string.string_386))));
        // The lock must read full before the completion button is tapped, because the replacement
        // screen reads both sides again when it returns.
        lock.setBattery(230, 230);
        app.tap("button_i2_2_e5");
        assertEquals(BatteryReplacementActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.shows(text(R.string.string_384)));
        // With side A now full, the exchange button is disabled.
        assertTrue(!app.find("button_a13_exchange", View.class).isEnabled());
        // Both sides reach the server as OK_6V's status code, not only the side that was replaced.
        assertEquals(SmartLockBatteryStatus.OK_6V.getStatusCode(), serverLock(lock).battery);
        assertEquals(SmartLockBatteryStatus.OK_6V.getStatusCode(), serverLock(lock).batteryB);
    }

    @Test
    public void removingThisDeviceAsOwnerReachesTheLockAndServer() throws Exception {
        AppDriver app = atSettings("nina@example.com", "S01-8C8C8C8");
        LockStandIn lock = mLock;
        // The newly set-up lock holds exactly one owner, this device, so the list below has a
        // single row.
        assertEquals(1, lock.getOwners().size());

        app.tap("setting_lock_delete_the_ownership_registration_button");
        assertEquals(OwnerRegistrationDeleteActivity.class, app.current().getClass());
        ListView owners = app.find("listview_a12_owner", ListView.class);
        assertEquals(1, owners.getCount());
        // Selects the only owner row as a real tap would, with its position and row ID. Settling
        // lets the screen react before the delete button is tapped.
        owners.performItemClick(owners.getChildAt(0), 0, owners.getItemIdAtPosition(0));
        app.settle();
        app.tap(text(R.string.string_398));
        assertTrue(app.describe(), app.shows(text(R.string.string_463)));
        app.tap(text(R.string.string_1));

        assertEquals(HomeActivity.class, app.current().getClass());
        assertTrue(lock.getOwners().isEmpty());
        // Monitors are reentrant, so serverLock's own synchronized block inside this one does not
        // block. Holding the monitor keeps the lock and the key groups read from one consistent
        // state.
        synchronized (HostRunner.server().state()) {
            Lock onServer = serverLock(lock);
            assertTrue(onServer.owners.isEmpty());
            // The owner's key group, whose keys this device issued, is ended.
            for (EKeyGroup group : HostRunner.server().state().ekeyGroups.values()) {
                // Only key groups whose lockId matches this lock are checked. Groups for other
                // locks are skipped.
                if (group.lockId.equals(onServer.id)) {
                    assertEquals(EKeyGroup.STATUS_DELETED, group.status);
                }
            }
        }
    }
}
