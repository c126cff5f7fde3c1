/*
 * Hosts QBSettingConnectFragment for a smart lock and bridge pair, taking both UUIDs and an
 * optional latest firmware binary URI from the intent built by newIntent. A missing or non-UUID
 * value for either UUID makes the activity finish before the toolbar or fragment exist. The URI is
 * read only after that check and may be null. Up navigation maps to back.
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
import me.quavovio.smartlock.activity.bridge.fragment.QBSettingConnectFragment;

public class QBSettingConnectActivity extends AbstractBaseActivity {

    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";

    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";

    /**
     * Optional extra; its absence does not stop the screen.
     */
    private static final String KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI = "bridge_latest_fw_binary_uri";

    private Toolbar mToolbar;

    private String mBridgeLatestFwBinaryUri;
    private UUID mBridgeUUID;
    private UUID mSmartLockUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qb_setting_connect);

        if (getIntent() != null && getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getIntent().getSerializableExtra(KEY_BUNDLE_SMART_LOCK_UUID);
        }
        if (getIntent() != null && getIntent().getSerializableExtra(KEY_BUNDLE_BRIDGE_UUID) instanceof UUID) {
            mBridgeUUID = (UUID) getIntent().getSerializableExtra(KEY_BUNDLE_BRIDGE_UUID);
        }
        // Both UUIDs are required; the firmware URI is not part of this check.
        if (mSmartLockUUID == null || mBridgeUUID == null) {
            finish();
            return;
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Bundle.getString returns null when the key is absent, so the fragment then receives
            // a null URI.
            mBridgeLatestFwBinaryUri = getIntent().getExtras().getString(KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI);
        }

        mToolbar = (Toolbar) findViewById(R.id.qb_setting_connect_toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The fragment is added only on a fresh start; after a restore the fragment manager brings back the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.qb_setting_connect_container, QBSettingConnectFragment.newInstance(mSmartLockUUID, mBridgeUUID, mBridgeLatestFwBinaryUri))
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
     * Writes the two UUIDs as Serializable extras and the URI as a string, matching the reads in
     * onCreate.
     */
    public static Intent newIntent(Context context, UUID smartLockUUID, UUID bridgeUUID, String bridgeLatestFwBinaryUri) {
        return new Intent(context, QBSettingConnectActivity.class)
                .putExtra(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID)
                .putExtra(KEY_BUNDLE_BRIDGE_UUID, bridgeUUID)
                .putExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI, bridgeLatestFwBinaryUri);
    }

}
