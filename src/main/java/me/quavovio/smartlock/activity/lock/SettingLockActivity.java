/*
 * Runs the settings screen for one smart lock, chosen by the lock and eKey UUIDs in the starting
 * Intent. onCreate wires each row's click handler and loads owner, lock, eKey and smart entry rows
 * from the content provider. onResume reloads the lock row and checks the lock: directly through
 * SmartLockService in a background task, or, with the remote toggle on, by posting a bridge
 * command and polling it each second. The shared mConnectionStatus, mRemoteConnectionError and
 * toggle state decide whether a tap opens a sub-screen, a reconnect dialog or an error. Edits go
 * to the server, and the server copy is written back to the provider.
 */
package me.quavovio.smartlock.activity.lock;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.responce.impl.Command;
import me.quavovio.bridge.lib.ws.responce.impl.Lock;
import me.quavovio.bridge.lib.ws.responce.impl.LockCommand;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.bridge.QBSettingActivity;
import me.quavovio.smartlock.activity.bridge.QBSetupActivity;
import me.quavovio.smartlock.activity.lock.setting.AutoLockSettingActivity;
import me.quavovio.smartlock.activity.lock.setting.HandsFreeSettingActivity;
import me.quavovio.smartlock.activity.lock.setting.OwnerRegistrationDeleteActivity;
import me.quavovio.smartlock.activity.lock.setting.PairLockActivity;
import me.quavovio.smartlock.activity.setup.installation.LockInstallationPageActivity;
import me.quavovio.smartlock.activity.util.EditTextActivity;
import me.quavovio.smartlock.constants.Constants;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockBatteryStatus;
import me.quavovio.smartlock.lib.ru.SmartLockPrivateKeyNullException;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.lib.ru.SmartLockStatus;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.BatteryStatusCheck;
import me.quavovio.smartlock.utils.PrivateKeyExceptionHandle;
import me.quavovio.smartlock.utils.SelectImageUtil;
import me.quavovio.smartlock.utils.ViewUtil;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Its state lives in plain fields. Background work (AsyncTask, Rx on the computation scheduler,
 * the Timer thread) returns its view changes to the main thread through mHandler or
 * observeOn(AndroidSchedulers.mainThread()).
 */
public class SettingLockActivity extends AbstractBaseActivity {
    /**
     * Intent extra keys whose values must be UUID objects, because onCreate casts
     * getSerializableExtra straight to UUID. mSmartLockID is used without a null check in every
     * provider query, so callers must supply EXTRA_SMARTLOCK_ID. EXTRA_EKEY_ID may be left out,
     * and fetchEKey then loads nothing.
     */
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";
    public static final String EXTRA_EKEY_ID      = "me.quavovio.smartlock.intent.extra.ekey_id";

    /**
     * Request codes shared by startActivityForResult and requestPermissions, and dispatched in
     * onActivityResult and onRequestPermissionsResult. They must stay distinct or a result would
     * reach the wrong branch. REQUEST_CODE_I2 has no case in onActivityResult, so the battery
     * replacement screen's result is ignored.
     */
    private static final int REQUEST_CODE_NAME = 1;
    private static final int REQUEST_CODE_A7   = 2;
    private static final int REQUEST_CODE_A9   = 3;
    private static final int REQUEST_CODE_I2   = 4;
    private static final int REQUEST_CODE_K1   = 5;
    private static final int REQUEST_CODE_IMAGE = 6;
    private static final int REQUEST_PERMISSION = 7;
    private Toolbar mToolbar;

    private View     mPictureContainerView;
    private ImageView mPictureImageView;
    private TextView mPictureEditTextView;

    private View     mNameContainerView;
    private View     mNameArrowView;
    private TextView mNameText;

    private TextView mConnectionStatusTextView;
    private ToggleButton mRemoteConnectionToggle;

    private TextView mQBSerialIDTextView;

    private TextView mQBCaptionTextView;
    private View     mQBCaptionSeparatorView;
    private View mQBContainerView;
    private View     mQBSeparatorView;

    private TextView mModelTextView;
    private TextView mSerialNoTextView;
    private TextView mFwVersionText;
    private View     mFirmwareUpdateContainerView;
    private View     mFirmwareUpdateNotifyView;
    private View     mFirmwareUpdateArrowView;
    private View     mFirmwareUpdateSeparatorView;

    private TextView mFindingLockTextView;

    private ImageView mBatteryAImageView;
    private ImageView mBatteryBImageView;
    private TextView mBatteryCaptionTextView;
    private TextView mBatteryExchangeProcedureTextView;

    private CustomProgressDialog mProgress;
    /**
     * Built in the field initializer while the activity is constructed on the main thread, so it
     * is bound to the main Looper. Background tasks and the timer thread post all view work
     * through it.
     */
    private Handler              mHandler           = new Handler();
    private View                 mPairingContainerView;
    private TextView             mPairingTextView;
    private View                 mAutoLockContainerView;
    private TextView             mAutoLockTextView;
    private View                 mAutoLockArrowView;
    private View                 mVolumeContainerView;
    private TextView             mVolumeTextView;
    private View                 mVolumeArrowView;
    private View                 mSmartEntryContainerView;
    private TextView             mSmartEntryTextView;
    private View                 mSettingLockContainerView;
    private View                 mSettingLockSeparatorView;
    private View                 mHelpContactUsContainerView;
    private Button               mDeleteOwnerButton;

    /**
     * Set once from the Intent. mEKey and mGuestSecret are decoded by fetchEKey, and together with
     * mSmartLock they must all be non-null before readInfo will talk to the lock.
     */
    private UUID     mSmartLockID;
    private UUID     mEKeyID;
    private EKey     mEKey;
    private EKeySecret mGuestSecret;

    /**
     * Numeric forms of mFWVersionDU and mFWVersionRU, made by deleting the dots; for example
     * "1.2.3" becomes 123. Both start at 0, and an RU code of 0 counts as unknown for both the
     * update badge and the firmware row's click handler.
     */
    private int      mFWVersionDUCode      = 0;
    private int      mFWVersionRUCode      = 0;
    /**
     * Loaded from the provider row in fetchSmartLock. Both volume paths send them back unchanged,
     * so a volume change keeps the current auto-lock time and buzzer.
     */
    private int      mAutoCloseTime        = 0;
    private int      mAutoCloseBuzzer      = 0;
    /**
     * Battery states of the two sides, decoded in fetchSmartLock. They pick the battery caption
     * and the side name passed to the battery replacement screen.
     */
    private SmartLockBatteryStatus mSideA;
    private SmartLockBatteryStatus mSideB;
    /**
     * Set only by isUpdateForce when it finds a matching image file, and read only after
     * isUpdateForce has returned true.
     */
    private File forceUpdateFile;

    /**
     * True only when one of this lock's owner rows matches the current account id (see
     * fetchAccount). It gates the owner-only rows and the firmware update badge.
     */
    boolean mIsOwner;

    private DuCommunicator mDuCommunicator;
    private SmartLock mSmartLock;
    /**
     * mFWVersionRU holds the FirmwareRevision from the provider row. mFWVersionDU,
     * mFWVersionBinaryUri and mDescription come from the firmware info JSON, and isUpdateForce
     * overwrites mFWVersionDU when it finds a file.
     */
    private String mFWVersionDU;
    private String mFWVersionRU;
    private String mFWVersionBinaryUri;
    private String mDescription;

    /**
     * Bridge details from checkBridgeStatus; all three are null when no bridge is linked or the
     * lookup failed. mIsReceivedBridgeInfo becomes true on the first 200 reply and nothing here
     * sets it back, so a later failed lookup leaves it true.
     */
    private String mBridgeSerialID;
    private UUID mBridgeUUID;
    private String mBridgeFwVersion;
    private boolean mIsReceivedBridgeInfo = false;

    /**
     * Outcome of the latest check; checkLockStatus sets Connecting. The click handlers switch only
     * on NotConnected and Connected, so a tap while a check is running does nothing.
     */
    private enum ConnectionStatus {
        NotConnected,
        Connecting,
        Connected
    }

    /**
     * Reason the last remote check failed. showReconnectDialog reads it only while the remote
     * toggle is on, and Unknown keeps the default message.
     */
    private enum RemoteConnectionError {
        Unknown,
        Offline,
        NetworkError,
        BridgeNotFound,
        LockNotFound,
    }

    private ConnectionStatus mConnectionStatus = ConnectionStatus.NotConnected;
    private RemoteConnectionError mRemoteConnectionError = RemoteConnectionError.Unknown;
    /**
     * False when the stored RemoteControl column is -1. Every path that ends a check re-enables
     * the toggle only when this is true, so locks without remote control keep the toggle disabled.
     */
    private boolean mIsRemoteControlAvailable = false;

    /**
     * Polling state for a posted bridge command: the Timer while one runs (null otherwise), the
     * milliseconds left before giving up, and the command id being polled. Poll callbacks treat a
     * null timer as "polling over" and drop replies that arrive late.
     */
    private Timer mRemoteCheckTimer;
    private int mRemoteCheckRemainMills;
    private String mRemoteCommandId;

    /**
     * Kept so checkBridgeStatus can cancel a lookup still in flight before it starts a new one.
     */
    private Subscription mSubscriptionLocksGet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_lock);
        // getDuCommunicator comes from AbstractBaseActivity. This instance supplies the private
        // keys, the account id and the server calls used below.
        mDuCommunicator = getDuCommunicator();

        Intent intent = getIntent();
        // Without an Intent both ids stay null.
        if (intent != null) {
            mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
            mEKeyID = (UUID) intent.getSerializableExtra(EXTRA_EKEY_ID);
        }

        mToolbar = (Toolbar) findViewById(R.id.setting_lock_toolbar);

        mFindingLockTextView         = (TextView) findViewById(R.id.setting_lock_finding_lock_textview);

        mPictureContainerView        = findViewById(R.id.setting_lock_picture_container_view);
        mPictureImageView            = (ImageView) findViewById(R.id.setting_lock_picture_imageview);
        mPictureEditTextView         = (TextView) findViewById(R.id.setting_lock_picture_edit_textview);

        mNameContainerView           = findViewById(R.id.setting_lock_name_container_view);
        mNameArrowView               = findViewById(R.id.setting_lock_name_arrow_view);
        mNameText                    = (TextView) findViewById(R.id.setting_lock_name_textview);

        mConnectionStatusTextView    = (TextView) findViewById(R.id.setting_lock_connection_status_text);
        mRemoteConnectionToggle      = (ToggleButton) findViewById(R.id.toggle_remote_connection);
        mQBSerialIDTextView = (TextView)findViewById(R.id.setting_lock_qb_serial_id_textview);

        mQBCaptionTextView           = (TextView) findViewById(R.id.setting_lock_qb_category_caption_textview);
        mQBCaptionSeparatorView      = findViewById(R.id.setting_lock_qb_category_caption_separator_view);
        mQBContainerView = findViewById(R.id.setting_lock_qb_container_view);
        mQBSeparatorView             = findViewById(R.id.setting_lock_qb_separator_view);

        mModelTextView               = (TextView)findViewById(R.id.setting_lock_model_textview);
        mSerialNoTextView            = (TextView)findViewById(R.id.setting_lock_serial_no_textview);
        mFwVersionText = (TextView) findViewById(R.id.setting_lock_fw_version_textview);
        mFirmwareUpdateContainerView = findViewById(R.id.setting_lock_firmware_update_container_view);
        mFirmwareUpdateNotifyView    = findViewById(R.id.setting_lock_firmware_update_notify_view);
        mFirmwareUpdateArrowView = findViewById(R.id.setting_lock_firmware_update_arrow_view);
        mFirmwareUpdateSeparatorView = findViewById(R.id.setting_lock_firmware_update_separator_view);

        mBatteryAImageView           = (ImageView)findViewById(R.id.setting_lock_image_battery_a_imageview);
        mBatteryBImageView           = (ImageView) findViewById(R.id.setting_lock_image_battery_b_imageview);
        mBatteryCaptionTextView      = (TextView) findViewById(R.id.setting_lock_textview_battery_caption_textview);
        mBatteryExchangeProcedureTextView = (TextView) findViewById(R.id.setting_lock_textview_battery_exchange_procedure);

        mPairingContainerView        = findViewById(R.id.setting_lock_pairing_container_view);
        mPairingTextView             = (TextView) findViewById(R.id.setting_lock_pairing_textview);
        mAutoLockContainerView       = findViewById(R.id.setting_lock_autolock_container_view);
        mAutoLockTextView            = (TextView) findViewById(R.id.setting_lock_autolock_textview);
        mAutoLockArrowView           = findViewById(R.id.setting_lock_autolock_arrow_view);
        mVolumeContainerView         = findViewById(R.id.setting_lock_volume_container_view);
        mVolumeTextView              = (TextView) findViewById(R.id.setting_lock_volume_textview);
        mVolumeArrowView             = findViewById(R.id.setting_lock_volume_arrow_view);
        mSmartEntryContainerView     = findViewById(R.id.setting_lock_smartEntry_container_view);
        mSmartEntryTextView          = (TextView) findViewById(R.id.setting_lock_smartEntry_textview);
        mSettingLockContainerView    = findViewById(R.id.setting_lock_help_setting_lock_container_view);
        mSettingLockSeparatorView    = findViewById(R.id.setting_lock_help_setting_lock_separator_view);
        mHelpContactUsContainerView  = findViewById(R.id.setting_lock_help_contact_us_container_view);
        mDeleteOwnerButton           = (Button)findViewById(R.id.setting_lock_delete_the_ownership_registration_button);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The update arrow and the battery exchange link start hidden. getFirmwareVersionInfoFile
        // shows the arrow for owners, and fetchSmartLock shows the link when a battery side is low
        // or empty.
        mFirmwareUpdateArrowView.setVisibility(View.GONE);
        mBatteryExchangeProcedureTextView.setVisibility(View.GONE);

        // On API 23 and up, camera and external storage permissions are checked first. If any is
        // missing, an explanatory dialog appears whose positive button requests only the missing
        // ones. The picker then opens from onRequestPermissionsResult instead of here. Below API
        // 23 the picker opens at once.
        mPictureContainerView.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= 23) {
                final ArrayList<String> permissions = new ArrayList<>();
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CAMERA);
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (permissions.size() > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.string_175)
                            .setMessage(R.string.string_603)
                            .setCancelable(false)
                            .setPositiveButton(R.string.string_1, (dialog, which) -> {
                                try {
                                    requestPermissions(permissions.toArray(new String[0]), REQUEST_PERMISSION);
                                } catch (ActivityNotFoundException ex) {
                                }
                            })
                            .setNegativeButton(R.string.string_2, null)
                            .create()
                            .show();
                    // Returning here keeps the picker from opening before the permission result
                    // arrives.
                    return;
                }
            }
            requestGetImage();
        });

        // Opens the generic text editor with the current name. The edited value comes back in the
        // RESULT extra under REQUEST_CODE_NAME.
        mNameContainerView.setOnClickListener(v -> {
            Intent nextIntent = new Intent(this, EditTextActivity.class);
            nextIntent.putExtra("TITLE", R.string.string_17);
            nextIntent.putExtra("VALUE", mNameText.getText().toString());
            startActivityForResult(nextIntent, REQUEST_CODE_NAME);
        });

        // With the remote toggle on, a firmware update is never started; a connected remote
        // session only shows an error. The local path needs a Connected status and a loaded eKey
        // and guest secret, and returns silently without them.
        mFirmwareUpdateContainerView.setOnClickListener(v -> {
            if (mRemoteConnectionToggle.isChecked()) {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_qb_115);
                        break;
                }
            } else {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        if (mEKey == null || mGuestSecret == null) {
                            break;
                        }
                        Intent nextIntent;
                        final boolean is_UpdateForce = isUpdateForce();
                        // Opens the view-only screen unless an update applies. Example: RU "1.2.0"
                        // gives 120 and DU "1.3.0" gives 130; 120 >= 130 is false, so the update
                        // branch runs. If the firmware info has not arrived, mFWVersionDUCode is
                        // still 0, any RU code passes the test, and the no_update screen opens. A
                        // forced file always takes the update branch.
                        if (!is_UpdateForce && (mFWVersionRUCode >= mFWVersionDUCode || mFWVersionRUCode == 0)) {
                            nextIntent = new Intent(this, FWUpdateActivity.class);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.smartlock", mSmartLock);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.FWVersionDU", mFWVersionDU);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.FWVersionRU", mFWVersionRU);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.no_update", true);
                            startActivity(nextIntent);
                        } else {
                            nextIntent = new Intent(this, FWUpdateActivity.class);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.smartlock", mSmartLock);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.ekey", mEKey);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.guest_secret", mGuestSecret);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.FWVersionDU", mFWVersionDU);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.FWVersionRU", mFWVersionRU);
                            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.force_update_flag", is_UpdateForce);

                            // isUpdateForce runs a second time here and lists the folder again. On
                            // the forced path, the local file's path and a description naming that
                            // file replace the downloaded URI and description.
                            if(isUpdateForce()) {
                                nextIntent.putExtra("me.quavovio.smartlock.intent.extra.FWVersionBinaryUri", forceUpdateFile.toString());
                                nextIntent.putExtra("me.quavovio.smartlock.intent.extra.descriptionText", getString(R.string.string_574, forceUpdateFile.getName()));
                            } else {
                                nextIntent.putExtra("me.quavovio.smartlock.intent.extra.FWVersionBinaryUri", mFWVersionBinaryUri);
                                if(mDescription != null) {
                                    nextIntent.putExtra("me.quavovio.smartlock.intent.extra.descriptionText", mDescription);
                                }
                            }
                            // Started for a result so that onActivityResult can hide the badge and
                            // record the new version after a successful update.
                            startActivityForResult(nextIntent, REQUEST_CODE_A7);
                        }
                        break;
                }
            }
        });

        // Parses the stored firmware revision on each tap. Nothing happens without a revision or
        // lock id, or when the parsed code is 0. The branches then go in order: bridge info must
        // have arrived, and the lock firmware must reach
        // Constants.RU_BRIDGE_SUPPORT_FW_VERSION_CODE. After that, any missing bridge detail opens
        // setup, while a full set opens the bridge settings.
        mQBContainerView.setOnClickListener(v -> {
            if (mFWVersionRU == null || mFWVersionRU.equals("")) {
                return;
            }
            // Example: "2.0.1" becomes "201" and then the int 201.
            mFWVersionRUCode = Integer.parseInt(mFWVersionRU.replace(".", ""));
            if (mSmartLockID == null || mFWVersionRUCode == 0) {
                return;
            }
            if (!mIsReceivedBridgeInfo) {
                showReconnectDialog();
            } else if (mFWVersionRUCode < Constants.RU_BRIDGE_SUPPORT_FW_VERSION_CODE) {
                ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_qb_93);
            } else if (mBridgeSerialID == null || mBridgeUUID == null || mBridgeFwVersion == null) {
                startActivity(QBSetupActivity.newIntent(getApplicationContext(), mSmartLockID));
            } else {
                startActivity(QBSettingActivity.newIntent(getApplicationContext(), mBridgeSerialID, mBridgeUUID, mBridgeFwVersion, mSmartLockID));
            }
        });

        // Picks the side name for the replacement screen. An EP or Empty side outranks a WP side,
        // and side A is tested before side B, so when both are low side A's string is sent. If no
        // side is low the extra is null, and fetchSmartLock hides this link in that case.
        mBatteryExchangeProcedureTextView.setOnClickListener(v -> {
            String emptyBattery = null;
            if ((mSideA == SmartLockBatteryStatus.EP || mSideA == SmartLockBatteryStatus.Empty)
                    && (mSideB == SmartLockBatteryStatus.EP || mSideB == SmartLockBatteryStatus.Empty)) {
                emptyBattery = getString(R.string.string_386);
            } else if (mSideA == SmartLockBatteryStatus.EP || mSideA == SmartLockBatteryStatus.Empty) {
                emptyBattery = getString(R.string.string_386);
            } else if (mSideB == SmartLockBatteryStatus.EP || mSideB == SmartLockBatteryStatus.Empty) {
                emptyBattery = getString(R.string.string_387);
            } else if (mSideA == SmartLockBatteryStatus.WP && mSideB == SmartLockBatteryStatus.WP) {
                emptyBattery = getString(R.string.string_386);
            } else if (mSideA == SmartLockBatteryStatus.WP) {
                emptyBattery =getString(R.string.string_386);
            } else if (mSideB == SmartLockBatteryStatus.WP) {
                emptyBattery = getString(R.string.string_387);
            }
            final Intent nextIntent = new Intent(this, BatteryReplacementCompleteActivity.class);
            nextIntent.putExtra("me.quavovio.smartlock.intent.extra.battery_enmpty", emptyBattery);
            startActivityForResult(nextIntent, REQUEST_CODE_I2);
        });

        // Pairing works only over the local connection; with the remote toggle on, a Connected
        // status still just shows an error. The result code makes onActivityResult call
        // fetchPairSmartLock to refresh the pairing text.
        mPairingContainerView.setOnClickListener(v -> {
            if (mRemoteConnectionToggle.isChecked()) {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_qb_115);
                        break;
                }
            } else {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        Intent nextIntent = new Intent(this, PairLockActivity.class);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.smartlock_id", mSmartLockID);
                        startActivityForResult(nextIntent, REQUEST_CODE_A9);
                        break;
                }
            }
        });

        // Both toggle states open the same screen with the lock, eKey and guest secret, but only
        // once the current check has reached Connected.
        mAutoLockContainerView.setOnClickListener(v -> {
            if (mRemoteConnectionToggle.isChecked()) {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        Intent nextIntent = new Intent(this, AutoLockSettingActivity.class);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.smartlock", mSmartLock);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.ekey", mEKey);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.guest_secret", mGuestSecret);
                        startActivity(nextIntent);
                        break;
                }
            } else {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        Intent nextIntent = new Intent(this, AutoLockSettingActivity.class);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.smartlock", mSmartLock);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.ekey", mEKey);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.guest_secret", mGuestSecret);
                        startActivity(nextIntent);
                        break;
                }
            }
        });

        // Volume is the one setting both paths may change. showVolumeSettingDialog picks the local
        // or remote command from the toggle when the choice is made.
        mVolumeContainerView.setOnClickListener(v -> {
            if (mRemoteConnectionToggle.isChecked()) {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        showVolumeSettingDialog();
                        break;
                }
            } else {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        showVolumeSettingDialog();
                        break;
                }
            }
        });

        // Works only over the local connection, like pairing. The result code makes
        // onActivityResult call fetchSmartEntry to refresh this row.
        mSmartEntryContainerView.setOnClickListener(v -> {
            if (mRemoteConnectionToggle.isChecked()) {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_qb_115);
                        break;
                }
            } else {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        Intent nextIntent = new Intent(this, HandsFreeSettingActivity.class);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.smartlock_id", mSmartLockID);
                        startActivityForResult(nextIntent, REQUEST_CODE_K1);
                        break;
                }
            }
        });

        // Reopens the installation flow with a registration context built from the current lock,
        // eKey and guest secret. Local connection only.
        mSettingLockContainerView.setOnClickListener(v -> {
            if (mRemoteConnectionToggle.isChecked()) {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_qb_115);
                        break;
                }
            } else {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        final SmartLockRegistrationContext smartLockContext = new SmartLockRegistrationContext(mSmartLock, true);
                        smartLockContext.setEKey(mEKey);
                        smartLockContext.setGuestSecret(mGuestSecret);
                        startActivity(LockInstallationPageActivity.newIntent(this, smartLockContext));
                        break;
                }
            }
        });

        // Local connection only. Passes the lock id, eKey and guest secret to the deletion screen
        // without waiting for a result.
        mDeleteOwnerButton.setOnClickListener(v -> {
            if (mRemoteConnectionToggle.isChecked()) {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_qb_115);
                        break;
                }
            } else {
                switch (mConnectionStatus) {
                    case NotConnected:
                        showReconnectDialog();
                        break;
                    case Connected:
                        Intent nextIntent = new Intent(this, OwnerRegistrationDeleteActivity.class);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.smartlock_id", mSmartLockID);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.ekey", mEKey);
                        nextIntent.putExtra("me.quavovio.smartlock.intent.extra.guest_secret", mGuestSecret);
                        startActivity(nextIntent);
                        break;
                }
            }
        });

        // Hands the support page URL to whatever app handles ACTION_VIEW.
        mHelpContactUsContainerView.setOnClickListener(v -> {
            Intent nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/support?utm_source=app&utm_medium=link"));
            startActivity(nextIntent);
        });

        // These provider reads run on the main thread in this order. The owner flag and the eKey
        // are therefore set before onResume starts the first status check, which needs them.
        fetchAccount();
        fetchSmartLock();
        fetchEKey();
        fetchSmartEntry();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The picker opens only if every requested permission was granted; a single denial ends
        // here without a message.
        switch (requestCode) {
            case REQUEST_PERMISSION:
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                requestGetImage();
                break;
        }
    }

    /**
     * Reloads the stored row first so mSmartLock exists, then starts a fresh lock check and bridge
     * lookup. This runs after onCreate and again each time the user returns from a sub-screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetchSmartLock();
        checkLockStatus();
        checkBridgeStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. The name and image cases read from data, so those sub-screens
        // must return an Intent.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String result;
        switch (requestCode) {
            case REQUEST_CODE_NAME:
                // The new name shows at once and is then sent to the server. Passing a null image
                // to editLockInfo changes only the name.
                result = data.getStringExtra("RESULT");
                mNameText.setText(result);
                editLockInfo(result,null);
                break;
            case REQUEST_CODE_A7:
                // After a successful update the badge is hidden and the downloaded version is
                // taken as the lock's current one. This lasts until fetchSmartLock reloads the
                // stored revision.
                mFirmwareUpdateNotifyView.setVisibility(View.GONE);
                mFWVersionRU = mFWVersionDU;
                break;
            case REQUEST_CODE_A9:
                fetchPairSmartLock();
                break;
            case REQUEST_CODE_K1:
                fetchSmartEntry();
                break;
            case REQUEST_CODE_IMAGE:
                // SelectImageUtil puts the chosen picture into the view and returns the file it
                // produced. Only an existing file is uploaded.
                File file = SelectImageUtil.setImageViewLock(getApplicationContext(), data, mPictureImageView);
                if (file != null && file.exists()) editLockInfo(null,file);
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

    /**
     * Starts from the generic message. Offline and NetworkError share one remote message. The
     * retry button reruns both the lock check and the bridge lookup.
     */
    private void showReconnectDialog() {
        int messageId = R.string.string_229;
        if (mRemoteConnectionToggle.isChecked()) {
            switch (mRemoteConnectionError) {
                case Offline:
                case NetworkError:
                    messageId = R.string.string_qb_118;
                    break;
                case BridgeNotFound:
                    messageId = R.string.string_qb_119;
                    break;
                case LockNotFound:
                    messageId = R.string.string_qb_120;
                    break;
            }
        }

        new AlertDialog.Builder(SettingLockActivity.this)
                .setTitle(R.string.string_3)
                .setMessage(messageId)
                .setCancelable(false)
                .setNegativeButton(R.string.string_2, null)
                .setPositiveButton(R.string.string_436, (di, i) -> {
                    checkLockStatus();
                    checkBridgeStatus();
                })
                .create()
                .show();
    }

    /**
     * Retry reuses the chosen volume but reads the toggle again, so switching the toggle in
     * between changes which path is used.
     */
    private void showVolumeSettingErrorDialog(byte volume) {
        new AlertDialog.Builder(SettingLockActivity.this)
                .setTitle(R.string.string_3)
                .setMessage(R.string.string_446)
                .setCancelable(false)
                .setNegativeButton(R.string.string_2, null)
                .setPositiveButton(R.string.string_436, (d, i) -> {
                    if (mRemoteConnectionToggle.isChecked()) {
                        changeVolumeSettingRemote(volume);
                    } else {
                        changeVolumeSetting(volume);
                    }
                })
                .create()
                .show();
    }

    private void showVolumeSettingDialog() {
        // Two fixed choices; 1 - i maps index 0 to volume 1 and index 1 to volume 0. The volume
        // text shows string_292 for a nonzero value and string_293 for 0, so each label matches
        // the value it sets.
        String[] item = new String[2];
        item[0] = getString(R.string.string_292);
        item[1] = getString(R.string.string_293);

        new AlertDialog.Builder(SettingLockActivity.this)
                .setTitle(R.string.string_363)
                .setItems(item, (d, i) -> {
                    byte volume = (byte)(1 - i);
                    if (mRemoteConnectionToggle.isChecked()) {
                        changeVolumeSettingRemote(volume);
                    } else {
                        changeVolumeSetting(volume);
                    }
                    d.dismiss();
                })
                .create()
                .show();
    }

    private void requestGetImage() {
        // SelectImageUtil builds the picker Intent, and the picked image returns under
        // REQUEST_CODE_IMAGE.
        final Intent imageIntent = SelectImageUtil.selectImageLock(getApplicationContext());
        startActivityForResult(imageIntent, REQUEST_CODE_IMAGE);
    }

    // A signed OTA image in the app's own external files folder forces an update with that file.
    private boolean isUpdateForce(){
        boolean update_force_flag = false;
        try {
            // getExternalFilesDir(null) can return null when storage is unavailable. That
            // exception, or any listing failure, lands in the empty catch and leaves the flag
            // false.
            final File[] files = getExternalFilesDir(null).listFiles((dir, filename) -> filename.endsWith("ota.bin.signed"));
            if(files != null && files.length != 0) {
                // Side effect on a match: mFWVersionDU is replaced by a fixed string, and
                // forceUpdateFile is set to the first entry in listFiles order, which the platform
                // does not sort. Callers see both changes along with the true result.
                mFWVersionDU =  "9.9.99";
                forceUpdateFile = files[0];
                update_force_flag = true;
            }
        } catch(Exception e) {
        }
            return update_force_flag;
    }

    //インターネット接続
    private void getFirmwareVersionInfoFile() {
        // Reads only the first entry of the devices array in the firmware info response. A JSON
        // error is only logged, and fields assigned before the failing key keep their new values.
        mDuCommunicator.getFirmwareVersionJsonInfo((response, isValid) -> {
            LogUtil.d("getFirmwareVersionInfoFile Completed");
            if(isValid) {
                LogUtil.d("getFirmwareVersionInfoFile valid");
                if(!"".equals(response.toString())) {
                    try {
                        final String devicesString = response.getString("devices");
                        JSONArray devicesArray = new JSONArray(devicesString);
                        JSONObject productsJSONObject = devicesArray.getJSONObject(0);
                        final String fwVersionData = productsJSONObject.getString("fwVersion");
                        final String binaryUriData = productsJSONObject.getString("binaryUri");
                        mFWVersionDU  = fwVersionData;
                        mFWVersionBinaryUri = binaryUriData;
                        final JSONObject descriptionJsonObject = productsJSONObject.getJSONObject("description");
                        if(descriptionJsonObject != null) {
                            // A device set to Japanese reads the jp description; every other
                            // language reads en.
                            final String deviceLanguage = getResources().getConfiguration().locale.getLanguage();
                            if(deviceLanguage.equals("ja")) {
                                mDescription = descriptionJsonObject.getString("jp");
                            } else {
                                mDescription = descriptionJsonObject.getString("en");
                            }
                        }

                        // View work is posted to mHandler. The badge shows only when the stored
                        // revision code is nonzero and lower than the downloaded one; for example
                        // 120 against 130 shows it, and 130 against 130 hides it. For owners, the
                        // arrow shows whenever both versions are known.
                        mHandler.post(() -> {
                            if (mIsOwner && mFWVersionRU != null && mFWVersionDU != null && !mFWVersionRU.equals("") && !mFWVersionDU.equals("")) {
                                mFWVersionDUCode = Integer.parseInt(mFWVersionDU.replace(".", ""));
                                mFWVersionRUCode = Integer.parseInt(mFWVersionRU.replace(".", ""));

                                if (mFWVersionRUCode < mFWVersionDUCode && mFWVersionRUCode != 0) {
                                    mFirmwareUpdateNotifyView.setVisibility(View.VISIBLE);
                                } else {
                                    mFirmwareUpdateNotifyView.setVisibility(View.GONE);
                                }
                                    mFirmwareUpdateArrowView.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (JSONException e) {
                        LogUtil.d("response JSONException: " + e);
                    }
                }
            }
        });
    }

    /**
     * Resets status and error, shows the finding text and disables the toggle until the check
     * ends, then picks the path from the toggle. Both paths end by re-enabling the toggle only if
     * mIsRemoteControlAvailable is true.
     */
    private void checkLockStatus() {
        mConnectionStatus = ConnectionStatus.Connecting;
        mRemoteConnectionError = RemoteConnectionError.Unknown;
        mFindingLockTextView.setText(R.string.string_501);
        mFindingLockTextView.setVisibility(View.VISIBLE);
        mConnectionStatusTextView.setText(null);
        mRemoteConnectionToggle.setEnabled(false);
        if (mRemoteConnectionToggle.isChecked()) {
            readInfoRemote();
        } else {
            readInfo();
        }
    }

    private void readInfo() {
        // Without a decoded lock, eKey and guest secret, no read starts. The Connecting status and
        // disabled toggle set by checkLockStatus then stay as they are.
        if (mSmartLock == null || mEKey == null || mGuestSecret == null) {
            return;
        }

        // Runs on THREAD_POOL_EXECUTOR rather than AsyncTask's default serial executor, so it does
        // not queue behind the AsyncTask.execute jobs used elsewhere in this class.
        new AsyncTask<Void, Void, Pair<SmartLockStatus, Pair<String, String>>>() {
            @Override
            protected Pair<SmartLockStatus, Pair<String, String>> doInBackground(Void... params) {
                Pair<SmartLockStatus, Pair<String, String>> pair = null;
                try {
                    // Reads status, model number and firmware revision one after another. Any
                    // exception discards all three and returns null, which onPostExecute reports
                    // as NotConnected.
                    SmartLockStatus info = SmartLockService.readStatus(SettingLockActivity.this, mSmartLock, mDuCommunicator.getRSAPrivateKey(), mDuCommunicator.getMQPrivateKey(), mDuCommunicator.getOAEPPrivateKey(), mEKey, mGuestSecret);
                    String modelNumber = SmartLockService.readModelNumber(SettingLockActivity.this, mSmartLock);
                    String firmwareRevision = SmartLockService.readFirmwareRevision(SettingLockActivity.this, mSmartLock);
                    pair = Pair.create(info, Pair.create(modelNumber, firmwareRevision));
                } catch (Exception ex) {
                    // A missing private key is passed to PrivateKeyExceptionHandle on the main
                    // thread through mHandler. Other failures simply end as null.
                    if (ex instanceof SmartLockPrivateKeyNullException) {
                        mHandler.post(() -> {
                           PrivateKeyExceptionHandle  pkecc = new PrivateKeyExceptionHandle(mDuCommunicator, SettingLockActivity.this, getSupportFragmentManager(), mHandler);
                           pkecc.handleWithException(ex);
                        });
                    }
                    pair = null;
                }
                return pair;
            }

            @Override
            protected void onPostExecute(Pair<SmartLockStatus, Pair<String, String>> info) {
                // Runs on the main thread. On success, the firmware info download and the
                // write-back of the values just read start together.
                if (info != null) {
                    mConnectionStatus = ConnectionStatus.Connected;
                    mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                    mConnectionStatusTextView.setText(R.string.string_qb_117);
                    mFindingLockTextView.setVisibility(View.GONE);
                    getFirmwareVersionInfoFile();
                    updateLockInfo(info);
                } else {
                    mConnectionStatus = ConnectionStatus.NotConnected;
                    mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                    mFindingLockTextView.setText(R.string.string_502);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts a read_status command for the lock id in upper case. Only HTTP 201 counts as accepted;
     * RemoteCheckTimerTask then polls its command id and finishes the check. Other statuses and
     * API failures count as NetworkError, and a thrown error counts as Offline.
     */
    private void readInfoRemote() {
        if (mSmartLock == null) {
            return;
        }
        BridgeApiManager
                .newLocksApi()
                .postCommand(mSmartLockID.toString().toUpperCase(), "read_status")
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<LockCommand>() {
                    @Override
                    protected void onApiSuccess(int status, LockCommand command) {
                        switch (status) {
                            case 201: {
                                mRemoteCommandId = command.commandId;
                                startRemoteCheckTimer();
                                break;
                            }
                            default: {
                                mConnectionStatus = ConnectionStatus.NotConnected;
                                mRemoteConnectionError = RemoteConnectionError.NetworkError;
                                mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                                mFindingLockTextView.setText(R.string.string_502);
                                ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_420);
                            }
                        }
                    }

                    @Override
                    protected void onApiFailed(int status, ResponseBody responseBody) {
                        mConnectionStatus = ConnectionStatus.NotConnected;
                        mRemoteConnectionError = RemoteConnectionError.NetworkError;
                        mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                        mFindingLockTextView.setText(R.string.string_502);
                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_420);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        mConnectionStatus = ConnectionStatus.NotConnected;
                        mRemoteConnectionError = RemoteConnectionError.Offline;
                        mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                        mFindingLockTextView.setText(R.string.string_502);
                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_419);
                    }
                });
    }

    /**
     * Sends the volume with the stored auto-lock time and buzzer, each narrowed to a byte, through
     * SmartLockService on AsyncTask's serial executor. A failure dismisses the progress dialog and
     * offers a retry with the same volume. On success only the volume text changes; the provider
     * row is not written.
     */
    private void changeVolumeSetting(byte volume) {
        mProgress = CustomProgressDialog.newInstance(R.string.string_161);
        mProgress.show(getSupportFragmentManager(), null);

        AsyncTask.execute(() -> {
            try {
                SmartLockService.changeSettings(SettingLockActivity.this, mSmartLock, mDuCommunicator.getRSAPrivateKey(), mDuCommunicator.getMQPrivateKey(), mDuCommunicator.getOAEPPrivateKey(), mEKey, mGuestSecret, volume, (byte) mAutoCloseTime, (byte) mAutoCloseBuzzer);
            } catch (Exception ex) {
                mHandler.post(() -> {
                   mProgress.dismissAllowingStateLoss();
                   mProgress =null;
                   showVolumeSettingErrorDialog(volume);
                });
                return;
            }
            mHandler.post(() -> {
                mProgress.dismissAllowingStateLoss();
                mProgress = null;

                mVolumeTextView.setText((volume == 0 ? R.string.string_293 : R.string.string_292));
            });
        });
    }

    /**
     * Encodes volume, auto-lock time and buzzer as three two-digit hex bytes. Example: volume 1,
     * time 30 and buzzer 1 give "011E01". A time of 200 becomes byte -56, which Formatter prints
     * unsigned as "C8". After a 201 reply, the progress dialog stays up until the polling timer
     * closes it.
     */
    private void changeVolumeSettingRemote(byte volume) {
        if (mSmartLock == null) {
            return;
        }

        mProgress = CustomProgressDialog.newInstance(R.string.string_161);
        mProgress.show(getSupportFragmentManager(), null);

        String param = String.format("%02X%02X%02X", volume, (byte) mAutoCloseTime, (byte) mAutoCloseBuzzer);
        BridgeApiManager
                .newLocksApi()
                .postCommand(mSmartLockID.toString().toUpperCase(), "change_settings", param)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<LockCommand>() {
                    @Override
                    protected void onApiSuccess(int status, LockCommand command) {
                        switch (status) {
                            case 201: {
                                mRemoteCommandId = command.commandId;
                                startRemoteCheckTimer();
                                break;
                            }
                            default: {
                                mConnectionStatus = ConnectionStatus.NotConnected;
                                mRemoteConnectionError = RemoteConnectionError.NetworkError;
                                mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                                mProgress.dismissAllowingStateLoss();
                                mProgress = null;
                                mFindingLockTextView.setText(R.string.string_502);
                                ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_420);
                            }
                        }
                    }

                    @Override
                    protected void onApiFailed(int status, ResponseBody responseBody) {
                        mConnectionStatus = ConnectionStatus.NotConnected;
                        mRemoteConnectionError = RemoteConnectionError.NetworkError;
                        mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                        mProgress.dismissAllowingStateLoss();
                        mProgress = null;
                        mFindingLockTextView.setText(R.string.string_502);
                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_420);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        mConnectionStatus = ConnectionStatus.NotConnected;
                        mRemoteConnectionError = RemoteConnectionError.Offline;
                        mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                        mProgress.dismissAllowingStateLoss();
                        mProgress = null;
                        mFindingLockTextView.setText(R.string.string_502);
                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_419);
                    }
                });
    }

    /**
     * Runs on a background thread and works in order: server, provider row, then a redraw from
     * that row on the main thread. When status or firmware revision is null, the server call gets
     * the initial -1 and -2 values. Server exceptions are ignored, so the provider update still
     * runs.
     */
    private void updateLockInfo(final Pair<SmartLockStatus, Pair<String, String>> info) {
        AsyncTask.execute(() -> {
            SmartLockStatus status = info.first;
            String modelNumber = info.second.first;
            String firmwareVersion = info.second.second;

            int autolockStatus        = -1; // Initialize.
            int autolockSecond        = -1; // Initialize.
            int autolockBuzzer        = -1; // Initialize.
            int volumeSetting         = -1; // Initialize.
            int batteryA              = -2; // Initialize.
            int batteryB              = -2; // Initialize.
            if(status != null && firmwareVersion != null) {
                // Example: AutoCloseTime 30 gives autolockStatus 1 and autolockSecond 30;
                // AutoCloseTime 0 gives status 0 and second 0.
                if (status.AutoCloseTime > 0) {
                    autolockStatus = 1;
                } else {
                    autolockStatus = 0;
                }

                autolockSecond        = status.AutoCloseTime;
                autolockBuzzer        = status.AutoCloseBuzzer;
                volumeSetting         = status.Volume;
                // BatteryStatusCheck maps the raw power reading to a status, using the firmware
                // revision. The resulting status code is what both the server and the provider
                // store.
                batteryA              = BatteryStatusCheck.mappingToSmartLockBatteryStatus(status.BatteryPowerA, firmwareVersion).getStatusCode();
                batteryB              = BatteryStatusCheck.mappingToSmartLockBatteryStatus(status.BatteryPowerB, firmwareVersion).getStatusCode();
            }
            try {
                mDuCommunicator.editLockInfo(mSmartLockID, modelNumber, null, null,
                        batteryA, null, autolockStatus, autolockSecond, autolockBuzzer, null, firmwareVersion, batteryB);
            } catch (Exception ignored) {
            }
            ContentValues values = new ContentValues();
            // Only values with a known source are put, so columns whose source is null keep their
            // stored contents. With a status but no firmware revision, the initial -1 and -2
            // values are written.
            if (status != null) {
                values.put("AutoLockTime", autolockSecond);
                values.put("AutoLockBuzzer", autolockBuzzer);
                values.put("volume", volumeSetting);
                values.put("Battery", batteryA);
                values.put("BatterySideB", batteryB);
            }
            if (firmwareVersion != null) {
                values.put("FirmwareRevision", firmwareVersion);
            }

            if (modelNumber != null) {
                values.put("ModelNumber", modelNumber);
            }

            String where = "SmartLockID = ?";
            String[] whereArgs = {mSmartLockID.toString()};
            // The provider update runs on this background thread. fetchSmartLock is then posted,
            // because it touches views.
            getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, where, whereArgs);
            mHandler.post(() -> {
                fetchSmartLock();
            });
        });

    }

    /**
     * Reads only the pairing column. A null PairingSmartLockID shows string_293 and any value
     * shows string_292; no row leaves the text unchanged.
     */
    private void fetchPairSmartLock() {
        String[] projection = new String[1];
        projection[0] = "PairingSmartLockID";
        String where = "SmartLockID = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = mSmartLockID.toString();
        Cursor c = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, where, whereArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    final String pairingSmartLockID = c.getString(0);
                    mPairingTextView.setText(pairingSmartLockID == null ? R.string.string_293 : R.string.string_292);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Reads the lock row by column index, so the projection order and the getters below must
     * match. It redraws each row it covers, rebuilds mSmartLock when address and serial are
     * present, refreshes the cached auto-lock, firmware and battery fields, and rebinds the remote
     * toggle. It runs from onCreate, from onResume and after each write-back.
     */
    final void fetchSmartLock() {
        final String[] projection = new String[13];
        projection[0]  = "LockName";
        projection[1]  = "LockImageData";
        projection[2]  = "ModelNumber";
        projection[3]  = "FirmwareRevision";
        projection[4]  = "PairingSmartLockID";
        projection[5]  = "BluetoothAddress";
        projection[6]  = "SerialID";
        projection[7]  = "AutoLockTime";
        projection[8]  = "AutoLockBuzzer";
        projection[9]  = "volume";
        projection[10] = "RemoteControl";
        projection[11] = "Battery";
        projection[12] = "BatterySideB";
        String where = "SmartLockID = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = mSmartLockID.toString();
        Cursor c = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, where, whereArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String lockName         = c.getString(0);
                    byte[] imageData        = c.getBlob(1);
                    String modelNumber      = c.getString(2);
                    String firmwareVersion  = c.getString(3);
                    String pairingSmartLockID = c.getString(4);
                    String bluetoothAddress = c.getString(5);
                    byte[] serialID         = c.getBlob(6);
                    // Cached here because both volume paths send them again.
                    mAutoCloseTime          = c.getInt(7);
                    mAutoCloseBuzzer        = c.getInt(8);
                    int volumeSetting       = c.getInt(9);
                    int remoteControl       = c.getInt(10);
                    int sideA               = c.getInt(11);
                    int sideB               = c.getInt(12);

                    mNameText.setText(lockName);
                    if (imageData == null) {
                        mPictureImageView.setImageResource(R.drawable.ghost_lock);
                    } else {
                        // Image bytes are stored as an encoded bitmap (getLockImageData writes
                        // PNG), which BitmapFactory decodes here. A null blob shows the
                        // placeholder drawable.
                        mPictureImageView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                    }
                    if (modelNumber != null) {
                        mModelTextView.setText(modelNumber);
                    }
                    // Refreshing mFWVersionRU here replaces the value set after a firmware update
                    // with whatever revision the row now holds.
                    mFWVersionRU = firmwareVersion;
                    mFwVersionText.setText(firmwareVersion);
                    mPairingTextView.setText(pairingSmartLockID == null ? R.string.string_293 : R.string.string_292);
                    // mSmartLock keeps its previous value when either field is null. readInfo and
                    // the remote paths return early while it is null.
                    if (bluetoothAddress != null && serialID != null) {
                        mSmartLock = new SmartLock(bluetoothAddress, 0, lockName, mSmartLockID, serialID);
                        mSerialNoTextView.setText(mSmartLock.getSerialID());
                    }
                    // 0 means auto-lock is off; any other value is the number of seconds,
                    // formatted into string_407.
                    if (mAutoCloseTime == 0) {
                        mAutoLockTextView.setText(R.string.string_293);
                    } else {
                        mAutoLockTextView.setText(getString(R.string.string_407, mAutoCloseTime));
                    }
                    mVolumeTextView.setText(volumeSetting == 0 ? R.string.string_293 : R.string.string_292);

                    mSideA = BatteryStatusCheck.getSmartLockBatteryStatus(sideA);
                    mSideB = BatteryStatusCheck.getSmartLockBatteryStatus(sideB);

                    // BatteryStatusCheck returns -1 when a status has no image, and the current
                    // image is then kept.
                    int imageResId = BatteryStatusCheck.getBatteryImageResourceId(mSideA);
                    if (imageResId != -1) mBatteryAImageView.setImageResource(imageResId);

                    imageResId = BatteryStatusCheck.getBatteryImageResourceId(mSideB);
                    if (imageResId != -1) mBatteryBImageView.setImageResource(imageResId);

                    // Caption priority: both sides EP or Empty, then A, then B, then both WP, then
                    // A WP, then B WP, else normal. Example: A at WP and B Empty takes the B
                    // branch, because Empty outranks WP. Every branch except the last shows the
                    // exchange link.
                    String batteryCaption;
                    if ((mSideA == SmartLockBatteryStatus.EP || mSideA == SmartLockBatteryStatus.Empty) && (mSideB == SmartLockBatteryStatus.EP || mSideB == SmartLockBatteryStatus.Empty)) {
                        batteryCaption = getString(R.string.string_597);
                        mBatteryExchangeProcedureTextView.setVisibility(View.VISIBLE);
                    } else if (mSideA == SmartLockBatteryStatus.EP || mSideA == SmartLockBatteryStatus.Empty) {
                        batteryCaption = getString(R.string.string_383, getString(R.string.string_386));
                        mBatteryExchangeProcedureTextView.setVisibility(View.VISIBLE);
                    } else if (mSideB == SmartLockBatteryStatus.EP || mSideB == SmartLockBatteryStatus.Empty) {
                        batteryCaption = getString(R.string.string_383, getString(R.string.string_387));
                        mBatteryExchangeProcedureTextView.setVisibility(View.VISIBLE);
                    } else if (mSideA == SmartLockBatteryStatus.WP && mSideB == SmartLockBatteryStatus.WP) {
                        batteryCaption = getString(R.string.string_126, getString(R.string.string_386)) + "\n" + getString(R.string.string_126, getString(R.string.string_387));
                        mBatteryExchangeProcedureTextView.setVisibility(View.VISIBLE);
                    } else if (mSideA == SmartLockBatteryStatus.WP) {
                        batteryCaption = getString(R.string.string_126, getString(R.string.string_386));
                        mBatteryExchangeProcedureTextView.setVisibility(View.VISIBLE);
                    } else if (mSideB == SmartLockBatteryStatus.WP) {
                        batteryCaption = getString(R.string.string_126, getString(R.string.string_387));
                        mBatteryExchangeProcedureTextView.setVisibility(View.VISIBLE);
                    } else {
                        batteryCaption = getString(R.string.string_384);
                        mBatteryExchangeProcedureTextView.setVisibility(View.GONE);
                    }
                    mBatteryCaptionTextView.setText(batteryCaption);
                    // The listener is removed before setChecked, so restoring the stored value
                    // neither writes RemoteControl back nor starts a new check. It is attached
                    // again afterwards, so only user taps do that.
                    mRemoteConnectionToggle.setOnCheckedChangeListener(null);
                    mRemoteConnectionToggle.setChecked(remoteControl == 1);
                    // A user toggle stores 1 or 0 in the provider and restarts the check on the
                    // newly chosen path.
                    mRemoteConnectionToggle.setOnCheckedChangeListener((ct, checked) -> {
                        updateRemoteControl(checked ? 1 : 0);
                        checkLockStatus();
                    });
                    // A stored -1 marks remote control as unavailable. The toggle stays disabled,
                    // and the error paths keep it that way through mIsRemoteControlAvailable.
                    mIsRemoteControlAvailable = remoteControl != -1;
                    mRemoteConnectionToggle.setEnabled(remoteControl != -1);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Walks the rows for this eKey id and decodes the first one that has both blobs, skipping rows
     * with a null blob. With no match, mEKey and mGuestSecret stay null, which blocks local checks
     * and several Connected actions.
     */
    private void fetchEKey() {
        if (mEKeyID == null) {
            return;
        }

        String[] projection = new String[2];
        projection[0] = "EKeyData";
        projection[1] = "GuestSecret";
        String where = "EKeyID = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = mEKeyID.toString();
        Cursor c = getContentResolver().query(SmartLockContract.EKeys.CONTENT_URI, projection, where, whereArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // moveToFirst has already placed the cursor, so the loop reads and then
                    // advances, visiting each row at most once.
                    for (int cnt=0; cnt < c.getCount(); cnt++) {
                        byte[] eKeyData = c.getBlob(0);
                        byte[] guestSecretData = c.getBlob(1);
                        if (eKeyData != null && guestSecretData != null) {
                            mEKey = EKey.decode(eKeyData);
                            mGuestSecret = EKeySecret.decode(guestSecretData);
                            break;
                        }
                        c.moveToNext();
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Scans this lock's owner rows. If any row equals the current account id that row is used,
     * otherwise the first row is, so mIsOwner ends true exactly when the current account is among
     * the owners. Owner-only rows are then enabled or shown from it. With no rows the views keep
     * their layout defaults and mIsOwner stays false.
     */
    private void fetchAccount() {
        final String[] projection = new String[1];
        projection[0] = "OwnerAccountID";

        String where = "SmartLockID = ?";

        String[] whereArgs = new String[1];
        whereArgs[0] = mSmartLockID.toString();

        Cursor c = getContentResolver().query(SmartLockContract.SmartLockOwners.CONTENT_URI, projection, where, whereArgs, null);
        String accountID;
        if (c != null) {
            mIsOwner = false;
            try {
                if (c.moveToFirst()) {
                    boolean discovery = false;
                    do {
                        if (c.getString(0).equals(mDuCommunicator.getAccountID())) {
                            discovery = true;
                            break;
                        }
                    } while (c.moveToNext());
                    if (discovery) {
                        accountID = c.getString(0);
                    } else {
                        // No match: the code falls back to the first owner, which then compares
                        // unequal and sets mIsOwner to false.
                        c.moveToFirst();
                        accountID = c.getString(0);
                    }
                    mIsOwner = accountID.equals(mDuCommunicator.getAccountID());

                    mAutoLockContainerView.setEnabled(mIsOwner);
                    mAutoLockArrowView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);
                    mVolumeContainerView.setEnabled(mIsOwner);
                    mVolumeArrowView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);
                    mPictureContainerView.setEnabled(mIsOwner);
                    mPictureEditTextView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);

                    mQBCaptionTextView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);
                    mQBCaptionSeparatorView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);
                    mQBContainerView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);
                    mQBSeparatorView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);

                    mNameContainerView.setEnabled(mIsOwner);
                    mNameArrowView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);

                    mFirmwareUpdateContainerView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);
                    mFirmwareUpdateSeparatorView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);
                    mSettingLockContainerView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);
                    mSettingLockSeparatorView.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);
                    mDeleteOwnerButton.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);

                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Background call that sends either a new name or a new image file, with the other argument
     * null. A thrown exception shows string_419 and a nonzero status_code shows string_94. A zero
     * status leads to getLockInfo, which refreshes the provider row.
     */
    private void editLockInfo(final String lock_name,final File lockImage) {
        AsyncTask.execute(() -> {
            JSONObject json = null;
            try {
                json = mDuCommunicator.editLockInfo(mSmartLockID, null, lock_name, null, 1,
                        lockImage, 1, 1, 1, null, null, -2);
            } catch (Exception ignored) {
                mHandler.post(() -> {
                    // Inside the lambda, this is the activity, which the error dialog needs as its
                    // context.
                    ViewUtil.showErrorDialog(this,R.string.string_419);
                });
                return;
            }
            // A missing status_code reads as -1 and so counts as failure.
            int status = json.optInt("status_code", -1);
            if (status != 0) {
                mHandler.post(() -> {
                    ViewUtil.showErrorDialog(this,R.string.string_94);
                });
            } else {
                //JSONからの値で上書き
                getLockInfo();
            }
        });
    }

    /**
     * Fetches the server's lock record and copies its fields into the provider row. The image is
     * downloaded only when isNeedGetLockImageData says the stored one is out of date. Exceptions
     * and nonzero status codes end silently; on success fetchSmartLock is posted to redraw.
     */
    private void getLockInfo() {
        AsyncTask.execute(() -> {
            JSONObject json = null;
            try {
                json = mDuCommunicator.getLockInfo(mSmartLockID);
            } catch (Exception ignored) {
                return;
            }
            int status = json.optInt("status_code", -1);
            if (status == 0) {
                String lockID = mSmartLockID.toString();
                String lockName = json.optString("lock_name");
                String modelNumber = json.optString("lock_model_number");
                String firmwareVersion = json.optString("firmware_version");
                // An absent key gives 0 from optInt or an empty string from optString. A null or
                // absent battery_b or sound_volume is stored as 0.
                int battery = json.optInt("battery");
                int autolockTime = json.optInt("autolock_second");
                int autolockBuzzer = json.optInt("autolock_sound");
                String location = json.optString("location");
                // A null lock_image_url stays a Java null, which skips the download below and
                // clears LockImageURL in the row.
                String imageUrl = null;
                if (!json.isNull("lock_image_url")) {
                    imageUrl = json.optString("lock_image_url");
                }
                //    存在しない可能性
                int batterySideB = 0;
                if (!json.isNull("battery_b")) {
                    batterySideB = json.optInt("battery_b");
                }
                int volume=0;
                if(!json.isNull("sound_volume")){
                    volume = json.optInt("sound_volume");
                }
                ContentValues values = new ContentValues();
                values.put("LockName", lockName);
                values.put("ModelNumber", modelNumber);
                values.put("FirmwareRevision", firmwareVersion);
                values.put("Battery", battery);
                values.put("AutoLockTime", autolockTime);
                values.put("AutoLockBuzzer", autolockBuzzer);
                values.put("Location", location);
                values.put("LockImageURL", imageUrl);
                values.put("BatterySideB",batterySideB);
                values.put("volume",volume);

                // The bitmap is cached by lock id before its null check. A non-null bitmap is
                // stored as a PNG blob at quality 100, so fetchSmartLock can decode it.
                if (imageUrl != null &&isNeedGetLockImageData(imageUrl)) {
                    Bitmap bitmap = mDuCommunicator.getImage(imageUrl);
                    AppUtil.putLockImageCache(lockID, bitmap);
                    if (bitmap != null) {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        final byte[] lockImageData = baos.toByteArray();
                        values.put("LockImageData", lockImageData);
                    }
                }

                String where = "SmartLockID = ?";
                String[] whereArgs = new String[1];
                whereArgs[0] = lockID;

                // Every field is overwritten from the server copy, including the name the user
                // just sent.
                getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, where, whereArgs);
                mHandler.post(() -> {
                    fetchSmartLock();
                });
           }
        });
    }

    /**
     * Returns false only when the row holds image data and its URL equals the new one. A missing
     * row, missing data or a different URL means download. Example: stored URL A with data and new
     * URL A give false; new URL B gives true.
     */
    private boolean isNeedGetLockImageData(final String imageUrl) {
        String[] projection = new String[2];
        projection[0] = "LockImageURL";
        projection[1] = "LockImageData";
        String selection = "SmartLockID = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = mSmartLockID.toString();
        Cursor c = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    final String currentUrl  = c.getString(0);
                    final byte[]  imageData  = c.getBlob(1);
                    if (imageData != null && currentUrl.equals(imageUrl)) {
                        return false;
                    }
                }
            } finally {
                c.close();
            }
        }
        return true;
    }

    /**
     * The feature counts as on when any SmartEntry row for this lock has Enabled = 1. No cursor or
     * no matching row shows it as off.
     */
    private void fetchSmartEntry() {
        boolean isEnable = false;
        String[] projection = new String[1];
        projection[0] = "Enabled";
        String where = "Enabled =  1 AND SmartLockID = ? ";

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
        mSmartEntryTextView.setText(isEnable ? R.string.string_292 : R.string.string_293);
    }

    /**
     * Stores the toggle state, which fetchSmartLock reads back into the toggle on the next reload.
     */
    private void updateRemoteControl(int remoteControl) {
        ContentValues values = new ContentValues();
        values.put("RemoteControl", remoteControl);
        String where = "SmartLockID = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = mSmartLockID.toString();
        getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Unsubscribes any earlier lookup first, so only the newest reply updates the bridge fields. A
     * 200 reply records either no bridge or the bridge's serial, UUID and firmware, and marks
     * bridge info as received. Other replies and failures clear the fields and show string_qb_92.
     */
    private void checkBridgeStatus() {
        if (mSubscriptionLocksGet!= null && !mSubscriptionLocksGet.isUnsubscribed()) {
            mSubscriptionLocksGet.unsubscribe();
        }
        mSubscriptionLocksGet = BridgeApiManager
                .newLocksApi()
                .get(mSmartLockID.toString().toUpperCase())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<Lock>() {
                    @Override
                    protected void onApiSuccess(int status, Lock lock) {
                        switch (status) {
                            case 200: {
                                if(lock.bridge == null) {
                                    mBridgeSerialID = null;
                                    mBridgeUUID = null;
                                    mBridgeFwVersion = null;
                                    mQBSerialIDTextView.setText(R.string.string_qb_91);
                                    mIsReceivedBridgeInfo = true;
                                } else {
                                    mBridgeSerialID = lock.bridge.serialNo;
                                    // UUID.fromString throws on a malformed id, so the bridge id
                                    // must be a canonical UUID string.
                                    mBridgeUUID = UUID.fromString(lock.bridge.id);
                                    mBridgeFwVersion = lock.bridge.firmwareVersion;
                                    mQBSerialIDTextView.setText(mBridgeSerialID);
                                    mIsReceivedBridgeInfo = true;

                                    // Example: bridge firmware "1.0.2" gives 102. A code below
                                    // Constants.QB_REMOTE_SETTING_SUPPORT_FW_VERSION_CODE shows a
                                    // warning, but the bridge stays recorded.
                                    if (Integer.parseInt(mBridgeFwVersion.replace(".", "")) < Constants.QB_REMOTE_SETTING_SUPPORT_FW_VERSION_CODE) {
                                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_qb_121);
                                    }
                                }
                                break;
                            }
                            default: {
                                mBridgeSerialID = null;
                                mBridgeUUID = null;
                                mBridgeFwVersion = null;
                                mQBSerialIDTextView.setText(R.string.string_qb_92);
                            }
                        }
                    }

                    @Override
                    protected void onApiFailed(int status, ResponseBody responseBody) {
                        mBridgeSerialID = null;
                        mBridgeUUID = null;
                        mBridgeFwVersion = null;
                        mQBSerialIDTextView.setText(R.string.string_qb_92);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mBridgeSerialID = null;
                        mBridgeUUID = null;
                        mBridgeFwVersion = null;
                        mQBSerialIDTextView.setText(R.string.string_qb_92);
                    }
                });
    }

    /**
     * Starts only when no timer exists. A command posted while one is polling replaces
     * mRemoteCommandId but keeps the remaining time. The task first runs at once and then every
     * second on a non-daemon Timer thread.
     */
    private void startRemoteCheckTimer() {
        if (mRemoteCheckTimer == null) {
            mRemoteCheckRemainMills = 30000;
            mRemoteCheckTimer = new Timer(false);
            mRemoteCheckTimer.schedule(new RemoteCheckTimerTask(), 0, 1000);
        }
    }

    /**
     * Cancelling the timer and setting it to null is also the signal that poll callbacks still in
     * flight check before acting.
     */
    private void stopRemoteCheckTimer() {
        if (mRemoteCheckTimer != null) {
            mRemoteCheckTimer.cancel();
            mRemoteCheckTimer = null;
        }
    }

    /**
     * Each run takes 1000 ms off the budget and then either times out or polls the command once.
     * Starting from 30000: run 1 at 0 s leaves 29000 and polls, and run 29 at 28 s leaves 1000 and
     * polls. Run 30 at 29 s reaches 0 and ends as BridgeNotFound, so at most 29 polls happen.
     */
    class RemoteCheckTimerTask extends TimerTask {
        private RemoteCheckTimerTask() {}

        @Override
        public void run() {
            // Runs on the Timer thread; view changes below reach the main thread through mHandler
            // or observeOn.
            mRemoteCheckRemainMills -= 1000;
            if (mRemoteCheckRemainMills <= 0) {
                stopRemoteCheckTimer();
                // Timeout ends the check as NotConnected with BridgeNotFound, releases the toggle
                // and any progress dialog, and shows string_502.
                mHandler.post(() -> {
                    mConnectionStatus = ConnectionStatus.NotConnected;
                    mRemoteConnectionError = RemoteConnectionError.BridgeNotFound;
                    mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                    if (mProgress != null) {
                        mProgress.dismissAllowingStateLoss();
                        mProgress = null;
                    }
                    mFindingLockTextView.setText(R.string.string_502);
                });
            } else {
                // Asks the commands API for the current state of the posted command by its id.
                BridgeApiManager
                        .newCommandsApi()
                        .get(mRemoteCommandId)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BridgeApiManager.ApiSubscriber<Command>() {
                            @Override
                            protected void onApiSuccess(int status, Command command) {
                                // A reply that arrives after the timer was stopped, by timeout or
                                // by an earlier reply, is ignored.
                                if (mRemoteCheckTimer == null) {
                                    return;
                                }
                                switch (status) {
                                    case 200: {
                                        // "doing" keeps polling. "success" ends the check as
                                        // Connected and reloads the server record through
                                        // getLockInfo. Any other value ends it as LockNotFound.
                                        switch (command.status) {
                                            case "doing": {
                                                break;
                                            }
                                            case "success": {
                                                stopRemoteCheckTimer();
                                                mConnectionStatus = ConnectionStatus.Connected;
                                                mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                                                mFindingLockTextView.setVisibility(View.GONE);
                                                if (mProgress != null) {
                                                    mProgress.dismissAllowingStateLoss();
                                                    mProgress = null;
                                                }
                                                mConnectionStatusTextView.setText(R.string.string_qb_94);
                                                getLockInfo();
                                                break;
                                            }
                                            default: {
                                                stopRemoteCheckTimer();
                                                mConnectionStatus = ConnectionStatus.NotConnected;
                                                mRemoteConnectionError = RemoteConnectionError.LockNotFound;
                                                mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                                                if (mProgress != null) {
                                                    mProgress.dismissAllowingStateLoss();
                                                    mProgress = null;
                                                }
                                                mFindingLockTextView.setText(R.string.string_502);
                                            }
                                        }
                                        break;
                                    }
                                    // A non-200 reply ends polling as NetworkError and shows
                                    // string_420.
                                    default: {
                                        stopRemoteCheckTimer();
                                        mConnectionStatus = ConnectionStatus.NotConnected;
                                        mRemoteConnectionError = RemoteConnectionError.NetworkError;
                                        mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                                        if (mProgress != null) {
                                            mProgress.dismissAllowingStateLoss();
                                            mProgress = null;
                                        }
                                        mFindingLockTextView.setText(R.string.string_502);
                                        ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_420);
                                    }
                                }
                            }

                            @Override
                            protected void onApiFailed(int status, ResponseBody responseBody) {
                                if (mRemoteCheckTimer == null) {
                                    return;
                                }
                                stopRemoteCheckTimer();
                                mConnectionStatus = ConnectionStatus.NotConnected;
                                mRemoteConnectionError = RemoteConnectionError.NetworkError;
                                mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                                if (mProgress != null) {
                                    mProgress.dismissAllowingStateLoss();
                                    mProgress = null;
                                }
                                mFindingLockTextView.setText(R.string.string_502);
                                ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_420);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A thrown error ends polling as Offline. The null-timer guard
                                // again drops errors from polls that were started before a stop.
                                if (mRemoteCheckTimer == null) {
                                    return;
                                }
                                stopRemoteCheckTimer();
                                mConnectionStatus = ConnectionStatus.NotConnected;
                                mRemoteConnectionError = RemoteConnectionError.Offline;
                                mRemoteConnectionToggle.setEnabled(mIsRemoteControlAvailable);
                                if (mProgress != null) {
                                    mProgress.dismissAllowingStateLoss();
                                    mProgress = null;
                                }
                                mFindingLockTextView.setText(R.string.string_502);
                                ViewUtil.showErrorDialog(SettingLockActivity.this, R.string.string_419);
                            }
                        });
            }
        }
    }
}
