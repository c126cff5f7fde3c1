/*
 * Opens the bridge test screen for a smart lock. newIntent stores the lock UUID and a first-step
 * flag, and onCreate reads them. Unless the UUID is missing, onCreate installs the toolbar with an
 * up arrow and hosts QBSettingTestFragment with both values.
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
import me.quavovio.smartlock.activity.bridge.fragment.QBSettingTestFragment;

/**
 * Qrio Bridge Setting Test
 */
public class QBSettingTestActivity extends AbstractBaseActivity {

    //bundle key
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";
    /**
     * newIntent and onCreate share this key, and a missing entry reads as false in onCreate.
     */
    private static final String KEY_BUNDLE_IS_FIRST_STEP = "is_first_step";

    /**
     * smart lock UUID
     */
    private UUID mSmartLockUUID;

    /**
     * QBセットアップ途中か
     */
    private boolean mIsFirstStep;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qb_setting_test);

        if (getIntent() != null && getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID);
        }

        if (getIntent() != null) {
            // getBooleanExtra falls back to false, so an intent built without this extra is
            // treated as not being part of the first setup step.
            mIsFirstStep = getIntent().getBooleanExtra(KEY_BUNDLE_IS_FIRST_STEP, false);
        }

        // Only the UUID is required; the flag always has a value, so a missing or non-UUID extra
        // is the sole reason to finish.
        if (mSmartLockUUID == null) {
            finish();
        } else {
            mToolbar = (Toolbar) findViewById(R.id.qb_setting_test_toolbar);

            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // The fragment receives the UUID and the first-step flag together; it is added only on
            // first creation, and the restored fragment is reused on recreation.
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.qb_setting_test_container, QBSettingTestFragment.newInstance(mSmartLockUUID, mIsFirstStep))
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the back key, and returning true stops further handling of
            // the item.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@link QBSettingTestActivity}へのインテント生成
     *
     * @param context {@link Context}
     * @return {@link Intent}
     */
    public static Intent newIntent(Context context, UUID uuid, boolean isFirstStep) {
        // The UUID is stored as a Serializable extra, which is why onCreate reads it back with
        // getSerializableExtra and an instanceof check.
        return new Intent(context, QBSettingTestActivity.class)
                .putExtra(KEY_BUNDLE_SMART_LOCK_UUID, uuid)
                .putExtra(KEY_BUNDLE_IS_FIRST_STEP, isFirstStep);
    }
}
