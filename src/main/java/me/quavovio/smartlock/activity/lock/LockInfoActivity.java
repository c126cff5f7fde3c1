package me.quavovio.smartlock.activity.lock;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.view.SlidingTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class LockInfoActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /** Extra for specifying the SmartLock ID */
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    /** Extra for specifying the eKey ID */
    public static final String EXTRA_EKEY_ID = "me.quavovio.smartlock.intent.extra.ekey_id";

    /** Extra for specifying the first displayed tab */
    static String EXTRA_FIRST_TAB = "me.quavovio.smartlock.intent.extra.first_tab";

    /** Tab ID for lock history */
    static final int TAB_HISTORY = 0;

    /** Tab ID for key list */
    static final int TAB_KEY = 1;

    /** Tab ID for member list */
    static final int TAB_MEMBER = 2;

    /** Code for setting lock */
    private static final int REQUEST_CODE_SETTING_LOCK = 1;

    /** DuCommunicator instance */
    DuCommunicator mDuComm;

    /** The ID of the Smart Lock */
    UUID mSmartLockID;

    /** The ID of the Smart Lock eKey */
    UUID mEKeyID;

    /** ViewPager instance */
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a2);
        mDuComm = ((SmartLockApp) getApplication()).getDuCommunicator();

        // The key list is the default tab. It is used both when there is no intent and when the
        // extra is absent.
        int firstTab = TAB_KEY;

        // Prepare the intent
        final Intent intent = getIntent();
        if (intent != null) {
            mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
            mEKeyID = (UUID) intent.getSerializableExtra(EXTRA_EKEY_ID);
            firstTab = intent.getIntExtra(EXTRA_FIRST_TAB, TAB_KEY);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.first_8);

        findViewById(R.id.toolbar_button_settings_a2).setOnClickListener(v -> {
            final Intent i = new Intent(LockInfoActivity.this, SettingLockActivity.class);
            i.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
            i.putExtra(EXTRA_EKEY_ID, mEKeyID);
            startActivityForResult(i, REQUEST_CODE_SETTING_LOCK);
        });
        final SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.account_viewpager);
        mViewPager.setAdapter(pagerAdapter);

        final SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The underline is updated only on a page change. It is not drawn for the first
                // tab unless the initial setCurrentItem call counts as a change.
                onChangedTabPage(position);
            }
        });

        final FrameLayout historyTabLayout = (FrameLayout) findViewById(R.id.button_history_tab_a2);
        historyTabLayout.setOnClickListener(v -> onClickedTab(TAB_HISTORY));
        final FrameLayout keyTabLayout = (FrameLayout) findViewById(R.id.button_key_tab_a2);
        keyTabLayout.setOnClickListener(v -> onClickedTab(TAB_KEY));

        final FrameLayout memberTabLayout = (FrameLayout) findViewById(R.id.button_member_tab_a2);
        memberTabLayout.setOnClickListener(v -> onClickedTab(TAB_MEMBER));

        // Switch to the first tab
        mViewPager.setCurrentItem(firstTab);

        // The server sync runs off the UI thread, and every exception it throws is dropped here. A
        // failed sync leaves the local db as it was, with nothing shown to the user. The loader
        // below is started without waiting for this task to finish.
        AsyncTask.execute(() -> {
            // Synchronize the Smart Lock db data
            try {
                // mSmartLockID may still be null if the launching intent had no extra. It is
                // passed to the server call as is.
                updateEKeyGroups(mSmartLockID);
            } catch (Exception unused) {
            }
        });

        // Start the loader for SmartLock
        getSupportLoaderManager().initLoader(0, null, this);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            AbstractBaseFragment fragment = null;
            // Adding one to the position maps pager pages 0, 1 and 2 onto cases 1, 2 and 3. That
            // order must stay in line with TAB_HISTORY, TAB_KEY, TAB_MEMBER and with the underline
            // array in onChangedTabPage. Any other position falls through and returns null.
            switch (position + 1) {
                case 1:
                    fragment = LockLogHistoryFragment.newInstance(mSmartLockID);
                    break;
                case 2:
                    fragment = LockKeyFragment.newInstance(mSmartLockID);
                    break;
                case 3:
                    fragment = LockMemberFragment.newInstance(mSmartLockID);
                    break;
            }
            return fragment;
        }
    }

    /**
     * Check if the specified account information exists.
     * 
     * @param accountID Account ID
     * @return Return true if it exists
     */
    private boolean existsAccount(final String accountID) {
        boolean isExist = false;

        final String[] projection = {"AccountName"};
        final String where = "AccountID = ?";
        final String[] selectionArgs = {accountID};
        final Cursor cur = getContentResolver().query(SmartLockContract.Accounts.CONTENT_URI,
                projection, where, selectionArgs, null);
        if (cur == null) {
            return false;
        }

        try {
            if (cur.moveToFirst()) {
                isExist = true;
            }
        } finally {
            cur.close();
        }

        return isExist;
    }

    /**
     * Check if the specified eKey group information exists.
     * 
     * @param eKeyGroupID eKey group ID
     * @return Return true if it exists
     */
    private boolean existsEKeyGroup(final String eKeyGroupID) {
        boolean isExist = false;

        final String[] projection = {"EKeyGroupName"};
        final String where = "EKeyGroupID = ?";
        final String[] selectionArgs = {eKeyGroupID};
        final Cursor cur = getContentResolver().query(SmartLockContract.EKeyGroups.CONTENT_URI,
                projection, where, selectionArgs, null);
        if (cur == null) {
            return false;
        }

        try {
            if (cur.moveToFirst()) {
                isExist = true;
            }
        } finally {
            cur.close();
        }

        return isExist;
    }

    /**
     * Check if the specified device information exists.
     * 
     * @param deviceID Device ID
     * @return Return true if it exists
     */
    private boolean existsDevice(final String deviceID) {
        boolean isExist = false;

        final String[] projection = {"DeviceName"};
        final String where = "DeviceID = ?";
        final String[] selectionArgs = {deviceID};
        final Cursor cur = getContentResolver().query(SmartLockContract.Devices.CONTENT_URI,
                projection, where, selectionArgs, null);
        if (cur == null) {
            return false;
        }

        try {
            if (cur.moveToFirst()) {
                isExist = true;
            }
        } finally {
            cur.close();
        }

        return isExist;
    }

    /**
     * Check if the specified eKey information exists.
     * 
     * @param eKeyDBID DB ID of eKey
     * @return Return true if it exists
     */
    private boolean existsEKey(final String eKeyDBID) {
        boolean isExist = false;

        final String[] projection = {"EKeyStatus"};
        final String where = "EKeyDBID = ?";
        final String[] selectionArgs = {eKeyDBID};
        final Cursor cur = getContentResolver().query(SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                projection, where, selectionArgs, null);
        if (cur == null) {
            return false;
        }

        try {
            if (cur.moveToFirst()) {
                isExist = true;
            }
        } finally {
            cur.close();
        }

        return isExist;
    }

    /**
     * Check if the account icon retrieval is required.
     * 
     * @param accountId Account ID
     * @param imageUrl Account icon URL
     * @return Return false if the stored image matches the given URL
     */
    private boolean isNeedGetAccountImageData(final String accountId, final String imageUrl) {
        String[] projection = {"AccountImageURL", "AccountImageData"};
        final String where = "AccountID = ?";
        final String[] selectionArgs = {accountId};
        final Cursor cur = getContentResolver().query(SmartLockContract.Accounts.CONTENT_URI,
                projection, where, selectionArgs, null);
        // A null cursor is treated as a missing image, so the caller fetches it again.
        if (cur == null) {
            return true;
        }

        try {
            if (cur.moveToFirst()) {
                String dbImageUrl = cur.getString(0);
                byte[] dbImageData = cur.getBlob(1);

                // The stored image is reused only when a blob exists and the stored URL equals the
                // new one exactly. A URL that matches but has no blob still triggers a download.
                if (dbImageData != null && dbImageUrl != null && dbImageUrl.equals(imageUrl)) {
                    return false;
                }
            }
        } finally {
            cur.close();
        }

        return true;
    }

    /**
     * Decode the RSA Public Key.
     * 
     * @param data Retrieved RSA public key
     * @return RSA Public Key, or null if it cannot be decoded
     */
    private static byte[] rsaPublicKeyToBytes(final String data) {
        if (data == null) {
            return null;
        }

        try {
            // Only the PEM header and footer lines, with their optional CR/LF, are removed before
            // Base64 decoding. Any other surrounding text makes decoding fail and yields null.
            String key =
                    data.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");
            return Base64.decode(key, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decode the MessageQ public key.
     * 
     * @param data MessageQ public keys retrieved
     * @return MessageQ public key, or null if it cannot be decoded
     */
    private static byte[] mqPublicKeyToBytes(final String data) {
        if (data == null) {
            return null;
        }

        try {
            return Base64.decode(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decode the eKey data.
     * 
     * @param data eKey data retrieved
     * @return eKey, or null if no data is given
     */
    private static EKey decodeEKey(final String data) {
        if (data == null) {
            return null;
        }

        // Unlike the key helpers, this has no catch. Malformed Base64 or eKey data throws to the
        // caller and ends the whole sync.
        return EKey.decode(Base64.decode(data, Base64.NO_WRAP));
    }

    /**
     * Decode the auxiliary data for eKey.
     * 
     * @param data auxiliary data for eKey
     * @return eKey secret, or null if no data is given
     */
    private static EKeySecret decodeEKeySecret(final String data) {
        if (data == null) {
            return null;
        }

        // Malformed data here also throws rather than returning null.
        return EKeySecret.decode(Base64.decode(data, Base64.NO_WRAP));
    }

    /**
     * Parse a timestamp.
     * 
     * @param format Date format
     * @param date Date data
     * @return Time in milliseconds, or null if it cannot be parsed
     */
    private static Long decodeTime(final DateFormat format, final String date) {
        // The result stays null when the date is null or cannot be parsed. The db column then
        // receives null instead of a time.
        Long value = null;

        try {
            if (date != null) {
                Date dt = format.parse(date);
                value = dt.getTime();
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Update eKeyGroup and eKeyGroupMember in the db.
     * 
     * @param lockID Smart Lock ID
     * @return Return 0 if the update was successful.
     * @throws Exception 
     */
    private int updateEKeyGroups(final UUID lockID) throws Exception {
        // Retrieve eKeyGroupList
        JSONObject eKeyGroupListResponse = mDuComm.getEkeyGroupList(lockID, 1);
        // A response without status_code counts as -1, which is a failure.
        int statusCode = eKeyGroupListResponse.optInt("status_code", -1);
        // Only status 0 is processed. Any other code is returned to the caller unchanged.
        if (statusCode == 0) { // Succeeded
            // Retrieve eKeyGroupList
            JSONArray eKeyGroupList = eKeyGroupListResponse.optJSONArray("ekey_group_list");
            if (eKeyGroupList == null) {
                // A successful response without a group list is reported as -1, the same value as
                // a missing status code.
                return -1;
            }

            ArrayList<String> accountIdList = new ArrayList<String>();

            // eKeyGroupList
            int totalSizeEKeyGroup = eKeyGroupList.length();
            for (int i = 0; i < totalSizeEKeyGroup; i++) {
                JSONObject eKeyGroupJSON = eKeyGroupList.optJSONObject(i);
                // Entries that are not JSON objects are skipped, and the remaining groups are
                // still processed.
                if (eKeyGroupJSON == null) {
                    continue;
                }

                // eKeyGroup
                ContentValues eKeyGroupTable = new ContentValues();

                // eKeyGroupID
                String eKeyGroupID = eKeyGroupJSON.optString("ekey_group_id");

                // LockID
                String eKeyGroupLockID = eKeyGroupJSON.optString("lock_id");

                // AccountID (= OwnerAccountID)
                String eKeyGroupAccountID = eKeyGroupJSON.optString("account_id");

                // eKeyGroupName
                String eKeyGroupName = eKeyGroupJSON.optString("ekey_group_name");

                // Description
                String description = eKeyGroupJSON.isNull("description") ? null
                        : eKeyGroupJSON.optString("description");

                // TermOfValidity
                byte[] termOfValidity = eKeyGroupJSON.isNull("term_of_validity") ? null : Base64
                        .decode(eKeyGroupJSON.optString("term_of_validity"), Base64.NO_WRAP);

                // GuestLockNotification
                int guestLockNotification = eKeyGroupJSON.optInt("guest_lock_notification");

                // OfflinePermission
                int offlinePermission = eKeyGroupJSON.optInt("offline_permission");

                // AutoApproval
                int autoApproval = eKeyGroupJSON.optInt("auto_approval");

                // UrlCode
                String urlCode = eKeyGroupJSON.optString("ekey_group_url_code");

                // Status
                int status = eKeyGroupJSON.optInt("status");

                // EKeyGroupType
                int eKeyGroupType = eKeyGroupJSON.optInt("ekey_group_type");

                // eKeyGroup init
                eKeyGroupTable.put("EKeyGroupName", eKeyGroupName);
                // A JSON null description is stored as SQL null. A missing key in the optString
                // calls above becomes an empty string instead.
                eKeyGroupTable.put("Description", description);
                // A term of validity that is not valid Base64 throws out of the whole sync, and
                // the groups after it are not updated.
                eKeyGroupTable.put("TermOfValidity", termOfValidity);
                eKeyGroupTable.put("GuestLockNotification",
                        guestLockNotification);
                eKeyGroupTable.put("OfflinePermission",
                        offlinePermission);
                eKeyGroupTable.put("AutoApproval", autoApproval);
                eKeyGroupTable.put("UrlCode", urlCode);
                eKeyGroupTable.put("EKeyGroupStatus", status);
                eKeyGroupTable.put("EKeyGroupType", eKeyGroupType);

                // Check if the EKeyGroup exists
                boolean isExistEKeyGroup = existsEKeyGroup(eKeyGroupID);
                // The ID, lock and owner columns are written only on insert. An update never
                // changes which lock or owner a group belongs to.
                if (!isExistEKeyGroup) { // Add to db if not exists
                    eKeyGroupTable.put("EKeyGroupID", eKeyGroupID);
                    eKeyGroupTable.put("SmartLockID", eKeyGroupLockID);
                    eKeyGroupTable.put("OwnerAccountID",
                            eKeyGroupAccountID);
                    // The existence check and the insert are separate calls. Two syncs running at
                    // the same time can both insert the same group.
                    getContentResolver().insert(SmartLockContract.EKeyGroups.CONTENT_URI,
                            eKeyGroupTable);
                } else { // Update db only
                    getContentResolver().update(
                            SmartLockContract.EKeyGroups.CONTENT_URI,
                            eKeyGroupTable,
                            "EKeyGroupID = ?",
                            new String[] {
                                eKeyGroupID
                            });
                }

                // Mark all members of the eKey Group as deleted if its status is -1
                if (status == -1) {
                    ContentValues eKeyGroupMemberTable = new ContentValues();

                    eKeyGroupMemberTable.put("EKeyStatus", -1);

                    getContentResolver().update(
                            SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                            eKeyGroupMemberTable,
                            "EKeyGroupID = ?",
                            new String[] {
                                eKeyGroupID
                            });
                } else {
                    // Collect the owner account ID
                    accountIdList.add(eKeyGroupAccountID);

                    // Update the eKey information of eKeys belonging to each eKeyGroup
                    updateEKeys(eKeyGroupID);
                }
            }

            // Remove duplicate elements from the account list
            List<String> accountIdListWithoutDup = new ArrayList<String>(new HashSet<String>(
                    accountIdList));

            // Update owner information
            for (String accountId : accountIdListWithoutDup) {
                // Owner information is refreshed only after every group and its eKeys have been
                // written.
                updateAccountInfo(accountId);
            }

            // 0 means the list was processed. It does not mean every nested request succeeded,
            // because failures in updateEKeys and updateAccountInfo are silently skipped when
            // their status is nonzero.
            return 0;
        }

        return statusCode;
    }

    /**
     * Update the account information in the db.
     * 
     * @param ownerAccountID Account ID of the target user
     * @throws Exception 
     */
    private void updateAccountInfo(final String ownerAccountID) throws Exception {
        ContentValues ownerTable = new ContentValues();

        // Retrieve owner information
        JSONObject ownerResponse = mDuComm.getAccountInfo(ownerAccountID);
        int ownerStatusCode = ownerResponse.optInt("status_code", -1);
        // When the status is nonzero, nothing is written and the local account row keeps its old
        // values.
        if (ownerStatusCode == 0) { // Succeeded
            // AccountName
            String accountName = ownerResponse.optString("account_name");

            // EmailAddress
            String emailAddress = ownerResponse.isNull("mail_address") ? null : ownerResponse
                    .optString("mail_address");

            // AccountImageURL
            String accountImageUrl = ownerResponse.isNull("account_image_url") ? null
                    : ownerResponse.optString("account_image_url");

            // FacebookName
            String facebookName = ownerResponse.isNull("facebook_name") ? null : ownerResponse
                    .optString("facebook_name");

            // FacebookLink
            String facebookLink = ownerResponse.isNull("facebook_link") ? null : ownerResponse
                    .optString("facebook_link");

            // MailPublishing
            int mailPublishing = ownerResponse.optInt("mail_is_publishing");

            // FacebookPublishing
            int facebookPublishing = ownerResponse.optInt("facebook_is_publishing");

            // Initialize the owner table
            ownerTable.put("AccountName", accountName);
            // A missing mail address or image URL is stored as null, which clears any previous
            // value on update.
            ownerTable.put("EmailAddress", emailAddress);
            ownerTable.put("AccountImageURL", accountImageUrl);
            ownerTable.put("FacebookName", facebookName);
            ownerTable.put("FacebookLink", facebookLink);
            ownerTable.put("MailPublishing", mailPublishing);
            ownerTable.put("FacebookPublishing", facebookPublishing);

            // Retrieve account image
            if (accountImageUrl != null) {
                // Check if retrieval is required
                boolean isNeedGetAccountImageData = isNeedGetAccountImageData(ownerAccountID,
                        accountImageUrl);
                // A download is skipped when the cached image already belongs to this URL. In that
                // case AccountImageData is left out of the update, so the stored blob stays.
                if (isNeedGetAccountImageData) {
                    // Check the account information and its image url, then retrieve the image
                    Bitmap accountImage = mDuComm.getImage(accountImageUrl);
                    // If the download fails, the new URL is still saved without data. The next
                    // sync then sees a URL with a stale or missing blob and tries again.
                    if (accountImage != null) {
                        // Initialize the image byte object
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 is ignored. The image is
                        // re-encoded no matter what format the server sent.
                        accountImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] accountImageData = baos.toByteArray();

                        // Initialize the image object of the owner account information
                        ownerTable.put("AccountImageData",
                                accountImageData);
                    }
                }
            }

            // Save to db
            boolean isExist = existsAccount(ownerAccountID);
            // The account is inserted only when no row has this ID. The ID column is added only
            // for the insert.
            if (!isExist) { // Add new record
                // Initialize the account ID
                ownerTable.put("AccountID", ownerAccountID);

                // Insert to db
                getContentResolver().insert(SmartLockContract.Accounts.CONTENT_URI, ownerTable);
            } else { // Update the existing record
                getContentResolver().update(
                        SmartLockContract.Accounts.CONTENT_URI,
                        ownerTable,
                        "AccountID = ?",
                        new String[] {
                            ownerAccountID
                        });
            }
        }
    }

    /**
     * Update the eKeys in the db.
     * 
     * @param eKeyGroupID eKey Group ID
     * @throws Exception 
     */
    private void updateEKeys(final String eKeyGroupID) throws Exception {
        // Retrieve the eKey list by using eKey Group ID
        JSONObject eKeyListResponse = mDuComm.getEkeyList(eKeyGroupID);
        int eKeyListStatusCode = eKeyListResponse.optInt("status_code", -1);
        if (eKeyListStatusCode == 0) { // Succeeded
            final ArrayList<String> accountIdList = new ArrayList<String>();

            // eKeyList
            final JSONArray eKeyList = eKeyListResponse.optJSONArray("ekey_list");
            // The list is read without a null check, so a success response missing ekey_list
            // throws here.
            final int totalEKeyListEKeyGroup = eKeyList.length();
            for (int j = 0; j < totalEKeyListEKeyGroup; j++) {
                JSONObject eKeyJSON = eKeyList.optJSONObject(j);
                if (eKeyJSON == null) {
                    continue;
                }

                // AccountID (= guest)
                String accountID = eKeyJSON.optString("account_id");
                // Guest IDs are collected even when the rest of the entry is incomplete. Every
                // listed guest gets an account refresh.
                accountIdList.add(accountID);

                // DeviceID
                String deviceID = eKeyJSON.optString("device_id");

                // Check if the Device exists
                boolean isExistDevice = existsDevice(deviceID);
                // Device keys are written only when the device is first seen. Later syncs never
                // replace the keys of an existing device.
                if (!isExistDevice) { // Add a device
                    // MQ Public Key
                    String mqPKString = eKeyJSON.optString("mq_pk");
                    // An absent mq_pk comes back from optString as an empty string. It is not
                    // null, so it goes through decoding.
                    byte[] mqPK = mqPublicKeyToBytes(mqPKString);

                    // RSA Public Key
                    String rsaPKString = eKeyJSON.optString("rsa_pk");
                    byte[] rsaPK = rsaPublicKeyToBytes(rsaPKString);

                    // OAEP Public Key
                    String oaepPKString = eKeyJSON.optString("oaep_pk");
                    // The OAEP key uses the same PEM stripping as the RSA key.
                    byte[] oaepPK = rsaPublicKeyToBytes(oaepPKString);

                    final ContentValues deviceTable = new ContentValues();
                    deviceTable.put("DeviceID", deviceID);
                    deviceTable.put("AccountID", accountID);
                    deviceTable.put("RSAPublicKey", rsaPK);
                    deviceTable.put("MQPublicKey", mqPK);
                    deviceTable.put("OAEPPublicKey", oaepPK);
                    getContentResolver().insert(SmartLockContract.Devices.CONTENT_URI, deviceTable);
                }

                // eKey
                String eKeyStr = eKeyJSON.isNull("ekey") ? null : eKeyJSON.optString("ekey");

                // Auxiliary data for eKey
                String eKeyAuxStr = eKeyJSON.isNull("ekey_aux") ? null
                        : eKeyJSON.optString("ekey_aux");

                // Initialize eKey
                final EKey eKey = decodeEKey(eKeyStr);
                final EKeySecret eKeyAux = decodeEKeySecret(eKeyAuxStr);

                // Check the validity of eKey and auxiliary data for eKey
                String eKeyID = null;
                // A usable eKey needs both the eKey and its secret. If either is missing, eKeyID
                // stays null and no EKeys row is written.
                if (eKey != null && eKeyAux != null) {
                    eKeyID = eKey.getEKeyID().toString();
                }

                // Add to db
                if (eKeyID != null) {
                    final ContentValues eKeyTable = new ContentValues();
                    eKeyTable.put("EKeyID", eKeyID);
                    eKeyTable.put("SmartLockID", eKey.getSmartLockID()
                            .toString());
                    eKeyTable.put("OwnerDeviceID", eKey.getIssuerDeviceID()
                            .toString());
                    eKeyTable.put("GuestDeviceID", eKey.getIssuedDeviceID()
                            .toString());
                    eKeyTable.put("EKeyData", eKey.getEncoded());
                    eKeyTable.put("GuestSecret", eKeyAux.getEncoded());
                    // This always inserts, whether or not the eKey was stored by an earlier sync.
                    getContentResolver().insert(SmartLockContract.EKeys.CONTENT_URI, eKeyTable);
                }

                // EKeyDBID
                String eKeyDBID = eKeyJSON.optString("ekey_db_id");

                // Status
                int status = eKeyJSON.optInt("status");

                // CreateDate
                String createDate = eKeyJSON.isNull("create_date") ? null : eKeyJSON
                        .optString("create_date");

                // LockDate
                String lockDate = eKeyJSON.isNull("lock_date") ? null : eKeyJSON
                        .optString("lock_date");

                // UnlockDate
                String unlockDate = eKeyJSON.isNull("unlock_date") ? null : eKeyJSON
                        .optString("unlock_date");

                // Date format
                final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                // Initialize the eKeyGroupMember table
                final ContentValues eKeyGroupMemberTable = new ContentValues();
                eKeyGroupMemberTable.put("EKeyStatus", status);
                eKeyGroupMemberTable.put("RequestDate",
                        decodeTime(dateFormat, createDate));
                eKeyGroupMemberTable.put("LockDate",
                        decodeTime(dateFormat, lockDate));
                eKeyGroupMemberTable.put("UnlockDate",
                        decodeTime(dateFormat, unlockDate));
                // A null eKeyID is written as well, which clears the link on an existing member
                // row.
                eKeyGroupMemberTable.put("EKeyID", eKeyID);

                // If eKeyDBID exists, only update the eKey record
                boolean isExistEKey = existsEKey(eKeyDBID);
                // Members are matched by the server's eKey DB ID, not by the eKey ID. The group,
                // DB ID and guest device are set only on insert.
                if (!isExistEKey) { // Add a new record
                    // EKeyDBID
                    eKeyGroupMemberTable.put("EKeyDBID",
                            eKeyDBID);

                    // EKeyGroupID
                    eKeyGroupMemberTable.put("EKeyGroupID",
                            eKeyGroupID);

                    // GuestDeviceID
                    eKeyGroupMemberTable.put("GuestDeviceID",
                            deviceID);

                    // Insert to db
                    getContentResolver().insert(SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                            eKeyGroupMemberTable);
                } else { // Update the existing record only
                    getContentResolver().update(
                            SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                            eKeyGroupMemberTable,
                            "EKeyDBID = ?",
                            new String[] {
                                eKeyDBID
                            });
                }
            }

            // Remove duplicate elements from the account list
            List<String> accountIdListWithoutDup = new ArrayList<String>(new HashSet<String>(
                    accountIdList));

            // Update the account information
            for (String accountId : accountIdListWithoutDup) {
                // Guest accounts are refreshed once per group. A guest who belongs to several
                // groups is fetched once for each of them.
                updateAccountInfo(accountId);
            }
        }
    }

    /**
     * Create a cursor loader for the Smart Lock.
     * 
     * @return Cursor loader
     */
    private CursorLoader createSmartLockCursorLoader() {
        final String[] projection = {"LockName", "LockImageData"};
        final String where = "SmartLockID = ?";
        // A null mSmartLockID throws here when the loader is created.
        final String[] selectionArgs = {
            mSmartLockID.toString()
        };

        return new CursorLoader(this, SmartLockContract.SmartLocks.CONTENT_URI, projection, where,
                selectionArgs, null);
    }

    /**
     * Set the title from the Smart Lock stored in the db.
     * 
     * @param cursor Loaded cursor
     */
    private void fetchSmartLock(final Cursor cursor) {
        // An empty cursor leaves the title unchanged.
        if (cursor.moveToFirst()) {
            // The name of the Smart Lock
            final String lockName = cursor.getString(0);
            if (lockName != null) {
                setTitle(lockName);
            }
        }
    }

    @Override
    public CursorLoader onCreateLoader(final int id, final Bundle args) {
        return createSmartLockCursorLoader();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // This is called again each time the SmartLocks data backing the loader changes, so the
        // title follows renames.
        fetchSmartLock(cursor);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves the same as the back button.
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Operation performed when the selected tab page changes.
     * 
     * @param position Tab position
     */
    private void onChangedTabPage(final int position) {
        final View[] underlineLayouts = new View[] {
                findViewById(R.id.underline_history_tab_a2),
                findViewById(R.id.underline_key_tab_a2), findViewById(R.id.underline_member_tab_a2)
        };

        // The array index is the tab ID, so the underline order must match TAB_HISTORY, TAB_KEY
        // and TAB_MEMBER. Only the selected tab gets the accent color, and the others are cleared.
        for (int index = 0; index < underlineLayouts.length; index++) {
            if (position == index) {
                underlineLayouts[index].setBackgroundColor(getResources().getColor(
                        R.color.common_action_color));
            } else {
                underlineLayouts[index].setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
            }
        }
    }

    /**
     * Operation performed when the user taps the tab button.
     * 
     * @param position Tab position
     */
    private void onClickedTab(final int position) {
        // Pager callbacks update the underline. This method only moves the page.
        mViewPager.setCurrentItem(position);
    }
}
