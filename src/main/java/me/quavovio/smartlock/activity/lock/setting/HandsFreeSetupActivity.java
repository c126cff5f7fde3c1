/*
 * Records the phone's current position as the home of one lock for hands-free unlock. The record
 * button goes through startRecording, which asks for the fine location permission first and comes
 * back through onRequestPermissionsResult when it is granted. Recording disables the button, shows
 * a tagged progress dialog and starts LocationManager sampling for the lock id. The answer arrives
 * only as a broadcast to mLocationReceiver, registered from onCreate to onDestroy, which closes
 * the dialog, enables the button again and shows success, retry or error.
 */
package me.quavovio.smartlock.activity.lock.setting;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.smartentry.LocationManager;
import me.quavovio.smartlock.utils.ViewUtil;

/**
 * Records the home location of a lock for hands-free unlock. LocationManager.startGetLocation
 * samples the position for about ten seconds, stores the most accurate fix in the lock's
 * SmartEntry row with Enabled = 1 and status AroundHome, stops its location updates and answers
 * with an "UPDATE_ACTION" broadcast whose "message" is "true", "false" or "google service
 * unavailable". On "true" the updates that GoOutCheckReceiver lives on are started again.
 */
public class HandsFreeSetupActivity extends AbstractBaseActivity {
    /**
     * The lock id as a Serializable UUID; without it onCreate finishes at once.
     */
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    /**
     * Must match the action LocationManager broadcasts, or the answer never reaches
     * mLocationReceiver.
     */
    private static final String ACTION_LOCATION_UPDATE = "UPDATE_ACTION";
    private static final int REQUEST_PERMISSION = 1;
    /**
     * The tag lets onCreate find the progress dialog again after the activity is recreated, so the
     * answer can still dismiss it.
     */
    private static final String TAG_PROGRESS = "hands_free_setup_progress";

    private Toolbar mToolbar;
    private Button  mRecordButton;

    private CustomProgressDialog mProgress;
    private LocationManager      mLocationManager;

    private UUID mSmartLockID;

    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing message is null and ends in the generic error dialog below.
            String message = intent.getStringExtra("message");
            if (mProgress != null) {
                mProgress.dismissAllowingStateLoss();
                mProgress = null;
            }
            mRecordButton.setEnabled(true);
            if ("true".equals(message)) {
                // Sampling ended with the updates removed; the phone is at home now, where
                // GoOutCheckReceiver works on high-accuracy updates.
                mLocationManager.startHighAccuracyLocationUpdates();
                new AlertDialog.Builder(HandsFreeSetupActivity.this)
                        .setMessage(R.string.string_445)
                        .setCancelable(false)
                        .setPositiveButton(R.string.string_1, (d, i) -> {
                            // RESULT_OK is set only here; leaving any other way keeps the default
                            // result.
                            HandsFreeSetupActivity.this.setResult(RESULT_OK);
                            finish();
                        })
                        .create()
                        .show();
            } else if ("false".equals(message)) {
                // "false" offers a retry that runs startRecording again, permission check
                // included.
                new AlertDialog.Builder(HandsFreeSetupActivity.this)
                        .setTitle(R.string.string_3)
                        .setMessage(R.string.string_447)
                        .setCancelable(false)
                        .setNegativeButton(R.string.string_2, null)
                        .setPositiveButton(R.string.string_436, (d, i) -> startRecording())
                        .create()
                        .show();
            } else {
                // Covers "google service unavailable" and any other or missing message.
                ViewUtil.showErrorDialog(HandsFreeSetupActivity.this, R.string.string_448);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hands_free_setup);

        Intent intent = getIntent();
        if (intent != null) {
            mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
        }
        if (mSmartLockID == null) {
            finish();
            return;
        }

        mToolbar      = (Toolbar) findViewById(R.id.hands_free_setup_toolbar);
        mRecordButton = (Button) findViewById(R.id.hands_free_setup_record_button);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mLocationManager = new LocationManager(getApplicationContext());
        // Null on a first start; after recreation, the dialog left showing by startRecording.
        mProgress = (CustomProgressDialog) getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS);

        // LocationManager sends its answer as a broadcast from the application context; from
        // Android 13 a receiver for the app's own broadcasts is registered as not exported.
        IntentFilter filter = new IntentFilter(ACTION_LOCATION_UPDATE);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mLocationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mLocationReceiver, filter);
        }

        mRecordButton.setOnClickListener(v -> startRecording());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver was registered only if onCreate got as far as the LocationManager.
        if (mLocationManager != null) {
            // Unregisters only what onCreate registered; when it finished early for a missing id,
            // mLocationManager is still null.
            unregisterReceiver(mLocationReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Every requested permission must be granted; one refusal shows the error and
                // records nothing.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        ViewUtil.showErrorDialog(HandsFreeSetupActivity.this, R.string.string_449);
                        return;
                    }
                }
                startRecording();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void startRecording() {
        // The fused location provider needs the fine location permission for its fixes.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
            return;
        }

        // The button stays disabled until the broadcast arrives, so a second sampling cannot start
        // over the first.
        mRecordButton.setEnabled(false);
        mProgress = CustomProgressDialog.newInstance(R.string.string_441);
        mProgress.show(getSupportFragmentManager(), TAG_PROGRESS);
        mLocationManager.startGetLocation(mSmartLockID.toString());
    }
}
