/*
 * Shows a completion screen for bridge setup with its own toolbar and title; its single button
 * closes it.
 */
package me.quavovio.smartlock.activity.bridge;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class QBSettingDoneActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_qb_setting_done);

        Toolbar toolbar = (Toolbar) findViewById(R.id.qb_setting_done_toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.string_qb_53);

        // finish returns to whichever activity lies below this one in the back stack.
        findViewById(R.id.qb_setting_done_button).setOnClickListener(v -> finish());
    }

}
