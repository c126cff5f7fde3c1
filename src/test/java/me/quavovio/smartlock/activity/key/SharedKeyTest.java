/*
 * Drives two phones in one JVM through the shared-key flow: the owner makes a shared key, hands
 * its link to a new account on a second phone, and approves the request. shareJoinAndApprove
 * depends on the order of phone switches: the link is taken on the owner's phone before the
 * switch, and each switch resumes that phone's screen. The tests then check on the guest's phone
 * that the key opens the lock, or that a key outside its term is refused and the lock stays
 * locked.
 */
package me.quavovio.smartlock.activity.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ToggleButton;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.activity.lock.EditSharedKeyActivity;
import me.quavovio.smartlock.activity.lock.KeyShareApprovalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import standin.AppDriver;
import standin.HostRunner;
import standin.lock.LockStandIn;

/**
 * Shared keys between two phones: the owner's and a guest's, both in this one JVM, taken up in
 * turn as the start does (AppDriver.phone). The screen is a phone's of today, tall enough for the
 * home screen's message under its buttons.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SharedKeyTest {

    /**
     * Set by ownerAtHome; stopLock stops it after each test.
     */
    private LockStandIn mLock;

    @After
    public void stopLock() {
        mLock.stop();
    }

    @Test
    public void aGuestJoinsByTheLinkIsApprovedAndUnlocks() throws Exception {
        AppDriver owner = ownerAtHome("olivia@example.com", "S01-1B1C1D1");

        // The owner makes a shared key with no term of validity.
        owner.tap("button_share_shortcut");
        // The term-of-validity toggle is left as it is, so the key has no term.
        owner.tap("toolbar_button_make_f1");
        // The new key opens on its members, where its owner may modify it.
        assertTrue(owner.shows("toolbar_button_modify_a3"));

        AppDriver guest = shareJoinAndApprove(owner, "gus@example.com", "gus");
        assertTrue(mLock.isLocked());
        guest.hold("lock_button_group_unlock_imagebutton", 1500);
        // describe() becomes the failure message, showing the guest's screen when the lock stays
        // locked.
        assertFalse(guest.describe(), mLock.isLocked());
    }

    @Test
    public void aKeyOutsideItsTermOfValidityIsRefused() throws Exception {
        AppDriver owner = ownerAtHome("oscar@example.com", "S01-2B2C2D2");

        // The owner makes a shared key for every week on the day before today, all day.
        owner.tap("button_share_shortcut");
        owner.tap("toggle_term_of_validity");
        // All day is turned on only if it is off, because a tap flips it.
        if (!owner.find("toggle_repeat_allday", ToggleButton.class).isChecked()) {
            owner.tap("toggle_repeat_allday");
        }
        owner.tap("layout_repeat");
        owner.tap("layout_repeat_everyweek");
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // A tap flips a day, so only days whose chosen state is wrong are tapped; for example,
        // when today is Wednesday, yesterday is TUESDAY, and TUESDAY minus SUNDAY gives 2, so only
        // "tue" ends chosen.
        for (int day = 0; day < days.length; day++) {
            // A day counts as chosen when its check mark view is visible.
            boolean chosen = owner.current().findViewById(owner.current().getResources().getIdentifier(
                    "chk_repeat_" + days[day], "id", owner.current().getPackageName())).getVisibility() == View.VISIBLE;
            if (chosen != (day == yesterday.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)) {
                owner.tap("layout_repeat_" + days[day]);
            }
        }
        // Confirms the repeat settings before the key is made.
        owner.tap("toolbar_button_complete");
        owner.tap("toolbar_button_make_f1");

        AppDriver guest = shareJoinAndApprove(owner, "gina@example.com", "gina");
        // LockSliderFragment checks the key's term of validity and shows why it refuses.
        Application context = RuntimeEnvironment.getApplication();
        assertTrue(guest.describe(), guest.shows(context.getString(R.string.string_522)));
        guest.hold("lock_button_group_unlock_imagebutton", 1500);
        assertTrue(mLock.isLocked());
    }

    /**
     * From the shared key just made on the owner's phone: its link, a second phone with a new
     * account that opens the link and asks for the key, the owner's approval, then the second
     * phone taken up again, at its home screen.
     */
    private AppDriver shareJoinAndApprove(AppDriver app, String guestMail, String guestName) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The helper must start where making a key leaves the owner, on EditSharedKeyActivity.
        assertEquals(EditSharedKeyActivity.class, app.current().getClass());
        app.tap("button_member_tab_a3");
        app.tap("button_message_a3_member");
        // The text the app handed to a share intent; null means nothing was shared.
        String link = app.shared();
        assertNotNull(link);

        // A second phone: a new account, then the link opened from a browser.
        app.phone("guest");
        Flows.signUp(app, guestMail);
        app.view(link);
        assertEquals(HomeActivity.class, app.current().getClass());
        // The guest's home screen shows string_244 after the link is opened, which the screen
        // height set on the class leaves room for.
        assertTrue(app.describe(), app.shows(context.getString(R.string.string_244)));

        // The owner finds the request among the shared key's members and approves it.
        app.phone("owner");
        assertEquals(EditSharedKeyActivity.class, app.current().getClass());
        // Back leaves the key, then the lock and the key are found again by their names to reach
        // the members list.
        app.back();
        app.tap("Garden gate");
        app.tap(keyName(context));
        app.tap("button_member_tab_a3");
        // The pending request is listed under the guest's name.
        app.tap(guestName);
        assertEquals(KeyShareApprovalActivity.class, app.current().getClass());
        app.tap("a0_button_accept");
        assertEquals(EditSharedKeyActivity.class, app.current().getClass());

        // The second phone taken up again: the issued key is there.
        app.phone("guest");
        assertEquals(HomeActivity.class, app.current().getClass());
        return app;
    }

    /** A new account that registers and sets up a new lock, "Garden gate"; on the home screen. */
    private AppDriver ownerAtHome(String mail, String serial) throws Exception {
        mLock = Flows.newLock(serial);
        return Flows.atHome(mail, mLock, "Garden gate");
    }

    /** The default name of a key made today. */
    private static String keyName(Application context) {
        // The name carries today's date as year/month/day with zero-padded fields, so it matches
        // only a key made on the same day.
        return context.getString(R.string.string_199, DateFormat.format("yyyy/MM/dd", Calendar.getInstance()));
    }
}
