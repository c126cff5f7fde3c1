/*
 * Covers sign-up through the auth screens. Signing up by mail with the server's pass code ends at
 * owner registration. There the first-launch progress is "E4" and the app holds the same account
 * id as the server. A wrong code keeps the auth screen and shows its error. A new account by name
 * and mail is possible only with the terms ticked, and the server keeps the typed name.
 */
package me.quavovio.smartlock.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.setup.owner.RegisterOwnerActivity;
import me.quavovio.smartlock.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.HostRunner;

@RunWith(HostRunner.class)
public class SignUpTest {

    @Test
    public void signUpByMailEndsAtOwnerRegistration() {
        AppDriver app = Flows.toPassCode(AppDriver.launch(), "alice@example.com");
        Flows.typePassCode(app, HostRunner.server().lastPassCode("alice@example.com"));

        Application context = RuntimeEnvironment.getApplication();
        assertEquals(RegisterOwnerActivity.class, app.current().getClass());
        // Progress "E4" is what a later launch reads to resume at owner registration.
        assertEquals("E4", AppUtil.getFirstLaunchProgress(context));
        String accountId = ((SmartLockApp) context).getDuCommunicator().getAccountID();
        assertNotNull(accountId);
        // The id the app stores must be the one the server gave this mail's account.
        assertEquals(accountId, HostRunner.server().state().accountByMail("alice@example.com").id);
    }

    @Test
    public void aWrongPassCodeShowsTheError() {
        AppDriver app = Flows.toPassCode(AppDriver.launch(), "bob@example.com");
        String code = HostRunner.server().lastPassCode("bob@example.com");
        // The wrong code always differs from the real one: a real "0000" gets "1111", any other
        // code gets "0000".
        Flows.typePassCode(app, code.equals("0000") ? "1111" : "0000");

        assertEquals(AuthActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.string_104)));
    }

    @Test
    public void aNewAccountByNameAndMailEndsAtOwnerRegistration() {
        AppDriver app = Flows.toSignUp(AppDriver.launch());
        // Without the terms accepted, the button does nothing.
        app.tap("chk_b2");
        // Flows.toSignUp already ticked the box, so the tap above unticked it; the screen's class
        // is noted to show that the button leaves it unchanged.
        Class<?> terms = app.current().getClass();
        app.tap("button_b2_e1");
        assertEquals(terms, app.current().getClass());
        // This tap ticks the box again, after which the button moves on.
        app.tap("chk_b2");
        app.tap("button_b2_e1");
        assertEquals(RegisterAccountActivity.class, app.current().getClass());
        app.type("register_account_name_edittext", "Dave");
        app.type("register_account_mail_address_edittext", "dave@example.com");
        app.tap("register_account_register_button");
        Flows.typePassCode(app, HostRunner.server().lastPassCode("dave@example.com"));

        assertEquals(RegisterOwnerActivity.class, app.current().getClass());
        // The name typed on the register screen must reach the server's account record.
        assertEquals("Dave", HostRunner.server().state().accountByMail("dave@example.com").name);
    }
}
