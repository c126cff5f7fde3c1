/*
 * Opens the bridge settings screen for one bridge and smart lock, passing four values from its
 * launching intent into QBSettingFragment. newIntent writes the extras and onCreate reads them
 * back under the same keys. The serial ID and both UUIDs are required, and the activity finishes
 * at once if any is missing, while the firmware version may be null. The toolbar's up arrow is
 * routed to back navigation.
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
import me.quavovio.smartlock.activity.bridge.fragment.QBSettingFragment;

public class QBSettingActivity extends AbstractBaseActivity {

    /**
     * Extra names used by both newIntent and onCreate; changing one side alone drops that value.
     */
    private static final String KEY_BUNDLE_BRIDGE_SERIAL_ID = "bridge_serial_id";
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";
    private static final String KEY_BUNDLE_BRIDGE_FW_VERSION = "bridge_fw_version";
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";

    private Toolbar mToolbar;

    private String mBridgeSerialID;
    private UUID mBridgeUUID;
    private String mBridgeFwVersion;
    private UUID mSmartLockUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qb_setting);

        if (getIntent() != null && getIntent().hasExtra(KEY_BUNDLE_BRIDGE_SERIAL_ID)) {
            mBridgeSerialID = getIntent().getStringExtra(KEY_BUNDLE_BRIDGE_SERIAL_ID);
        }
        // The instanceof test is false for an absent extra or one of another type, so either case
        // leaves the field null and triggers the finish below.
        if (getIntent() != null && getIntent().getSerializableExtra(KEY_BUNDLE_BRIDGE_UUID) instanceof UUID) {
            mBridgeUUID = (UUID) getIntent().getSerializableExtra(KEY_BUNDLE_BRIDGE_UUID);
        }
        // The firmware version is not checked below, so the fragment may receive null.
        if (getIntent() != null && getIntent().hasExtra(KEY_BUNDLE_BRIDGE_FW_VERSION)) {
            mBridgeFwVersion = getIntent().getStringExtra(KEY_BUNDLE_BRIDGE_FW_VERSION);
        }
        if (getIntent() != null && getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID);
        }
        // finish plus return stops setup before the toolbar and fragment are created.
        if (mBridgeSerialID == null || mBridgeUUID == null || mSmartLockUUID == null) {
            finish();
            return;
        }

        mToolbar = (Toolbar) findViewById(R.id.qb_setting_toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The fragment is added only on a fresh start; after a restore the fragment manager brings
        // back the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.qb_setting_container, QBSettingFragment.newInstance(mBridgeSerialID, mBridgeUUID, mBridgeFwVersion, mSmartLockUUID))
                    .commit();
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
     * UUIDs travel as Serializable extras, which is why onCreate reads them with
     * getSerializableExtra and an instanceof test.
     */
    public static Intent newIntent(Context context, String bridgeSerialID, UUID bridgeUUID, String bridgeFwVersion, UUID smartLockUUID) {
        return new Intent(context, QBSettingActivity.class)
                .putExtra(KEY_BUNDLE_BRIDGE_SERIAL_ID, bridgeSerialID)
                .putExtra(KEY_BUNDLE_BRIDGE_UUID, bridgeUUID)
                .putExtra(KEY_BUNDLE_BRIDGE_FW_VERSION, bridgeFwVersion)
                .putExtra(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID);
    }

}
