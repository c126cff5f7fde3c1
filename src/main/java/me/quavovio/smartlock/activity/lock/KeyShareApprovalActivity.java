/*
 * Lets the owner of a smart lock accept, deny or defer a guest's request for a shared electronic
 * key. onCreate reads three IDs from the launching intent and starts three cursor loaders: the
 * lock name, the key group (name, term of validity, owner) and the group member row (guest
 * profile, device ID and three public keys). The fetch methods fill the views and store the
 * validity term and guest keys in fields, which Accept later passes to generateEKey on a worker
 * thread. generateEKey and disableEKey report to the server first and touch the local provider
 * only after a zero status. newIntent builds the intent this screen expects.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.mq.MQPublicKey;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.EnumSet;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.lib.ru.EKeyUseCase;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.ViewUtil;

import org.json.JSONObject;

/**
 * Loader callbacks come from this class itself; ids 0, 1 and 2 pick the lock, key group and group
 * member queries.
 */
public class KeyShareApprovalActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds a UUID as a Serializable extra; newIntent parses it from a string before storing it.
     */
    public final static String EXTRA_SMARTLOCK_ID =
            "me.quavovio.smartlock.intent.extra.smartlock_id";

    public final static String EXTRA_EKEY_GROUP_ID =
            "me.quavovio.smartlock.intent.extra.ekey_group_id";

    /**
     * Database key of the guest's group member row, used as the loader 2 filter, as the server
     * record ID and as the update filter after either decision.
     */
    public final static String EXTRA_EKEY_DB_ID =
            "me.quavovio.smartlock.intent.extra.ekey_db_id";

    /**
     * Replaced on every Accept or Deny click; the matching onPostExecute dismisses whichever
     * dialog is current at that moment.
     */
    CustomProgressDialog mProgress;

    Handler mHandler = new Handler();

    /**
     * Supplies the owner's private keys and device ID and performs the server calls in
     * generateEKey and disableEKey.
     */
    DuCommunicator mDuComm;

    // Smart Lock info
    UUID mSmartLockID;

    // EKey info
    String mEKeyGroupID;

    TextView mKeyName;
    TextView mTermOfValidity;

    ImageView mOwnerImage;
    TextView mOwnerName;
    TextView mLockName;

    // EKeyGroupMember info
    String mEKeyDBID;

    TextView mGuestName;
    TextView mEmailAddress;
    TextView mRequestDate;

    ImageView mGuestImage;

    Button mButtonAccept;
    Button mButtonDeny;
    Button mButtonDefer;

    /**
     * The four guest identity fields are set together, only in fetchEKeyGroupMember and only when
     * all four source columns are non-null.
     */
    UUID mGuestDeviceID;
    RSAPublicKey mGuestRSAPublicKey;
    MQPublicKey mGuestMQPublicKey;
    RSAPublicKey mGuestOAEPPublicKey;

    /**
     * Set by fetchEKeyGroup when the term column is non-null and passed as is to
     * SmartLockService.generateEKey.
     */
    EKeyTermOfValidity mTermOfValidityData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_a0);

        // Taken from the application object, so every screen that calls getDuCommunicator works
        // with whatever communicator it returns.
        mDuComm = ((SmartLockApp) getApplication()).getDuCommunicator();

        Intent intent = getIntent();
        // Without an intent the three ID fields keep their null defaults.
        if (intent != null) {
            mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
            mEKeyGroupID = intent.getStringExtra(EXTRA_EKEY_GROUP_ID);
            mEKeyDBID = intent.getStringExtra(EXTRA_EKEY_DB_ID);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.a0_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The close icon replaces the up arrow; onOptionsItemSelected treats it as a plain finish.
        actionBar.setHomeAsUpIndicator(R.drawable.close);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mGuestImage = (ImageView) findViewById(R.id.a0_image_guest);
        mGuestName = (TextView) findViewById(R.id.a0_text_guest_name);
        mEmailAddress = (TextView) findViewById(R.id.a0_text_email_address);
        mRequestDate = (TextView) findViewById(R.id.a0_text_request_date);

        mOwnerImage = (ImageView) findViewById(R.id.a0_image_owner);
        mOwnerName = (TextView) findViewById(R.id.a0_text_owner_name);

        mLockName = (TextView) findViewById(R.id.a0_text_lock_name);

        mKeyName = (TextView) findViewById(R.id.a0_text_key_name);
        mTermOfValidity = (TextView) findViewById(R.id.a0_text_term_of_validity);

        mButtonAccept = (Button) findViewById(R.id.a0_button_accept);
        mButtonAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mProgress = CustomProgressDialog.newInstance(R.string.string_438);
                mProgress.show(getSupportFragmentManager(), null);
                // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind
                // other AsyncTasks on the default serial executor.
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        return generateEKey();
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // dismissAllowingStateLoss still dismisses if the activity state was
                        // already saved, where a plain dismiss would throw IllegalStateException.
                        mProgress.dismissAllowingStateLoss();

                        // Zero means success; any other value is either a server status code or -1
                        // for a local failure, and the screen stays open so the user can try
                        // again.
                        if (result == 0) {
                            finish();
                        } else {
                            LogUtil.d("generateEKey サーバー接続エラー: " + result);
                            ViewUtil.showErrorDialog(KeyShareApprovalActivity.this, R.string.string_434);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mButtonDeny = (Button) findViewById(R.id.a0_button_deny);
        mButtonDeny.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mProgress = CustomProgressDialog.newInstance(R.string.string_438);
                mProgress.show(getSupportFragmentManager(), null);
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        return disableEKey();
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        mProgress.dismissAllowingStateLoss();

                        if (result == 0) {
                            finish();
                        } else {
                            LogUtil.d("disableEKey サーバー接続エラー: " + result);
                            ViewUtil.showErrorDialog(KeyShareApprovalActivity.this, R.string.string_434);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mButtonDefer = (Button) findViewById(R.id.a0_button_defer);
        mButtonDefer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Defer closes the screen with no server call or database change, leaving the
                // request as it was.
                finish();
            }
        });

        // initLoader reattaches to existing loaders after a configuration change instead of
        // querying again.
        LoaderManager lm = getSupportLoaderManager();
        lm.initLoader(0, null, this);
        lm.initLoader(1, null, this);
        lm.initLoader(2, null, this);
    }

    /**
     * The query for loader 0 reads the lock's display name by its UUID.
     */
    CursorLoader createSmartLockCursorLoader() {
        String[] projection = {"LockName"};
        String selection = "SmartLockID = ?";
        String[] selectionArgs = {mSmartLockID.toString()};
        return new CursorLoader(this, SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    void fetchSmartLock(Cursor c) {
        // An empty cursor leaves the views untouched.
        if (c.moveToFirst()) {
            String lockName = c.getString(0);
            if (lockName != null) {
                mLockName.setText(lockName);
            }
        }
    }

    /**
     * The query for loader 1 reads the key group row named by mEKeyGroupID.
     */
    CursorLoader createEKeyGroupCursorLoader() {
        String[] projection = {
                "EKeyGroupName",
                "TermOfValidity",
                "OwnerAccountName",
                "OwnerAccountImageData"
        };
        String selection = "EKeyGroupID = ?";
        String[] selectionArgs = {mEKeyGroupID};
        return new CursorLoader(this, SmartLockContract.EKeyGroups.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    void fetchEKeyGroup(Cursor c) {
        if (c.moveToFirst()) {
            String eKeyGroupName = c.getString(0);
            // The term blob is decoded once and kept both for display and for the later
            // generateEKey call.
            byte[] termOfValidity = c.getBlob(1);
            String ownerAccountName = c.getString(2);
            byte[] ownerAccountImageData = c.getBlob(3);

            if (eKeyGroupName != null) {
                mKeyName.setText(eKeyGroupName);
            }
            if (termOfValidity != null) {
                mTermOfValidityData = EKeyTermOfValidity.decode(termOfValidity);
                mTermOfValidity.setText(ViewUtil.getTermOfValidityText(this, mTermOfValidityData));
            }

            if (ownerAccountName != null) {
                mOwnerName.setText(ownerAccountName);
            }
            // Without stored image bytes the placeholder drawable is shown.
            if (ownerAccountImageData != null) {
                mOwnerImage.setImageBitmap(BitmapFactory.decodeByteArray(ownerAccountImageData, 0, ownerAccountImageData.length));
            } else {
                mOwnerImage.setImageResource(R.drawable.ghost_account_user);
            }
        }
    }

    /**
     * The query for loader 2 reads the guest's profile and the key material needed to issue a key
     * to that guest.
     */
    CursorLoader createEKeyGroupMemberCursorLoader() {
        String[] projection = {
                "GuestAccountName",
                "GuestAccountImageData",
                "GuestEmailAddress",
                "GuestFacebookLink",
                "GuestDeviceID",
                "GuestRSAPublicKey",
                "GuestMQPublicKey",
                "GuestOAEPPublicKey"
        };
        String selection = "EKeyDBID = ?";
        String[] selectionArgs = {mEKeyDBID};
        return new CursorLoader(this, SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    void fetchEKeyGroupMember(Cursor c) {
        if (c.moveToFirst()) {
            String accountName = c.getString(0);
            byte[] accountImageData = c.getBlob(1);
            String emailAddress = c.getString(2);
            String facebookLink = c.getString(3);
            String guestDeviceID = c.getString(4);
            byte[] guestRSAPublicKey = c.getBlob(5);
            byte[] guestMQPublicKey = c.getBlob(6);
            byte[] guestOAEPPublicKey = c.getBlob(7);

            if (accountName != null) {
                mGuestName.setText(accountName);
            }
            if (accountImageData != null) {
                mGuestImage.setImageBitmap(BitmapFactory.decodeByteArray(accountImageData, 0, accountImageData.length));
            } else {
                mGuestImage.setImageResource(R.drawable.ghost_account_user);
            }
            if (emailAddress != null) {
                mEmailAddress.setText(emailAddress);
            }
            // Passing 0 for all four positions removes any compound drawables from the guest name.
            mGuestName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            // Accept and Deny are enabled only here, when device ID and all three key blobs are
            // present; a blob that fails to decode still leaves its key field null.
            if (guestDeviceID != null && guestRSAPublicKey != null && guestMQPublicKey != null && guestOAEPPublicKey != null) {
                // UUID.fromString throws IllegalArgumentException for a string that is not in UUID
                // form.
                mGuestDeviceID = UUID.fromString(guestDeviceID);
                mGuestRSAPublicKey = decodeRSAPublicKey(guestRSAPublicKey);
                mGuestMQPublicKey = decodeMQPublicKey(guestMQPublicKey);
                mGuestOAEPPublicKey = decodeRSAPublicKey(guestOAEPPublicKey);

                mButtonAccept.setEnabled(true);
                mButtonDeny.setEnabled(true);
            }
        }
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle bundle) {
        // Ids other than 0, 1 and 2 get null.
        switch (id) {
            case 0:
                return createSmartLockCursorLoader();
            case 1:
                return createEKeyGroupCursorLoader();
            case 2:
                return createEKeyGroupMemberCursorLoader();
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // CursorLoader delivers a fresh cursor whenever the observed content changes, so each
        // fetch method can run more than once and overwrites the views each time.
        switch (loader.getId()) {
            case 0:
                fetchSmartLock(cursor);
                break;
            case 1:
                fetchEKeyGroup(cursor);
                break;
            case 2:
                fetchEKeyGroupMember(cursor);
                break;
        }
    }

    /**
     * The fetch methods copy values into views and fields, so no cursor reference needs releasing
     * here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Expects an X.509 SubjectPublicKeyInfo encoding; null input or any parsing or cast failure
     * yields null.
     */
    RSAPublicKey decodeRSAPublicKey(byte[] encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Null input yields null; otherwise MQPublicKey.decode handles the bytes.
     */
    MQPublicKey decodeMQPublicKey(byte[] encoded) {
        if (encoded == null) {
            return null;
        }
        return MQPublicKey.decode(encoded);
    }

    /**
     * Runs a synchronous query on the caller's thread, which is the Accept worker thread. It
     * returns null when no lock row matches or the secret column is null, and the finally block
     * closes the cursor on every path.
     */
    EKeySecret getOwnerSecret(UUID smartLockID) {
        String[] projection = {"OwnerSecret"};
        String selection = "SmartLockID = ?";
        String[] selectionArgs = {smartLockID.toString()};
        Cursor c = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    byte[] blob = c.getBlob(0);
                    if (blob == null) {
                        return null;
                    }
                    return EKeySecret.decode(blob);
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns 0 on success, the server's status_code when it reports a nonzero status, and -1 when
     * key generation returns null or anything throws. The server is updated before the local
     * provider, so a rejected request leaves the local tables unchanged.
     */
    int generateEKey() {
        try {
            EKeySecret ownerSecret = getOwnerSecret(mSmartLockID);

            // Every key issued here carries the same four use cases; the owner cannot choose a
            // narrower set on this screen.
            EnumSet<EKeyUseCase> permission = EnumSet.of(
                    EKeyUseCase.Open,
                    EKeyUseCase.Close,
                    EKeyUseCase.ReadStatus,
                    EKeyUseCase.ReadLog
            );
            // The three guest public keys, the three owner private keys and the owner secret are
            // paired with both device IDs, the lock ID, the permission set and the validity term.
            Pair<EKey, EKeySecret> result = SmartLockService.generateEKey(
                    mGuestRSAPublicKey,
                    mGuestMQPublicKey,
                    mGuestOAEPPublicKey,
                    mDuComm.getRSAPrivateKey(),
                    mDuComm.getMQPrivateKey(),
                    mDuComm.getOAEPPrivateKey(),
                    ownerSecret,
                    mDuComm.getDeviceID(),
                    mGuestDeviceID,
                    mSmartLockID,
                    permission,
                    mTermOfValidityData
            );

            if (result == null) {
                return -1;
            }

            // Sends the encoded key, the guest secret and status 1 for this member record.
            JSONObject jsonObject = mDuComm.editEkeyInfo(
                    mEKeyDBID,
                    result.first.getEncoded(),
                    result.second.getEncoded(),
                    1
            );

            // A reply without status_code counts as -1.
            int statusCode = jsonObject.optInt("status_code", -1);
            if (statusCode != 0) {
                return statusCode;
            }

            // Stores the issued key locally; OwnerDeviceID comes from the issuer and GuestDeviceID
            // from the issued device.
            ContentValues eKeyValues = new ContentValues();
            eKeyValues.put("EKeyID", result.first.getEKeyID().toString());
            eKeyValues.put("SmartLockID", result.first.getSmartLockID().toString());
            eKeyValues.put("OwnerDeviceID", result.first.getIssuerDeviceID().toString());
            eKeyValues.put("GuestDeviceID", result.first.getIssuedDeviceID().toString());
            eKeyValues.put("EKeyData", result.first.getEncoded());
            eKeyValues.put("GuestSecret", result.second.getEncoded());
            getContentResolver().insert(SmartLockContract.EKeys.CONTENT_URI, eKeyValues);

            // Links the member row to the new key ID and sets status 1, matching the value sent to
            // the server.
            ContentValues eKeyGroupMemberValues = new ContentValues();
            eKeyGroupMemberValues.put("EKeyID", result.first.getEKeyID().toString());
            eKeyGroupMemberValues.put("EKeyStatus", 1);
            String selection = "EKeyDBID = ?";
            String[] selectionArgs = {mEKeyDBID};
            getContentResolver().update(SmartLockContract.EKeyGroupMembers.CONTENT_URI, eKeyGroupMemberValues, selection, selectionArgs);

            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sends status -1 for the member record without generating a key, then writes -1 to the local
     * row only if the server answered 0; returns 0, the server status, or -1.
     */
    int disableEKey() {
        try {
            JSONObject jsonObject = mDuComm.editEkeyInfo(mEKeyDBID, -1);
            int statusCode = jsonObject.optInt("status_code", -1);
            if (statusCode != 0) {
                return statusCode;
            }

            ContentValues eKeyGroupMemberValues = new ContentValues();
            eKeyGroupMemberValues.put("EKeyStatus", -1);
            String selection = "EKeyDBID = ?";
            String[] selectionArgs = {mEKeyDBID};
            getContentResolver().update(SmartLockContract.EKeyGroupMembers.CONTENT_URI, eKeyGroupMemberValues, selection, selectionArgs);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The lock ID string is parsed here, so a malformed value throws IllegalArgumentException
     * before the activity starts, and the stored UUID matches the getSerializableExtra read in
     * onCreate.
     */
    public static Intent newIntent(Context packageContext, String smartLockID, String eKeyGroupID, String eKeyDBID) {
        Intent intent = new Intent(packageContext, KeyShareApprovalActivity.class);
        intent.putExtra(EXTRA_SMARTLOCK_ID, UUID.fromString(smartLockID));
        intent.putExtra(EXTRA_EKEY_GROUP_ID, eKeyGroupID);
        intent.putExtra(EXTRA_EKEY_DB_ID, eKeyDBID);
        return intent;
    }
}
