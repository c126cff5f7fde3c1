/*
 * Shows which of a smart lock's two batteries, side A and side B, needs replacing, and opens a
 * follow-up screen for the side chosen. onCreate loads the lock record and its E-Key plus guest
 * secret from the content provider on the main thread. Each onResume starts a background read of
 * the lock status. That read sets the shared fields sideA and sideB, stores them through
 * BatteryStatusCheck, and then showStatus draws images and a caption and enables the exchange
 * button. The exchange button's click handler reads the same two fields to pick the side label
 * that it passes on.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockBatteryStatus;
import me.quavovio.smartlock.lib.ru.SmartLockPrivateKeyNullException;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.lib.ru.SmartLockStatus;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.BatteryStatusCheck;
import me.quavovio.smartlock.utils.PrivateKeyExceptionHandle;

public class BatteryReplacementActivity extends AbstractBaseActivity {

    /**
     * Both extras carry UUIDs as Serializable values, which onCreate casts back to UUID.
     */
    public final static String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";
    public final static String EXTRA_EKEY_ID      = "me.quavovio.smartlock.intent.extra.ekey_id";

    /**
     * Request code given when the completion screen is started for a result.
     */
    private static final int REQUEST_CODE_I2 = 4;

    private UUID           mSmartLockID;
    private UUID           mEKeyID;
    private SmartLock      mSmartLock;
    private EKey           mEKey;
    private EKeySecret     mGuestSecret;
    /**
     * Taken from the application object; it supplies the three private keys that
     * SmartLockService.readStatus needs.
     */
    private DuCommunicator mDuComm;

    private Handler  mHandler         = new Handler();


    private ImageView mBatteryImageA;
    private ImageView mBatteryImageB;
    private TextView  mBatteryCaption;
    private Button    mExchange;


    /**
     * Written by readInfo on a worker thread and read on the main thread by showStatus and the
     * click handler; both stay null until a read succeeds.
     */
    private SmartLockBatteryStatus sideA;
    private SmartLockBatteryStatus sideB;

    /**
     * Besides showing progress, the dialog guards against overlapping reads: readSmartLockInfo
     * starts nothing while it is still added.
     */
    private CustomProgressDialog mProgress;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a13);

        mDuComm = ((SmartLockApp) getApplication()).getDuCommunicator();

        Intent intent = getIntent();
        if ( null != intent ) {
            // A missing extra leaves the ID null; fetchSmartLock calls toString on mSmartLockID,
            // so the lock ID extra must be present.
            mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
            mEKeyID      = (UUID) intent.getSerializableExtra(EXTRA_EKEY_ID);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if ( null != actionBar ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.first_8);
        }

        mBatteryImageA = (ImageView) findViewById(R.id.image_a13_battery_a);
        mBatteryImageB = (ImageView) findViewById(R.id.image_a13_battery_b);
        mBatteryCaption = (TextView) findViewById(R.id.textview_battery_caption_a13);
        mExchange = (Button) findViewById(R.id.button_a13_exchange);
        mExchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String batteryEmpty = null;

                // An empty side (EP or Empty) outranks a WP side, and side A wins ties, so
                // string_387 is sent only when side B alone is flagged. Example: sideA = WP and
                // sideB = EP fails the first two tests, then matches the third and sends
                // string_387.
                if (( sideA == SmartLockBatteryStatus.EP || sideA == SmartLockBatteryStatus.Empty) && (sideB == SmartLockBatteryStatus.EP || sideB == SmartLockBatteryStatus.Empty)) { // both sides
                    batteryEmpty = getString(R.string.string_386);
                }else if ((sideA == SmartLockBatteryStatus.EP || sideA == SmartLockBatteryStatus.Empty)) {
                    batteryEmpty = getString(R.string.string_386);
                }else if ((sideB == SmartLockBatteryStatus.EP || sideB == SmartLockBatteryStatus.Empty)) {
                    batteryEmpty = getString(R.string.string_387);
                }else {
                    if (sideA == SmartLockBatteryStatus.WP && sideB == SmartLockBatteryStatus.WP) { // both sides
                        batteryEmpty = getString(R.string.string_386);
                    }else if (sideA == SmartLockBatteryStatus.WP) {
                        batteryEmpty = getString(R.string.string_386);
                    }else if (sideB == SmartLockBatteryStatus.WP) {
                        batteryEmpty = getString(R.string.string_387);
                    }else {
                        finish();
                    }
                }

                // The label sent here is the one the completion screen compares against string_386
                // and string_387 to pick its image.
                Intent complete = new Intent(BatteryReplacementActivity.this, BatteryReplacementCompleteActivity.class);
                complete.putExtra(BatteryReplacementCompleteActivity.EXTRA_BATTERY_EMPTY,batteryEmpty);
                startActivityForResult(complete,REQUEST_CODE_I2);
            }
        });


        // Both queries run synchronously before the first onResume, so readSmartLockInfo already
        // sees their results.
        fetchSmartLock();
        fetchEKey();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button stays disabled until showStatus finds at least one side that is flagged.
        mExchange.setEnabled(false);

        readSmartLockInfo();
    }

    private void readSmartLockInfo () {
        // If the lock, E-Key or guest secret could not be loaded, no read starts, no status is
        // shown and the button stays disabled.
        if ( (null == mProgress || !mProgress.isAdded()) && null != mSmartLock &&
                null != mEKey && null != mGuestSecret ) {
            mProgress = CustomProgressDialog.newInstance(R.string.string_592);
            mProgress.show(getSupportFragmentManager(), null);

            // Runs on the thread pool executor, so this read does not queue behind other
            // AsyncTasks on the default serial executor.
            new AsyncTask<Void, Void, Pair<SmartLockStatus, String>>() {
                @Override
                protected Pair<SmartLockStatus, String> doInBackground (Void... params) {
                    Pair<SmartLockStatus, String> info = readInfo();
                    if ( null != info ) {
                        // The mapped status codes of both sides are stored (on the server too, so
                        // off the main thread) before they are shown. This relies on readInfo
                        // having set sideA and sideB whenever it returns a value that is not null.
                        BatteryStatusCheck.updateBatteryInfo(BatteryReplacementActivity.this,mDuComm,mSmartLockID,sideA.getStatusCode(),sideB.getStatusCode());
                    }
                    return info;
                }

                @Override
                protected void onPostExecute (Pair<SmartLockStatus, String> info) {
                    // A null result means the read failed; the old images and caption stay, and
                    // the dialog is dismissed in either case.
                    if ( null != info ) {
                        showStatus();
                    }
                    // dismissAllowingStateLoss avoids an exception if the read finishes after the
                    // activity has saved its state.
                    mProgress.dismissAllowingStateLoss();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Retrieves the status of the Smart Lock.
     *
     * @return a pair of a status and a firmware revision, or null on failure
     */
    private Pair<SmartLockStatus, String> readInfo () {
        try {
            // Every exception from here down to the mapping is caught below, so this method never
            // throws and failures return null.
            SmartLockStatus status = SmartLockService.readStatus(
                    this, mSmartLock,
                    mDuComm.getRSAPrivateKey(),
                    mDuComm.getMQPrivateKey(),
                    mDuComm.getOAEPPrivateKey(), mEKey, mGuestSecret);

            // The firmware revision decides how the battery power values are mapped.
            String firmwareRevision = SmartLockService.readFirmwareRevision(this, mSmartLock);

            // Both sides are mapped with the same firmware revision, read right before in the same
            // try block.
            sideA = BatteryStatusCheck.mappingToSmartLockBatteryStatus(status.BatteryPowerA, firmwareRevision);
            sideB = BatteryStatusCheck.mappingToSmartLockBatteryStatus(status.BatteryPowerB, firmwareRevision);

            return Pair.create(status, firmwareRevision);
        }catch (final Exception ex) {
            // Only a missing private key gets handling; any other exception just yields null. The
            // handler is built on the main thread through mHandler because it is given the
            // fragment manager.
            if (ex instanceof SmartLockPrivateKeyNullException) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PrivateKeyExceptionHandle check = new PrivateKeyExceptionHandle(mDuComm,BatteryReplacementActivity.this,getSupportFragmentManager(),mHandler);
                        check.handleWithException(ex);
                    }
                });

            }
        }

        return null;
    }

    /**
     * Shows the status information.
     */
    private void showStatus () {
        // A result of -1 means the status has no image, so the previously set image stays.
        int sideAResourceId = BatteryStatusCheck.getBatteryImageResourceId(sideA);
        if (sideAResourceId != -1) {
            mBatteryImageA.setImageResource(sideAResourceId);
        }

        int sideBResourceId = BatteryStatusCheck.getBatteryImageResourceId(sideB);
        if (sideBResourceId != -1) {
            mBatteryImageB.setImageResource(sideBResourceId);
        }

        String batteryCaption = "";

        // Same precedence as the click handler, so the caption matches the label that is sent.
        // Both empty gives one combined caption; both WP gives two lines, one per side. Only when
        // neither side is flagged is the button disabled.
        if (( sideA == SmartLockBatteryStatus.EP || sideA == SmartLockBatteryStatus.Empty) && (sideB == SmartLockBatteryStatus.EP || sideB == SmartLockBatteryStatus.Empty)) { // both sides
            batteryCaption = getString(R.string.string_597);
            mExchange.setEnabled(true);
        }else if ((sideA == SmartLockBatteryStatus.EP || sideA == SmartLockBatteryStatus.Empty)) {
            batteryCaption = getString(R.string.string_383,getString(R.string.string_386));
            mExchange.setEnabled(true);
        }else if ((sideB == SmartLockBatteryStatus.EP || sideB == SmartLockBatteryStatus.Empty)) {
            batteryCaption = getString(R.string.string_383,getString(R.string.string_387));
            mExchange.setEnabled(true);
        }else {
            if (sideA == SmartLockBatteryStatus.WP && sideB == SmartLockBatteryStatus.WP) { // both sides
                batteryCaption = getString(R.string.string_126,getString(R.string.string_386));
                batteryCaption += "\n";
                batteryCaption += getString(R.string.string_126,getString(R.string.string_387));
                mExchange.setEnabled(true);
            }else if (sideA == SmartLockBatteryStatus.WP) {
                batteryCaption = getString(R.string.string_126,getString(R.string.string_386));
                mExchange.setEnabled(true);
            }else if (sideB == SmartLockBatteryStatus.WP) {
                batteryCaption = getString(R.string.string_126,getString(R.string.string_387));
                mExchange.setEnabled(true);
            }else {
                batteryCaption = getString(R.string.string_384);
                mExchange.setEnabled(false);
            }
        }

        mBatteryCaption.setText(batteryCaption);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar Up arrow behaves like Back, so the previous screen comes back rather
                // than a new one being started.
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * Builds mSmartLock from the first row that matches the ID, and only when name, address and
     * serial are all non-null. Otherwise mSmartLock stays null and readSmartLockInfo never starts
     * a read.
     */
    private void fetchSmartLock () {
        // Projection is the list of columns which will be returned in a query result.
        final String[] projection = {
                "LockName",
                "BluetoothAddress",
                "SerialID"};

        String selection = "SmartLockID = ?";
        String[] selectionArgs = { mSmartLockID.toString() };

        Cursor cursor = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
        if ( null != cursor ) {
            try {
                // Only the first row is used.
                if (cursor.moveToFirst()) {
                    String lockName = cursor.getString(0);
                    String bluetoothAddress = cursor.getString(1);
                    byte[] serialId = cursor.getBlob(2);

                    if (null != lockName && null != bluetoothAddress && null != serialId) {
                        mSmartLock = new SmartLock(bluetoothAddress, 0, lockName, mSmartLockID, serialId);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Fetch an E-Key entity associated with EKEY_ID from the database.
     */
    private void fetchEKey () {
        // With no E-Key ID, mEKey and mGuestSecret stay null, which also blocks readSmartLockInfo.
        if ( null != mEKeyID ) {
            // Projection is the list of columns which will be returned in a query result.
            final String[] projection = { "EKeyData", "GuestSecret" };

            String selection = "EKeyID = ?";
            String[] selectionArgs = { mEKeyID.toString() };

            Cursor cursor = getContentResolver().query(SmartLockContract.EKeys.CONTENT_URI, projection, selection, selectionArgs, null);
            if ( null != cursor ) {
                try {
                    if (cursor.moveToFirst()) {
                        // Walks the matching rows and decodes the first one whose two blobs are
                        // both non-null. If no row qualifies, both fields stay null.
                        for ( int cnt = 0; cnt < cursor.getCount(); cnt++ ) {
                            final byte[] eKeyData = cursor.getBlob(0);
                            final byte[] guestSecretData = cursor.getBlob(1);

                            if ( null != eKeyData && null != guestSecretData ) {
                                mEKey = EKey.decode(eKeyData);
                                mGuestSecret = EKeySecret.decode(guestSecretData);
                                break;
                            }
                            cursor.moveToNext();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

}
