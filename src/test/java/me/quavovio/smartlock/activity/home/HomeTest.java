/*
 * Host tests of the home screen's lock buttons against a LockStandIn started for each test. atHome
 * builds a new lock for the given serial and brings the app to its home screen with the lock named
 * "Back door", keeping the lock in mLock for the test's checks and for stopLock. One test unlocks
 * and locks and reads both in the log history; the other stops the lock first and expects the
 * failure message, with no unlock date recorded on the server.
 */
package me.quavovio.smartlock.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.log.LogHistoryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.AppDriver;
import standin.HostRunner;
import standin.lock.LockStandIn;
import standin.server.EKey;
import standin.server.State;

@RunWith(HostRunner.class)
public class HomeTest {

    /**
     * Set by atHome; stopLock stops it after every test.
     */
    private LockStandIn mLock;

    @After
    public void stopLock() {
        mLock.stop();
    }

    private AppDriver atHome(String mail, String serial) throws Exception {
        mLock = Flows.newLock(serial);
        return Flows.atHome(mail, mLock, "Back door");
    }

    @Test
    public void unlockThenLockFromHomeAndTheHistoryListsBoth() throws Exception {
        AppDriver app = atHome("henry@example.com", "S01-0A0B0C0");
        // Taken before the presses so the check below counts only the two new log entries.
        int logged = mLock.getLog().size();

        app.hold("lock_button_group_unlock_imagebutton", 1500);
        assertFalse(mLock.isLocked());
        app.hold("lock_button_group_lock_imagebutton", 1500);
        assertTrue(mLock.isLocked());
        assertEquals(logged + 2, mLock.getLog().size());

        app.tap("button_log_shortcut");
        assertEquals(LogHistoryActivity.class, app.current().getClass());
        Application context = RuntimeEnvironment.getApplication();
        List<String> texts = app.texts();
        // Expected history lines, built from the same string resources with the user name and the
        // lock name.
        String unlocked = context.getString(R.string.string_123_h1, "henry", "Back door");
        String locked = context.getString(R.string.string_124_h1, "henry", "Back door");
        // Newest first: the lock, then the unlock.
        assertTrue(texts.toString(), texts.indexOf(locked) >= 0 && texts.indexOf(locked) < texts.indexOf(unlocked));
    }

    @Test
    public void aLockOutOfReachEndsInTheFailureMessage() throws Exception {
        AppDriver app = atHome("ivan@example.com", "S01-0D0E0F0");
        // Stopped before the press so the connection attempt fails.
        mLock.stop();

        app.hold("lock_button_group_unlock_imagebutton", 1500);
        assertTrue(mLock.isLocked());
        // The stand-in refuses the connection at once, as a phone's stack may (status 133), so the
        // app shows its message for a failed operation rather than the one for its own time-out.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.string_434), AppDriver.toast());
        assertEquals(HomeActivity.class, app.current().getClass());
        // A failed unlock is not sent as the key's last unlock.
        app.settle();
        State state = HostRunner.server().state();
        // Locked while reading because the server may change the state at the same time.
        synchronized (state) {
            for (EKey ekey : state.ekeys.values()) {
                // Only keys whose group belongs to this lock are checked; the ids are compared
                // ignoring case.
                if (state.ekeyGroups.get(ekey.groupId).lockId.equalsIgnoreCase(mLock.getLockID().toString())) {
                    assertNull(ekey.unlockDate);
                }
            }
        }
    }
}
