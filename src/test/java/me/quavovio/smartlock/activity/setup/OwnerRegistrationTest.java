/*
 * Registers a lock found by scan as its owner and checks the lock and the server afterwards. The
 * lock must list this phone's device id among its owners and keep the calibrated positions of 90
 * and 0. It must end locked, and the server must keep the name given. A wrong security code must
 * leave the lock with no owners, on the registration screen with its error. Each test makes its
 * own lock in mLock, and the @After method stops it.
 */
package me.quavovio.smartlock.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.setup.owner.RegisterOwnerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.HostRunner;
import standin.lock.LockStandIn;
import standin.server.Lock;

@RunWith(HostRunner.class)
public class OwnerRegistrationTest {

    private LockStandIn mLock;

    /**
     * Each test assigns mLock before anything else, so this stops the lock that test made.
     */
    @After
    public void stopLock() {
        mLock.stop();
    }

    @Test
    public void aLockFoundByScanIsRegisteredWithItsQrCodeAndShowsAtHome() throws Exception {
        mLock = Flows.newLock("S01-1A2B3C4");
        AppDriver app = Flows.signUp("frank@example.com");
        Flows.findLock(app, mLock);
        Flows.registerAndSetUp(app, mLock, "Front door");

        assertTrue(app.texts().contains("Front door"));
        String device = ((SmartLockApp) RuntimeEnvironment.getApplication()).getDuCommunicator().getDeviceID().toString();
        // Both sides are upper-cased, so the match holds whatever case the owners' string form
        // uses.
        assertTrue(mLock.getOwners().toString(), mLock.getOwners().toString().toUpperCase().contains(device.toUpperCase()));
        // registerAndSetUp turned the thumbturn to 90 before setting the unlocked position and to
        // 0 before setting the locked one.
        assertEquals(90, mLock.getUnlockedPosition());
        assertEquals(0, mLock.getLockedPosition());
        // The set-up's last hold is on the lock button, so the lock ends locked.
        assertTrue(mLock.isLocked());
        // The server's lock map is keyed by the lock id in upper case.
        Lock onServer = HostRunner.server().state().locks.get(mLock.getLockID().toString().toUpperCase());
        assertEquals("Front door", onServer.name);
    }

    @Test
    public void aWrongSecurityCodeEndsInTheError() {
        mLock = Flows.newLock("S01-5E6F7A8");
        AppDriver app = Flows.signUp("grace@example.com");
        Flows.findLock(app, mLock);
        app.tap("button_d3_d4_2");
        // A newly made code is typed in place of the lock's own, which the test expects not to
        // match.
        app.type("editText_d4_2", LockStandIn.newSecurityCode());
        app.tap("button_d4_2_d7");

        Application context = RuntimeEnvironment.getApplication();
        assertTrue(app.texts().toString(), app.texts().contains(context.getString(R.string.string_97)));
        assertTrue(mLock.getOwners().isEmpty());
        // The screen stays open on the error and does not finish.
        assertFalse(app.current().isFinishing());
        assertEquals(RegisterOwnerActivity.class, app.current().getClass());
    }
}
