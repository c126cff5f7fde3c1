/*
 * Shows one lock's home panel: it reads the lock, owner, key group and key rows for mSmartLockID
 * from the content provider, fills the views, and picks a child panel for the bottom container.
 * onCreate reads the lock ID, and onCreateView binds the views and calls refreshUi. That method
 * runs a chain of fetches, and each fetch sets fields that the next one reads. fetchEKeyID then
 * posts the child-fragment choice and the battery or firmware message bar to the main looper. A
 * cursor loader on the SmartEntry table drives one status icon. Each onResume checks the lock
 * against the bridge API to show, hide or persist the remote-control toggle.
 */
package me.quavovio.smartlock.activity.home;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.responce.impl.Lock;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.bridge.QBErrorActivity;
import me.quavovio.smartlock.activity.lock.BatteryReplacementActivity;
import me.quavovio.smartlock.activity.lock.CreateSharedKeyActivity;
import me.quavovio.smartlock.activity.lock.FWUpdateActivity;
import me.quavovio.smartlock.activity.lock.LockInfoActivity;
import me.quavovio.smartlock.activity.lock.SettingLockActivity;
import me.quavovio.smartlock.activity.log.LogHistoryActivity;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.BatteryStatusCheck;
import me.quavovio.smartlock.utils.ViewUtil;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * ロックボックス
 *
 */
public class LockFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument and intent-extra key for the lock UUID. It is read back in onCreate and passed to
     * every activity this fragment starts.
     */
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000. This fits in an int, and it is
     * added to the current time in milliseconds to give the next battery-bar show date.
     */
    private static final int ALERT_BATTERY_TIMING_MILLS = 7 * 24 * 60 * 60 * 1000;   // 7days

    private DuCommunicator duComm;
    /**
     * Decoded by fetchEKey and sent to the firmware update activity together with mEKey. It stays
     * null until a row with both blobs is found.
     */
    private EKeySecret mGuestSecret;
    /**
     * Chosen by fetchEKeyGroup. fetchEKeyID needs it to look up the device's key, and
     * LockRequestFragment also receives it.
     */
    private String mEKeyGroupID;
    /**
     * Non-null only when this device has a usable key. It gates the slider panel, the shortcuts,
     * the battery bar and the firmware bar.
     */
    private UUID mEKeyID;
    private String mDescription;
    private UUID mSmartLockID;
    private EKey mEKey;
    /**
     * Set by fetchAccount; true only when the selected owner row's account ID equals the
     * communicator's account ID.
     */
    private boolean mIsOwner = false;
    private ImageView mLockImage;
    private ImageView mAutoLockImage;
    private ImageView mTeburaImage;
    private ImageView mRemoteImage;
    private TextView mLockName;
    private ImageView mOwnerImage;
    private TextView mOwnerName;
    private TextView mKeyName;
    private TextView mKeyValidity;
    /**
     * Request status of the selected key group, handed to LockRequestFragment when the device has
     * no key.
     */
    private int mRequestStatus;
    private TextView mRemoteControlError;
    private TextView mRemoteControlExecuting;
    private ImageView mRemoteControlExecutingImage;
    private View mRemoteControlErrorView;
    private View mRemoteControlExecutingView;
    private Context mContext;
    private View mBatteryStatusView;
    private View mBatteryStatusCloseView;
    private TextView mBatteryStatus;
    private View mFirmwareUpdateView;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. Timer
     * callbacks and deferred UI work use it to get back onto the UI thread.
     */
    private Handler mHandler = new Handler();
    private String mFWVersionRU;
    /**
     * Digits of mFWVersionRU with the dots removed, parsed as an int. A value of 0 means not yet
     * computed, so the firmware bar click does nothing.
     */
    private int mFWVersionRUCode = 0;
    private String mFWVersionDU;
    private int mFWVersionDUCode = 0;
    private String mFWVersionBinaryUri;
    /**
     * Non-null only while the executing view is shown and its 4800 ms timer has not fired or been
     * cancelled.
     */
    private Timer mRemoteControlExecutingTimer;
    /**
     * Remote-control state, mirrored into the SmartLocks RemoteControl column: -1 hides the
     * toggle, 0 shows the direct image, 1 shows the remote image.
     */
    private int mIsRemoteControl = -1;

    private LinearLayout mLogShortcutLayout, mShareShortcutLayout, mSettingShortcutLayout;
    private ImageButton mLogShortcutButton, mShareShortcutButton, mSettingShortcutButton;

    /**
     * The last child placed in the bottom container. It decides between replace and add on the
     * next refresh.
     */
    protected Fragment mCurrentChildFragment;

    public static LockFragment newInstance() {
        LockFragment fragment = new LockFragment();
        return fragment;
    }

    public static LockFragment newInstance(UUID smartLockID) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SMARTLOCK_ID, smartLockID);
        LockFragment fragment = new LockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public UUID getSmartLockID() {
        return mSmartLockID;
    }

    public LockFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments that hold EXTRA_SMARTLOCK_ID, as built by newInstance(UUID). The rest
        // of the fragment uses mSmartLockID without a null check.
        mSmartLockID = (UUID) getArguments().getSerializable(EXTRA_SMARTLOCK_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_a1_lock, container, false);
        // The communicator supplies the device ID and account ID used in the provider queries
        // below. It must be set before refreshUi runs.
        duComm = ((SmartLockApp)getActivity().getApplication()).getDuCommunicator();
        mContext = getActivity().getApplicationContext();
        mBatteryStatusView = rootView.findViewById(R.id.battery_status_layout);
        mBatteryStatusCloseView = rootView.findViewById(R.id.battery_status_close_view);
        mBatteryStatusCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBatteryStatusView.setVisibility(View.GONE);
                // Dismissing the bar pushes its next show date seven days ahead.
                // showAlertMessageBar consults this date through BatteryStatusCheck.
                BatteryStatusCheck.updateBatteryStatusShowDate(mContext, mSmartLockID.toString(), Calendar.getInstance().getTimeInMillis() + ALERT_BATTERY_TIMING_MILLS);
            }
        });
        mFirmwareUpdateView = rootView.findViewById(R.id.firmware_update_layout);
        mFirmwareUpdateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same test showAlertMessageBar uses for the firmware bar. Because both codes
                // start at 0, a click before they are computed is ignored.
                if (mFWVersionRUCode < mFWVersionDUCode  && mFWVersionRUCode != 0) {
                    // Loads the key and guest secret just before they are put into the intent. If
                    // no row has both blobs, whatever values were loaded earlier (or null) are
                    // sent.
                    fetchEKey();
                    Intent intent = new Intent(getActivity(), FWUpdateActivity.class);
                    intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
                    intent.putExtra("me.quavovio.smartlock.intent.extra.ekey", mEKey);
                    intent.putExtra("me.quavovio.smartlock.intent.extra.guest_secret", mGuestSecret);
                    intent.putExtra("me.quavovio.smartlock.intent.extra.FWVersionDU", mFWVersionDU);
                    intent.putExtra("me.quavovio.smartlock.intent.extra.FWVersionRU", mFWVersionRU);
                    intent.putExtra("me.quavovio.smartlock.intent.extra.FWVersionBinaryUri", mFWVersionBinaryUri);
                    if (mDescription != null) {
                        intent.putExtra("me.quavovio.smartlock.intent.extra.descriptionText", mDescription);
                    }
                    startActivity(intent);
                }
            }
        });
        mBatteryStatus = (TextView)rootView.findViewById(R.id.battery_status_text);
        mBatteryStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), BatteryReplacementActivity.class);
                intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
                intent.putExtra("me.quavovio.smartlock.intent.extra.ekey_id", mEKeyID);
                startActivity(intent);
            }
        });
        mLockImage = (ImageView)rootView.findViewById(R.id.image_lock_picture_a1_lock);
        mAutoLockImage = (ImageView)rootView.findViewById(R.id.image_autolock_picture_a1);
        mTeburaImage = (ImageView)rootView.findViewById(R.id.image_tebura_picture_a1);
        mRemoteImage = (ImageView)rootView.findViewById(R.id.image_remote_picture_a1);
        mLockName   = (TextView)rootView.findViewById(R.id.text_lock_name_a1_lock);
        // Disabled until fetchEKeyID's posted runnable has chosen the child panel. Before that,
        // mEKeyID and mIsOwner would not yet decide which detail screen opens.
        mLockName.setEnabled(false);
        mLockName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedDetailButton();
            }
        });
        mLockName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.detail, 0);
        mLockName.setCompoundDrawablePadding(5);
        mOwnerImage = (ImageView)rootView.findViewById(R.id.image_owner_a1_lock);
        mOwnerName  = (TextView)rootView.findViewById(R.id.text_owner_name_a1_lock);
        mKeyName    = (TextView)rootView.findViewById(R.id.text_key_info_a1_lock);
        mKeyValidity= (TextView)rootView.findViewById(R.id.text_time_a1_lock);

        mLogShortcutLayout = (LinearLayout)rootView.findViewById(R.id.layout_log_shortcut);
        mShareShortcutLayout = (LinearLayout)rootView.findViewById(R.id.layout_share_shortcut);
        mSettingShortcutLayout = (LinearLayout)rootView.findViewById(R.id.layout_setting_shortcut);

        mLogShortcutButton = (ImageButton)rootView.findViewById(R.id.button_log_shortcut);
        mLogShortcutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(LogHistoryActivity.newIntent(getActivity()));
            }
        });

        mShareShortcutButton = (ImageButton)rootView.findViewById(R.id.button_share_shortcut);
        mShareShortcutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CreateSharedKeyActivity.class);
                intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
                startActivity(intent);
            }
        });

        mSettingShortcutButton = (ImageButton)rootView.findViewById(R.id.button_setting_shortcut);
        mSettingShortcutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingLockActivity.class);
                intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
                intent.putExtra("me.quavovio.smartlock.intent.extra.ekey_id", mEKeyID);
                getActivity().startActivity(intent);
            }
        });

        mRemoteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the state: 1 becomes 0, and any other value (0 or -1) becomes 1. The
                // image is then swapped to match.
                mIsRemoteControl = mIsRemoteControl == 1 ? 0 : 1;
                switch (mIsRemoteControl) {
                    case 0:mRemoteImage.setImageResource(R.drawable.qb_button_direct);break;
                    case 1:mRemoteImage.setImageResource(R.drawable.qb_button_remote);break;
                }
                // The new state is persisted for this lock and then copied to its paired lock, if
                // one is recorded, so both rows hold the same value.
                updateRemoteControl(mSmartLockID, mIsRemoteControl);

                UUID pairSmartLockID = getPairSmartLockID(mSmartLockID);
                if (pairSmartLockID != null) {
                    updateRemoteControl(pairSmartLockID, mIsRemoteControl);
                }
            }
        });

        mRemoteControlExecuting = (TextView)rootView.findViewById(R.id.remote_control_executing_text);
        mRemoteControlExecutingView = rootView.findViewById(R.id.remote_control_executing_layout);
        mRemoteControlExecutingImage = (ImageView)rootView.findViewById(R.id.remote_control_executing_image);
        mRemoteControlError = (TextView)rootView.findViewById(R.id.remote_control_error_text);
        mRemoteControlErrorView = rootView.findViewById(R.id.remote_control_error_layout);
        mRemoteControlErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is an Integer only after onUpdateRemoteControlErrorView received an
                // error code. Until then, clicks on the error bar do nothing.
                if (mRemoteControlErrorView.getTag() instanceof Integer) {
                    mRemoteControlErrorView.setVisibility(View.GONE);
                    startActivity(QBErrorActivity.newIntent(getContext(), (int)mRemoteControlErrorView.getTag()));
                }
            }
        });
        // The lookups and views the fetches need are all bound above, so the provider reads can
        // fill them now.
        refreshUi();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the bridge each time the fragment resumes, not only when the view is created.
        checkShowRemoteIcon();
    }

    /**
     * Returns true only when the first member row for this lock, the given group and this device
     * has EKeyStatus 1. A null cursor, no row, or any other status gives false.
     */
    private boolean existsEKey(String eKeyGroupID) {

        String[] projection = new String[] {
                "EKeyStatus"
        };

        String selection = "SmartLockID = ? AND EKeyGroupID = ? AND GuestDeviceID = ?";

        String[] selectionArgs = new String[] {
                mSmartLockID.toString(),
                eKeyGroupID,
                duComm.getDeviceID().toString()
        };

        boolean ret = false;
        Cursor cursor = mContext.getContentResolver().query(SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(0);
                    ret = status == 1;
                }
            } finally {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Looks up the key row by mEKeyID and decodes both blobs. It changes the fields only when both
     * blobs are present. It assumes mEKeyID is non-null, which holds when the firmware bar was
     * offered.
     */
    private void fetchEKey() {

        String[] projection = new String [] {
                "EKeyData",
                "GuestSecret"
        };

        String selection = "EKeyID = ?";
        String[] selectionArgs = new String[] {
                mEKeyID.toString()
        };

        Cursor cursor = mContext.getContentResolver().query(SmartLockContract.EKeys.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    byte[] eKeyData = cursor.getBlob(0);
                    byte[] guestSecretData = cursor.getBlob(1);
                    if (eKeyData != null && guestSecretData != null) {
                        mEKey = EKey.decode(eKeyData);
                        mGuestSecret = EKeySecret.decode(guestSecretData);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Fills the name, the picture and the auto-lock icon, and records the lock's firmware revision
     * and remote-control state. showAlertMessageBar later compares that revision with
     * mFWVersionDU.
     */
    private void fetchSmartLock() {

        String[] projection = new String [] {
                "LockName",
                "LockImageData",
                "AutoLockTime",
                "FirmwareRevision",
                "RemoteControl"
        };

        String selection = "SmartLockID = ?";
        String[] selectionArgs = new String[] {
                mSmartLockID.toString()
        };

        Cursor cursor = mContext.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    byte [] imageData = cursor.getBlob(1);
                    int autoLockTime = cursor.getInt(2);
                    // Kept in a field so showAlertMessageBar can compare it with the version from
                    // AppUtil.
                    mFWVersionRU = cursor.getString(3);
                    mIsRemoteControl = cursor.getInt(4);

                    if (name != null) {
                        mLockName.setText(name);
                    }

                    if (imageData != null) {
                        mLockImage.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                    } else {
                        mLockImage.setImageResource(R.drawable.ghost_lock);
                    }

                    if (autoLockTime > 0) {
                        // The auto-lock icon's layout rules change with its visibility. When shown
                        // it sits at the start of the other icon; when hidden the anchor becomes
                        // the parent's start.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAutoLockImage.getLayoutParams();
                        params.addRule(RelativeLayout.START_OF, R.id.image_tebura_picture_a1);
                        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                        mAutoLockImage.setLayoutParams(params);
                        mAutoLockImage.setVisibility(View.VISIBLE);
                    } else {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAutoLockImage.getLayoutParams();
                        params.removeRule(RelativeLayout.START_OF);
                        params.addRule(RelativeLayout.ALIGN_PARENT_START, 1);
                        mAutoLockImage.setLayoutParams(params);
                        mAutoLockImage.setVisibility(View.GONE);
                    }

                    // Same mapping as fetchRemoteControl: 0 and 1 show their images, and any other
                    // stored value hides the toggle.
                    switch (mIsRemoteControl) {
                        case 0:mRemoteImage.setImageResource(R.drawable.qb_button_direct); mRemoteImage.setVisibility(View.VISIBLE); break;
                        case 1:mRemoteImage.setImageResource(R.drawable.qb_button_remote); mRemoteImage.setVisibility(View.VISIBLE); break;
                        default:                                                           mRemoteImage.setVisibility(View.GONE);    break;
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Re-reads only the RemoteControl column and redraws the toggle, leaving the other views
     * untouched.
     */
    protected void fetchRemoteControl() {
        String[] projection = new String [] {
                "RemoteControl"
        };

        String selection = "SmartLockID = ?";
        String[] selectionArgs = new String[] {
                mSmartLockID.toString()
        };

        Cursor cursor = mContext.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mIsRemoteControl = cursor.getInt(0);
                    switch (mIsRemoteControl) {
                        case 0:mRemoteImage.setImageResource(R.drawable.qb_button_direct); mRemoteImage.setVisibility(View.VISIBLE); break;
                        case 1:mRemoteImage.setImageResource(R.drawable.qb_button_remote); mRemoteImage.setVisibility(View.VISIBLE); break;
                        default:                                                           mRemoteImage.setVisibility(View.GONE);    break;
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void fetchAccount() {

        String[] projection = new String [] {
                "OwnerAccountID",
                "OwnerAccountName",
                "OwnerAccountImageData"
        };

        String selection = "SmartLockID = ?";

        String[] selectionArgs = new String[] {
                mSmartLockID.toString()
        };

        Cursor cursor = mContext.getContentResolver().query(SmartLockContract.SmartLockOwners.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Searches the owner rows for the current account. If none matches, the cursor
                    // is rewound to the first row, so that owner's name and image are shown and
                    // mIsOwner ends up false.
                    boolean discovery = false;
                    do {
                        if (cursor.getString(0).equals(duComm.getAccountID())) {
                            discovery = true;
                            break;
                        }
                    } while(cursor.moveToNext());

                    if (!discovery) {
                        cursor.moveToFirst();
                    }

                    String accountID = cursor.getString(0);
                    String name = cursor.getString(1);
                    byte [] imageData = cursor.getBlob(2);
                    mIsOwner = accountID.equals(duComm.getAccountID());

                    if (name != null) {
                        mOwnerName.setText(name);
                    }

                    if (imageData != null) {
                        mOwnerImage.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                    } else {
                        mOwnerImage.setImageResource(R.drawable.ghost_account_user);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void fetchEKeyGroup() {

        String[] projection = new String [] {
                "EKeyGroupID",
                "EKeyGroupName",
                "TermOfValidity",
                "EKeyGroupStatus",
                "RequestStatus",
        };

        // The query keeps groups owned by this account of type 1, plus every group of type 2, and
        // drops status -1. Rows sort by type ascending, then status descending, so type 1 rows are
        // tried first.
        String selection = "SmartLockID = ? AND ((OwnerAccountID = ? AND EKeyGroupType = ?) OR EKeyGroupType = ?) AND EKeyGroupStatus <> ?";

        String[] selectionArgs = new String[] {
                mSmartLockID.toString(),
                duComm.getAccountID(),
                Integer.toString(1),
                Integer.toString(2),
                Integer.toString(-1)
        };

        String sortOrder = "EKeyGroupType ASC, EKeyGroupStatus DESC";
        Cursor cursor = mContext.getContentResolver().query(SmartLockContract.EKeyGroups.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    boolean isDiscover = false;
                    byte[] validityData;
                    // Takes the first group that has an active key for this device (existsEKey), a
                    // term of validity valid at this moment, and a status other than -1. A row
                    // with no validity blob never qualifies.
                    do {
                        validityData  = cursor.getBlob(2);
                        boolean isValid = false;
                        if (validityData != null) {
                            EKeyTermOfValidity validity = EKeyTermOfValidity.decode(validityData);
                            isValid = validity.isValid(new Date());
                        }
                        int status = cursor.getInt(3);
                        if (existsEKey(cursor.getString(0)) && isValid && status != -1) {
                            isDiscover = true;
                            break;
                        }
                    } while (cursor.moveToNext());

                    // When no row qualifies, the code falls back to the first row in sort order.
                    // fetchEKeyID may then find no key, and that leads to the register or request
                    // panel.
                    if (!isDiscover) {
                        cursor.moveToFirst();
                    }

                    mEKeyGroupID = cursor.getString(0);
                    String name = cursor.getString(1);
                    validityData = cursor.getBlob(2);
                    mRequestStatus = cursor.getInt(4);
                    cursor.getColumnIndex("EKeyGroupName");

                    if (name != null) {
                        mKeyName.setText(name);
                    }

                    if (validityData != null) {
                        EKeyTermOfValidity validity = EKeyTermOfValidity.decode(validityData);
                        // The text needs an Activity context, so the validity label is skipped
                        // while the fragment is detached.
                        if (getActivity() != null) {
                            mKeyValidity.setText(ViewUtil.getTermOfValidityText(getActivity(), validity));
                        }
                    }

                    // Starts the SmartEntry loader with id 0 (handled in onCreateLoader).
                    // initLoader reuses an existing loader of that id, so a later refresh does not
                    // create a second one. It runs only when at least one group row exists.
                    getLoaderManager().initLoader(0, null, this);   // Tebura
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Picks this device's key in the chosen group: among rows with an EKeyID and a status other
     * than -1, the highest EKeyStatus comes first. When no group was chosen, the query is skipped
     * and mEKeyID keeps its current value.
     */
    private void fetchEKeyID() {

        if (mEKeyGroupID != null) {
            String[] projection = new String [] {
                    "EKeyID",
            };

            String selection = "SmartLockID = ? AND EKeyGroupID = ? AND GuestDeviceID = ? AND EKeyID NOTNULL AND EKeyStatus <> ?";

            String[] selectionArgs = new String[]{
                    mSmartLockID.toString(),
                    mEKeyGroupID,
                    duComm.getDeviceID().toString(),
                    Integer.toString(-1)
            };

            String sortOrder = "EKeyStatus DESC";
            Cursor cursor = mContext.getContentResolver().query(SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

            if (cursor == null) {
                return;
            }

            try {
                // Cleared before reading, so if the key row has vanished the panel falls back to
                // register or request instead of using a stale ID.
                mEKeyID = null;
                if (cursor.moveToFirst()) {
                    String eKeyID = cursor.getString(0);
                    if (eKeyID != null) {
                        mEKeyID = UUID.fromString(eKeyID);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // The bar and the child transaction run on a later turn of the main looper, not inside
        // onCreateView.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                showAlertMessageBar();

                Fragment childFragment;
                String tag;

                if (mEKeyID != null) {
                    childFragment = LockSliderFragment.newInstance(mSmartLockID, mEKeyID, mEKeyGroupID);
                    ((LockSliderFragment)childFragment).setOnUpdateRemoteControlViewListener(onUpdateRemoteControlViewListener);
                    ((LockSliderFragment) childFragment).setOnUpdateMessageBarListener(onUpdateMessageBarListener);

                    tag = "Slider:" + mSmartLockID;

                    mLogShortcutLayout.setVisibility(View.VISIBLE);
                    mSettingShortcutLayout.setVisibility(View.VISIBLE);
                    // Only the owner gets the share shortcut. Log and settings appear for any
                    // device that holds a key.
                    if(mIsOwner) {
                        mShareShortcutLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mIsOwner) {
                        childFragment = LockRegisterFragment.newInstance();
                        tag = "Register:" + mSmartLockID;
                    } else {
                        childFragment = LockRequestFragment.newInstance(mEKeyGroupID, mRequestStatus);
                        tag = "Request:" + mSmartLockID;
                    }

                    // Without a key for this device, the lock's SmartEntry rows are deleted. This
                    // also clears the loader-driven icon state.
                    String smartEntrySelection = "SmartLockID = ?";
                    String[] smartEntrySelectionArgs = new String[] {
                            mSmartLockID.toString()
                    };
                    mContext.getContentResolver().delete(SmartLockContract.SmartEntry.CONTENT_URI, smartEntrySelection, smartEntrySelectionArgs);
                }

                // Replace is used when a child already exists, so repeated refreshes do not stack
                // panels. Commit allowing state loss lets the transaction run even if the posted
                // runnable executes after state was saved.
                if (mCurrentChildFragment != null || getChildFragmentManager().findFragmentById(R.id.container_a1_lock_bottom) != null) {
                    getChildFragmentManager().beginTransaction().replace(R.id.container_a1_lock_bottom, childFragment, tag).commitAllowingStateLoss();
                } else {
                    getChildFragmentManager().beginTransaction().add(R.id.container_a1_lock_bottom, childFragment, tag).commitAllowingStateLoss();
                }

                mCurrentChildFragment = childFragment;
                // The detail click is enabled only now, when the owner and key state that
                // onClickedDetailButton reads are settled.
                mLockName.setEnabled(true);
            }
        });
    }

    /**
     * Loader query for the Enabled and Status columns of this lock's SmartEntry row.
     * fetchSmartEntry reads them by index 0 and 1, in this order.
     */
    private CursorLoader createSmartEntryCursorLoader() {

        String[] projection = new String [] {
                "Enabled",
                "Status"
        };

        String selection = "SmartLockID = ?";
        String[] selectionArgs = new String[] {
                mSmartLockID.toString()
        };

        return new CursorLoader(mContext, SmartLockContract.SmartEntry.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    private void fetchSmartEntry(Cursor cursor) {

        // No row hides the icon straight away. Otherwise the two ints are copied into finals
        // before posting, because the loader owns the cursor and may close or swap it before the
        // runnable runs.
        if (!cursor.moveToFirst()) {
            mTeburaImage.setVisibility(View.GONE);
        } else {
            final int enabled = cursor.getInt(0);
            final int status = cursor.getInt(1);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Enabled 0, or status 0, hides the icon, and statuses 1 to 3 pick one of
                    // three images. Any other status leaves the icon as it was.
                    if (enabled == 0) {
                        mTeburaImage.setVisibility(View.GONE);
                    } else {
                        switch (status) {
                            case 0:
                                mTeburaImage.setVisibility(View.GONE);
                                break;
                            case 1:
                                mTeburaImage.setImageResource(R.drawable.tebura_home);
                                mTeburaImage.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                mTeburaImage.setImageResource(R.drawable.tebura_out);
                                mTeburaImage.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                mTeburaImage.setImageResource(R.drawable.tebura_near);
                                mTeburaImage.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes the state into the SmartLocks row for the given ID. It is used for this lock, its
     * paired lock, and the bridge results.
     */
    private void updateRemoteControl(UUID smartLockID, int remoteControl) {
        ContentValues values = new ContentValues();
        values.put("RemoteControl", remoteControl);
        String selection = "SmartLockID = ?";
        String[] selectionArgs = new String[]{
                smartLockID.toString(),
        };
        mContext.getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * Returns the PairingSmartLockID of the given lock as a UUID. It returns null when there is no
     * row, no pairing, or no cursor.
     */
    private UUID getPairSmartLockID(UUID smartLockID) {
        String[] projection = new String[]{
                "PairingSmartLockID",
        };

        String selection = "SmartLockID = ?";
        String[] selectionArgs = new String[]{
                smartLockID.toString()
        };

        Cursor cursor = getContext().getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String pairingSmartLockID = cursor.getString(0);
                    if (pairingSmartLockID != null) {
                        return UUID.fromString(pairingSmartLockID);
                    }

                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        // Only id 0 is known; any other id gets a null loader.
        CursorLoader loader = null;
        switch (id) {
            case 0:
                loader = createSmartEntryCursorLoader();
                break;
        }
        return loader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Dispatches on the loader id to match onCreateLoader. Id 0 is the SmartEntry loader.
        switch(loader.getId()) {
            case 0:
                fetchSmartEntry(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The order matters. fetchSmartLock sets the firmware revision and remote state; fetchAccount
     * sets mIsOwner; fetchEKeyGroup sets mEKeyGroupID and mRequestStatus; fetchEKeyID needs all of
     * these for its key lookup and posted UI work.
     */
    private void refreshUi() {
        fetchSmartLock();
        fetchAccount();
        fetchEKeyGroup();
        fetchEKeyID();

        // The value written equals the selection value, so no column changes. Only the update call
        // itself reaches the SmartEntry provider.
        ContentValues values = new ContentValues();
        values.put("SmartLockID", mSmartLockID.toString());
        String selection = "SmartLockID = ?";
        String[] selectionArgs = new String[] {
                mSmartLockID.toString()
        };
        mContext.getContentResolver().update(SmartLockContract.SmartEntry.CONTENT_URI, values, selection, selectionArgs);
    }

    private void onClickedDetailButton() {
        // An owner with a key opens the lock info screen. Everyone else opens the settings screen,
        // where the key ID may be null.
        if (mIsOwner && mEKeyID != null) {
            Intent intent = new Intent(getActivity(), LockInfoActivity.class);
            intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
            intent.putExtra("me.quavovio.smartlock.intent.extra.ekey_id", mEKeyID);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), SettingLockActivity.class);
            intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
            intent.putExtra("me.quavovio.smartlock.intent.extra.ekey_id", mEKeyID);
            startActivity(intent);
        }
    }

    /**
     * Decides which message bar to show. Severe battery types always win over the firmware bar,
     * while one-side battery types give way to it. With no key, both bars are hidden.
     */
    final void showAlertMessageBar() {

        boolean hasFirmwareUpdateMessage = false;
        mFWVersionDU = AppUtil.getFWVersionDU(mContext);
        mFWVersionBinaryUri = AppUtil.getFWVersionBinaryUri(mContext);
        mDescription = AppUtil.getFWVersionDescription(mContext);
        if (mIsOwner && mEKeyID != null &&
                mFWVersionRU != null && mFWVersionDU != null &&
                !mFWVersionRU.equals("") && !mFWVersionDU.equals("")) {
            // Versions compare as their digits with the dots removed: "1.0.1" becomes 101 and
            // "1.0.2" becomes 102. Since 101 < 102 and 101 != 0, the firmware bar is due. A
            // non-numeric part would make parseInt throw NumberFormatException.
            mFWVersionRUCode = Integer.parseInt(mFWVersionRU.replace(".", ""));
            mFWVersionDUCode = Integer.parseInt(mFWVersionDU.replace(".", ""));
            hasFirmwareUpdateMessage = (mFWVersionRUCode < mFWVersionDUCode  && mFWVersionRUCode != 0);
        }

        if(mEKeyID != null) {
            // first says whether a battery bar is due and second gives its type. Both come from
            // BatteryStatusCheck for this lock.
            Pair<Boolean, BatteryStatusCheck.BatteryStatusType>status = BatteryStatusCheck.shouldShowBatteryStatus(mContext, mSmartLockID.toString());

            // Example: with no firmware message and (true, EMPTY_ON_ONE_SIDE_B), this branch is
            // taken. If a firmware message exists, only the three severe types still reach it.
            if( (!hasFirmwareUpdateMessage && status.first) ||
                (hasFirmwareUpdateMessage && status.first && (status.second == BatteryStatusCheck.BatteryStatusType.WP_ON_SIDE_A_EMPTY_ON_SIDE_B ||
                 status.second == BatteryStatusCheck.BatteryStatusType.WP_ON_SIDE_B_EMPTY_ON_SIDE_A ||
                 status.second == BatteryStatusCheck.BatteryStatusType.EMPTY_ON_BOTH_SIDE))
              ) {
                 // Example: with (true, EMPTY_ON_ONE_SIDE_A) and a stored show date of 0, the date
                 // becomes now + 604,800,000 ms and no bar is drawn on this pass.
                 if((status.second == BatteryStatusCheck.BatteryStatusType.EMPTY_ON_ONE_SIDE_A ||
                     status.second == BatteryStatusCheck.BatteryStatusType.EMPTY_ON_ONE_SIDE_B) &&
                    (BatteryStatusCheck.getBatteryStatusShowDate(mContext, mSmartLockID.toString()) == 0)
                ) {
                     // No show date recorded yet for one side empty: postpone the bar by 7 days.
                     BatteryStatusCheck.updateBatteryStatusShowDate(mContext, mSmartLockID.toString(), Calendar.getInstance().getTimeInMillis() + ALERT_BATTERY_TIMING_MILLS);
                } else {
                    // Any other type that gets here, or a one-side type whose show date is already
                    // set, is drawn by showBatteryStatusBar.
                    showBatteryStatusBar(status.second);
                }
            }
            else if (hasFirmwareUpdateMessage) {
                // Reached when no battery bar is due, or a one-side battery bar yields to a
                // pending firmware update.
                mFirmwareUpdateView.setVisibility(View.VISIBLE);
            } else {
                mFirmwareUpdateView.setVisibility(View.GONE);
            }
        } else {
            mBatteryStatusView.setVisibility(View.GONE);
            mFirmwareUpdateView.setVisibility(View.GONE);
        }
    }
    /**
     * Only owners see the one-side types, and those can be dismissed through the close view. The
     * severe types are shown to every user, use another background and have no close view. Any
     * other type hides the bar.
     */
    private void showBatteryStatusBar(BatteryStatusCheck.BatteryStatusType type) {
        switch (type) {
            case EMPTY_ON_ONE_SIDE_A:
                if (mIsOwner) {
                    mBatteryStatusView.setVisibility(View.VISIBLE);
                    mBatteryStatusCloseView.setVisibility(View.VISIBLE);
                    mFirmwareUpdateView.setVisibility(View.GONE);

                    // Read from BatteryStatusCheck, not from mFWVersionRU. If it is null or empty,
                    // the bar becomes visible but its text and background are left as they were.
                    String firmwareVersionRU = BatteryStatusCheck.getFirmwareVersion(mContext, mSmartLockID.toString());

                    if (firmwareVersionRU != null && !firmwareVersionRU.equals("")) {
                        // Older firmware gets the message without the side name
                        if ((Integer.parseInt(firmwareVersionRU.replace(".", "")) <= 1001)) {
                            // For example, a stored version of "1.0.1" parses to 101, which is at
                            // or below 1001, so this shorter message is used.
                            mBatteryStatus.setText(getString(R.string.string_568));
                        } else {
                            mBatteryStatus.setText(getString(R.string.string_598, getString(R.string.string_386)));
                        }
                        mBatteryStatusView.setBackgroundResource(R.color.a1_battery_side_empty_color);
                    }
                } else {
                    mBatteryStatusView.setVisibility(View.GONE);
                }
                break;
            case EMPTY_ON_ONE_SIDE_B:
                if (mIsOwner) {
                    mBatteryStatusView.setVisibility(View.VISIBLE);
                    mBatteryStatusCloseView.setVisibility(View.VISIBLE);
                    mFirmwareUpdateView.setVisibility(View.GONE);

                    // Same message format as side A with the other side's string, and with no
                    // firmware version check.
                    mBatteryStatus.setText(getString(R.string.string_598, getString(R.string.string_387)));
                    mBatteryStatusView.setBackgroundResource(R.color.a1_battery_side_empty_color);
                } else {
                    mBatteryStatusView.setVisibility(View.GONE);
                }
                break;
            case WP_ON_SIDE_A_EMPTY_ON_SIDE_B:
            case WP_ON_SIDE_B_EMPTY_ON_SIDE_A:
            case EMPTY_ON_BOTH_SIDE:
                mBatteryStatusView.setVisibility(View.VISIBLE);
                mFirmwareUpdateView.setVisibility(View.GONE);
                // The close view is hidden, so these types cannot be dismissed for seven days; the
                // bar shows on every pass while the check reports them.
                mBatteryStatusCloseView.setVisibility(View.GONE);
                mBatteryStatusView.setBackgroundResource(R.color.a1_firmware_update_bg_color);
                mBatteryStatus.setText(getString(R.string.string_569));
                break;
            default:
                mBatteryStatusView.setVisibility(View.GONE);
                mBatteryStatusCloseView.setVisibility(View.GONE);
                break;
        }
    }
    private void checkShowRemoteIcon() {
        // The lock ID is upper-cased for the API. The call runs on the computation scheduler, and
        // its callbacks come back on the main thread, so views can be touched directly.
        BridgeApiManager.newLocksApi().get(mSmartLockID.toString().toUpperCase()).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BridgeApiManager.ApiSubscriber<Lock>() {

            @Override
            protected void onApiSuccess(int statusCode, Lock lock) {
                switch (statusCode) {
                    case 200:
                        // A 200 response with no bridge, or a bridge without an ID, means there is
                        // no remote path. The state is set to -1, hidden and persisted.
                        if (lock.bridge == null || lock.bridge.id == null) {
                            mIsRemoteControl = -1;
                            mRemoteImage.setVisibility(View.GONE);
                            updateRemoteControl(mSmartLockID, mIsRemoteControl);
                            break;
                        }

                        // Only a lock that was hidden (-1) is switched to remote and persisted. An
                        // existing user choice of 0 or 1 is kept.
                        if (mIsRemoteControl == -1) {
                            mIsRemoteControl = 1;
                            mRemoteImage.setImageResource(R.drawable.qb_button_remote);
                            mRemoteImage.setVisibility(View.VISIBLE);
                            updateRemoteControl(mSmartLockID, mIsRemoteControl);
                        }
                        break;
                    default:
                        // Any other success code, and any API failure, hides the toggle and stores
                        // -1.
                        mIsRemoteControl = -1;
                        mRemoteImage.setVisibility(View.GONE);
                        updateRemoteControl(mSmartLockID, mIsRemoteControl);
                        break;
                }
            }

            @Override
            protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                mIsRemoteControl = -1;
                mRemoteImage.setVisibility(View.GONE);
                updateRemoteControl(mSmartLockID, mIsRemoteControl);
            }

            @Override
            public void onError(Throwable e) {
                // Transport errors leave the remote state unchanged and are left to the base
                // subscriber.
                super.onError(e);
            }
        });
    }

    /**
     * Callbacks that LockSliderFragment uses to drive the executing and error bars, which live in
     * this fragment's layout.
     */
    private LockSliderFragment.OnUpdateRemoteControlViewListener onUpdateRemoteControlViewListener = new LockSliderFragment.OnUpdateRemoteControlViewListener() {

        @Override
        public void onUpdateRemoteControlExecutingView(int visibility) {

            // A value of -1 means "no change". Otherwise the text is reset and the bar takes the
            // given visibility.
            if (visibility != -1) {
                mRemoteControlExecuting.setText(R.string.string_qb_108);
                mRemoteControlExecutingView.setVisibility(visibility);

                // The image's drawable must be an AnimationDrawable for this cast.
                AnimationDrawable remoteControlExecutingAnimation = (AnimationDrawable) mRemoteControlExecutingImage.getDrawable();
                switch (visibility) {
                    case View.VISIBLE:
                        remoteControlExecutingAnimation.start();
                        mRemoteControlExecutingTimer = new Timer();
                        // After 4800 ms the timer swaps the text to the second message, unless a
                        // non-visible update cancels it first.
                        mRemoteControlExecutingTimer.schedule(new RemoteControlExecutingTimerTask(), 4800);
                        break;

                    default:
                        remoteControlExecutingAnimation.stop();
                        if (mRemoteControlExecutingTimer != null) {
                            mRemoteControlExecutingTimer.cancel();
                            mRemoteControlExecutingTimer = null;
                        }
                        break;
                }
            }
        }

        @Override
        public void onUpdateRemoteControlErrorView(int messageId, int errorCode, int visibility) {
            // Each argument is applied independently, and -1 skips it, so a caller can change only
            // the text, only the code or only the visibility.
            if (messageId != -1) {
                mRemoteControlError.setText(messageId);
            }

            if (errorCode != -1) {
                // The code is boxed to Integer here, which is what the error view's click listener
                // checks before opening QBErrorActivity.
                mRemoteControlErrorView.setTag(errorCode);
            }

            if (visibility != -1) {
                mRemoteControlErrorView.setVisibility(visibility);
            }
        }

        // Runs on the Timer's own thread. It clears the field and posts the text change through
        // mHandler, because views must be changed on the UI thread.
        class RemoteControlExecutingTimerTask extends TimerTask {

            @Override
            public void run() {
                mRemoteControlExecutingTimer = null;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mRemoteControlExecuting.setText(R.string.string_qb_109);
                    }
                });
            }
        }
    };

    /**
     * Lets the slider re-run showAlertMessageBar, for example after it changes lock data that the
     * bars depend on.
     */
    private LockSliderFragment.OnUpdateMessageBarListener onUpdateMessageBarListener = new LockSliderFragment.OnUpdateMessageBarListener() {
        @Override
        public void onUpdateMessageBar() {
            showAlertMessageBar();
        }
    };
}
