/*
 * Hosts the bridge Wi-Fi setting screen. newIntent packs a smart lock UUID, a bridge UUID and a
 * first-step flag, and onCreate unpacks them. It finishes when the smart lock UUID is missing.
 * Otherwise it shows the toolbar with an up arrow and adds QBSettingWiFiFragment once, passing all
 * three values through.
 */
package me.quavovio.smartlock.activity.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.bridge.fragment.QBSettingWiFiFragment;

public class QBSettingWiFiActivity extends AbstractBaseActivity {

    //bundle key
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";
    /**
     * Unlike the smart lock key, a missing entry under this bridge key does not close the screen.
     */
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";
    private static final String KEY_BUNDLE_IS_FIRST_STEP = "is_first_step";

    private Toolbar mToolbar;

    /**
     * smart lock UUID
     */
    private UUID mSmartLockUUID;

    /**
     * bridge uuid
     */
    private UUID mBridgeUUID;

    /**
     * QBセットアップ途中か
     */
    private boolean mIsFirstStep = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qb_setting_wifi);

        if (getIntent() != null && getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID);
        }

        // The bridge UUID stays null when the extra is absent or not a UUID, and in that case it
        // is passed to the fragment as null.
        if (getIntent() != null && getIntent().getSerializableExtra(KEY_BUNDLE_BRIDGE_UUID) instanceof UUID) {
            mBridgeUUID = (UUID) getIntent().getSerializableExtra(KEY_BUNDLE_BRIDGE_UUID);
        }

        if (getIntent() != null) {
            // A missing flag reads as false, the same value as the field initializer.
            mIsFirstStep = getIntent().getBooleanExtra(KEY_BUNDLE_IS_FIRST_STEP, false);
        }

        // Only the smart lock UUID gates the screen; for example, an intent with a lock UUID but
        // no bridge UUID still opens and shows the fragment.
        if (mSmartLockUUID == null) {
            finish();
        } else {
            mToolbar = (Toolbar) findViewById(R.id.qb_setting_wifi_toolbar);

            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // On recreation savedInstanceState is non-null and the restored fragment already fills
            // the container, so adding another would stack a duplicate.
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.qb_setting_wifi_container, QBSettingWiFiFragment.newInstance(mSmartLockUUID, mBridgeUUID, mIsFirstStep))
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@link QBSettingWiFiActivity}へのインテント生成
     *
     * @param context {@link Context}
     * @return {@link Intent}
     */
    public static Intent newIntent(Context context, UUID smartLockUUID, UUID bridgeUUID, boolean isFirstStep) {
        // Both UUIDs go in as Serializable extras, matching the getSerializableExtra reads in
        // onCreate.
        return new Intent(context, QBSettingWiFiActivity.class)
                .putExtra(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID)
                .putExtra(KEY_BUNDLE_BRIDGE_UUID, bridgeUUID)
                .putExtra(KEY_BUNDLE_IS_FIRST_STEP, isFirstStep);
    }
}
