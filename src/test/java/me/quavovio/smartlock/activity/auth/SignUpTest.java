package me.quavovio.smartlock.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.setup.owner.RegisterOwnerActivity;
import me.quavovio.smartlock.activity.welcome.WelcomePageActivity;
import me.quavovio.smartlock.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.HostRunner;

@RunWith(HostRunner.class)
public class SignUpTest {

    /** From the welcome pages to the sign-up choices, terms accepted. */
    private static AppDriver toSignUp() {
        AppDriver app = AppDriver.launch();
        assertEquals(WelcomePageActivity.class, app.settle().getClass());
        for (int page = 0; page < 5 && !app.shows("welcome_last_page_use_app_button"); page++) {
            app.tap("welcome_page_next_button");
        }
        app.tap("welcome_last_page_use_app_button");
        assertEquals(AuthActivity.class, app.current().getClass());
        app.tap("chk_b2");
        return app;
    }

    /** Through the mail step to the pass-code step. */
    private static AppDriver toPassCode(String mail) {
        AppDriver app = toSignUp();
        app.tap("button_b2_e2");
        app.type("editTextAddr_e2", mail);
        app.tap("button_e2_e5");
        app.find("editText_e5_1", android.widget.EditText.class);
        return app;
    }

    private static void typeCode(AppDriver app, String code) {
        for (int i = 0; i < 4; i++) {
            app.type("editText_e5_" + (i + 1), code.substring(i, i + 1));
        }
        app.tap("button_e5_e4");
    }

    @Test
    public void signUpByMailEndsAtOwnerRegistration() {
        AppDriver app = toPassCode("alice@example.com");
        typeCode(app, HostRunner.server().lastPassCode("alice@example.com"));

        Application context = RuntimeEnvironment.getApplication();
        assertEquals(RegisterOwnerActivity.class, app.current().getClass());
        assertEquals("E4", AppUtil.getFirstLaunchProgress(context));
        String accountId = ((SmartLockApp) context).getDuCommunicator().getAccountID();
        assertNotNull(accountId);
        assertEquals(accountId, HostRunner.server().state().accountByMail("alice@example.com").id);
    }

    @Test
    public void aWrongPassCodeShowsTheError() {
        AppDriver app = toPassCode("bob@example.com");
        String code = HostRunner.server().lastPassCode("bob@example.com");
        typeCode(app, code.equals("0000") ? "1111" : "0000");

        assertEquals(AuthActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.string_104)));
    }

    @Test
    public void aNewAccountByNameAndMailEndsAtOwnerRegistration() {
        AppDriver app = toSignUp();
        app.tap("button_b2_e1");
        assertEquals(RegisterAccountActivity.class, app.current().getClass());
        app.type("register_account_name_edittext", "Dave");
        app.type("register_account_mail_address_edittext", "dave@example.com");
        app.tap("register_account_register_button");
        typeCode(app, HostRunner.server().lastPassCode("dave@example.com"));

        assertEquals(RegisterOwnerActivity.class, app.current().getClass());
        assertEquals("Dave", HostRunner.server().state().accountByMail("dave@example.com").name);
    }
}
