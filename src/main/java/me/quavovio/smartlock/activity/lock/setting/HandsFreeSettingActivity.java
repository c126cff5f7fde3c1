package me.quavovio.smartlock.activity.lock.setting;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.smartentry.LocationManager;
import me.quavovio.smartlock.smartentry.SmartEntryContract;

/**
 * Turns hands-free unlock on or off for one lock. The lock's SmartEntry row carries the setting:
 * GoOutCheckReceiver only watches rows with Enabled = 1 and a home location (Latitude and
 * Longitude), and it only runs while location updates are requested. So "on" needs a recorded
 * home location: without one the first-setup page of AboutHandsFreeActivity opens, which goes on
 * to HandsFreeSetupActivity to record it. "Off" keeps the location for the next time.
 */
public class HandsFreeSettingActivity extends AbstractBaseActivity {
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    private Toolbar      mToolbar;
    private ToggleButton mHandsFreeToggle;
    private View         mAboutContainerView;

    private UUID mSmartLockID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hands_free_setting);

        Intent intent = getIntent();
        if (intent != null) {
            mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
        }
        // Every query and update on this screen is keyed on the lock ID, so without one the screen
        // closes before any view is set up.
        if (mSmartLockID == null) {
            finish();
            return;
        }

        mToolbar            = (Toolbar) findViewById(R.id.hands_free_setting_toolbar);
        mHandsFreeToggle    = (ToggleButton) findViewById(R.id.hands_free_setting_toggle);
        mAboutContainerView = findViewById(R.id.hands_free_setting_about_container_view);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // SettingLockActivity reads the SmartEntry row again on RESULT_OK; the row can change here
        // and in the setup screens opened from here, so the result is set once for all of them.
        setResult(RESULT_OK);

        // A click listener, not a checked-change listener: setChecked from fetchSmartEntry and
        // enableHandsFree does not fire it, so showing the stored state never writes the row back.
        mHandsFreeToggle.setOnClickListener(v -> {
            if (mHandsFreeToggle.isChecked()) {
                enableHandsFree();
            } else {
                disableHandsFree();
            }
        });

        // Opened without EXTRA_IS_FIRST_SETUP, unlike enableHandsFree, so this opens the about
        // page only and not the first-setup path.
        mAboutContainerView.setOnClickListener(v -> {
            Intent nextIntent = new Intent(this, AboutHandsFreeActivity.class);
            nextIntent.putExtra(AboutHandsFreeActivity.EXTRA_SMARTLOCK_ID, mSmartLockID);
            startActivity(nextIntent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the setup screens, the row may have been written by LocationManager.
        fetchSmartEntry();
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

    /**
     * The toggle is on only if this lock has a SmartEntry row with Enabled = 1. A missing row or a
     * null cursor shows it as off.
     */
    private void fetchSmartEntry() {
        boolean isEnable = false;
        String[] projection = new String[1];
        projection[0] = "Enabled";
        String where = "Enabled = 1 AND SmartLockID = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = mSmartLockID.toString();
        Cursor c = getContentResolver().query(SmartLockContract.SmartEntry.CONTENT_URI, projection, where, whereArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    isEnable = true;
                }
            } finally {
                c.close();
            }
        }
        mHandsFreeToggle.setChecked(isEnable);
    }

    private void enableHandsFree() {
        if (!hasHomeLocation()) {
            // Stays off until the home location is recorded; onResume shows the outcome.
            mHandsFreeToggle.setChecked(false);
            Intent nextIntent = new Intent(this, AboutHandsFreeActivity.class);
            nextIntent.putExtra(AboutHandsFreeActivity.EXTRA_SMARTLOCK_ID, mSmartLockID);
            nextIntent.putExtra(AboutHandsFreeActivity.EXTRA_IS_FIRST_SETUP, true);
            startActivity(nextIntent);
            return;
        }

        // This screen is reached only while the phone is connected to the lock, so the phone is
        // at home now, as LocationManager records it after taking a home location.
        ContentValues values = new ContentValues();
        // hasHomeLocation has just found this lock's row, so this update always has a row to
        // change.
        values.put("Enabled", 1);
        values.put("Status", SmartEntryContract.Status.AroundHome.getValue());
        String where = "SmartLockID = ?";
        String[] whereArgs = {mSmartLockID.toString()};
        getContentResolver().update(SmartLockContract.SmartEntry.CONTENT_URI, values, where, whereArgs);

        // Near home GoOutCheckReceiver works on high-accuracy updates.
        new LocationManager(getApplicationContext()).startHighAccuracyLocationUpdates();
    }

    /**
     * Enabled is cleared before existsEnabledSmartEntry runs, so this lock is not counted as still
     * needing location updates.
     */
    private void disableHandsFree() {
        ContentValues values = new ContentValues();
        values.put("Enabled", 0);
        String where = "SmartLockID = ?";
        String[] whereArgs = {mSmartLockID.toString()};
        getContentResolver().update(SmartLockContract.SmartEntry.CONTENT_URI, values, where, whereArgs);

        // Location updates serve every lock with hands-free on; they stop with the last one.
        if (!existsEnabledSmartEntry()) {
            new LocationManager(getApplicationContext()).stopLocationUpdate();
        }
    }

    /**
     * A home location needs both Latitude and Longitude. A lock with no SmartEntry row has none.
     */
    private boolean hasHomeLocation() {
        boolean result = false;
        String[] projection = {"SmartLockID"};
        String where = "SmartLockID = ? AND Latitude IS NOT NULL AND Longitude IS NOT NULL";
        String[] whereArgs = {mSmartLockID.toString()};
        Cursor c = getContentResolver().query(SmartLockContract.SmartEntry.CONTENT_URI, projection, where, whereArgs, null);
        if (c != null) {
            try {
                result = c.moveToFirst();
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Looks at every lock, not only this one, because all of them share the same location updates.
     */
    private boolean existsEnabledSmartEntry() {
        boolean result = false;
        String[] projection = {"SmartLockID"};
        String where = "Enabled = 1";
        Cursor c = getContentResolver().query(SmartLockContract.SmartEntry.CONTENT_URI, projection, where, null, null);
        if (c != null) {
            try {
                result = c.moveToFirst();
            } finally {
                c.close();
            }
        }
        return result;
    }
}
