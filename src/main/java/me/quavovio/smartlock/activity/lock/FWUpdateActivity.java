/*
 * Shows a firmware update screen for one smart lock and runs the update on background tasks once
 * the user confirms. All inputs come from the launching intent. In the normal path, the lock's
 * current revision is read through SmartLockService and compared numerically with mFWVersionDU. If
 * it is lower, the binary at mFWVersionBinaryUri is downloaded into the app files directory and
 * pushed with upgradeFirmwareSecure. The force path instead pushes a stored file ending in
 * "ota.bin.signed". After a successful push, editLockInfo reports mFWVersionDU to the server and,
 * on status 0, stores it in the SmartLocks provider. The progress dialog, update button and
 * isUpdateSuccess are shared state that each task's onPostExecute sets on the main thread.
 */
package me.quavovio.smartlock.activity.lock;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockPrivateKeyNullException;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.PrivateKeyExceptionHandle;

public class FWUpdateActivity extends AbstractBaseActivity {
    /**
     * Intent extra keys read in onCreate: EXTRA_SMARTLOCK holds a Parcelable, EKEY, GUEST_SECRET
     * and SMARTLOCK_ID hold Serializable values, the two flags are booleans that default to false,
     * and the rest are strings.
     */
    public static final String EXTRA_DESCRIPTIONT_TEXT = "me.quavovio.smartlock.intent.extra.descriptionText";
    public static final String EXTRA_FWVERSIONDU = "me.quavovio.smartlock.intent.extra.FWVersionDU";
    public static final String EXTRA_FWVERSIONRU = "me.quavovio.smartlock.intent.extra.FWVersionRU";
    public static final String EXTRA_FWVERSIONBINARYURI = "me.quavovio.smartlock.intent.extra.FWVersionBinaryUri";
    public static final String EXTRA_SMARTLOCK = "me.quavovio.smartlock.intent.extra.smartlock";
    public static final String EXTRA_EKEY = "me.quavovio.smartlock.intent.extra.ekey";
    public static final String EXTRA_GUEST_SECRET = "me.quavovio.smartlock.intent.extra.guest_secret";
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";
    public static final String EXTRA_FORCE_UPDATE_FLAG = "me.quavovio.smartlock.intent.extra.force_update_flag";
    public static final String EXTRA_NO_UPDATE = "me.quavovio.smartlock.intent.extra.no_update";
    /**
     * Obtained from the application object in onCreate; it supplies the three private keys for
     * upgradeFirmwareSecure and performs the server editLockInfo call.
     */
    DuCommunicator mDuComm;
    SmartLock mSmartLock;
    EKey mEKey;
    EKeySecret mGuestSecret;
    /**
     * mFWVersionRU starts as the intent value and is overwritten by the revision read from the
     * lock; mFWVersionDU is the version sent to the server and written to the database after an
     * update.
     */
    String mFWVersionDU;
    String mFWVersionRU;
    String mFWVersionBinaryUri;
    String mDescriptionText;
    UUID mSmartLockId;
    /**
     * isForceUpdateFlag makes the confirm button take the force path; noUpdate switches onCreate
     * to a read-only view with the button and notes hidden.
     */
    boolean isForceUpdateFlag;
    boolean noUpdate;
    TextView mFirmwareVersionDUText;
    TextView mDescriptionTextView;
    TextView mFirmwareNotes;
    /**
     * Replaced by a new instance each time an attempt starts, so every task's end path dismisses
     * whichever instance is current.
     */
    CustomProgressDialog mProgress;
    Button mUpdateButton;
    Activity mActivity;
    /**
     * Created with the activity, so it posts to the main thread; it is handed to
     * PrivateKeyExceptionHandle when a private-key exception is reported.
     */
    Handler mHandler = new Handler();
    /**
     * Set only when the user taps OK on the success dialog; read by the home button to decide
     * whether to return RESULT_OK.
     */
    boolean isUpdateSuccess = false;

    /**
     * Reads the intent extras, sets up the toolbar and views, and wires the confirm-then-update
     * click flow. It then fills the views for either the no-update state or the update state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a7);

        this.mActivity = FWUpdateActivity.this;

        this.mDuComm = ((SmartLockApp) super.getApplication()).getDuCommunicator();

        // Extract arguments
        Intent extra = super.getIntent();
        if (extra != null) {
            this.mSmartLock = extra.getParcelableExtra(EXTRA_SMARTLOCK);
            this.mEKey = (EKey) extra.getSerializableExtra(EXTRA_EKEY);
            this.mGuestSecret = (EKeySecret) extra.getSerializableExtra(EXTRA_GUEST_SECRET);
            this.mFWVersionDU = extra.getStringExtra(EXTRA_FWVERSIONDU);
            this.mFWVersionRU = extra.getStringExtra(EXTRA_FWVERSIONRU);
            this.mFWVersionBinaryUri = extra.getStringExtra(EXTRA_FWVERSIONBINARYURI);
            this.mDescriptionText = extra.getStringExtra(EXTRA_DESCRIPTIONT_TEXT);
            this.mSmartLockId = (UUID) extra.getSerializableExtra(EXTRA_SMARTLOCK_ID);
            this.isForceUpdateFlag = extra.getBooleanExtra(EXTRA_FORCE_UPDATE_FLAG, false);
            this.noUpdate = extra.getBooleanExtra(EXTRA_NO_UPDATE, false);

            // When only the id is passed, the lock is rebuilt from its stored Bluetooth address;
            // mSmartLock stays null if no row or address is found.
            if (this.mSmartLock == null && this.mSmartLockId != null) {
                this.mSmartLock = this.getSmartLock(this.mSmartLockId);
            }
        }
        Toolbar toolbar = (Toolbar) super.findViewById(R.id.account_toolbar);
        super.setSupportActionBar(toolbar);
        ActionBar actionBar = super.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The home button is handled in onOptionsItemSelected, which decides the activity result.
        actionBar.setHomeAsUpIndicator(R.drawable.first_8);

        // Initialize views
        this.mDescriptionTextView = (TextView) super.findViewById(R.id.description_text);
        this.mFirmwareVersionDUText = (TextView) super.findViewById(R.id.textview_firmware_versionDU);
        this.mFirmwareNotes = (TextView) super.findViewById(R.id.notes_text);
        this.mUpdateButton = (Button) super.findViewById(R.id.update_button);

        // A tap only opens a confirmation dialog; no work starts until its positive button is
        // pressed.
        this.mUpdateButton.setOnClickListener(v -> {
            AlertDialog confirmDialog = new AlertDialog.Builder(FWUpdateActivity.this)
                    .setMessage(getString(R.string.string_578)
                            + getString(R.string.string_579))
                    .setPositiveButton(R.string.string_333, (dialog, which) -> {
                        // Change button state
                        FWUpdateActivity.this.mUpdateButton.setEnabled(false);

                        // Show progress dialog
                        FWUpdateActivity.this.mProgress = CustomProgressDialog.newInstance(R.string.string_92);
                        FWUpdateActivity.this.mProgress.show(FWUpdateActivity.this.getSupportFragmentManager(), null);

                        // The force path skips reading the lock revision and the version
                        // comparison, and goes straight to the locally stored file.
                        if (FWUpdateActivity.this.isForceUpdateFlag) {
                            FWUpdateActivity.this.doFirmwareUpdateForce();
                        } else {
                            // Read firmware version from R/U
                            FWUpdateActivity.this.readFirmwareVersionRU();
                        }
                    })
                    .setNegativeButton(R.string.string_2, (dialog, which) -> {
                        // Do nothing
                    })
                    .create();
            confirmDialog.show();
        });

        // Set view
        if (this.noUpdate) {
            // In no-update mode the displayed version is the RU value rather than the DU value.
            this.mUpdateButton.setVisibility(View.GONE);
            this.mFirmwareNotes.setVisibility(View.GONE);
            this.mDescriptionTextView.setText(R.string.string_228);
            if (this.mFWVersionRU != null) {
                this.mFirmwareVersionDUText.setText(getString(R.string.string_577, this.mFWVersionRU));
            }
        } else {
            this.mUpdateButton.setVisibility(View.VISIBLE);
            this.mUpdateButton.setEnabled(true);
            // Null and empty descriptions both end up as empty text.
            if (this.mDescriptionText == null || this.mDescriptionText.equals("")) {
                this.mDescriptionTextView.setText("");
            } else {
                this.mDescriptionTextView.setText(this.mDescriptionText);
            }
            if (this.mFWVersionDU != null) {
                this.mFirmwareVersionDUText.setText(getString(R.string.string_577, this.mFWVersionDU));
            }
        }
    }

    /**
     * Reads the lock's revision on a pool thread and decides in onPostExecute what to do. An older
     * revision leads to a download followed by an upgrade. An equal or newer revision only records
     * mFWVersionDU. A failed read restores the button and shows an error dialog.
     */
    void readFirmwareVersionRU() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                // Any exception from the read leaves this null, which onPostExecute treats as a
                // failed read.
                String firmwareRU = null;
                try {
                    firmwareRU = SmartLockService.readFirmwareRevision(FWUpdateActivity.this, FWUpdateActivity.this.mSmartLock);
                } catch (Exception e) {
                    // Read firmware version fail
                }
                return firmwareRU;
            }

            @Override
            protected void onPostExecute(String firmwareRU) {
                if (firmwareRU != null) {
                    FWUpdateActivity.this.mFWVersionRU = firmwareRU;
                    // Check difference of firmware version
                    if (FWUpdateActivity.this.mFWVersionRU != null && FWUpdateActivity.this.mFWVersionDU != null && !FWUpdateActivity.this.mFWVersionRU.equals("") && !FWUpdateActivity.this.mFWVersionDU.equals("")) {
                        // Both versions are compared as integers after the dots are removed; for
                        // example, "1.2.3" becomes 123 and "1.3.0" becomes 130, so 123 < 130 takes
                        // the download branch.
                        int mFWVersionRUCode = Integer.parseInt(FWUpdateActivity.this.mFWVersionRU.replace(".", ""));
                        int mFWVersionDUCode = Integer.parseInt(FWUpdateActivity.this.mFWVersionDU.replace(".", ""));

                        // A code of 0 from the lock is not treated as older, so it falls to the
                        // no-update branch together with equal or newer revisions.
                        if (mFWVersionRUCode < mFWVersionDUCode && mFWVersionRUCode != 0) {
                            //Download
                            String fileName = (new File(FWUpdateActivity.this.mFWVersionBinaryUri)).getName();
                            File outputFile = new File(FWUpdateActivity.this.getFilesDir(), fileName);
                            AsyncFileDownload asyncfiledownload = new AsyncFileDownload(FWUpdateActivity.this.mActivity, FWUpdateActivity.this.mFWVersionBinaryUri, outputFile);
                            asyncfiledownload.execute();
                        } else {
                            // Even without an upgrade, mFWVersionDU is reported through
                            // editLockInfo on a background thread because that call does network
                            // and provider work; the returned status is not checked here.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... v) {

                                    // Update firmware state
                                    FWUpdateActivity.this.editLockInfo(FWUpdateActivity.this.mFWVersionDU);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void v) {

                                    // Dismiss progress dialog
                                    FWUpdateActivity.this.mProgress.dismissAllowingStateLoss();

                                    //change screen
                                    FWUpdateActivity.this.mDescriptionTextView.setText(R.string.string_228);
                                    // Displays the revision just read from the lock, since no
                                    // upgrade took place.
                                    FWUpdateActivity.this.mFirmwareVersionDUText.setText(FWUpdateActivity.this.getString(R.string.string_577, FWUpdateActivity.this.mFWVersionRU));
                                    FWUpdateActivity.this.mFirmwareNotes.setVisibility(View.GONE);

                                    AlertDialog confirmDialog = new AlertDialog.Builder(FWUpdateActivity.this)
                                            .setMessage(R.string.string_228)
                                            .setPositiveButton(R.string.string_1, (dialog, which) -> {

                                            }).create();
                                    confirmDialog.show();
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                } else {
                    // Dismiss progress dialog
                    FWUpdateActivity.this.mProgress.dismissAllowingStateLoss();

                    // Change button state
                    FWUpdateActivity.this.mUpdateButton.setEnabled(true);

                    // Show error dialog
                    AlertDialog confirmDialog = new AlertDialog.Builder(FWUpdateActivity.this)
                            .setMessage(R.string.string_98)
                            .setPositiveButton(R.string.string_1, null)
                            .create();
                    confirmDialog.show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from doInBackground. It pushes the binary using mDuComm's three private keys plus the
     * eKey and guest secret. Any exception returns (false, e). A server status other than 0
     * returns (false, null). Only when both the push and the report succeed does it return (true,
     * null).
     */
    Pair<Boolean, Exception> upgradeFirmware(File binaryFile) {
        try {
            // Upgrade
            SmartLockService.upgradeFirmwareSecure(FWUpdateActivity.this, FWUpdateActivity.this.mSmartLock,
                    FWUpdateActivity.this.mDuComm.getRSAPrivateKey(), FWUpdateActivity.this.mDuComm.getMQPrivateKey(),
                    FWUpdateActivity.this.mDuComm.getOAEPPrivateKey(),
                    FWUpdateActivity.this.mEKey, FWUpdateActivity.this.mGuestSecret, binaryFile);
        } catch (Exception e) {
            return Pair.create(false, e); // not success
        }

        // Update firmware state
        int editResponse = FWUpdateActivity.this.editLockInfo(FWUpdateActivity.this.mFWVersionDU);
        // A null exception here makes the caller show the generic retry dialog instead of the
        // private-key handling.
        if (editResponse != 0) {
            return Pair.create(false, null); // not success
        }

        return Pair.create(true, null);
    }

    /**
     * Same result contract as upgradeFirmware, but the binary comes from the app's external files
     * directory instead of a download.
     */
    Pair<Boolean, Exception> upgradeFirmwareForce() {
        try {
            // Get firmware file
            File[] combinedFirmwareFiles = FWUpdateActivity.this.getExternalFilesDir(null).listFiles(
                    (dir, filename) -> filename.endsWith("ota.bin.signed"));

            // Check firmware file
            if (combinedFirmwareFiles == null || combinedFirmwareFiles.length == 0) {
                return Pair.create(false, null); // not success
            }

            // Upgrade
            SmartLockService.upgradeFirmwareSecure(FWUpdateActivity.this, FWUpdateActivity.this.mSmartLock,
                    FWUpdateActivity.this.mDuComm.getRSAPrivateKey(), FWUpdateActivity.this.mDuComm.getMQPrivateKey(),
                    FWUpdateActivity.this.mDuComm.getOAEPPrivateKey(),
                    FWUpdateActivity.this.mEKey, FWUpdateActivity.this.mGuestSecret, combinedFirmwareFiles[0]);
        } catch (Exception e) {
            return Pair.create(false, e); // not success
        }

        // Update firmware state
        int editResponse = FWUpdateActivity.this.editLockInfo(FWUpdateActivity.this.mFWVersionDU);
        if (editResponse != 0) {
            return Pair.create(false, null); // not success
        }

        return Pair.create(true, null);
    }

    /**
     * Sends only the firmware version to the server through mDuComm, with the other arguments
     * passed as null or negative values. It returns the "status_code" field, which is -1 when the
     * field is absent or when any exception occurs. Every caller runs it from doInBackground
     * because it does network and provider I/O.
     */
    final int editLockInfo(String lockFwVersion) {
        try {
            JSONObject response = this.mDuComm.editLockInfo(this.mSmartLock.getSmartLockID(), null, null, null,
                    -1, null, -1, -1, -1, null, lockFwVersion, -2);
            int statusCode = response.optInt("status_code", -1);
            if (statusCode == 0) {
                // The local row is changed only after the server accepts the change, so the
                // database never gets ahead of the server here.
                updateLockInfoForDB();
            }
            return statusCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes mFWVersionDU, not the editLockInfo argument, into FirmwareRevision of the row whose
     * SmartLockID matches this lock; all current callers pass that same field, so the two agree.
     */
    private void updateLockInfoForDB() {
        ContentValues value = new ContentValues();

        // Basic info
        value.put("FirmwareRevision", this.mFWVersionDU);

        // Database update
        String selection = "SmartLockID = ?";
        String[] selectionArgs = new String[]{this.mSmartLock.getSmartLockID().toString()};
        super.getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, value, selection, selectionArgs);
    }

    /**
     * Home closes the activity. It sets RESULT_OK only when isUpdateSuccess is true; otherwise the
     * result stays as previously set, which is RESULT_CANCELED by default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isUpdateSuccess) {
                    super.setResult(AbstractBaseActivity.RESULT_OK, null);
                }
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Looks up the Bluetooth address stored for the given id and builds a SmartLock from it, with
     * 0 and nulls for the other constructor arguments. It returns null when the cursor is null or
     * empty, or when the address is null. The finally block closes the cursor on every path,
     * including the early return.
     */
    SmartLock getSmartLock(UUID smartLockID) {
        String[] projection = new String[]{"BluetoothAddress"};
        String selection = "SmartLockID = ?";
        String[] selectionArgs = new String[]{smartLockID.toString()};
        Cursor cursor = super.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection,
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String bluetoothAddress = cursor.getString(0);
                    if (bluetoothAddress != null) {
                        return new SmartLock(bluetoothAddress, 0, null, smartLockID,
                                null);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Runs upgradeFirmware on a pool thread. On success it shows a dialog whose OK button marks
     * isUpdateSuccess. On failure it re-enables the button and either hands a private-key
     * exception to PrivateKeyExceptionHandle or offers a retry. The retry pushes the same
     * downloaded file again without downloading it.
     */
    private void doFirmwareUpdate(File file) {
        new AsyncTask<Void, Void, Pair<Boolean, Exception>>() {
            @Override
            protected Pair<Boolean, Exception> doInBackground(Void... v) {
                return FWUpdateActivity.this.upgradeFirmware(file);
            }

            @Override
            protected void onPostExecute(Pair<Boolean, Exception> result) {
                if (result.first) {
                    // Dismiss progress dialog
                    FWUpdateActivity.this.mProgress.dismissAllowingStateLoss();

                    //change screen
                    FWUpdateActivity.this.mDescriptionTextView.setText(getString(R.string.string_228) + "\n" + getString(R.string.string_595));
                    FWUpdateActivity.this.mFirmwareNotes.setVisibility(View.GONE);

                    AlertDialog confirmDialog = new AlertDialog.Builder(FWUpdateActivity.this)
                            .setMessage(R.string.string_581)
                            .setPositiveButton(R.string.string_1, (dialog, which) -> FWUpdateActivity.this.isUpdateSuccess = true).create();
                    confirmDialog.show();
                } else {
                    // Dismiss progress dialog
                    FWUpdateActivity.this.mProgress.dismissAllowingStateLoss();

                    // Change button state
                    FWUpdateActivity.this.mUpdateButton.setEnabled(true);

                    //show private key null dialog
                    if (result.second != null && result.second instanceof SmartLockPrivateKeyNullException) {
                        PrivateKeyExceptionHandle check = new PrivateKeyExceptionHandle(
                                FWUpdateActivity.this.mDuComm,
                                FWUpdateActivity.this,
                                FWUpdateActivity.this.getSupportFragmentManager(),
                                FWUpdateActivity.this.mHandler);
                        check.handleWithException(result.second);
                        return;
                    }

                    // Show error dialog
                    AlertDialog confirmDialog = new AlertDialog.Builder(FWUpdateActivity.this)
                            .setMessage(getString(R.string.string_584) + getString(R.string.string_585))
                            .setPositiveButton(R.string.string_436, (dialog, which) -> {
                                FWUpdateActivity.this.doFirmwareUpdate(file);
                            })
                            .setNegativeButton(R.string.string_2, null)
                            .create();
                    confirmDialog.show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same result handling as doFirmwareUpdate, but its retry calls the force path again, which
     * searches the external files directory afresh.
     */
    private void doFirmwareUpdateForce() {
        new AsyncTask<Void, Void, Pair<Boolean, Exception>>() {
            @Override
            protected Pair<Boolean, Exception> doInBackground(Void... v) {
                return FWUpdateActivity.this.upgradeFirmwareForce();
            }

            @Override
            protected void onPostExecute(Pair<Boolean, Exception> result) {
                if (result.first) {
                    // Dismiss progress dialog
                    FWUpdateActivity.this.mProgress.dismissAllowingStateLoss();

                    //change screen
                    FWUpdateActivity.this.mDescriptionTextView.setText(getString(R.string.string_228) + "\n" + getString(R.string.string_595));
                    FWUpdateActivity.this.mFirmwareNotes.setVisibility(View.GONE);

                    AlertDialog confirmDialog = new AlertDialog.Builder(FWUpdateActivity.this)
                            .setMessage(R.string.string_581)
                            .setPositiveButton(R.string.string_1, (dialog, which) -> FWUpdateActivity.this.isUpdateSuccess = true).create();
                    confirmDialog.show();
                } else {
                    // Dismiss progress dialog
                    FWUpdateActivity.this.mProgress.dismissAllowingStateLoss();

                    // Change button state
                    FWUpdateActivity.this.mUpdateButton.setEnabled(true);

                    //show private key null dialog
                    if (result.second != null && result.second instanceof SmartLockPrivateKeyNullException) {
                        PrivateKeyExceptionHandle check = new PrivateKeyExceptionHandle(
                                FWUpdateActivity.this.mDuComm,
                                FWUpdateActivity.this,
                                FWUpdateActivity.this.getSupportFragmentManager(),
                                FWUpdateActivity.this.mHandler);
                        check.handleWithException(result.second);
                        return;
                    }

                    // Show error dialog
                    AlertDialog confirmDialog = new AlertDialog.Builder(FWUpdateActivity.this)
                            .setMessage(getString(R.string.string_584) + getString(R.string.string_585))
                            .setPositiveButton(R.string.string_436, (dialog, which) -> {
                                FWUpdateActivity.this.doFirmwareUpdateForce();
                            })
                            .setNegativeButton(R.string.string_2, null)
                            .create();
                    confirmDialog.show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads urlString into outputFile on the serial AsyncTask executor. A true result hands
     * the file to doFirmwareUpdate. A false result shows a retry dialog, which builds a new
     * instance because an AsyncTask can execute only once.
     */
    public class AsyncFileDownload extends AsyncTask<String, Void, Boolean> {

        /**
         * URLConnection takes these in milliseconds: 5 seconds between reads and 30 seconds to
         * connect.
         */
        private final int TIMEOUT_READ = 5000;
        private final int TIMEOUT_CONNECT = 30000;
        private final int BUFFER_SIZE = 1024;
        private final Activity owner;
        private String urlString;
        private File outputFile;

        // Local variables that user doesn't need care about
        private URL url;
        private URLConnection urlConnection;
        private InputStream inputStream;
        private BufferedInputStream bufferedInputStream;
        private FileOutputStream fileOutputStream;
        /**
         * One buffer is reused across all reads; BUFFER_SIZE also sets the internal buffer of the
         * BufferedInputStream.
         */
        private byte[] buffer = new byte[BUFFER_SIZE];

        public AsyncFileDownload(Activity activity, String url, File ootFile) {
            this.owner = activity;
            this.urlString = url;
            this.outputFile = ootFile;
        }

        @Override
        protected Boolean doInBackground(String... v) {

            // A malformed URL, a timeout, an HTTP error raised by getInputStream, or an output
            // file that cannot be opened all surface as IOException and end the task with false
            // before any data is read.
            try {
                this.connect();
            } catch (IOException e) {
                return false;
            }

            // Read new bytes from "inputStream" and write to "fileOutputStream" until reading is finished.
            if (this.bufferedInputStream != null) {
                try {
                    // read returns -1 at end of stream; each pass writes only readLength bytes, so
                    // a short last chunk does not copy stale bytes left in the buffer.
                    for (int readLength; (readLength = this.bufferedInputStream.read(this.buffer)) != -1; ) {
                        this.fileOutputStream.write(this.buffer, 0, readLength);
                    }
                } catch (IOException e) {
                    // Wakes any thread waiting on the owner activity's monitor; the success path
                    // below does the same before returning true.
                    synchronized (owner) {
                        owner.notifyAll();
                    }
                    return false;
                }
            }

            // Close connections
            try {
                this.close();
            } catch (IOException e) {
                // A failure while flushing or closing makes the whole download report false, even
                // after every byte has been read.
                return false;
            }

            synchronized (this.owner) {
                this.owner.notifyAll();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Runs on the main thread, so starting the next AsyncTask and touching views here
                // is allowed.
                FWUpdateActivity.this.doFirmwareUpdate(this.outputFile);
            } else {
                FWUpdateActivity.this.mProgress.dismissAllowingStateLoss();

                // Change button state
                FWUpdateActivity.this.mUpdateButton.setEnabled(true);
                // Show error dialog
                AlertDialog confirmDialog = new AlertDialog.Builder(FWUpdateActivity.this)
                        .setMessage(getString(R.string.string_582) + getString(R.string.string_583))
                        .setPositiveButton(R.string.string_436, (dialog, which) -> {

                            // Change button state
                            FWUpdateActivity.this.mUpdateButton.setEnabled(false);

                            // Show progress dialog
                            FWUpdateActivity.this.mProgress = CustomProgressDialog.newInstance(R.string.string_92);
                            FWUpdateActivity.this.mProgress.show(FWUpdateActivity.this.getSupportFragmentManager(), null);

                            //Download
                            String fileName = (new File(FWUpdateActivity.this.mFWVersionBinaryUri)).getName();
                            File outputFile = new File(FWUpdateActivity.this.getFilesDir(), fileName);
                            // Repeats the first attempt's setup: disabled button, new progress
                            // dialog, and the same file name derived from the URI, which is
                            // overwritten when the file is opened.
                            AsyncFileDownload asyncfiledownload = new AsyncFileDownload(FWUpdateActivity.this.mActivity, FWUpdateActivity.this.mFWVersionBinaryUri, outputFile);
                            asyncfiledownload.execute();
                        })
                        .setNegativeButton(R.string.string_2, null)
                        .create();
                confirmDialog.show();
            }
        }

        // Start connection
        private void connect() throws IOException {
            this.url = new URL(this.urlString);
            // openConnection does not connect yet; getInputStream performs the request, so the
            // timeouts set before it apply to it.
            this.urlConnection = this.url.openConnection();
            this.urlConnection.setReadTimeout(TIMEOUT_READ);
            this.urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
            this.inputStream = this.urlConnection.getInputStream();
            this.bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            // Opened last and in truncate mode, so an earlier file with the same name is replaced
            // only after the connection succeeds.
            this.fileOutputStream = new FileOutputStream(this.outputFile);
        }

        // Close connections
        private void close() throws IOException {
            // Flushes and closes the output before the input, so the written file is complete
            // before doFirmwareUpdate reads it.
            this.fileOutputStream.flush();

            this.fileOutputStream.close();
            this.bufferedInputStream.close();
        }
    }
}
