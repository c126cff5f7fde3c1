/*
 * Checks where the launch screen sends the app. A fresh install goes to the welcome pages, and a
 * saved first-launch progress of "A1" goes home. A required newer version from the server keeps
 * the app on the launch screen with the update dialog.
 */
package me.quavovio.smartlock.activity.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.activity.welcome.WelcomePageActivity;
import me.quavovio.smartlock.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.HostRunner;
import standin.server.CloudServer;

@RunWith(HostRunner.class)
public class LaunchSelectorActivityTest {

    @Test
    public void freshInstallGoesToTheWelcomePages() {
        AppDriver app = AppDriver.launch();
        // Before settling, the launch activity is current; settle returns the activity the app
        // lands on.
        assertEquals(LaunchSelectorActivity.class, app.current().getClass());
        assertEquals(WelcomePageActivity.class, app.settle().getClass());
    }

    @Test
    public void savedProgressA1GoesHome() {
        // The progress is saved before launch so the launch screen reads it.
        AppUtil.saveFirstLaunchProgress(RuntimeEnvironment.getApplication(), "A1");
        assertEquals(HomeActivity.class, AppDriver.launch().settle().getClass());
    }

    @Test
    public void aNewerVersionShowsTheForcedUpdateDialog() {
        // The finally restores the default version with no forced update, so later tests don't
        // start with the dialog.
        HostRunner.server().setAppVersion("1.0.1", true);
        try {
            AppDriver app = AppDriver.launch();
            assertEquals(LaunchSelectorActivity.class, app.settle().getClass());
            assertTrue(app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.string_657)));
        } finally {
            HostRunner.server().setAppVersion(CloudServer.DEFAULT_APP_VERSION, false);
        }
    }
}
