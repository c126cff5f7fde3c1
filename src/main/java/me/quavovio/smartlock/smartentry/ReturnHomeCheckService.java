/*
 * Unlocks the user's smart locks, and each lock's paired lock, when a return home is detected.
 * onHandleIntent picks candidate locks from the SmartEntry table. In beacon mode that is the one
 * reported lock, unless it is already AroundHome; otherwise it is every enabled entry in
 * ReturnHome status. For each lock, executeOpen resolves a usable eKey group, then the eKey ID,
 * then the decoded key and guest secret, through content-provider queries before calling
 * SmartLockService.open. When the lock and its pairing lock both open, or the lock opens and has
 * no pairing lock, the entry becomes AroundHome. If only the lock opens, the
 * IsNeedToOpenPairingLock flag is set so that a later run retries just the pairing lock.
 */
package me.quavovio.smartlock.smartentry;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.lib.Util.Constants;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AnalyticsUtil;
import me.quavovio.smartlock.utils.LogReadUtil;
import me.quavovio.smartlock.utils.NotificationUtil;
import me.quavovio.smartlock.utils.PreferencesUtil;

public class ReturnHomeCheckService extends IntentService {
    public final static String EXTRA_IS_USE_BEACON = "me.quavovio.smartlock.intent.extra.is_use_beacon";
    public final static String EXTRA_SMARTLOCK_ID  = "me.quavovio.smartlock.intent.extra.smartlock_id";

    /**
     * Reset from each intent at the start of onHandleIntent and read by getSmartLockList, so they
     * describe only the intent currently being handled.
     */
    private boolean mIsUseBeacon = false;
    private String mSmartLockId;
    private DuCommunicator mDuComm;

    public ReturnHomeCheckService() {
        super(ReturnHomeCheckService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched before any helper runs, because executeOpen, getEKeyGroupID, existsEKey and
        // getEKeyID all use it for the account, device ID, keys and reachability check.
        mDuComm = ((SmartLockApp)getApplication()).getDuCommunicator();
        mIsUseBeacon = intent.getBooleanExtra(EXTRA_IS_USE_BEACON, false);
        mSmartLockId = intent.getStringExtra(EXTRA_SMARTLOCK_ID);
        // Null when a query fails, when no entry matches, or when any matched lock has no
        // SmartLocks row; in those cases no lock is opened.
        ArrayList<SmartLock> smartLocks = getSmartLockList();
        if (smartLocks != null) {
            for (SmartLock smartLock : smartLocks) {
                // The lock itself was opened earlier, only the pairing lock is left to open
                if (getIsNeedToOpenPairingLockFlag(smartLock.getSmartLockID()) == 1) {
                    // If no pairing lock resolves here, the flag stays at 1 and the status is left
                    // as it was.
                    SmartLock pairingSmartLock = getPairingSmartLock(smartLock);
                    if (pairingSmartLock != null) {
                        if (executeOpen(pairingSmartLock)) {
                            LogUtil.toast(getApplicationContext(), "Change status to [In house]");
                            // Besides setting AroundHome, this clears IsNeedToOpenPairingLock back
                            // to 0, so the pairing-only branch is not taken again.
                            saveSmartEntryStatus(smartLock.getSmartLockID().toString()
                                                , SmartEntryContract.Status.AroundHome.getValue());
                        }
                    }
                } else {
                    if (executeOpen(smartLock)) {
                        SmartLock pairingSmartLock = getPairingSmartLock(smartLock);
                        if (pairingSmartLock != null) {
                            if (executeOpen(pairingSmartLock)) {
                                LogUtil.toast(getApplicationContext(), "Change status to [In house]");
                                saveSmartEntryStatus(smartLock.getSmartLockID().toString()
                                                    , SmartEntryContract.Status.AroundHome.getValue());
                            } else {
                                // The lock opened but its pairing lock did not, so only the flag
                                // is set and the status is kept. In non-beacon mode the entry
                                // still matches ReturnHome on the next run, which then takes the
                                // pairing-only branch above.
                                updateIsNeedToOpenPairingLockFlag(smartLock.getSmartLockID());
                            }
                        } else {
                            // No pairing lock is configured or resolvable, so opening this one
                            // lock is enough.
                            LogUtil.toast(getApplicationContext(), "Change status to [In house]");
                            saveSmartEntryStatus(smartLock.getSmartLockID().toString()
                                                , SmartEntryContract.Status.AroundHome.getValue());
                        }
                    }
                }
            }
        }

        // Releases the wake lock taken by the receiver that started this service; it runs after
        // the loop whatever the open results were.
        GoOutCheckReceiver.completeWakefulIntent(intent);
    }

    /**
     * Returns true only when SmartLockService.open returns without throwing. Each lookup that
     * finds nothing (group, eKey ID, decoded key) returns false before the lock is contacted.
     */
    boolean executeOpen(SmartLock smartLock) {
        LogUtil.d("ReturnHomeCheckService executeOpen called: " + smartLock.getSmartLockID().toString());

        EKeyGroupInfo eKeyGroupInfo = getEKeyGroupID(smartLock.getSmartLockID().toString());
        if (eKeyGroupInfo == null) {
            return false;
        }

        String eKeyID = getEKeyID(smartLock.getSmartLockID().toString(), eKeyGroupInfo.eKeyGroupID);
        if (eKeyID == null) {
            return false;
        }

        EKeyInfo eKeyInfo = existsEKeyKeyID(eKeyID);
        if (eKeyInfo == null) {
            return false;
        }

        // A group whose OfflinePermission is 0 may only be used while the API endpoint is
        // reachable; with any other value, no network check is made.
        if (eKeyGroupInfo.offlinePermission == 0) {
            boolean isConnectHost = mDuComm.isConnectionAvailable(Constants.getApiEndpoint());
            if (!isConnectHost) {
                return false;
            }
        }

        // Timeouts and retry counts come from preferences, falling back to 5000, 4, 10000 and 1
        // when unset.
        long connectTimeout = PreferencesUtil.getLong(this, "SmartEntryConnectTimeout", 5000);
        int connectRetryCount = PreferencesUtil.getInt(this, "SmartEntryConnectRetryCount", 4);
        long requestTimeout = PreferencesUtil.getLong(this, "SmartEntryRequestTimeout", 10000);
        int requestRetryCount = PreferencesUtil.getInt(this, "SmartEntryRequestRetryCount", 1);
        LogUtil.d("connectTimeout: " + connectTimeout + ", connectRetryCount: " + connectRetryCount +
                ", requestTimeout: " + requestTimeout + ", requestRetryCount: " + requestRetryCount);
        try {
            SmartLockService.open(getApplicationContext(), smartLock, mDuComm.getRSAPrivateKey(), mDuComm.getMQPrivateKey(), mDuComm.getOAEPPrivateKey(),
                    eKeyInfo.eKey, eKeyInfo.guestSecret, false,
                    connectTimeout, connectRetryCount, requestTimeout, requestRetryCount);
            // The notification and analytics event are sent only after open returns normally.
            NotificationUtil.sendAutoUnlockedNotification(getApplicationContext(), getSmartLockName(smartLock.getSmartLockID().toString()));
            AnalyticsUtil.sendEvent(getApplicationContext(), "HANDS_FREE_UNLOCK", "UNLOCK", "EXECUTED");
        } catch (Exception e) {
            LogUtil.d("ReturnHomeCheckService autoUnlock failed");
            return false;
        }

        // Runs only after a successful open and sits outside the try, so an exception here is not
        // turned into a false result.
        LogReadUtil.executeReadLogFromRU(getApplicationContext(), smartLock, eKeyInfo.eKey, eKeyInfo.guestSecret);

        return true;
    }

    /**
     * Works in two steps: it collects IDs from SmartEntry, then looks up each ID's Bluetooth
     * address in SmartLocks. A null address skips that lock. A missing SmartLocks row returns null
     * and drops the locks already collected.
     */
    ArrayList<SmartLock> getSmartLockList() {
        String[] projection = { "SmartLockID" };
        String selection;
        String[] selectionArgs;

        // Beacon mode excludes Status 1 (AroundHome), so a lock already marked at home is not
        // reopened. Otherwise the query needs Enabled 1 and Status 3 (ReturnHome).
        if (mIsUseBeacon) {
            selection = "SmartLockID = ? AND Status <> ?";
            selectionArgs = new String[] { mSmartLockId
                    , Integer.toString(SmartEntryContract.Status.AroundHome.getValue()) };
        } else {
            selection = "Enabled = ? AND Status = ?";
            selectionArgs = new String[] { Integer.toString(1)
                    , Integer.toString(SmartEntryContract.Status.ReturnHome.getValue()) };
        }

        Cursor cur = getContentResolver().query(
                SmartLockContract.SmartEntry.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        if(cur == null){
            return null;
        }
        final int DB_COL_SMARTLOCK_ID_INDEX = 0;

        ArrayList<String> idList = new ArrayList<String>();
        try{
            // No matching entries yields null rather than an empty list; the caller treats both
            // the same way.
            if(!cur.moveToFirst()){
                return null;
            }
            for(int cnt = 0; cnt < cur.getCount(); cnt++){
                String value = cur.getString(DB_COL_SMARTLOCK_ID_INDEX);
                if(value != null) {
                    idList.add(cur.getString(DB_COL_SMARTLOCK_ID_INDEX));
                }
                cur.moveToNext();
            }
        } finally{
            cur.close();
        }

        ArrayList<SmartLock> smartLocks = new ArrayList<SmartLock>();
        for (String id : idList) {
            String[] projectionSmartLocks = { "BluetoothAddress" };
            String selectionSmartLocks = "SmartLockID = ?";
            String[] selectionArgsSmartLocks = { id };

            Cursor curSmartLocks = getContentResolver().query(
                    SmartLockContract.SmartLocks.CONTENT_URI,
                    projectionSmartLocks,
                    selectionSmartLocks,
                    selectionArgsSmartLocks,
                    null);

            if(curSmartLocks == null){
                return null;
            }
            final int DB_COL_BLUETOOTH_ADDRESS_INDEX = 0;
            String bluetoothAddress;
            try{
                if(!curSmartLocks.moveToFirst()){
                    return null;
                }
                bluetoothAddress = curSmartLocks.getString(DB_COL_BLUETOOTH_ADDRESS_INDEX);

                if(bluetoothAddress != null) {
                    // UUID.fromString throws IllegalArgumentException if the stored SmartLockID is
                    // not a valid UUID string.
                    smartLocks.add( new SmartLock( bluetoothAddress, 0, null, UUID.fromString( id ), null) );
                }
            } finally{
                curSmartLocks.close();
            }
        }
        return smartLocks;
    }

    /**
     * Falls back to the ID string itself when the query fails or the lock has no row, so the
     * notification always has some name.
     */
    String getSmartLockName(String smartLockID) {
        String smartLockName = smartLockID;
        String[] projection = { "LockName" };
        String[] selectionArgs = { smartLockID };

        Cursor cur = getContentResolver().query(
                SmartLockContract.SmartLocks.CONTENT_URI,
                projection,
                "SmartLockID = ?",
                selectionArgs,
                null
        );

        if(cur != null) {
            try{
                if(cur.moveToFirst()){
                    smartLockName = cur.getString(0);
                }
            }finally{
                cur.close();
            }
        }

        return smartLockName;
    }

    EKeyGroupInfo getEKeyGroupID(String smartLockID) {
        EKeyGroupInfo eKeyGroupInfo = null;
        String[] projection = { "EKeyGroupID"
                               , "GuestLockNotification"
                               , "OfflinePermission"
                               , "TermOfValidity"
        };
        // Matches groups of type 1 owned by this account, or any group of type 2, and in both
        // cases only with EKeyGroupStatus 1.
        String selection = "SmartLockID = ? AND " +
                "((OwnerAccountID = ? AND EKeyGroupType = ?)" +
                " OR EKeyGroupType = ?) AND EKeyGroupStatus = ?";
        String[] selectionArgs = { smartLockID
                                 , mDuComm.getAccountID()
                                 , Integer.toString(1)
                                 , Integer.toString(2)
                                 , Integer.toString(1)
        };
        // Sorting by type ascending means an owned type-1 group is tried before a type-2 group.
        String sortOrder = "EKeyGroupType ASC";

        Cursor cur = getContentResolver().query(
                SmartLockContract.EKeyGroups.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );

        if(cur != null) {
            try{
                // Takes the first row whose validity term covers the current time and for which
                // this device has an active membership. A null TermOfValidity blob counts as
                // invalid. existsEKey is queried before validity is tested, so it runs for each
                // row scanned.
                if(cur.moveToFirst()){
                    do {
                        byte[] blob = cur.getBlob(3);
                        boolean isValid = false;
                        if (blob != null) {
                            EKeyTermOfValidity eKeyTermOfValidity = EKeyTermOfValidity.decode(blob);
                            isValid = eKeyTermOfValidity.isValid(new Date());
                        }

                        if (existsEKey(smartLockID, cur.getString(0)) && isValid) {
                            eKeyGroupInfo = new EKeyGroupInfo();
                            eKeyGroupInfo.eKeyGroupID = cur.getString(0);
                            eKeyGroupInfo.guestLockNotification = cur.getInt(1);
                            eKeyGroupInfo.offlinePermission = cur.getInt(2);
                            break;
                        }
                    } while(cur.moveToNext());
                }
            } finally {
                cur.close();
            }
        }

        return eKeyGroupInfo;
    }

    /**
     * True only if the first membership row for this lock, group and device has EKeyStatus 1. No
     * row or a failed query gives false, and the return inside try still closes the cursor through
     * finally.
     */
    boolean existsEKey(String smartLockID, String eKeyGroupID) {
        String[] projection = { "EKeyStatus" };
        String selection = "SmartLockID = ? AND " +
                "EKeyGroupID = ? AND GuestDeviceID = ?";
        String[] selectionArgs = { smartLockID, eKeyGroupID, mDuComm.getDeviceID().toString() };

        Cursor cur = getContentResolver().query(
                SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );

        if(cur != null) {
            try{
                if(cur.moveToFirst()){
                    return (cur.getInt(0) == 1);
                }
            }finally{
                cur.close();
            }
        }

        return false;
    }

    /**
     * Requires an active membership (EKeyStatus 1) with a non-null EKeyID and takes the first such
     * row; otherwise it returns null.
     */
    String getEKeyID(String smartLockID, String eKeyGroupID) {
        String eKeyID = null;
        String[] projection = { "EKeyID" };
        String selection = "SmartLockID = ? AND " +
                           "EKeyGroupID = ? AND " +
                           "GuestDeviceID = ?" + " AND " +
                           "EKeyID NOTNULL AND " +
                           "EKeyStatus = ?";
        String[] selectionArgs = { smartLockID, eKeyGroupID, mDuComm.getDeviceID().toString(), Integer.toString(1) };

        Cursor cur = getContentResolver().query(
                SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );

        if (cur != null) {
            try {
                if(cur.moveToFirst()){
                    eKeyID = cur.getString(0);
                }
            } finally{
                cur.close();
            }
        }
        return eKeyID;
    }

    /**
     * Returns the decoded key and guest secret together, or null when there is no row or either
     * blob is null, so executeOpen never gets half an EKeyInfo.
     */
    EKeyInfo existsEKeyKeyID(String eKeyID) {
        EKeyInfo eKeyInfo = null;
        String[] projection = { "EKeyData", "GuestSecret" };
        String selection = "EKeyID = ?";
        String[] selectionArgs = { eKeyID };

        Cursor cur = getContentResolver().query(
                SmartLockContract.EKeys.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
        if(cur != null) {
            try{
                if(cur.moveToFirst()){
                    byte[] eKeyData = cur.getBlob(0);
                    byte[] guestsSecret = cur.getBlob(1);
                    if (eKeyData != null && guestsSecret != null) {
                        eKeyInfo = new EKeyInfo();
                        eKeyInfo.eKey = EKey.decode(eKeyData);
                        eKeyInfo.guestSecret = EKeySecret.decode(guestsSecret);
                    }
                }
            } finally{
                cur.close();
            }
        }

        return eKeyInfo;
    }

    /**
     * Writes the status and clears IsNeedToOpenPairingLock in a single update, so a finished pair
     * never leaves the pairing-only branch armed.
     */
    private void saveSmartEntryStatus(String lock_id, int newStatus) {
        ContentValues values = new ContentValues();
        values.put("Status", newStatus);
        values.put("IsNeedToOpenPairingLock", 0);
        String selection = "SmartLockID = ?";
        String[] selectionArgs = { lock_id };
        getContentResolver().update(
                SmartLockContract.SmartEntry.CONTENT_URI,
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Needs two SmartLocks lookups, one for the pairing ID and one for that lock's address. Null
     * means no pairing lock is configured, the paired lock has no row, or its address is null.
     */
    SmartLock getPairingSmartLock(SmartLock smartLock) {
        String pairingSmartLockID = getPairingSmartLockId(smartLock);
        if (pairingSmartLockID != null) {
            String[] projection = { "BluetoothAddress" };
            String selection = "SmartLockID = ?";
            String[] selectionArgs = { pairingSmartLockID };

            Cursor cur = getContentResolver().query(
                    SmartLockContract.SmartLocks.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            if (cur != null) {
                try{
                    if(cur.moveToFirst()){
                        String pairingBluetoothAddress = cur.getString(0);
                        if (pairingSmartLockID != null && pairingBluetoothAddress != null) {
                            return new SmartLock(pairingBluetoothAddress, 0, null, UUID.fromString(pairingSmartLockID), null);
                        }
                    }
                } finally{
                    cur.close();
                }
            }
        }
        return null;
    }

    /**
     * Returns the raw column value, which may be null when the column is empty or the lock has no
     * row.
     */
    String getPairingSmartLockId(SmartLock smartLock) {
        String pairingSmartLockID = null;
        String[] projection = { "PairingSmartLockID" };
        String selection = "SmartLockID = ?";
        String[] selectionArgs = { smartLock.getSmartLockID().toString() };

        Cursor cur = getContentResolver().query(
                SmartLockContract.SmartLocks.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        if(cur != null) {
            try{
                if(cur.moveToFirst()){
                    pairingSmartLockID = cur.getString(0);
                }
            } finally{
                cur.close();
            }
        }
        return pairingSmartLockID;
    }

    /**
     * Defaults to 0 when there is no entry row or the query fails; only a stored 1 sends
     * onHandleIntent down the pairing-only branch.
     */
    int getIsNeedToOpenPairingLockFlag(UUID smartLockID) {
        int isNeedToOpenPairingLock = 0;
        String[] projection = { "IsNeedToOpenPairingLock" };
        String selection = "SmartLockID = ? ";
        String[] selectionArgs = { smartLockID.toString() };

        Cursor cur = getContentResolver().query(
                SmartLockContract.SmartEntry.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        if (cur != null) {
            try{
                if(cur.moveToFirst()){
                    isNeedToOpenPairingLock = cur.getInt(0);
                }
            } finally{
                cur.close();
            }
        }

        return isNeedToOpenPairingLock;
    }

    /**
     * Sets only the flag and leaves Status untouched, so the entry keeps whatever status selected
     * it.
     */
    void updateIsNeedToOpenPairingLockFlag(UUID smartLockID) {
        ContentValues values = new ContentValues();
        values.put("IsNeedToOpenPairingLock", 1);
        String selection = "SmartLockID = ?";
        String[] selectionArgs = { smartLockID.toString() };
        getContentResolver().update(
                SmartLockContract.SmartEntry.CONTENT_URI,
                values,
                selection,
                selectionArgs
        );
    }


    /**
     * Carries the chosen group's fields out of getEKeyGroupID; executeOpen reads eKeyGroupID and
     * offlinePermission.
     */
    private class EKeyGroupInfo {
        String eKeyGroupID;
        int guestLockNotification;
        int offlinePermission;
    }

    /**
     * Built only when both blobs decode, so both fields are set whenever an instance is returned.
     */
    private class EKeyInfo {
        EKey eKey;
        EKeySecret guestSecret;
    }
}
