package me.quavovio.smartlock.activity.app;

import static org.junit.Assert.assertEquals;

import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.activity.welcome.WelcomePageActivity;
import me.quavovio.smartlock.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.HostRunner;

@RunWith(HostRunner.class)
public class LaunchSelectorActivityTest {

    @Test
    public void freshInstallGoesToTheWelcomePages() {
        AppDriver app = AppDriver.launch();
        assertEquals(LaunchSelectorActivity.class, app.current().getClass());
        assertEquals(WelcomePageActivity.class, app.settle().getClass());
    }

    @Test
    public void savedProgressA1GoesHome() {
        AppUtil.saveFirstLaunchProgress(RuntimeEnvironment.getApplication(), "A1");
        assertEquals(HomeActivity.class, AppDriver.launch().settle().getClass());
    }
}
