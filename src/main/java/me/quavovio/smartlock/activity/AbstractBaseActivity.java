/*
 * Base activity: each creation reports itself through AnalyticsUtil.selectContent, and subclasses
 * and their fragments reach the DuCommunicator held by SmartLockApp through getDuCommunicator.
 */
package me.quavovio.smartlock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.utils.AnalyticsUtil;

public class AbstractBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtil.selectContent(this);
    }

    public DuCommunicator getDuCommunicator() {
        return ((SmartLockApp)getApplication()).getDuCommunicator();
    }
}
