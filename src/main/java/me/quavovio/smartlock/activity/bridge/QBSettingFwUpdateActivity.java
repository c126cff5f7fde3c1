/*
 * Shows the firmware update screen for one bridge by unpacking five launch extras and handing them
 * to a fragment. newIntent packs the bridge UUID plus four strings: the current version, the
 * latest version, the binary URI and the description. onCreate reads all five back and finishes at
 * once if any is missing. Otherwise it sets up the toolbar with an up arrow and adds
 * QBSettingFwUpdateFragment to the container. onOptionsItemSelected routes up presses to back
 * handling.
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
import me.quavovio.smartlock.activity.bridge.fragment.QBSettingFwUpdateFragment;

public class QBSettingFwUpdateActivity extends AbstractBaseActivity {

    //bundle key
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";
    /**
     * newIntent and onCreate share these keys, so renaming one on only one side makes onCreate
     * find nothing and finish.
     */
    private static final String KEY_BUNDLE_BRIDGE_CURRENT_FW_VERSION = "bridge_current_fw_version";
    private static final String KEY_BUNDLE_BRIDGE_LATEST_FW_VERSION = "bridge_latest_fw_version";
    private static final String KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI = "bridge_latest_fw_binary_uri";
    private static final String KEY_BUNDLE_BRIDGE_LATEST_FW_DESCRIPTION = "bridge_latest_fw_description";


    /**
     * bridge UUID
     */
    private UUID mBridgeUUID;

    /**
     * bridge current fw version
     */
    private String mBridgeCurrentFwVersion;

    /**
     * bridge latest fw version
     */
    private String mBridgeLatestFwVersion;

    /**
     * bridge latest fw binary Uri
     */
    private String mBridgeLatestFwBinaryUri;

    /**
     * bridge latest fw description
     */
    private String mBridgeLatestFwDescription;

    /**
     * {@link Toolbar}
     */
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qb_setting_fw_update);

        // The instanceof test rejects both an absent extra and one of another type, and either way
        // mBridgeUUID stays null and the check below closes the screen.
        if (getIntent() != null && getIntent().getSerializableExtra(KEY_BUNDLE_BRIDGE_UUID) instanceof UUID) {
            mBridgeUUID = (UUID) getIntent().getSerializableExtra(KEY_BUNDLE_BRIDGE_UUID);
        }

        // hasExtra is true even when the caller stored a null string, so newIntent(ctx, uuid,
        // null, ...) still leaves the version null here.
        if (getIntent() != null && getIntent().hasExtra(KEY_BUNDLE_BRIDGE_CURRENT_FW_VERSION)) {
            mBridgeCurrentFwVersion = getIntent().getStringExtra(KEY_BUNDLE_BRIDGE_CURRENT_FW_VERSION);
        }

        if (getIntent() != null && getIntent().hasExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_VERSION)) {
            mBridgeLatestFwVersion = getIntent().getStringExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_VERSION);
        }

        if (getIntent() != null && getIntent().hasExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI)) {
            mBridgeLatestFwBinaryUri = getIntent().getStringExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI);
        }

        if (getIntent() != null && getIntent().hasExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_DESCRIPTION)) {
            mBridgeLatestFwDescription = getIntent().getStringExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_DESCRIPTION);
        }

        // All five values are required, and a null in any of them ends the activity before the
        // toolbar or fragment is set up, so the fragment never gets a null argument from here.
        if(mBridgeUUID == null || mBridgeCurrentFwVersion == null || mBridgeLatestFwVersion == null
                || mBridgeLatestFwBinaryUri == null || mBridgeLatestFwDescription == null){
            finish();
        } else {
            mToolbar = (Toolbar) findViewById(R.id.qb_setting_fw_update_toolbar);

            // The toolbar must be installed as the support action bar before getSupportActionBar()
            // can return it to enable the up arrow.
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // The fragment is added only on a fresh start; after recreation the fragment manager
            // restores the existing one into the container.
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.qb_setting_fw_update_container, QBSettingFwUpdateFragment.newInstance(mBridgeUUID, mBridgeCurrentFwVersion, mBridgeLatestFwVersion, mBridgeLatestFwBinaryUri, mBridgeLatestFwDescription))
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; it behaves like the back key, and
        // returning true marks the item handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@link QBSettingFwUpdateActivity}へのインテント生成
     *
     * @param context {@link Context}
     * @return {@link Intent}
     */
    public static Intent newIntent(Context context, UUID uuid, String bridgeCurrentFwVersion, String bridgeLatestFwVersion, String bridgeLatestFwBinaryUri, String bridgeLatestFwDescription) {
        // No argument is checked here; null values are stored as they are and make onCreate
        // finish.
        return new Intent(context, QBSettingFwUpdateActivity.class)
                .putExtra(KEY_BUNDLE_BRIDGE_UUID, uuid)
                .putExtra(KEY_BUNDLE_BRIDGE_CURRENT_FW_VERSION, bridgeCurrentFwVersion)
                .putExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_VERSION, bridgeLatestFwVersion)
                .putExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI, bridgeLatestFwBinaryUri)
                .putExtra(KEY_BUNDLE_BRIDGE_LATEST_FW_DESCRIPTION, bridgeLatestFwDescription);
    }
}
