/*
 * Starts bridge setup for one smart lock. newIntent stores the lock UUID. If that extra is a UUID,
 * onCreate installs the toolbar with an up arrow and, on a fresh start, adds QBSetupStartFragment
 * with it; otherwise it finishes straight away.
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
import me.quavovio.smartlock.activity.bridge.fragment.QBSetupStartFragment;

/**
 * Qrio Bridge Setup
 */
public class QBSetupActivity extends AbstractBaseActivity {

    //bundle key
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";

    private Toolbar mToolbar;

    /**
     * smart lock UUID
     */
    private UUID mSmartLockUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qb_setup);

        // Here the normal path sits inside this check and the finish is in the else branch, unlike
        // the other bridge screens, but the rule is the same: no UUID, no screen.
        if (getIntent() != null && getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID);
            mToolbar = (Toolbar) findViewById(R.id.qb_setup_toolbar);

            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // The start fragment is added only on first creation; after a configuration change the
            // fragment manager restores it into the container.
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.qb_setup_container, QBSetupStartFragment.newInstance(mSmartLockUUID))
                        .commit();
            }

        } else {
            // This branch runs when the extra is absent or not a UUID; the layout is already set,
            // but no toolbar or fragment is attached.
            finish();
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
     * {@link QBSetupActivity}へのインテント生成
     *
     * @param context {@link Context}
     * @return {@link Intent}
     */
    public static Intent newIntent(Context context, UUID uuid) {
        // The UUID is stored as a Serializable extra, which onCreate checks with instanceof before
        // using it.
        return new Intent(context, QBSetupActivity.class)
                .putExtra(KEY_BUNDLE_SMART_LOCK_UUID, uuid);
    }
}
