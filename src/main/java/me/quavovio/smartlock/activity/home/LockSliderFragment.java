/*
 * Shows one lock widget and locks or unlocks the stored lock for mSmartLockID when the user acts
 * on it. The operation goes either straight to the lock built from its stored Bluetooth address,
 * through SmartLockService on a worker thread, or through the bridge API, which creates a command
 * and then polls its status every second for up to 30 seconds. Key state is loaded from the
 * content provider by fetchEKeyGroup, fetchEKeyID and fetchEKey, in that order, since each query
 * uses the ids the previous one set. When the lock has a pair, the widget callbacks switch every
 * key field to the paired lock, operate it too, and then restore the first lock. A direct
 * operation also stores the battery state the lock reports and may notify the message bar, and
 * each finished lock of a sequence sends its last lock or unlock date to the server in the
 * background.
 */
package me.quavovio.smartlock.activity.home;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.responce.impl.Command;
import me.quavovio.bridge.lib.ws.responce.impl.LockCommand;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.bridge.fragment.QBErrorFragment;
import me.quavovio.smartlock.lib.Util.Constants;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockBadResponseException;
import me.quavovio.smartlock.lib.ru.SmartLockBatteryAlert;
import me.quavovio.smartlock.lib.ru.SmartLockBatteryStatus;
import me.quavovio.smartlock.lib.ru.SmartLockError;
import me.quavovio.smartlock.lib.ru.SmartLockExtError;
import me.quavovio.smartlock.lib.ru.SmartLockNoResponseException;
import me.quavovio.smartlock.lib.ru.SmartLockPrivateKeyNullException;
import me.quavovio.smartlock.lib.ru.SmartLockScanner;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.smartentry.SmartEntryContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.BatteryStatusCheck;
import me.quavovio.smartlock.utils.LogReadUtil;
import me.quavovio.smartlock.utils.PrivateKeyExceptionHandle;
import me.quavovio.smartlock.view.LockButtonGroupLayout;
import me.quavovio.smartlock.view.LockOperationWidget;
import me.quavovio.smartlock.view.LockSliderLayout;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The fields below hold the state of the operation in flight, and the widget callback, the
 * AsyncTask callbacks, the bridge subscribers and the poll timer all read and write them;
 * lockOrUnlock, the battery task, the date update and the timer runs execute on worker threads.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class LockSliderFragment extends AbstractBaseFragment {

    /**
     * SmartLockID.
     */
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    /**
     * EKeyID.
     */
    public static final String EXTRA_EKEY_ID = "me.quavovio.smartlock.intent.extra.ekey_id";

    /**
     * EKeyGroupID.
     */
    public static final String EXTRA_EKEY_GROUP_ID = "me.quavovio.smartlock.intent.extra.ekey_group_id";

    /**
     * Interval between battery checks: 7 days.
     */
    private static final int ALERT_BATTERY_TIMING_MILLS = 7 * (24 * 60 * 60 * 1000);

    // Both layouts are looked up; mLockOperationWidget points at whichever one onCreateView shows,
    // and every progress, success, failure, expired or disabled call goes through that interface.
    private LockSliderLayout mLockSliderLayout;
    private LockButtonGroupLayout mLockButtonGroupLayout;
    private LockOperationWidget mLockOperationWidget;
    // Supplies the account id, device id, private keys, the connectivity check and the server call
    // for key dates; it is taken from the application object in onCreateView, before any query
    // runs.
    DuCommunicator mDuComm;
    // Application context taken in onCreateView; every provider query, update and toast in this
    // class goes through it, including those made from worker threads.
    Context mContext;
    // Lock being operated right now; it points at mSmartLock1 or mSmartLock2, and every key query,
    // service call and bridge command uses it together with mSmartLockID.
    SmartLock mSmartLock = null;
    // First lock of the current user action, kept so its fields can be restored after the paired
    // lock has been handled.
    SmartLock mSmartLock1 = null;
    // Lock paired with mSmartLock1; when the pairing id has no stored address this is null and the
    // pairing is dropped.
    SmartLock mSmartLock2 = null;
    // Decoded key and guest secret for the current group; fetchEKey replaces them only when both
    // blobs exist, otherwise the earlier values stay in place.
    EKey mEKey;
    EKeySecret mGuestSecret;

    // Lock id that all provider queries filter on; first set from the arguments, then switched
    // along with mSmartLock while a pair is operated.
    UUID mSmartLockID;
    // Non-null only while the paired lock still has to be operated; it is cleared right after that
    // operation starts, so the next result takes the restore branch.
    UUID mPairingSmartLockID;
    UUID mEKeyID;
    String mEKeyGroupID;
    // Read from the chosen key group; 0 makes unlocking require the API endpoint to be reachable
    // before anything is sent to the lock.
    int mOfflinePermission;
    // Status of this device's key in the group: 0 switches the widget to its disabled-key state,
    // and onCreateView loads the key only when it is 1.
    int mEKeyStatus;
    // True from the start of a direct or remote operation until its outcome has been handled on
    // the main thread.
    boolean mIsExecuting = false;
    // Direction of the operation in flight, read after the result arrives to choose the
    // lock-specific or unlock-specific message.
    boolean mIsLock = false;
    // Created with the fragment, so its runnables run on the looper of the thread that built it;
    // the poll timeout uses it to leave the Timer thread.
    Handler mHandler = new Handler();

    /**
     * Looks for a lock that has no stored Bluetooth address, or null.
     */
    SmartLockScanner mScanner;

    // Countdown for polling: it starts at 30000 and each timer run lowers it by 1000 before
    // checking it.
    private int mRemoteCheckRemainMills;
    // Non-null only while polling; every poll response checks it, so answers arriving after it was
    // cleared change nothing.
    private Timer mRemoteCheckTimer;
    // Command id returned by the bridge when the command is created; each timer run asks for this
    // command's status.
    private String mRemoteCommandId;

    /**
     * OnUpdateRemoteControlViewListener.
     */
    public interface OnUpdateRemoteControlViewListener {
        /**
         * Updates the remote control error view.
         * @param type 1: timed out, 2: command failed
         */
        void onUpdateRemoteControlErrorView(int msgId, int type, int visibility);

        /**
         * Updates the remote control executing view.
         */
        void onUpdateRemoteControlExecutingView(int visibility);
    }

    // Receives -1, -1 with View.GONE to hide the error view, or a message id with a
    // QBErrorFragment error code and View.VISIBLE to show it; it may be null, and each call below
    // checks that first.
    private OnUpdateRemoteControlViewListener mOnUpdateRemoteControlViewListener;

    /**
     * setOnUpdateRemoteControlViewListener.
     * @param listener OnUpdateRemoteControlViewListener
     */
    public void setOnUpdateRemoteControlViewListener(OnUpdateRemoteControlViewListener listener) {
        mOnUpdateRemoteControlViewListener = listener;
    }

    /**
     * OnUpdateMessageBarListener.
     */
    public interface OnUpdateMessageBarListener {
        /**
         * Updates the message bar.
         */
        void onUpdateMessageBar();
    }

    // Notified after a direct operation when the battery task decides a status should be shown;
    // may be null, in which case nothing is notified.
    private OnUpdateMessageBarListener mOnUpdateMessageBarListener;

    /**
     * setOnUpdateMessageBarListener.
     * @param listener Listener
     */
    public void setOnUpdateMessageBarListener(OnUpdateMessageBarListener listener) {
        mOnUpdateMessageBarListener = listener;
    }

    // The lock and key ids travel as Serializable UUIDs and the group id as a string; onCreate
    // reads them back under the same keys.
    public static LockSliderFragment newInstance(UUID smartLockID, UUID ekeyID, String ekeyGroupID) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(EXTRA_SMARTLOCK_ID, smartLockID);
        arguments.putSerializable(EXTRA_EKEY_ID, ekeyID);
        arguments.putString(EXTRA_EKEY_GROUP_ID, ekeyGroupID);

        LockSliderFragment fragment = new LockSliderFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read here, before onCreateView, whose first queries filter on mSmartLockID
        // and mEKeyGroupID.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mSmartLockID = (UUID) arguments.getSerializable(EXTRA_SMARTLOCK_ID);
            mEKeyID = (UUID) arguments.getSerializable(EXTRA_EKEY_ID);
            mEKeyGroupID = arguments.getString(EXTRA_EKEY_GROUP_ID);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both the slider and the button group; one of them is hidden below.
        View rootView = inflater.inflate(R.layout.fragment_a1_lock_slider, container, false);

        // mDuComm and mContext must be set before any query here or in the callbacks, since every
        // query goes through them.
        mDuComm = ((SmartLockApp) getActivity().getApplication()).getDuCommunicator();
        mContext = getActivity().getApplicationContext();
        mLockSliderLayout = (LockSliderLayout) rootView.findViewById(R.id.lock_slider_layout);
        mLockButtonGroupLayout = (LockButtonGroupLayout) rootView.findViewById(R.id.lock_button_group_layout);

        // Design 2 selects the button group; 1 and any other value select the slider, and the
        // layout not chosen is set to GONE.
        switch (AppUtil.getLockDesign(mContext)) {
        case 1:
            mLockOperationWidget = mLockSliderLayout;
            mLockButtonGroupLayout.setVisibility(View.GONE);
            mLockSliderLayout.setVisibility(View.VISIBLE);
            break;
        case 2:
            mLockOperationWidget = mLockButtonGroupLayout;
            mLockButtonGroupLayout.setVisibility(View.VISIBLE);
            mLockSliderLayout.setVisibility(View.GONE);
            break;
        default:
            mLockOperationWidget = mLockSliderLayout;
            mLockButtonGroupLayout.setVisibility(View.GONE);
            mLockSliderLayout.setVisibility(View.VISIBLE);
        }
        
        // The callback drives the whole sequence: onLockOrUnlock starts an operation, and
        // onSuccess or onFailure either move on to the paired lock or restore the first one.
        mLockOperationWidget.setCallback(new LockOperationWidget.Callback() {
            @Override
            public void onLockOrUnlock(boolean isLock) {
                // The lock is read again on every action, so an address the scanner stored after
                // the view was created is picked up here.
                mSmartLock = getSmartLock(mSmartLockID);
                // No row or no stored address: the widget fails at once and no pairing is looked
                // at.
                if(mSmartLock == null) {
                    mLockOperationWidget.failure();
                    Toast.makeText(mContext, R.string.string_434, Toast.LENGTH_LONG).show();
                } else {
                    // Kept so the first lock and its key fields can be restored once the paired
                    // lock is handled.
                    mSmartLock1 = mSmartLock;

                    // A pairing id whose lock has no stored address is dropped, so only a pair
                    // that can be built is operated.
                    mPairingSmartLockID = getPairingSmartLockID(mSmartLock.getSmartLockID());
                    if(mPairingSmartLockID != null) {
                        mSmartLock2 = getSmartLock(mPairingSmartLockID);
                    }

                    if(mSmartLock2 == null) {
                        mPairingSmartLockID = null;
                    }

                    // isRemoteControl reads the flag for the current mSmartLockID, so each lock of
                    // a pair is checked for itself when it is operated.
                    if(isRemoteControl()) {
                        executeRemote(isLock);
                    } else {
                        execute(isLock);
                    }
                }
            }

            @Override
            public void onSuccess(boolean isLock) {
                // Runs before the switch below, so the status is written for the lock that just
                // succeeded.
                updateSmartEntryStatus(mSmartLock.getSmartLockID().toString(),
                        SmartEntryContract.Status.AroundHome.getValue());

                // Trace for a pair A and B: A succeeds, this branch switches to B and operates it,
                // and clears the pairing id; when B's result comes, the else branch restores A.
                if(mPairingSmartLockID != null) {
                    // Operate the paired lock next
                    mSmartLock = mSmartLock2;
                    // mSmartLockID changes first because each fetch below filters on it;
                    // fetchEKeyID then uses the group fetchEKeyGroup set, and fetchEKey the
                    // mEKeyID fetchEKeyID set.
                    mSmartLockID = mSmartLock.getSmartLockID();
                    fetchEKeyGroup();
                    fetchEKeyID();
                    fetchEKey();
                    // Called after the refetch, so its background query uses the group id just
                    // loaded.
                    updateLockDate(isLock);
                    if(isRemoteControl()) {
                        executeRemote(isLock);
                    } else {
                        execute(isLock);
                    }

                    // Cleared after the paired operation has been started, so its own result takes
                    // the restore branch instead of starting it again.
                    mPairingSmartLockID = null;
                } else {
                    // Restores the first lock and its key fields, so the next action starts from
                    // the lock this fragment was opened for.
                    mSmartLock = mSmartLock1;
                    mSmartLockID = mSmartLock.getSmartLockID();
                    fetchEKeyGroup();
                    fetchEKeyID();
                    fetchEKey();
                    updateLockDate(isLock);

                    // A pending refresh flag on HomeActivity is consumed here, after the whole
                    // sequence, and cleared so the refresh runs once; getActivity returns null
                    // once the fragment is detached.
                    HomeActivity parent = ((HomeActivity) getActivity());
                    if (parent != null && parent.mIsNeedLazyRefreshUi) {
                        parent.mIsNeedLazyRefreshUi = false;
                        parent.refreshUi();
                    }
                }
            }

            @Override
            public void onFailure(boolean isLock) {
                // onLockOrUnlock leaves mSmartLock null when the lock has no stored address; then
                // there is nothing to switch or restore.
                if  ( mSmartLock == null ) {
                    return;
                }

                // A failed first lock does not stop the pair: the paired lock is still operated
                // the same way as after a success.
                if(mPairingSmartLockID != null) {
                    // Operate the paired lock next
                    mSmartLock = mSmartLock2;
                    mSmartLockID = mSmartLock.getSmartLockID();
                    fetchEKeyGroup();
                    fetchEKeyID();
                    fetchEKey();
                    updateLockDate(isLock);
                    if(isRemoteControl()) {
                        executeRemote(isLock);
                    } else {
                        execute(isLock);
                    }

                    mPairingSmartLockID = null;
                } else if (mSmartLock1 != null) {
                    // True when the failure came from the paired lock, since mSmartLock still
                    // points at mSmartLock2. Example: A succeeds, B fails, so A's fields are
                    // reloaded and updateLockDate runs; if A alone fails, no date is recorded.
                    boolean wasPaired = mSmartLock != mSmartLock1;
                    mSmartLock = mSmartLock1;
                    mSmartLockID = mSmartLock.getSmartLockID();
                    fetchEKeyGroup();
                    fetchEKeyID();
                    fetchEKey();
                    if (wasPaired) {
                        updateLockDate(isLock);
                    }

                    HomeActivity parent = ((HomeActivity) getActivity());
                    if (parent != null && parent.mIsNeedLazyRefreshUi) {
                        parent.mIsNeedLazyRefreshUi = false;
                        parent.refreshUi();
                    }
                }
            }
        });
        // Uses the group id from the arguments, as fetchEKeyGroup has not run yet; the key is
        // decoded only when this device's key status is 1, and fetchEKey needs the mEKeyID set
        // here.
        fetchEKeyID();
        if (mEKeyStatus == 1) {
            fetchEKey();
        }

        // A guest's lock has no stored Bluetooth address (owner registration stores the one it
        // found): the lock is looked for by its id, and its address is stored once it is found.
        if (getSmartLock(mSmartLockID) == null) {
            // onFound writes the found address into this lock's row, so the next getSmartLock in
            // onLockOrUnlock returns a lock, and then stops the scan.
            final SmartLockScanner scanner = new SmartLockScanner(mSmartLockID, new SmartLockScanner.Callback() {
                @Override
                public void onFound(SmartLock foundSmartLock) {
                    ContentValues values = new ContentValues();
                    values.put("BluetoothAddress", foundSmartLock.getBluetoothAddress());
                    mContext.getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values,
                            "SmartLockID = ?", new String[] {foundSmartLock.getSmartLockID().toString()});
                    stopScan();
                }

                @Override
                public void onChangeStatus(SmartLock foundSmartLock) {
                    // Found already by another scanner: its address is taken the same way.
                    onFound(foundSmartLock);
                }
            });
            // Stored before the start is queued, so stopScan can reach the scanner even if the
            // view is destroyed before startLeScan runs.
            mScanner = scanner;
            // startLeScan waits for the adapter's scanner, so it runs off the UI thread.
            AsyncTask.execute(scanner::startLeScan);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends a scan still running for this view; a scan that already found the lock has cleared
        // mScanner, and then this does nothing.
        stopScan();
    }

    /**
     * Stops looking for the lock, after the start (both run in order off the UI thread).
     */
    private synchronized void stopScan() {
        // Reading and clearing the field inside the synchronized method lets only one caller take
        // the scanner, so stopLeScan is queued at most once per scan, whether onFound or
        // onDestroyView comes first.
        final SmartLockScanner scanner = mScanner;
        mScanner = null;
        if (scanner != null) {
            AsyncTask.execute(scanner::stopLeScan);
        }
    }

    /**
     * Updates the smart entry status of the lock.
     */
    private void updateSmartEntryStatus(String lockId, int status) {
        // Sets Status on the SmartEntry rows of the given lock id; onSuccess passes the AroundHome
        // value.
        ContentValues cvSe = new ContentValues();
        cvSe.put("Status", status);
        String selectionSe = "SmartLockID = ?";
        String[] selectionArgsSe = { lockId };
        mContext.getContentResolver().update(
                SmartLockContract.SmartEntry.CONTENT_URI, cvSe, selectionSe,
                selectionArgsSe);
    }

    /**
     * Returns the id of the lock paired with the given lock.
     * @param smartLockID SmartLockID
     * @return id of the paired lock, or null
     */
    private UUID getPairingSmartLockID(UUID smartLockID) {
        // Null when the lock has no row or its PairingSmartLockID column is null; UUID.fromString
        // throws on a string that is not a UUID.
        String[] projection = {"PairingSmartLockID"};
        String selection = "SmartLockID = ?";
        String[] selectionArgs = {smartLockID.toString()};

        UUID pairingSmartLockID = null;
        Cursor cursor = mContext.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI,
                projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String uuid = cursor.getString(0);
                    if (uuid != null) {
                        pairingSmartLockID = UUID.fromString(uuid);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return pairingSmartLockID;
    }

    /**
     * Builds a SmartLock from the stored SmartLockID.
     * @param smartLockID SmartLockID
     * @return smartLock
     */
    private SmartLock getSmartLock(UUID smartLockID) {
        // Only the stored Bluetooth address is read; a row without one yields null, which
        // onLockOrUnlock treats as failure and onCreateView as the cue to scan.
        String[] projection = {"BluetoothAddress"};
        String selection = "SmartLockID = ?";
        String[] selectionArgs = {smartLockID.toString()};

        SmartLock smartLock = null;

        Cursor cursor = mContext.getContentResolver().query(
                SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String bluetoothAddress = cursor.getString(0);
                    if ((bluetoothAddress != null)) {
                        smartLock = new SmartLock(bluetoothAddress, 0,
                                null, smartLockID, null);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return smartLock;
    }

    // Picks the key group for mSmartLockID and sets mEKeyGroupID and mOfflinePermission; it
    // returns false and leaves both unchanged when the query fails or no group matches, and the
    // callers here ignore the result.
    private boolean fetchEKeyGroup() {
        String[] projection = {
                "EKeyGroupID",
                "GuestLockNotification",
                "OfflinePermission",
                "EKeyGroupName",
                "TermOfValidity",
                "EKeyGroupStatus",
                "RequestStatus"
        };
        // Matches groups of type 1 owned by this account, or groups of type 2 of any owner, and
        // skips groups with status -1.
        String selection = "SmartLockID = ?"
                + " AND ((OwnerAccountID = ? AND "
                + "EKeyGroupType = ?) OR "
                + "EKeyGroupType = ?)"
                + " AND EKeyGroupStatus <> ?";
        String[] selectionArgs = {
                mSmartLockID.toString(),
                mDuComm.getAccountID(), Integer.toString(1),
                Integer.toString(2),
                Integer.toString(-1)
        };
        // Type 1 rows come before type 2, and within a type higher status first, so the fallback
        // first row is the account's own group whenever one exists.
        String sortOrder = "EKeyGroupType ASC,"
                + " EKeyGroupStatus DESC";

        Cursor cursor = mContext.getContentResolver().query(
                SmartLockContract.EKeyGroups.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return false;
        }

        try {
            if (cursor.moveToFirst()) {
                // Prefer a group holding an active key within its validity term
                boolean existsKey = false;
                // Example: rows [own group, term expired] and [type 2 group, term valid, this
                // device's key status 1]: the first fails isValidDate, the second passes, and
                // break leaves the cursor on it.
                do {
                    byte[] term_of_validity_data = cursor.getBlob(4);
                    boolean isValidDate = false;
                    // A group without term data counts as not valid, so it can only be chosen by
                    // the fallback to the first row.
                    if (term_of_validity_data != null) {
                        EKeyTermOfValidity term_of_validity = EKeyTermOfValidity.decode(term_of_validity_data);
                        isValidDate = term_of_validity.isValid(new Date());
                    }
                    int ekeyGroupStatus = cursor.getInt(5);
                    // existsEKey runs one more provider query for each row examined, until a row
                    // matches.
                    if (existsEKey(cursor.getString(0)) && isValidDate && ekeyGroupStatus != -1) {
                        existsKey = true;
                        break;
                    }
                } while (cursor.moveToNext());

                if (!existsKey) {
                    // Fall back to the first group
                    cursor.moveToFirst();
                }

                // Read from whichever row the cursor is on: the matching row after break,
                // otherwise the first row.
                mEKeyGroupID = cursor.getString(0);
                mOfflinePermission = cursor.getInt(2);

                return true;
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    // Sets mEKeyID and mEKeyStatus from this device's member row in the current group; with no row
    // both keep their earlier values, and the status check below then uses the old status.
    private void fetchEKeyID() {
        String[] projection = {
                "EKeyID",
                "EKeyStatus"
        };
        // Rows without a key id or with status -1 are skipped; EKeyStatus DESC puts the highest
        // status first, so a status 1 row wins over a status 0 row when both exist.
        String selection = "SmartLockID = ?"
                + " AND EKeyGroupID = ?"
                + " AND GuestDeviceID = ?"
                + " AND EKeyID NOTNULL"
                + " AND EKeyStatus <> ?";
        String[] selectionArgs = {
                mSmartLockID.toString(),
                mEKeyGroupID,
                mDuComm.getDeviceID().toString(),
                Integer.toString(-1)
        };
        String sortOrder = "EKeyStatus DESC";

        Cursor cursor = mContext.getContentResolver().query(
                SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String ekeyID = cursor.getString(0);
                    mEKeyStatus = cursor.getInt(1);
                    if (ekeyID != null) {
                        mEKeyID = UUID.fromString(ekeyID);
                    }
                }
            } finally {
                cursor.close();
            }

            // Status 0 switches the widget to its disabled-key state; nothing in this class turns
            // that state off again.
            if (mEKeyStatus == 0) {
                disableKeySlider();
            }
        }
    }

    // Requires mEKeyID; the key and guest secret are decoded only when both blobs are present, so
    // a row with one blob leaves the earlier pair in place.
    private void fetchEKey() {
        String[] projection = {"EKeyData", "GuestSecret"};
        String selection = "EKeyID = ?";
        String[] selectionArgs = {mEKeyID.toString()};

        Cursor cursor = mContext.getContentResolver().query(
                SmartLockContract.EKeys.CONTENT_URI, projection, selection, selectionArgs, null);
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

            // Checked after every fetch, even when the earlier key was kept; once the expired
            // state is set, this class never clears it.
            if (mEKey != null && !mEKey.getValidity().isValid(new Date())) {
                expireSlider();
            }
        }
    }

    // True only when the first member row for this lock, group and device has status 1; no sort
    // order is given, so with several rows the provider's first row decides.
    private boolean existsEKey(final String ekeyGroupID) {
        String[] projection = {"EKeyStatus"};
        String selection = "SmartLockID = ?"
                + " AND EKeyGroupID = ?"
                + " AND GuestDeviceID = ?";
        String[] selectionArgs = {
                mSmartLockID.toString(),
                ekeyGroupID,
                mDuComm.getDeviceID().toString()
        };

        Cursor cursor = mContext.getContentResolver().query(
                SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int ekeyStatus = cursor.getInt(0);
                    if (ekeyStatus == 1) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Whether the lock is operated remotely.
     * @return true if remote control is enabled
     */
    private boolean isRemoteControl() {
        // A RemoteControl value of 1 means remote; no row, a failed query or any other value means
        // direct operation.
        String[] projection = {"RemoteControl"};
        String selection = "SmartLockID = ?";
        String[] selectionArgs = {mSmartLockID.toString()};

        boolean isRemoteControl = false;
        Cursor cursor = mContext.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI,
                projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int remoteControl = cursor.getInt(0);
                    isRemoteControl = (remoteControl == 1);
                }
            } finally {
                cursor.close();
            }
        }
        return isRemoteControl;
    }

    /**
     * Shows the widget as expired.
     */
    protected void expireSlider() {
        // Sets the expired state only when it is not already set, so repeated fetches do not call
        // the widget again.
        if (!mLockOperationWidget.isExpireEnabled()) {
            mLockOperationWidget.setExpireEnabled(true);
        }
    }

    /**
     * Shows the widget as disabled key.
     */
    private void disableKeySlider() {
        // Same guard as expireSlider, for the disabled-key state set when the key status is 0.
        if (!mLockOperationWidget.isDisableKeyEnabled()) {
            mLockOperationWidget.setDisableKeyEnabled(true);
        }
    }

    private void execute(boolean isLock) {
        // Both remote views are hidden first, since an error from an earlier remote attempt may
        // still be showing.
        if (mOnUpdateRemoteControlViewListener != null) {
            mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
            mOnUpdateRemoteControlViewListener.onUpdateRemoteControlErrorView(-1, -1, View.GONE);
        }
        // THREAD_POOL_EXECUTOR keeps the operation off the serial executor that AsyncTask.execute
        // uses for the scan, the battery save and the date update, so it is not queued behind
        // them.
        new AsyncTask<Boolean, Void, SmartLockOperationResult>() {
            @Override
            protected void onPreExecute() {
                mIsExecuting = true;
                mLockOperationWidget.setProgress(true);
            }

            @Override
            protected SmartLockOperationResult doInBackground(Boolean... params) {
                SmartLockOperationResult result;
                try {
                    // mIsLock is set on the worker thread and read back in onPostExecute to choose
                    // messages.
                    mIsLock = params[0];
                    result = lockOrUnlock(mIsLock);
                } catch (Exception e) {
                    // Any exception becomes a failed result carrying it, so onPostExecute always
                    // receives a non-null result.
                    result = new SmartLockOperationResult(false, null, e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(final SmartLockOperationResult operationResult) {
                mIsExecuting = false;
                mLockOperationWidget.setProgress(false);
                
                // Runs for failures too, because a bad-response exception can carry a no-battery
                // error that is stored.
                saveBatteryStatus(operationResult);
                
                if (operationResult.result) {
                    mLockOperationWidget.success();
                    // NotDrive still counts as success; only a short notice chosen by direction is
                    // added.
                    if (operationResult.openOrCloseResult.ExtError == SmartLockExtError.NotDrive) {
                        Toast.makeText(mContext, mIsLock ? R.string.string_600 : R.string.string_599, Toast.LENGTH_SHORT).show();
                    }
                    // Log reading follows only a successful direct operation; the remote path does
                    // not call it.
                    LogReadUtil.executeReadLogFromRU(mContext, mSmartLock, mEKey, mGuestSecret);
                } else {
                    mLockOperationWidget.failure();
                    // The default message covers a missing lock, key or secret, no connection
                    // without offline permission, and any other exception; a no-response exception
                    // gets a message chosen by direction.
                    int message = R.string.string_434;
                    if (operationResult.ex instanceof SmartLockNoResponseException) {
                        message = mIsLock ? R.string.string_567 : R.string.string_566;
                    } else if (operationResult.ex instanceof SmartLockPrivateKeyNullException) {
                        // A null private key is passed to PrivateKeyExceptionHandle, and the
                        // default toast is still shown after it.
                        PrivateKeyExceptionHandle privateKeyExceptionHandle = new PrivateKeyExceptionHandle(
                                mDuComm, getActivity(), getFragmentManager(), mHandler);
                        privateKeyExceptionHandle.handleWithException(operationResult.ex);
                    }
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isLock);
    }

    /**
     * Sends the lock command through the bridge.
     */
    private void executeRemote(boolean isLock) {
        // When mSmartLock is null nothing happens at all, not even the progress state.
        if (mSmartLock != null) {
            mIsExecuting = true;
            mLockOperationWidget.setProgress(true);
            mIsLock = isLock;
            if (mOnUpdateRemoteControlViewListener != null) {
                mOnUpdateRemoteControlViewListener.onUpdateRemoteControlErrorView(-1, -1, View.GONE);
                mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.VISIBLE);
            }
            // The lock id is sent uppercased, and the action as close for lock or open for unlock.
            String command = isLock ? "close" : "open";
            BridgeApiManager.newLocksApi()
                    .postCommand(mSmartLockID.toString().toUpperCase(), command)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BridgeApiManager.ApiSubscriber<LockCommand>() {
                        @Override
                        protected void onApiSuccess(int statusCode, LockCommand lockCommand) {
                            switch (statusCode) {
                                // Only status 201 brings a command id to poll; any other success
                                // code ends the attempt as a failure with the generic message.
                                case 201:
                                    mRemoteCommandId = lockCommand.commandId;
                                    startRemoteCheckTimer();
                                    break;
                                default:
                                    mIsExecuting = false;
                                    mLockOperationWidget.setProgress(false);
                                    mLockOperationWidget.failure();
                                    if (mOnUpdateRemoteControlViewListener != null) {
                                        mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                    }
                                    Toast.makeText(mContext, R.string.string_420, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }

                        @Override
                        protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                            switch (statusCode) {
                                // For 400 the body's error field picks the message: the two known
                                // texts get their own toasts, and any other text or an unreadable
                                // body gets the generic one.
                                case 400:
                                    mIsExecuting = false;
                                    mLockOperationWidget.setProgress(false);
                                    mLockOperationWidget.failure();
                                    if (mOnUpdateRemoteControlViewListener != null) {
                                        mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                    }
                                    try {
                                        JSONObject errorJsonObj = new JSONObject(errorBody.string());
                                        String error = errorJsonObj.getString("error");
                                        int messageType = -1;
                                        switch (error) {
                                            case "Bridge not found":
                                                messageType = 0;
                                                break;
                                            case "invalid firmware version":
                                                messageType = 1;
                                                break;
                                        }

                                        switch (messageType) {
                                            case 0: // error:Bridge not found
                                                Toast.makeText(mContext, R.string.string_qb_97, Toast.LENGTH_LONG).show();
                                                break;
                                            case 1: // error:invalid firmware version
                                                Toast.makeText(mContext, R.string.string_qb_99, Toast.LENGTH_LONG).show();
                                                break;
                                            default:
                                                Toast.makeText(mContext, R.string.string_420, Toast.LENGTH_LONG).show();
                                                break;
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(mContext, R.string.string_420, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                default:
                                    mIsExecuting = false;
                                    mLockOperationWidget.setProgress(false);
                                    mLockOperationWidget.failure();
                                    if (mOnUpdateRemoteControlViewListener != null) {
                                        mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                    }
                                    Toast.makeText(mContext, R.string.string_420, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors raised by the stream itself land here and show a different
                            // message from an HTTP failure.
                            super.onError(e);
                            mIsExecuting = false;
                            mLockOperationWidget.setProgress(false);
                            mLockOperationWidget.failure();
                            if (mOnUpdateRemoteControlViewListener != null) {
                                mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                            }
                            Toast.makeText(mContext, R.string.string_419, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Starts polling the remote command status every second for 30 seconds.
     */
    private void startRemoteCheckTimer() {
        // A running timer is left alone, so a second call does not restart the 30-second
        // countdown.
        if (mRemoteCheckTimer == null) {
            mRemoteCheckRemainMills = 30000;
            mRemoteCheckTimer = new Timer(false);
            // The first run happens at once, then one every 1000 ms on the Timer's own thread.
            mRemoteCheckTimer.schedule(new RemoteCheckTimerTask(), 0, 1000);
        }
    }

    /**
     * Stops polling the remote command status.
     */
    private void stopRemoteCheckTimer() {
        if (mRemoteCheckTimer != null) {
            // cancel stops later runs; clearing the field tells poll responses still in flight to
            // ignore themselves.
            mRemoteCheckTimer.cancel();
            mRemoteCheckTimer = null;
        }
    }

    class RemoteCheckTimerTask extends TimerTask {
        private RemoteCheckTimerTask() {
        }

        @Override
        public void run() {
            // Trace from 30000: runs 1 to 29 leave 29000 down to 1000 and poll at 0 s to 28 s; run
            // 30 reaches 0 at 29 s and times out.
            mRemoteCheckRemainMills -= 1000;
            if (mRemoteCheckRemainMills <= 0) {
                stopRemoteCheckTimer();
                // The UI changes are posted through mHandler because run executes on the Timer
                // thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsExecuting = false;
                        mLockOperationWidget.setProgress(false);
                        mLockOperationWidget.failure();
                        if (mOnUpdateRemoteControlViewListener != null) {
                            mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                            mOnUpdateRemoteControlViewListener.onUpdateRemoteControlErrorView(
                                    mIsLock ? R.string.string_qb_52 : R.string.string_qb_51, QBErrorFragment.ERROR_CODE_CAN_NOT_ACCESS_QB, View.VISIBLE);
                        }
                    }
                });

            } else {
                // Each run sends a new request without waiting for the last, so responses can
                // overlap; every handler first checks that polling is still on.
                BridgeApiManager.newCommandsApi()
                        .get(mRemoteCommandId)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BridgeApiManager.ApiSubscriber<Command>() {
                            @Override
                            protected void onApiSuccess(int statusCode, Command command) {
                                // A response that arrives after the timeout, or after an earlier
                                // final status, changes nothing.
                                if (mRemoteCheckTimer != null) {
                                    switch (statusCode) {
                                        case 200:
                                            switch (command.status) {
                                                // doing keeps polling; every other status stops the
                                                // timer and ends the operation.
                                                case "doing":
                                                    break;
                                                case "success":
                                                    stopRemoteCheckTimer();
                                                    mIsExecuting = false;
                                                    mLockOperationWidget.setProgress(false);
                                                    mLockOperationWidget.success();
                                                    if (mOnUpdateRemoteControlViewListener != null) {
                                                        mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                                    }
                                                    break;
                                                // Counts as success and shows the same notice as the
                                                // NotDrive case of the direct path.
                                                case "success_ru_thumbturn_not_drive":
                                                    stopRemoteCheckTimer();
                                                    mIsExecuting = false;
                                                    mLockOperationWidget.setProgress(false);
                                                    mLockOperationWidget.success();
                                                    if (mOnUpdateRemoteControlViewListener != null) {
                                                        mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                                    }
                                                    Toast.makeText(mContext, mIsLock ? R.string.string_600 : R.string.string_599, Toast.LENGTH_SHORT).show();
                                                    break;
                                                case "ng_bd_address_failed":
                                                    stopRemoteCheckTimer();
                                                    mIsExecuting = false;
                                                    mLockOperationWidget.setProgress(false);
                                                    mLockOperationWidget.failure();
                                                    if (mOnUpdateRemoteControlViewListener != null) {
                                                        mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                                    }
                                                    Toast.makeText(mContext, R.string.string_670, Toast.LENGTH_LONG).show();
                                                    break;
                                                // Unknown statuses show the error view with
                                                // ERROR_CODE_CAN_NOT_ACCESS_RU, whereas the timeout
                                                // uses ERROR_CODE_CAN_NOT_ACCESS_QB.
                                                default:
                                                    stopRemoteCheckTimer();
                                                    mIsExecuting = false;
                                                    mLockOperationWidget.setProgress(false);
                                                    mLockOperationWidget.failure();
                                                    if (mOnUpdateRemoteControlViewListener != null) {
                                                        mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                                        mOnUpdateRemoteControlViewListener.onUpdateRemoteControlErrorView(
                                                                mIsLock ? R.string.string_qb_52 : R.string.string_qb_51, QBErrorFragment.ERROR_CODE_CAN_NOT_ACCESS_RU, View.VISIBLE);
                                                    }

                                                    break;
                                            }
                                            break;
                                        // A non-200 success code ends polling with the generic
                                        // message.
                                        default:
                                            stopRemoteCheckTimer();
                                            mIsExecuting = false;
                                            mLockOperationWidget.setProgress(false);
                                            mLockOperationWidget.failure();
                                            if ( mOnUpdateRemoteControlViewListener != null) {
                                                mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                            }
                                            Toast.makeText(mContext, R.string.string_420, Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            }

                            @Override
                            protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                                // Ignored once polling has stopped; otherwise one failed poll ends
                                // the whole operation.
                                if (mRemoteCheckTimer == null) {
                                    return;
                                }
                                stopRemoteCheckTimer();
                                mIsExecuting = false;
                                mLockOperationWidget.setProgress(false);
                                mLockOperationWidget.failure();
                                if ( mOnUpdateRemoteControlViewListener != null) {
                                    mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                }
                                Toast.makeText(mContext, R.string.string_420, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (mRemoteCheckTimer == null) {
                                    return;
                                }
                                stopRemoteCheckTimer();
                                mIsExecuting = false;
                                mLockOperationWidget.setProgress(false);
                                mLockOperationWidget.failure();
                                if ( mOnUpdateRemoteControlViewListener != null) {
                                    mOnUpdateRemoteControlViewListener.onUpdateRemoteControlExecutingView(View.GONE);
                                }
                                Toast.makeText(mContext, R.string.string_419, Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }
    }

    /**
     * Stores the battery status reported by the operation.
     * @param operationResult result of the operation
     */
    private void saveBatteryStatus(final SmartLockOperationResult operationResult) {
        // Runs on AsyncTask's default serial executor and hands its show decision to onPostExecute
        // on the main thread.
        new AsyncTask<Void, Void, Pair<Boolean, BatteryStatusCheck.BatteryStatusType>>() {
            @Override
            protected Pair<Boolean, BatteryStatusCheck.BatteryStatusType> doInBackground(Void... params) {
                // Battery values are taken from the reply only when the lock replied.
                if (operationResult.openOrCloseResult != null) {
                    String firmwareVersion = BatteryStatusCheck.getFirmwareVersion(mContext, mSmartLockID.toString());
                    if (firmwareVersion != null && !firmwareVersion.equals("")) {
                        int fwVerInt = Integer.parseInt(firmwareVersion.replace(".", ""));
                        if (fwVerInt > 1001) {
                            BatteryStatusCheck.updateBatteryInfo(mContext, mDuComm, mSmartLockID,
                                    operationResult.openOrCloseResult.BatteryStatusA.getStatusCode(),
                                    operationResult.openOrCloseResult.BatteryStatusB.getStatusCode());
                        } else if (operationResult.openOrCloseResult.BatteryAlert == SmartLockBatteryAlert.NoBattery) {
                            BatteryStatusCheck.updateBatteryInfo(mContext, mDuComm, mSmartLockID,
                                    SmartLockBatteryStatus.EP.getStatusCode(),
                                    SmartLockBatteryStatus.OK_6V.getStatusCode());
                        } else if (operationResult.openOrCloseResult.BatteryAlert == SmartLockBatteryAlert.NoAlert) {
                            BatteryStatusCheck.updateBatteryInfo(mContext, mDuComm, mSmartLockID,
                                    SmartLockBatteryStatus.OK_6V.getStatusCode(),
                                    SmartLockBatteryStatus.OK_6V.getStatusCode());
                        }
                    }
                } else if (operationResult.ex instanceof SmartLockBadResponseException){
                    if( ((SmartLockBadResponseException)operationResult.ex).getError() == SmartLockError.NoBattery){
                        BatteryStatusCheck.updateBatteryInfo(mContext, mDuComm, mSmartLockID,
                                SmartLockBatteryStatus.EP.getStatusCode(),
                                SmartLockBatteryStatus.EP.getStatusCode());
                    }
                }

                // Runs even when nothing was stored above, so an earlier stored status can still
                // be shown.
                Pair<Boolean, BatteryStatusCheck.BatteryStatusType> result = BatteryStatusCheck.shouldShowBatteryStatus(mContext, mSmartLockID.toString());
                if (result.first) {
                    long status_check_date = BatteryStatusCheck.getBatteryStatusShowDate(mContext, mSmartLockID.toString());
                    // A show date is written only when none is stored, that is when it reads 0.
                    if (status_check_date == 0) {
                        // A battery empty on one side is shown again only after the check interval
                        if (result.second == BatteryStatusCheck.BatteryStatusType.EMPTY_ON_ONE_SIDE_A
                                || result.second == BatteryStatusCheck.BatteryStatusType.EMPTY_ON_ONE_SIDE_B) {
                            // Example: now plus 604,800,000 ms, which is seven days later.
                            BatteryStatusCheck.updateBatteryStatusShowDate(mContext, mSmartLockID.toString(), Calendar.getInstance().getTimeInMillis()  + ALERT_BATTERY_TIMING_MILLS);
                        } else {
                            BatteryStatusCheck.updateBatteryStatusShowDate(mContext, mSmartLockID.toString(), Calendar.getInstance().getTimeInMillis());
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(final Pair<Boolean, BatteryStatusCheck.BatteryStatusType> result) {
                // The message bar is refreshed only when a status should be shown.
                if (result.first && mOnUpdateMessageBarListener != null) {
                    mOnUpdateMessageBarListener.onUpdateMessageBar();
                }
            }
        }.execute();
    }

    /**
     * lockOrUnlock
     *
     * @param isLock true to lock, false to unlock
     * @return result of the operation
     * @throws Exception thrown by SmartLockService
     */
    private SmartLockOperationResult lockOrUnlock(boolean isLock) throws Exception {
        SmartLockOperationResult result;

        // A missing lock, key or secret gives a failed result with no exception, which
        // onPostExecute reports with its default message.
        if (mSmartLock != null && mEKey != null && mGuestSecret != null) {
            SmartLockService.OpenOrCloseResult operationResult = null;
            boolean shouldReadBatteryStatus = false;
            if (isLock) {
                // The battery is read only on lock, and only when the last check is over seven
                // days old.
                shouldReadBatteryStatus = checkBatteryCheckDate();
                operationResult = SmartLockService.close
                        (
                                mContext,
                                mSmartLock,
                                mDuComm.getRSAPrivateKey(),
                                mDuComm.getMQPrivateKey(),
                                mDuComm.getOAEPPrivateKey(),
                                mEKey,
                                mGuestSecret,
                                shouldReadBatteryStatus,
                                10 * 1000,
                                3,
                                20 * 1000,
                                2
                        );
                // The check date is stored only after close returns; if close throws, the old date
                // stays and the next lock reads the battery again.
                if (shouldReadBatteryStatus) {
                    updateBatteryCheckDate();
                }
            } else {
                // Without offline permission, unlocking needs a connection to the server
                if (mOfflinePermission == 0) {
                    boolean isConnectHost = mDuComm.isConnectionAvailable(Constants.getApiEndpoint());
                    // Failing the check returns a failed result without an exception, so
                    // onPostExecute shows its default message.
                    if (!isConnectHost) {
                        return new SmartLockOperationResult(false, operationResult, null);
                    }
                }
                // shouldReadBatteryStatus is still false here, so an unlock never asks for the
                // battery.
                operationResult = SmartLockService.open
                        (
                                mContext,
                                mSmartLock,
                                mDuComm.getRSAPrivateKey(),
                                mDuComm.getMQPrivateKey(),
                                mDuComm.getOAEPPrivateKey(),
                                mEKey,
                                mGuestSecret,
                                shouldReadBatteryStatus,
                                10 * 1000,
                                3,
                                20 * 1000,
                                2
                        );
            }

            // true here only means the service call returned; any exception it throws reaches
            // doInBackground.
            result = new SmartLockOperationResult(true, operationResult, null);
        } else {
            result = new SmartLockOperationResult(false, null, null);
        }

        return result;
    }

    /**
     * Whether the battery check interval has passed.
     * @return true if the battery should be checked
     */
    private boolean checkBatteryCheckDate() {
        // true means the battery should be read during this lock.
        boolean result = true;
        Cursor cursor = null;
        long checkDate = 0;
        try {
            cursor = getBatteryCheckDate();
            if (cursor != null && cursor.moveToFirst()) {
                // Index 1 is BatteryCheckDate; LockName at index 0 is not read. With no row,
                // checkDate stays 0, so a check is due.
                checkDate = cursor.getLong(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Example: a check 3 days ago is later than now minus 7 days, so false; 8 days ago, or
        // never (0), gives true.
        long check = Calendar.getInstance().getTimeInMillis() - ALERT_BATTERY_TIMING_MILLS;
        if (check <= checkDate) {
            result = false;
        }

        return result;
    }

    /**
     * Queries the last battery check date.
     * @return cursor
     */
    private Cursor getBatteryCheckDate() {
        String[] projection = {
                "LockName",
                "BatteryCheckDate"
        };
        String selection = "SmartLockID = ?";
        String[] selectionArgs = {mSmartLockID.toString()};
        return mContext.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI,
                projection, selection, selectionArgs,null);
    }

    /**
     * Stores the current time as the last battery check date.
     */
    private void updateBatteryCheckDate() {
        // Any exception is swallowed; the next lock then sees the old date and reads the battery
        // again.
        try {
            ContentValues cvSmartLocks = new ContentValues();
            cvSmartLocks.put("BatteryCheckDate", Calendar.getInstance().getTimeInMillis());
            String selectionSmartLocks = "SmartLockID = ?";
            String[] selectionArgsSmartLocks = {mSmartLockID.toString()};
            mContext.getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI,
                    cvSmartLocks, selectionSmartLocks, selectionArgsSmartLocks);
        } catch (Exception e) {
        }
    }

    /**
     * Updates the last lock or unlock date in the background.
     * @param isLock true for lock, false for unlock
     */
    private void updateLockDate(final boolean isLock) {
        // Queued on AsyncTask's serial executor; any failure is dropped, so the UI is never
        // affected.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    updateKeyControlLastDate(isLock);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Sends the last lock or unlock date to the server and stores it on success.
     * @param isLock true for lock, false for unlock
     */
    private void updateKeyControlLastDate(boolean isLock) {

        // Reads the first member row of the current group for this device, then sends both dates
        // to the server.
        String[] projection = {
                "EKeyDBID",
                "LockDate",
                "UnlockDate"
        };
        String selection = "EKeyGroupID = ?"
                + " AND GuestDeviceID = ?"
                + " AND EKeyID NOTNULL";
        String[] selectionArgs = {mEKeyGroupID, mDuComm.getDeviceID().toString()};

        Cursor cursor = mContext.getContentResolver().query(
                SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String ekeyDbId = cursor.getString(0);
                    long lockDate = cursor.getLong(1);
                    long unlockDate = cursor.getLong(2);
                    ContentValues cvEKeyGroupMember = new ContentValues();
                    // Only the date for this direction becomes now; the other is sent unchanged,
                    // as stored.
                    if (isLock) {
                        Date now = new Date();
                        lockDate = now.getTime();
                        cvEKeyGroupMember.put("LockDate", lockDate);
                    } else {
                        Date now = new Date();
                        unlockDate = now.getTime();
                        cvEKeyGroupMember.put("UnlockDate", unlockDate);
                    }
                    try {
                        // The local row is updated only when the server reports status_code 0; a
                        // missing code reads as -1, and an exception skips the update, so the
                        // stored dates stay as they were.
                        int editEKeyInfoStatusCode = mDuComm
                                .editEkeyInfo(ekeyDbId, new Date(lockDate), new Date(unlockDate))
                                .optInt("status_code", -1);
                        if (editEKeyInfoStatusCode == 0) {
                            String selectionEKeyGroupMember = "EKeyDBID = ?";
                            String[] selectionArgsEKeyGroupMember = {ekeyDbId};
                            mContext.getContentResolver().update(
                                    SmartLockContract.EKeyGroupMembers.CONTENT_URI, cvEKeyGroupMember, selectionEKeyGroupMember, selectionArgsEKeyGroupMember);
                        }
                    } catch (Exception e) {
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Result of lockOrUnlock.
     */
    public static class SmartLockOperationResult {
        /**
         * true when lockOrUnlock completed the service call; false for a missing lock, key or
         * secret, for no connection, or for an exception.
         */
        public boolean result;
        /**
         * Set only when doInBackground caught an exception; null on every other result.
         */
        public Exception ex;
        /**
         * The lock's reply; null on every failed result, which saveBatteryStatus uses to choose
         * between the reply and the exception path.
         */
        public SmartLockService.OpenOrCloseResult openOrCloseResult;

        public SmartLockOperationResult(boolean result, SmartLockService.OpenOrCloseResult openOrCloseResult, Exception e) {
            this.result = result;
            this.ex = e;
            this.openOrCloseResult = openOrCloseResult;
        }
    }

}
