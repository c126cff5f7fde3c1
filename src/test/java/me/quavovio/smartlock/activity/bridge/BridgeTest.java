package me.quavovio.smartlock.activity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.lock.SettingLockActivity;
import me.quavovio.smartlock.provider.SmartLockContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.AppDriver;
import standin.HostRunner;
import standin.bridge.BridgeStandIn;
import standin.lock.LockStandIn;
import standin.server.BridgeRoutes;

/**
 * A bridge set up for a lock, used for a remote unlock, joined to another network, updated and
 * reset.
 */
@RunWith(HostRunner.class)
public class BridgeTest {

    /** The lock firmware from which a lock takes commands through a bridge. */
    private static final String BRIDGE_READY_FIRMWARE = "1.4.00";

    /**
     * Every bridge started here, kept so that stopDevices can stop it.
     */
    private final List<BridgeStandIn> mBridges = new ArrayList<>();

    /**
     * Runs after every test, pass or fail, so no lock or bridge keeps answering in a later test of
     * this JVM.
     */
    @After
    public void stopDevices() {
        Flows.stopLocks();
        for (BridgeStandIn bridge : mBridges) {
            bridge.stop();
        }
        // Later tests in this JVM see no bridge update on offer.
        BridgeRoutes.setLatestFirmware(BridgeRoutes.DEFAULT_FIRMWARE_VERSION);
    }

    private BridgeStandIn newBridge(String serial) {
        // joinHome types the password "Home-2G" accepts; "Cafe" is the network joined by hand
        // later.
        BridgeStandIn bridge = new BridgeStandIn(UUID.randomUUID(), serial, "Q-SL1", BridgeRoutes.DEFAULT_FIRMWARE_VERSION)
                .addNetwork(new BridgeStandIn.Network("Home-2G", 4, "correct horse", -48, true))
                .addNetwork(new BridgeStandIn.Network("Cafe", 0, "", -80, true));
        // Started before the set-up flow, so the app's search can find it.
        bridge.start();
        mBridges.add(bridge);
        return bridge;
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }


    /** From the home screen of a set-up lock through the bridge's set-up to its Wi-Fi list. */
    private static void toWiFiList(AppDriver app, BridgeStandIn bridge) {
        app.tap("button_setting_shortcut");
        assertEquals(SettingLockActivity.class, app.current().getClass());
        app.tap("setting_lock_qb_container_view");
        assertEquals(QBSetupActivity.class, app.current().getClass());
        app.tap("qb_setup_start_begin_setup_button");
        app.tap("qb_setup_installation_next_button");
        // Lets the search for the bridge finish before its serial is looked for.
        app.settle();
        // The bridge found: its serial to confirm.
        assertTrue(app.describe(), app.shows(bridge.getSerialID()));
        app.tap(text(R.string.string_1));
        app.settle();
        // The first tap confirms the serial shown for the bridge found.
        assertEquals(app.describe(), QBSettingWiFiActivity.class, app.current().getClass());
    }

    /** The bridge joins the network with its password; the remote test passes: done. */
    private static void joinHome(AppDriver app, BridgeStandIn bridge) {
        app.tap("Home-2G");
        app.type("qb_setting_wifi_password_password_edittext", "correct horse");
        app.tap(text(R.string.string_1));
        // Joining and the remote test need the longer wait given here.
        app.settle(3000, 60000);
        // The bridge must have joined the network by the time done is shown.
        assertEquals("Home-2G", bridge.getJoinedSSID());
        assertEquals(app.describe(), QBSettingDoneActivity.class, app.current().getClass());
    }

    @Test
    public void aBridgeIsSetUpForTheLockThenUnlocksItRemotely() throws Exception {
        // The lock runs BRIDGE_READY_FIRMWARE; with older firmware it would take no commands
        // through the bridge.
        LockStandIn lock = Flows.newLock("S01-B1B1B1B", BRIDGE_READY_FIRMWARE);
        AppDriver app = Flows.atHome("bridget@example.com", lock, "Front door");
        BridgeStandIn bridge = newBridge("B0012345");

        toWiFiList(app, bridge);
        joinHome(app, bridge);
        app.tap("qb_setting_done_button");
        assertEquals(QBSettingActivity.class, app.current().getClass());

        // Away from home: the phone no longer reaches the lock, the bridge beside it does.
        Flows.backToHome(app);
        // The lock's settings find the bridge's firmware up to date.
        app.tap("button_setting_shortcut");
        assertTrue(app.describe(), app.shows("B0012345"));
        assertFalse(app.describe(), app.shows(text(R.string.string_qb_121)));
        app.back();
        // With the lock stopped, the phone cannot reach it directly, so the unlock below can only
        // go through the bridge.
        lock.stop();
        assertTrue(lock.isLocked());
        app.hold("lock_button_group_unlock_imagebutton", 1500);
        app.settle(3000, 30000);
        assertFalse(lock.isLocked());
        // The newest log entry names the bridge as the device, showing the unlock went through it.
        LockStandIn.LogEntry last = lock.getLog().get(lock.getLog().size() - 1);
        assertEquals(bridge.getBridgeID(), last.device);

        // Once the phone reads the lock's log (back in reach, remote connection off, a lock over
        // BLE), the history names the bridge's owner for the bridge's unlock.
        lock.start();
        app.tap("button_setting_shortcut");
        // The toggle waits for the lock's status through the bridge.
        for (int i = 0; i < 30 && !app.find("toggle_remote_connection", View.class).isEnabled(); i++) {
            app.settle(1000, 1000);
        }
        app.tap("toggle_remote_connection");
        app.back();
        app.hold("lock_button_group_lock_imagebutton", 1500);
        assertTrue(lock.isLocked());
        app.tap("button_log_shortcut");
        // The bridge's unlock is listed under the owner's name, "bridget", and the lock's name.
        assertTrue(app.describe(), app.shows(text(R.string.string_123_h1, "bridget", "Front door")));
    }

    @Test
    public void aWrongWiFiPasswordShowsWhyTheBridgeCouldNotJoin() throws Exception {
        LockStandIn lock = Flows.newLock("S01-B2B2B2B", BRIDGE_READY_FIRMWARE);
        AppDriver app = Flows.atHome("bruno@example.com", lock, "Back door");
        BridgeStandIn bridge = newBridge("B0054321");

        toWiFiList(app, bridge);
        app.tap("Home-2G");
        app.type("qb_setting_wifi_password_password_edittext", "wrong horse");
        app.tap(text(R.string.string_1));
        app.settle();
        // The error names the network; the screen stays on the Wi-Fi list and the bridge joins
        // nothing.
        assertTrue(app.describe(), app.shows(text(R.string.string_qb_40, "Home-2G")));
        assertEquals(QBSettingWiFiActivity.class, app.current().getClass());
        assertNull(bridge.getJoinedSSID());
    }

    @Test
    public void theBridgeSettingsUpdateItsFirmwareAndResetIt() throws Exception {
        LockStandIn lock = Flows.newLock("S01-B3B3B3B", BRIDGE_READY_FIRMWARE);
        AppDriver app = Flows.atHome("bert@example.com", lock, "Side door");
        BridgeStandIn bridge = newBridge("B0077777");
        toWiFiList(app, bridge);
        joinHome(app, bridge);

        app.tap("qb_setting_done_button");
        assertEquals(QBSettingActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.shows(bridge.getSerialID()));

        // Another network, typed by hand: an open one.
        app.tap("qb_setting_network_setting_viewgroup");
        app.settle();
        assertEquals(app.describe(), QBSettingWiFiActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.shows("Cafe"));
        app.tap("qb_setting_wifi_manual_wifi_setting_button");
        app.tap("qb_setting_wifi_manual_ssid_viewgroup");
        app.type("edit_text", "Cafe");
        app.tap("ok_button");
        // After OK the typed SSID is shown before the set-up is completed.
        assertTrue(app.describe(), app.shows("Cafe"));
        app.tap("qb_setting_wifi_manual_complete");
        app.settle(3000, 60000);
        assertEquals("Cafe", bridge.getJoinedSSID());
        // Not the first set-up: the test waits for its button.
        assertEquals(app.describe(), QBSettingTestActivity.class, app.current().getClass());
        app.tap("qb_setting_test_start_button");
        app.settle(3000, 30000);
        assertEquals(app.describe(), QBSettingDoneActivity.class, app.current().getClass());

        // Newer firmware on offer: the settings update the bridge through the server.
        BridgeRoutes.setLatestFirmware("1.0.0.5");
        app.tap("qb_setting_done_button");
        assertEquals(QBSettingActivity.class, app.current().getClass());
        app.tap("qb_setting_fw_update_viewgroup");
        // Only when a dialog offering string_2 is shown on the settings.
        if (app.current() instanceof QBSettingActivity && app.shows(text(R.string.string_2))) {
            // A debuggable build asks first whether to force a version; not here.
            app.tap(text(R.string.string_2));
        }
        assertEquals(app.describe(), QBSettingFwUpdateActivity.class, app.current().getClass());
        app.tap("update_button");
        app.settle(3000, 60000);
        // The bridge itself must run the new version after the update.
        assertEquals("1.0.0.5", bridge.firmwareVersion());
        assertTrue(app.describe(), app.shows(text(R.string.string_581)));
        app.tap(text(R.string.string_1));
        assertEquals(QBSettingActivity.class, app.current().getClass());

        // Reset in two steps: the bridge leaves the account and the lock goes back to BLE.
        app.tap("qb_setting_reset_bridge_viewgroup");
        app.tap(text(R.string.string_qb_12));
        app.tap("qb_setting_reset_hw_next_button");
        app.tap("qb_setting_reset_sw_reset_button");
        app.settle();
        assertTrue(app.describe(), app.shows(text(R.string.string_470)));
        app.tap(text(R.string.string_1));
        // -1 in RemoteControl means the lock no longer goes through a bridge.
        assertEquals(-1, remoteControl(lock));
    }

    /** The lock's RemoteControl column: 1 through a bridge, -1 without. */
    private static int remoteControl(LockStandIn lock) {
        // Read straight from the content provider, not from the screen.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                SmartLockContract.SmartLocks.CONTENT_URI, new String[] {"RemoteControl"}, "SmartLockID = ?",
                new String[] {lock.getLockID().toString()}, null)) {
            // No first row means the lock's row is missing.
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }
}
