/*
 * Drives the account screens of an app that has signed up without a lock, then checks that changes
 * reach both the server's state and the screens. These changes are a new name, a camera picture,
 * the lock design and deleting the account. A name save the server rejects must leave the old name
 * in both places, and each info page must load its HTML from the app's assets. atAccount is the
 * common start of every test. name() reads the server's account record while holding the state
 * object's monitor.
 */
package me.quavovio.smartlock.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.activity.other.EulaActivity;
import me.quavovio.smartlock.activity.other.LicenseActivity;
import me.quavovio.smartlock.activity.other.PrivacyPolicyActivity;
import me.quavovio.smartlock.activity.welcome.WelcomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import standin.AppDriver;
import standin.HostGallery;
import standin.HostRunner;

@RunWith(HostRunner.class)
public class AccountTest {

    /** Signs up by mail and goes on without a lock ("Later") to the home screen, then its account. */
    private static AppDriver atAccount(String mail) {
        AppDriver app = Flows.signUp(mail);
        app.tap("button_e4_1_a1");
        // The account tab is reached from home, so home must be the current screen before it is
        // tapped.
        assertEquals(HomeActivity.class, app.current().getClass());
        app.tap("home_account");
        assertEquals(AccountActivity.class, app.current().getClass());
        return app;
    }

    private static String name(String mail) {
        // Holding the state's monitor keeps the read from interleaving with any server code that
        // also synchronizes on it.
        synchronized (HostRunner.server().state()) {
            return HostRunner.server().state().accountByMail(mail).name;
        }
    }

    @Test
    public void aChangedNameIsKeptByTheServerAndShown() {
        AppDriver app = atAccount("olga@example.com");
        // A new account's name is expected to be the mail's part before the @.
        assertTrue(app.shows("olga"));

        app.tap("account_account_setting");
        assertEquals(SettingAccountActivity.class, app.current().getClass());
        app.tap("name_layout");
        app.type("edit_text", "Olga Petrova");
        app.tap("ok_button");
        assertEquals(SettingAccountActivity.class, app.current().getClass());
        // The server is checked while the settings screen is still open, so the save went out
        // before the screen was left.
        assertEquals("Olga Petrova", name("olga@example.com"));

        app.back();
        assertEquals(AccountActivity.class, app.current().getClass());
        // The account screen shows the new name only after going back, so it must read the name
        // again when it returns.
        assertTrue(app.describe(), app.shows("Olga Petrova"));
    }

    @Test
    public void deletingTheAccountReturnsToTheWelcomePages() {
        AppDriver app = atAccount("vera@example.com");
        app.tap("account_account_setting");
        app.tap("logout_button_del_account");
        app.tap(RuntimeEnvironment.getApplication().getString(R.string.string_1));
        synchronized (HostRunner.server().state()) {
            // After the confirmation the server has no account under this mail, so the lookup
            // gives null.
            assertNull(HostRunner.server().state().accountByMail("vera@example.com"));
        }
        assertTrue(app.describe(), app.shows(RuntimeEnvironment.getApplication().getString(R.string.string_443)));
        app.tap(RuntimeEnvironment.getApplication().getString(R.string.string_1));
        // A message is shown first, and only the tap after it leads to the welcome pages.
        assertEquals(WelcomePageActivity.class, app.current().getClass());
    }

    @Test
    public void aPictureFromTheCameraIsKeptByTheServerAndShown() {
        AppDriver app = atAccount("rita@example.com");
        app.tap("account_account_setting");
        // The camera, offered in the chooser beside the picker: it writes its picture where the
        // app asked, and the app reads it from there.
        HostGallery.choose(HostGallery.Source.CAMERA);
        try {
            app.tap("picture_layout");
        } finally {
            // The gallery's choice is static, so the finally resets it to the picker even if the
            // tap throws, and later tests don't get the camera.
            HostGallery.choose(HostGallery.Source.PICKER);
        }
        byte[] uploaded;
        synchronized (HostRunner.server().state()) {
            String imageName = HostRunner.server().state().accountByMail("rita@example.com").imageName;
            // A null image name would mean the picture never reached the server.
            assertNotNull(imageName);
            uploaded = HostRunner.server().state().images.get(imageName);
        }
        // Cut to a square from the middle: the camera's white disc fills its centre.
        Bitmap onServer = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // Equal sides show the picture was cut to a square before upload.
        assertEquals(onServer.getWidth(), onServer.getHeight());
        assertEquals(Color.WHITE, onServer.getPixel(onServer.getWidth() / 2, onServer.getHeight() / 2));
        Bitmap shown = ((BitmapDrawable) app.find("picture_image", ImageView.class).getDrawable()).getBitmap();
        // The image view's bitmap must also have white at its centre, so the screen shows the same
        // cut picture.
        assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void theLockDesignChosenStaysChosen() {
        AppDriver app = atAccount("pavel@example.com");
        app.tap("account_account_setting");
        app.tap("lock_design_text");
        app.tap("Slider");
        assertTrue(app.shows("Slider"));

        app.back();
        app.tap("account_account_setting");
        // The design is still shown after leaving and reopening the settings, so the choice was
        // kept and not held only by the open screen.
        assertTrue(app.describe(), app.shows("Slider"));
    }

    @Test
    public void aServerErrorOnSavingTheNameKeepsTheOldName() {
        AppDriver app = atAccount("sofia@example.com");
        app.tap("account_account_setting");
        // DuCommunicator tries a request four times before it gives up.
        HostRunner.server().failNext("api/editAccountInfo", 500, 4);
        app.tap("name_layout");
        app.type("edit_text", "Sofia Ivanova");
        app.tap("ok_button");
        // The server still holds the name made from the mail.
        assertEquals("sofia", name("sofia@example.com"));

        // The account's row is changed only by a save that the server took.
        app.back();
        assertEquals(AccountActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.shows("sofia"));
        // The old name must be shown and the new one absent, so a row that showed both would fail.
        assertFalse(app.shows("Sofia Ivanova"));
    }

    @Test
    public void theInfoPagesShowTheirTexts() throws Exception {
        AppDriver app = atAccount("tanja@example.com");
        app.tap("account_account_setting");
        app.tap("about_layout");
        assertTrue(app.shows("version_text"));

        app.tap("eula_layout");
        assertEquals(EulaActivity.class, app.current().getClass());
        // Each info page is checked by its activity class, the web view's id, the asset file and a
        // text that file must contain.
        assertPage(app, R.id.webView_g5_eula, "EULA_Base.html", "Terms of use");
        app.back();
        app.tap("privacy_policy_layout");
        assertEquals(PrivacyPolicyActivity.class, app.current().getClass());
        assertPage(app, R.id.webView_g5_pp, "PrivacyPolicy_Base.html", "Privacy policy");
        app.back();
        app.tap("license_layout");
        assertEquals(LicenseActivity.class, app.current().getClass());
        assertPage(app, R.id.webView_g5_license, "licenses.html", "Volley");
    }

    /** The web view loaded the page from the app's assets, and that page holds the text. */
    private static void assertPage(AppDriver app, int webViewId, String asset, String text) throws Exception {
        WebView webView = app.current().findViewById(webViewId);
        // Robolectric's shadow only records the URL and renders nothing, so the text is read from
        // the asset file itself below.
        assertEquals("file:///android_asset/" + asset, shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = app.current().getAssets().open(asset)) {
            assertNotNull(in);
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains(text));
        }
    }
}
