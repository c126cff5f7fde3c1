/*
 * Lists the devices registered as owners of one smart lock and deletes the one the user picks,
 * both on the lock and on the server. onCreate reads the intent extras and starts a single
 * background chain that fills mRegisterDevices. That chain runs readOwnerList (or the UUID list
 * passed in), then getMyDeviceList, getOwnerListDu and the recursive getOtherDeviceList, and only
 * its last step posts loadUi to the main thread. A click confirms the delete and runs
 * deleteOwnerRu (skipped in owner-registration mode), then deleteOwnerDu and completeOwnerDeletion
 * on a background thread, whose results come back to the UI through mHandler. mRegisterDevices,
 * mDisplayRegisterDeviceList and the adapter rows share indexes, so list positions address all
 * three.
 */
package me.quavovio.smartlock.activity.lock.setting;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.adapter.DeviceListAdapter;
import me.quavovio.smartlock.adapter.item.DeviceListItem;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.Constants;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockPrivateKeyNullException;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.PrivateKeyExceptionHandle;
import me.quavovio.smartlock.utils.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnerRegistrationDeleteActivity extends AbstractBaseActivity {

    /**
     * Intent extra keys. EXTRA_OLD_SMARTLOCK_ID is the only one written back, as a result extra,
     * by showCompleteAlertClose.
     */
    public static final String EXTRA_IS_OWNER_REGISTRATION =
            "me.quavovio.smartlock.intent.extra.is_owner_registration";
    public static final String EXTRA_SMARTLOCK_ID =
            "me.quavovio.smartlock.intent.extra.smartlock_id";
    public static final String EXTRA_EKEY =
            "me.quavovio.smartlock.intent.extra.ekey";
    public static final String EXTRA_GUEST_SECRET =
            "me.quavovio.smartlock.intent.extra.guest_secret";
    public static final String EXTRA_OLD_SMARTLOCK_ID =
            "me.quavovio.smartlock.intent.extra.old_smartlock_id";
    public static final String EXTRA_REGISTER_DEVICE_UUID_LIST =
            "me.quavovio.smartlock.intent.extra.register_device_uuid_list";

    /**
     * Keys used both in the per-device Bundles and in the JSON entries of
     * mDisplayRegisterDeviceList.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_ACCOUNT_NAME = "account_name";
    private static final String KEY_IS_CLOUD_DEVICE = "is_cloud_device";

    /**
     * Created while the activity is constructed on the main thread, so every post() runs on the UI
     * thread; background steps use it for all dialog and view work.
     */
    Handler mHandler = new Handler();
    /**
     * When true, the device list comes from EXTRA_REGISTER_DEVICE_UUID_LIST and deletion never
     * contacts the lock; when false, the lock, eKey and guest secret are all required.
     */
    boolean mIsOwnerRegistration = false;

    DuCommunicator mDuComm;
    EKey mEKey;
    EKeySecret mGuestSecret;
    SmartLock mSmartLock;
    UUID mSmartLockID;

    ListView mListViewOwner;
    DeviceListAdapter mAdapterOwner;

    /**
     * Owner accounts of this lock other than the signed-in account, each Bundle holding only
     * account ID and name; filled by getOwnerListDu.
     */
    ArrayList<Bundle> mOwnerInfos;
    /**
     * One Bundle per owner device. It is rebuilt by the load chain, and matched entries are
     * replaced and moved to the end, so it must not be read by index until loadUi has run.
     */
    ArrayList<Bundle> mRegisterDevices;
    ArrayList<String> mRegisterDeviceUUIDList;
    /**
     * Built by loadUi in the same order as mRegisterDevices, so a list position indexes both;
     * holds the display name, including any suffix for the current device.
     */
    ArrayList<JSONObject> mDisplayRegisterDeviceList;

    CustomProgressDialog mProgress;

    /**
     * Reads extras, sets up the toolbar and list, then shows a progress dialog that stays until
     * the background load chain ends in loadUi or a failure alert.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a12);

        mDuComm = ((SmartLockApp)getApplication()).getDuCommunicator();

        // get arguments
        Intent intent = getIntent();
        if (intent != null) {
            // Each extra is left null (or false) when absent; getOwnerList checks the ones the
            // chosen mode needs.
            mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
            mEKey = (EKey) intent.getSerializableExtra(EXTRA_EKEY);
            mGuestSecret = (EKeySecret) intent.getSerializableExtra(EXTRA_GUEST_SECRET);
            mIsOwnerRegistration = intent.getBooleanExtra(EXTRA_IS_OWNER_REGISTRATION, false);
            mRegisterDeviceUUIDList = intent.getStringArrayListExtra(EXTRA_REGISTER_DEVICE_UUID_LIST);
        }

        // set tool bar to enable back button
        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.first_8);

        mDisplayRegisterDeviceList = new ArrayList<JSONObject>();

        mListViewOwner = (ListView)findViewById(R.id.listview_a12_owner);
        // Position is valid for mRegisterDevices because loadUi adds adapter rows in that list's
        // order; before loadUi the list has no rows, so no click can arrive.
        mListViewOwner.setOnItemClickListener((parent, view, position, id) -> {

            // Entries not matched to a server device never get KEY_IS_CLOUD_DEVICE, so the default
            // 0 lets them be deleted.
            if (mRegisterDevices.get(position).getInt(KEY_IS_CLOUD_DEVICE, 0) == 1) {
                // Does not delete CloudDevice
                ViewUtil.showErrorDialog(this, getString(R.string.string_664));
            }else {
                deleteDevice(position);
            }

        });

        // Only the Bluetooth address and ID are filled; this stays null when the lock row is
        // missing, which sends the non-registration path to the failure alert.
        mSmartLock = getSmartLock(mSmartLockID);

        mProgress = CustomProgressDialog.newInstance(R.string.string_348);
        mProgress.show(getSupportFragmentManager(), null);
        // Lets the user dismiss the spinner; the background chain keeps running regardless.
        mProgress.setCancelable(true);

        getOwnerList();
    }

    /**
     * The toolbar home arrow acts as Back; all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * SmartLock Obj get method.
     * (select SmartLock_Table only now)
     */
    SmartLock getSmartLock(final UUID smartLockID) {
        // Returns null when the provider gives no cursor, no row matches, or the address column is
        // null; only the first matching row is used.
        SmartLock smartLock = null;
        String[] projection = {
                "BluetoothAddress"};
        String selection = "SmartLockID = ?";
        String[] selectionArgs = {smartLockID.toString()};
        Cursor cursor = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String address = cursor.getString(0);
                    if (address != null) {
                        // Everything except the address and lock ID is left as 0 or null; these
                        // are the two values the SmartLockService calls here receive through this
                        // object.
                        smartLock = new SmartLock(
                                address, 0, null, smartLockID, null);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return smartLock;
    }

    /**
     * Looks up the local display name for an account ID from the Accounts table; returns null when
     * no row matches.
     */
    String fetchAccountName(String accountId) {
        String accountName = null;
        String[] projection = {
                "AccountName"};
        String selection = "AccountID = ?";
        String[] selectionArgs = {accountId};
        Cursor cursor = getContentResolver().query(SmartLockContract.Accounts.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    accountName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return accountName;
    }

    /**
     * Chooses the list source. In registration mode the IDs come from the intent and no lock
     * access is needed; otherwise the lock is read over SmartLockService; missing prerequisites
     * end the screen through the failure alert.
     */
    private void getOwnerList() {
        if (mIsOwnerRegistration) {
            // Runs on a background thread because the rest of the chain makes blocking server
            // calls through mDuComm.
            AsyncTask.execute(() -> {
                        mRegisterDevices = new ArrayList<Bundle>();
                        int i;
                        for (i = 0; i < mRegisterDeviceUUIDList.size(); i++) {
                            Bundle bundle = new Bundle();
                            // IDs are stored as given. Later matching uses case-sensitive equals
                            // against the server's device_id, so the case must agree.
                            bundle.putString(KEY_DEVICE_ID, mRegisterDeviceUUIDList.get(i));
                            // Every entry starts with the default name string_572 and empty
                            // account fields; getOtherDeviceList later moves entries still
                            // carrying that name to the end.
                            bundle.putString(KEY_DEVICE_NAME, getString(R.string.string_572));
                            bundle.putString(KEY_ACCOUNT_ID, "");
                            bundle.putString(KEY_ACCOUNT_NAME, "");
                            mRegisterDevices.add(bundle);
                        }
                        getMyDeviceList();
                    }
            ); // Async function

        } else if (mSmartLock == null || mEKey == null || mGuestSecret == null) {
            showFailAlertCloseRu();

        } else {
            AsyncTask.execute(() -> {
                readOwnerList();
            }); // Async function
        }
    }

    /**
     * Blocking read of the lock's owner device IDs, using the three private keys plus the eKey and
     * guest secret; called from a background thread only.
     */
    final void readOwnerList() {
        try {
            mRegisterDevices = new ArrayList<Bundle>();
            List<UUID> devices = SmartLockService.readOwnerList(this,
                    mSmartLock,
                    mDuComm.getRSAPrivateKey(),
                    mDuComm.getMQPrivateKey(),
                    mDuComm.getOAEPPrivateKey(),
                    mEKey,
                    mGuestSecret);

            int i;
            for(i = 0; i < devices.size(); i++) {
                Bundle bundle = new Bundle();
                // Upper-cased so that the case-sensitive equals in the server-matching steps
                // compares like with like.
                bundle.putString(KEY_DEVICE_ID, devices.get(i).toString().toUpperCase());
                bundle.putString(KEY_DEVICE_NAME, getString(R.string.string_572));
                bundle.putString(KEY_ACCOUNT_ID, "");
                bundle.putString(KEY_ACCOUNT_NAME, "");
                // Set explicitly to 0 so the click handler can read it even for entries no server
                // list matches.
                bundle.putInt(KEY_IS_CLOUD_DEVICE, 0);
                mRegisterDevices.add(bundle);
            }
            // Continues the chain on the same background thread; the UI is only touched at its
            // end.
            getMyDeviceList();
        } catch ( Exception e) {
            LogUtil.d("A12 SmartLockService.readOwnerList failed.");
            // Any failure of the read or later chain steps that escapes to here is reported on the
            // main thread. A missing private key goes to PrivateKeyExceptionHandle; anything else
            // closes the screen through the lock failure alert.
            mHandler.post(() -> {
                if(e instanceof SmartLockPrivateKeyNullException) {
                    PrivateKeyExceptionHandle check = new PrivateKeyExceptionHandle(
                            mDuComm,
                            OwnerRegistrationDeleteActivity.this,
                            getSupportFragmentManager(),
                            mHandler);
                    check.handleWithException(e);
                } else {
                    showFailAlertCloseRu();
                }
            });
        }
    }

    /**
     * Replaces each entry whose ID appears in the signed-in account's server device list with one
     * carrying that device's name, this account's ID and its locally stored name. A nonzero status
     * leaves the entries untouched and the chain still continues.
     */
    private void getMyDeviceList() {
        try {
            JSONObject json = mDuComm.getDeviceList();
            // A response without status_code counts as -1, so it is treated like an error status
            // and skipped.
            int status = json.optInt("status_code", -1);
            if (status != 0) {
                // nop
            } else {
                JSONArray devicelist = json.optJSONArray("device_list");
                int i;
                for (i = 0; i < devicelist.length(); i++) {
                    String deviceId = devicelist.optJSONObject(i).optString("device_id", null);
                    String deviceName = devicelist.optJSONObject(i).optString("device_name", "");
                    int isCloudDevice = devicelist.optJSONObject(i).optInt("is_cloud_device", 0);
                    int j;
                    for (j = 0; j < mRegisterDevices.size(); j++) {
                        // Only the first entry with this ID is replaced; the break also means the
                        // index shift from remove/add cannot skip anything.
                        if (deviceId != null && deviceId.equals(mRegisterDevices.get(j).getString(KEY_DEVICE_ID))) {
                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_DEVICE_ID, deviceId);
                            if (isCloudDevice == 1) {
                                // Cloud devices get the fixed name string_663 in place of the
                                // server-supplied name.
                                deviceName = getString(R.string.string_663);
                            }
                            bundle.putString(KEY_DEVICE_NAME, deviceName);
                            bundle.putString(KEY_ACCOUNT_ID, mDuComm.getAccountID());
                            bundle.putString(KEY_ACCOUNT_NAME, fetchAccountName(mDuComm.getAccountID()));
                            bundle.putInt(KEY_IS_CLOUD_DEVICE, isCloudDevice);
                            // The replacement goes to the end. For example, with [A, B, C] and a
                            // server device B, the list becomes [A, C, B'].
                            mRegisterDevices.remove(j);
                            mRegisterDevices.add(bundle);
                            break;
                        }
                    }
                }
            }

            getOwnerListDu();
        } catch (Exception e) {
            mHandler.post(() -> {
                showFailAlertCloseDu();
            });
        }
    }

    /**
     * Collects the lock's owner accounts from the server into mOwnerInfos, so getOtherDeviceList
     * can attach each account to its devices.
     */
    private void getOwnerListDu() {
        try {
            mOwnerInfos = new ArrayList<Bundle>();
            JSONObject json = mDuComm.getOwnerInfo( this.mSmartLockID );
            int status = json.optInt("status_code", -1);
            if (status != 0) {
                // nop
            } else {
                JSONArray deviceList = json.optJSONArray("owner_list");
                int i;
                for (i = 0; i < deviceList.length(); i++) {
                    String accountId = deviceList.optJSONObject(i).optString("account_id", null);
                    String accountName = deviceList.optJSONObject(i).optString("account_name", null);
                    // Entries missing either the ID or the name are dropped, and the signed-in
                    // account is skipped because getMyDeviceList already covered its devices.
                    if (accountId != null && accountName != null) {
                        if (!accountId.equals(mDuComm.getAccountID())) {
                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_ACCOUNT_ID, accountId);
                            bundle.putString(KEY_ACCOUNT_NAME, accountName);
                            mOwnerInfos.add(bundle);
                        }
                    }
                }
            }

            // Starts the per-owner recursion; with no other owners it goes straight to the final
            // reorder and loadUi.
            getOtherDeviceList(0);
        } catch (Exception e) {
            mHandler.post(() ->{
                showFailAlertCloseDu();
            });
        }
    }

    /**
     * Handles one owner account per call and recurses with the next index, so depth is the owner
     * count plus one; the call past the last index finishes the list and hands it to the UI.
     */
    private void getOtherDeviceList(int ownerIdx) {
        if(ownerIdx >= mOwnerInfos.size()) {
            int i = 0;
            int movedCount = 0;
            // Stable move of entries still named string_572 to the end; the bound shrinks by
            // movedCount so moved entries are not re-examined. Trace: [X*, Y, Z*] becomes [Y, Z*,
            // X*], then [Y, X*, Z*], and the loop stops with i=1 and bound 1.
            while(i < mRegisterDevices.size() - movedCount) {
                if(getString(R.string.string_572).equals(mRegisterDevices.get(i).getString(KEY_DEVICE_NAME))) {
                    Bundle bundle = mRegisterDevices.get(i);
                    mRegisterDevices.remove(i);
                    mRegisterDevices.add(bundle);
                    movedCount++;
                }else{
                    i++;
                }
            }

            // The list is complete here; view work must happen on the main thread, so dismissal
            // and loadUi are posted.
            mHandler.post(() -> {
                mProgress.dismissAllowingStateLoss();
                loadUi();
            });
            return;
        }

        try {
            // Asks the server for this owner's devices on this lock; matched entries are rebuilt
            // the same way as in getMyDeviceList, but with the owner's account ID and name.
            JSONObject json = mDuComm.getDeviceListOthers(mSmartLockID, mOwnerInfos.get(ownerIdx).getString(KEY_ACCOUNT_ID));
            int status = json.optInt("status_code", -1);
            if (status != 0) {
                // nop
            } else {
                JSONArray deviceList = json.optJSONArray("device_list");
                int i;
                for (i = 0; i < deviceList.length(); i++) {
                    String deviceId = deviceList.optJSONObject(i).optString("device_id", null);
                    String deviceName = deviceList.optJSONObject(i).optString("device_name", "");
                    int isCloudDevice = deviceList.optJSONObject(i).optInt("is_cloud_device", 0);
                    int j;
                    for (j = 0; j < mRegisterDevices.size(); j++) {
                        if (deviceId != null && deviceId.equals(mRegisterDevices.get(j).getString(KEY_DEVICE_ID))) {
                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_DEVICE_ID, deviceId);
                            if(isCloudDevice == 1) {
                                deviceName = getString(R.string.string_663);
                            }
                            bundle.putString(KEY_DEVICE_NAME, deviceName);
                            bundle.putString(KEY_ACCOUNT_ID, mOwnerInfos.get(ownerIdx).getString(KEY_ACCOUNT_ID));
                            bundle.putString(KEY_ACCOUNT_NAME, mOwnerInfos.get(ownerIdx).getString(KEY_ACCOUNT_NAME));
                            bundle.putInt(KEY_IS_CLOUD_DEVICE, isCloudDevice);
                            mRegisterDevices.remove(j);
                            mRegisterDevices.add(bundle);
                            break;
                        }
                    }
                }
            }

            // Recursion happens only after a successful call, so one failed owner request stops
            // the chain and loadUi never runs.
            getOtherDeviceList(ownerIdx + 1);
        } catch (Exception e) {
            // Posted because this runs on a background thread; the alert closes the screen.
            mHandler.post(() -> {
                showFailAlertCloseDu();
            });
        }
    }

    /**
     * load the register device list
     */
    private void loadUi() {
        // Runs on the main thread; builds adapter rows and the parallel JSON list in one pass so
        // their indexes match.
        try {
            mAdapterOwner = new DeviceListAdapter(this, R.layout.device_listitem);
            int i;
            for(i = 0; i < mRegisterDevices.size(); i++) {
                Bundle bundle = mRegisterDevices.get(i);

                String deviceName = bundle.getString(KEY_DEVICE_NAME);
                // The current phone's own entry gets the string_429 suffix; IDs are compared
                // ignoring case.
                if (mDuComm.getDeviceID().toString().equalsIgnoreCase(bundle.getString(KEY_DEVICE_ID))) {
                    deviceName += " (" + getString(R.string.string_429) + ")";
                }
                // The subtitle formats the account name into string_573; entries never matched to
                // an account show an empty name there.
                mAdapterOwner.add(new DeviceListItem(deviceName,
                        String.format(getString(R.string.string_573), bundle.getString(KEY_ACCOUNT_NAME)),
                        R.drawable.device_phone));

                // The suffixed display name is stored too, so the delete confirmation shows the
                // same text as the row.
                JSONObject json = new JSONObject();
                json.put(KEY_DEVICE_ID, bundle.getString(KEY_DEVICE_ID));
                json.put(KEY_DEVICE_NAME, deviceName);
                json.put(KEY_ACCOUNT_ID, bundle.getString(KEY_ACCOUNT_ID));
                mDisplayRegisterDeviceList.add(json);
            }
            mListViewOwner.setAdapter(mAdapterOwner);
            mProgress.dismissAllowingStateLoss();
        } catch (JSONException e) {
            mProgress.dismissAllowingStateLoss();
            e.printStackTrace();
        }

    }

    /**
     * delete device
     */
    private void deleteDevice(int position) {
        // Asks for confirmation; the work only starts from the positive button.
        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
        alertDlgBuilder.setTitle(R.string.string_424);
        try {
            // getString throws when the entry has no name, in which case the unformatted message
            // is used.
            alertDlgBuilder.setMessage(String.format(getString(R.string.string_576), mDisplayRegisterDeviceList.get(position).getString(KEY_DEVICE_NAME)));
        } catch (JSONException e) {
            alertDlgBuilder.setMessage(getString(R.string.string_576));
        }
        alertDlgBuilder.setCancelable(true);
        alertDlgBuilder.setPositiveButton(R.string.string_398, (dialog, which) -> {
            // Replaces mProgress with a new spinner; every completion or failure path dismisses
            // whichever mProgress is current.
            mProgress = CustomProgressDialog.newInstance(R.string.string_161);
            mProgress.show(getSupportFragmentManager(), null);
            if (mIsOwnerRegistration) {
                // Registration mode skips the lock and only updates the server and local data.
                AsyncTask.execute(() -> {
                    JSONObject ownerObject = mDisplayRegisterDeviceList.get(position);
                    int account_cnt = 0;
                    int i;
                    for (i = 0; i < mRegisterDevices.size(); i++) {
                        // Counts entries sharing the account ID. For example, an account with two
                        // devices gives 2, so only local cleanup runs; its last device gives 1,
                        // and the account is removed from the lock on the server. Unmatched
                        // entries all share "" and are counted together.
                        if (ownerObject.optString(KEY_ACCOUNT_ID).equals(mRegisterDevices.get(i).getString(KEY_ACCOUNT_ID))) {
                            account_cnt++;
                        }
                    }
                    if (account_cnt > 1) {
                        /* Not delete account (other deviceid)*/
                        completeOwnerDeletion(ownerObject, false);
                    } else {
                        /* The deviceid exists only on this account.  */
                        deleteOwnerDu(ownerObject, ownerObject.optString(KEY_ACCOUNT_ID));
                    }
                });
            } else {
                // Normal mode removes the device from the lock itself before any server or local
                // change.
                AsyncTask.execute(() -> {
                    JSONObject ownerObject = mDisplayRegisterDeviceList.get(position);
                    deleteOwnerRu(ownerObject);
                });
            }
        });
        alertDlgBuilder.setNegativeButton(R.string.string_2, null);
        alertDlgBuilder.show();

    }

    // Remove Owner (Other: Ru)
    private void deleteOwnerRu(JSONObject ownerObject) {
        // Checks that the API endpoint is reachable before touching the lock; if not, nothing is
        // removed and the lock failure alert closes the screen.
        boolean isConnectHost = mDuComm.isConnectionAvailable(Constants.getApiEndpoint());
        if (!isConnectHost) {
            mHandler.post(() -> {
                showFailAlertCloseRu();
            });
        } else {
            try {
                // The display entry's device ID must parse as a UUID; a malformed value throws and
                // is handled by the catch below.
                UUID ownerId = UUID.fromString(ownerObject.optString(KEY_DEVICE_ID));
                // Blocking lock operation; it must succeed before the server or local cleanup
                // below is attempted.
                SmartLockService.removeOwner(this,
                        mSmartLock,
                        mDuComm.getRSAPrivateKey(),
                        mDuComm.getMQPrivateKey(),
                        mDuComm.getOAEPPrivateKey(),
                        mEKey,
                        mGuestSecret,
                        ownerId);
                // Same account count as the registration path: keep the server owner account while
                // it still has other devices listed.
                int account_cnt = 0;
                int i;
                for (i = 0; i < mRegisterDevices.size(); i++) {
                    if (ownerObject.optString(KEY_ACCOUNT_ID).equals(mRegisterDevices.get(i).getString(KEY_ACCOUNT_ID))) {
                        account_cnt++;
                    }
                }
                if (account_cnt > 1) {
                    /* Not delete account (other deviceid)*/
                    completeOwnerDeletion(ownerObject, false);
                } else {
                    /* The deviceid exists only on this account.  */
                    deleteOwnerDu(ownerObject, ownerObject.optString(KEY_ACCOUNT_ID));
                }
            } catch (Exception e) {
                LogUtil.e("A12 SmartLockService.removeOwner failed.");
                // Reported on the main thread. The private-key case dismisses the spinner itself
                // before handing off; the other case goes through showFailAlertCloseRu, which
                // dismisses it.
                mHandler.post(() -> {
                    if(e instanceof SmartLockPrivateKeyNullException) {
                        mProgress.dismissAllowingStateLoss();
                        PrivateKeyExceptionHandle check = new PrivateKeyExceptionHandle(
                                mDuComm,
                                OwnerRegistrationDeleteActivity.this,
                                getSupportFragmentManager(),
                                mHandler);
                        check.handleWithException(e);
                    } else {
                        showFailAlertCloseRu();
                    }
                });
            }
        }
    }

    // Remove Owner (Du)
    private void deleteOwnerDu(JSONObject ownerObject, String accountID) {
        // Removes the whole account from the lock's owners on the server, then runs local cleanup
        // with lock data deletion allowed.
        try {
            // An empty ID means no server device matched this entry, so there is no account to
            // remove; only local cleanup runs, and lock data is kept.
            if (accountID.isEmpty()) {
                completeOwnerDeletion(ownerObject, false);
            } else {
                JSONObject json = mDuComm.deleteOwner(mSmartLockID, accountID);
                int status = json.optInt("status_code", -1);
                if (status != 0) {
                    LogUtil.e("OwnerRegistrationDeleteActivity: Du deleteOwner status code :" + status);
                    // A nonzero status is turned into an exception so it reaches the same failure
                    // alert as a network error.
                    throw new Exception();
                } else {
                    completeOwnerDeletion(ownerObject, true);
                }
            }
        } catch (Exception e) {
            LogUtil.e("OwnerRegistrationDeleteActivity: Du deleteOwner");
            mHandler.post(() -> {
                showFailAlertCloseDu();
            });
        }
    }

    /**
     * Runs on a background thread after the lock and server steps: invalidates eKey groups tied to
     * the device, deletes its local Devices rows, and reports the result on the main thread.
     */
    private void completeOwnerDeletion(JSONObject ownerObject, boolean isDeleteLock) {
        if (ownerObject != null) {
            String deviceId = ownerObject.optString(KEY_DEVICE_ID);

            // Done before the local delete; its failures are swallowed, so the remaining cleanup
            // always continues.
            invalidEkeyGroup(deviceId);

            String selection = "DeviceID = ?";
            String[] selectionArgs = {deviceId};
            getContentResolver().delete(SmartLockContract.Devices.CONTENT_URI, selection, selectionArgs);

            // Deleting this phone's own registration also clears the pairing link and, when
            // allowed, the local lock data, then returns to the home screen.
            if (deviceId.equalsIgnoreCase(mDuComm.getDeviceID().toString())) {
                // remove the pairing configuration of the pair lock
                disablePairLockSetting(mSmartLockID);

                // remove a smartlock related database
                if (isDeleteLock) {
                    String selectionSmartLock = "SmartLockID = ?";
                    String[] selectionArgsSmartLock = {mSmartLockID.toString()};
                    getContentResolver().delete(SmartLockContract.SmartLocks.CONTENT_URI, selectionSmartLock, selectionArgsSmartLock);

                    String selectionSmartLockOwner = "SmartLockID = ? AND OwnerAccountID = ?";
                    String[] selectionArgsSmartLockOwner = {mSmartLockID.toString(), mDuComm.getAccountID()};
                    // Only this account's owner row is removed; other owners' rows for the lock
                    // stay.
                    getContentResolver().delete(SmartLockContract.SmartLockOwners.CONTENT_URI, selectionSmartLockOwner, selectionArgsSmartLockOwner);

                    String selectionLog = "LockID = ?";
                    String[] selectionArgsLog = {mSmartLockID.toString()};
                    getContentResolver().delete(SmartLockContract.Logs.CONTENT_URI, selectionLog, selectionArgsLog);

                    String selectionSmartEntry = "SmartLockID = ?";
                    String[] selectionArgsSmartEntry = {mSmartLockID.toString()};
                    getContentResolver().delete(SmartLockContract.SmartEntry.CONTENT_URI, selectionSmartEntry, selectionArgsSmartEntry);
                }

                // Posted because dialogs must be built on the main thread.
                mHandler.post(() -> {
                    showCompleteAlertCloseOwner();
                });

            } else {
                mHandler.post(() -> {
                    showCompleteAlertClose(deviceId);
                });
            }

        } else {
            // A null object gives the generic completion dialog with no device ID.
            mHandler.post(() -> {
                showCompleteAlertClose(null);
            });
        }
    }

    /**
     * Looks up the lock's paired partner and clears the link on both rows; nothing happens when no
     * partner is recorded.
     */
    private void disablePairLockSetting(UUID deviceSmartLockId) {
        UUID pairingSmartLockId = getPairingSmartLockID(deviceSmartLockId);
        if (pairingSmartLockId != null) {
            updatePairingSmartLockID(deviceSmartLockId, pairingSmartLockId);
        }
    }

    private void updatePairingSmartLockID(UUID smartLockId, UUID pairingSmartLockId) {
        ContentValues contentValues = new ContentValues();
        // Updates both the lock and its partner so neither row still points at the other.
        String selection = "SmartLockID = ? or SmartLockID = ?";
        String[] selectionArgs = {smartLockId.toString(), pairingSmartLockId.toString()};
        contentValues.put("PairingSmartLockID", (String) null);
        getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, contentValues, selection, selectionArgs);
    }

    /**
     * Returns the PairingSmartLockID of the lock's first row, or null when there is no row or the
     * column is null; malformed text makes UUID.fromString throw.
     */
    UUID getPairingSmartLockID(UUID smartLockId) {
        UUID pairingSmartLockID = null;
        String[] projection = {
                "PairingSmartLockID"};
        String selection = "SmartLockID = ?";
        String[] selectionArgs = {smartLockId.toString()};
        Cursor cursor = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(0);
                    if (id != null) {
                        pairingSmartLockID =  UUID.fromString(id);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return pairingSmartLockID;
    }

    /**
     * Scans every eKey group of this lock and marks, through editEkeyGroup, each group holding an
     * eKey tied to the deleted device. Each group stops at its first match, and any exception
     * quietly ends the scan.
     */
    private void invalidEkeyGroup(String deviceId) {
        try {
            JSONObject json = mDuComm.getEkeyGroupList(mSmartLockID, 1);
            int status = json.optInt("status_code", -1);

            if (status != 0) {
                // nop
            } else {
                JSONArray ekeyGroupList = json.optJSONArray("ekey_group_list");
                if (ekeyGroupList != null) {
                    int ekeyGroupCount = ekeyGroupList.length();
                    for (int i = 0; i < ekeyGroupCount; i++) {
                        JSONObject ekeyGroup = ekeyGroupList.optJSONObject(i);

                        if (ekeyGroup != null) {
                            String ekeyGroupId = ekeyGroup.optString("ekey_group_id");

                            JSONObject ekeyListResponse = mDuComm.getEkeyList(ekeyGroupId);
                            int ekeyListStatus = ekeyListResponse.optInt("status_code", -1);

                            if (ekeyListStatus != 0) {
                                // nop
                            } else {
                                JSONArray ekeyList = ekeyListResponse.optJSONArray("ekey_list");
                                if (ekeyList != null) {
                                    int ekeyCount = ekeyList.length();
                                    for (int j = 0; j < ekeyCount; j++) {
                                        JSONObject ekey = ekeyList.optJSONObject(j);
                                        if (ekey != null) {
                                            String guestDeviceId = ekey.optString("device_id");
                                            // isNull is checked first because optString turns a
                                            // JSON null into the text "null", which would then be
                                            // fed to the Base64 decoder.
                                            EKey ekey_decode = decodeEKey(ekey.isNull("ekey") ? null : ekey.optString("ekey"));
                                            if (ekey_decode != null) {
                                                // A decoded eKey is matched by its issuer device;
                                                // the entry's device_id is used only when no eKey
                                                // could be decoded.
                                                if (deviceId.equalsIgnoreCase(ekey_decode.getIssuerDeviceID().toString())) {
                                                    editEkeyGroup(ekeyGroupId);
                                                    break;
                                                }

                                            } else{
                                                if (deviceId.equalsIgnoreCase(guestDeviceId)) {
                                                    editEkeyGroup(ekeyGroupId);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // nop
        }
    }

    /**
     * Turns a Base64 (no line wrapping) eKey string into an EKey; null input gives null, and
     * malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    static EKey decodeEKey(String ekeyString) {
        EKey ekey = null;
        if (ekeyString != null) {
            byte[] data = Base64.decode(ekeyString, Base64.NO_WRAP);
            ekey = EKey.decode(data);
        }
        return ekey;
    }

    /**
     * Sends the -1 status for the group to the server and, only when it answers with status 0,
     * writes -1 to the local member rows and the group row; failures are logged and otherwise
     * ignored.
     */
    private void editEkeyGroup(String ekeyGroupId) {
        try {
            JSONObject json = mDuComm.editEkeyGroupInfo(ekeyGroupId, -1);
            int status = json.optInt("status_code", -1);

            if (status != 0) {
                LogUtil.e("OwnerRegistrationDeleteActivity: Du editEkeyGroupInfo status code :" + status);
                throw new Exception();
            } else {
                ContentValues valuesEkeyGroupMember = new ContentValues();
                valuesEkeyGroupMember.put("EKeyStatus", Integer.valueOf(-1));
                String selectionEkeyGroupMember = "EKeyGroupID = ?";
                String[] selectionArgsEkeyGroupMember = {ekeyGroupId};
                // Every member of the group is updated, not just the deleted device's eKey.
                getContentResolver().update(
                        SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                        valuesEkeyGroupMember,
                        selectionEkeyGroupMember,
                        selectionArgsEkeyGroupMember);

                ContentValues valuesEKeyGroup = new ContentValues();
                valuesEKeyGroup.put("EKeyGroupStatus", Integer.valueOf(-1));
                String selectionEKeyGroup = "EKeyGroupID = ?";
                String[] selectionArgsEKeyGroup = {ekeyGroupId};
                getContentResolver().update(
                        SmartLockContract.EKeyGroups.CONTENT_URI,
                        valuesEKeyGroup,
                        selectionEKeyGroup,
                        selectionArgsEKeyGroup);
            }
        } catch (Exception e) {
            LogUtil.e("OwnerRegistrationDeleteActivity: Du editEkeyGroupInfo");
        }
    }

    private void showCompleteAlertClose(final String deviceId) {
        // Called on the main thread after a delete that did not remove this phone's own
        // registration.
        mProgress.dismissAllowingStateLoss();
        int message = R.string.string_463;

        if(mIsOwnerRegistration) {
            message = R.string.string_575;
            Intent intentResult = new Intent();
            // In registration mode the caller receives the deleted device's ID parsed as a UUID;
            // the result is set before finish so it is delivered.
            intentResult.putExtra(EXTRA_OLD_SMARTLOCK_ID, UUID.fromString(deviceId));
            super.setResult(Activity.RESULT_OK, intentResult);
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.string_398);
        alertBuilder.setMessage(message);
        // Not cancelable, so the only way out is OK, which closes the screen.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.string_1, (dialog, which) -> {
            finish();
        });
        alertBuilder.show();
    }

    /**
     * Used after this phone removed its own registration; OK starts HomeActivity with CLEAR_TOP
     * and finishAffinity closes every activity of this task below it.
     */
    final void showCompleteAlertCloseOwner() {
        mProgress.dismissAllowingStateLoss();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.string_398);
        alertBuilder.setMessage(R.string.string_463);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.string_1, (dialog, which) -> {
            Intent intent = new Intent(OwnerRegistrationDeleteActivity.this.getApplication(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finishAffinity();
        });
        alertBuilder.show();
    }

    /**
     * Failure on the lock side (string_229): dismisses the spinner and closes the screen on OK.
     */
    final void showFailAlertCloseRu() {
        mProgress.dismissAllowingStateLoss();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.string_3);
        alertBuilder.setMessage(R.string.string_229);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.string_1, (dialog, which) -> {
            finish();
        });
        alertBuilder.show();
    }

    /**
     * Failure on the server side (string_419); behaves like the lock failure alert except for the
     * message.
     */
    final void showFailAlertCloseDu() {
        mProgress.dismissAllowingStateLoss();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.string_3);
        alertBuilder.setMessage(R.string.string_419);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.string_1, (dialog, which) -> {
            finish();
        });
        alertBuilder.show();
    }
}
