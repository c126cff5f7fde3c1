package me.quavovio.smartlock;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;

import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.activity.setup.owner.RegisterOwnerActivity;

import java.util.ArrayList;
import java.util.List;

import standin.AppDriver;
import standin.HostRunner;
import standin.ShadowHostCamera;
import standin.lock.LockStandIn;

/** The paths through the screens that several tests start from. */
public final class Flows {

    /**
     * Static, so locks started by one test stay in reach for later tests until stopLocks runs.
     */
    private static final List<LockStandIn> sLocks = new ArrayList<>();

    private Flows() {
    }

    /** From the app's start on a fresh install through the welcome pages to the sign-up choices, terms accepted. */
    public static AppDriver toSignUp(AppDriver app) {
        app.settle();
        // At most 5 taps, so the loop ends even if the last page's button never shows.
        for (int page = 0; page < 5 && !app.shows("welcome_last_page_use_app_button"); page++) {
            app.tap("welcome_page_next_button");
        }
        app.tap("welcome_last_page_use_app_button");
        app.tap("chk_b2");
        return app;
    }

    /** On through the mail step to the pass-code step. */
    public static AppDriver toPassCode(AppDriver app, String mail) {
        toSignUp(app);
        app.tap("button_b2_e2");
        app.type("editTextAddr_e2", mail);
        app.tap("button_e2_e5");
        return app;
    }

    public static void typePassCode(AppDriver app, String code) {
        // The code needs at least 4 characters, otherwise substring throws; box n gets character
        // n.
        for (int i = 0; i < 4; i++) {
            app.type("editText_e5_" + (i + 1), code.substring(i, i + 1));
        }
        app.tap("button_e5_e4");
    }

    /** From a fresh install through sign-up by mail to owner registration. */
    public static AppDriver signUp(String mail) {
        return signUp(AppDriver.launch(), mail);
    }

    /** From the app's start on a fresh install (a new phone's) through sign-up by mail to owner registration. */
    public static AppDriver signUp(AppDriver app, String mail) {
        toPassCode(app, mail);
        // The server's last pass code for this mail is the one sent by the mail step just above.
        typePassCode(app, HostRunner.server().lastPassCode(mail));
        assertEquals(RegisterOwnerActivity.class, app.current().getClass());
        return app;
    }

    /** From owner registration to the lock's security code screen, the lock found by scan. */
    public static void findLock(AppDriver app, LockStandIn lock) {
        app.tap("button_e4_1_lock");
        app.tap("button_e4_3_d2");
        app.tap("button_d2_d2_2");
        app.tap(lock.getModelNumber());
    }

    /**
     * Registers the found lock as its owner with the QR code, then sets it up: installation pages,
     * calibration, a check, its name; ends on the home screen.
     */
    public static void registerAndSetUp(AppDriver app, LockStandIn lock, String name) throws Exception {
        app.tap("button_d3_qr");
        ShadowHostCamera.show(app.find("surfaceView", SurfaceView.class), lock.getQRCodeText());
        app.settle();
        app.tap("checkBoxApproval");
        app.tap("button1");
        app.tap("button_c0_c1");
        // At most 10 pages; stops on the page that asks for the unlocked position.
        for (int page = 0; page < 10 && app.shows("Next") && !app.shows("Set the unlocked position"); page++) {
            app.tap("Next");
        }
        // The lock is turned to each position before the app records it: 90 for unlocked, then 0
        // for locked.
        lock.turnThumbturn(90);
        app.tap("Set the unlocked position");
        lock.turnThumbturn(0);
        app.tap("Set the locked position");
        // Unlock, then lock, each held 1500 ms.
        app.hold("lock_button_group_unlock_imagebutton", 1500);
        app.hold("lock_button_group_lock_imagebutton", 1500);
        app.tap("button_c9_5_d1");
        app.type("editTextName_d1", name);
        app.tap("button_d1_c10");
        app.tap("Done");
        assertEquals(HomeActivity.class, app.current().getClass());
    }

    /** A new account by mail that registers and sets up the lock under this name; ends at home. */
    public static AppDriver atHome(String mail, LockStandIn lock, String name) throws Exception {
        AppDriver app = signUp(mail);
        findLock(app, lock);
        registerAndSetUp(app, lock, name);
        return app;
    }

    /** Back, screen by screen, to the home screen (three at the most). */
    public static void backToHome(AppDriver app) {
        // At most three backs; the assertion below fails if home is not reached by then.
        for (int i = 0; i < 3 && !(app.current() instanceof HomeActivity); i++) {
            app.back();
        }
        assertEquals(HomeActivity.class, app.current().getClass());
    }

    /** A lock in reach, with a new id, serial and security code. */
    public static LockStandIn newLock(String serial) {
        return newLock(serial, "1.0.00");
    }

    /** A lock in reach running this firmware, with a new id, serial and security code; stopLocks ends it. */
    public static LockStandIn newLock(String serial, String firmware) {
        // A random UUID keeps every lock's id different across tests.
        LockStandIn lock = new LockStandIn(java.util.UUID.randomUUID(), serial, LockStandIn.newSecurityCode(),
                "KF-SL01", firmware);
        lock.start();
        sLocks.add(lock);
        return lock;
    }

    /** Takes every lock that newLock put in reach out of reach again, for the next test. */
    public static void stopLocks() {
        for (LockStandIn lock : sLocks) {
            lock.stop();
        }
        sLocks.clear();
    }
}
