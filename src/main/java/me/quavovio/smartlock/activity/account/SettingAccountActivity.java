/*
 * Shows the signed-in account's name, mail address, picture and mail-publishing flag, read from
 * the local Accounts provider through a CursorLoader, and lets the user change them. Each edit
 * goes to the server on a background thread through the shared DuCommunicator. After a zero status
 * the account is fetched again and written back into the provider row. The screen also stores a
 * lock design through AppUtil and opens the help, lock setup and about screens. Logout and account
 * deletion each confirm in a dialog, call the server off the main thread, then wipe user data on
 * the main thread and restart at LaunchSelectorActivity.
 */
package me.quavovio.smartlock.activity.account;

import android.Manifest;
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.NetworkError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.activity.app.LaunchSelectorActivity;
import me.quavovio.smartlock.activity.other.AboutAppActivity;
import me.quavovio.smartlock.activity.setup.owner.RegisterOwnerActivity;
import me.quavovio.smartlock.activity.util.EditTextActivity;
import me.quavovio.smartlock.activity.util.TextActivity;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.Constants;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.SelectImageUtil;
import me.quavovio.smartlock.utils.ViewUtil;

import net.hockeyapp.android.FeedbackManager;

import org.json.JSONObject;

public class SettingAccountActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code for the camera and storage permission request; onRequestPermissionsResult
     * matches it before opening the image picker.
     */
    private static final int REQUEST_PERMISSION = 100;
    /**
     * The name editor is started with the literal 1, which equals this constant, so its result
     * arrives under this case in onActivityResult.
     */
    private static final int REQUEST_CODE_NAME = 1;
    private static final int REQUEST_CODE_ABOUT = 3;
    private static final int REQUEST_CODE_IMAGE = 6;
    /**
     * Handled in onActivityResult: RESULT_OK refreshes the account from the server, any other
     * result shows an error dialog.
     */
    private static final int REQUEST_CODE_FACEBOOK_EDIT = 7;

    private ImageView mPictureImage;
    private TextView mNameText;
    private TextView mMailAddressText;
    private Switch mMailAddressOpenSwitch;
    private TextView mLockDesignTextView;

    /**
     * Starts empty and is set from mDuComm in onCreate; the edit and fetch calls use it, while
     * createAccountCursorLoader asks mDuComm for the id directly.
     */
    private String mAccountId = "";
    /**
     * Two labels whose positions map to stored design values: index 0 is design 1 and index 1 is
     * design 2.
     */
    private String[] mLockDesignItems;

    private DuCommunicator mDuComm;
    /**
     * Shared by logout and deletion; created on the main thread, then dismissed either from the
     * background task on failure or from resetAppData.
     */
    CustomProgressDialog mProgress;

    /**
     * Created while the activity is constructed on the main thread, so work posted from background
     * tasks runs on the UI thread.
     */
    Handler mHandler = new Handler();

    private static final int LOADER_ID_ACCOUNT = 0;
    /**
     * Cleared by fetchAccount while it sets the switch from stored data, so the change listener
     * does not send that value back to the server.
     */
    private boolean isUserOperation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeedbackManager.register(getApplicationContext());
        setContentView(R.layout.activity_g4);

        mLockDesignItems = new String[]{
                getString(R.string.string_630),
                getString(R.string.string_631),
        };

        // The communicator comes from the application object, so this screen shares its account
        // and device ids with the rest of the app.
        mDuComm = ((SmartLockApp) getApplication()).getDuCommunicator();
        mAccountId = mDuComm.getAccountID();

        // Sets the Toolbar to act as the ActionBar for this Activity
        // window.
        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Non-null here because the toolbar was just installed as the support action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.first_8);

        mPictureImage = (ImageView) findViewById(R.id.picture_image);
        mNameText = (TextView) findViewById(R.id.name_text);
        mMailAddressText = (TextView) findViewById(R.id.mail_address_text);
        mMailAddressOpenSwitch = (Switch) findViewById(R.id.mail_address_open_switch);
        mLockDesignTextView = (TextView) findViewById(R.id.lock_design_text);

        // ロックのデザインを表示
        switch (AppUtil.getLockDesign(getApplicationContext())) {
            case 1:
                mLockDesignTextView.setText(mLockDesignItems[0]);
                break;
            case 2:
                mLockDesignTextView.setText(mLockDesignItems[1]);
                break;

            default:
                mLockDesignTextView.setText(mLockDesignItems[0]);
                break;
        }


        /* アカウント画像 */
        findViewById(R.id.picture_layout).setOnClickListener(v -> {
            // Runtime permissions exist only from Android M; on older versions the picker opens
            // straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> permissions = new ArrayList<>();
                if (checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CAMERA);
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                // Only the missing permissions are requested, after an explanation dialog; the
                // picker then opens from onRequestPermissionsResult, and declining the dialog does
                // nothing.
                if (permissions.size() > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.string_284)
                            .setMessage(R.string.string_603)
                            .setCancelable(false)
                            .setPositiveButton(R.string.string_1, (dialog, which) -> {
                                try {
                                    requestPermissions(permissions.toArray(new String[0]),
                                            REQUEST_PERMISSION);
                                } catch (ActivityNotFoundException ignored) {
                                }
                            })
                            .setNegativeButton(R.string.string_2, (dialog, which) -> {
                            })
                            .create()
                            .show();
                    // Returning here keeps the picker from opening before the permissions are
                    // settled.
                    return;
                }
            }
            requestGetImage();
        });

        /* 名前 */
        findViewById(R.id.name_layout).setOnClickListener(v -> {
            Intent intent = new Intent(this, EditTextActivity.class);
            // TITLE is passed as a string resource id, not text, and VALUE pre-fills the editor
            // with the name currently shown.
            intent.putExtra("TITLE", R.string.string_17);
            intent.putExtra("VALUE", mNameText.getText().toString());
            this.startActivityForResult(intent, 1);
        });

        /* メールアドレス */
        findViewById(R.id.mail_address_layout).setOnClickListener(v -> {
            // The mail address is only displayed in TextActivity, so no result is expected.
            Intent intent = new Intent(this, TextActivity.class);
            intent.putExtra("TITLE", R.string.string_18);
            intent.putExtra("VALUE", mMailAddressText.getText().toString());
            super.startActivity(intent);
        });

        ((Switch) this.findViewById(R.id.mail_address_open_switch)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Sends only the publishing flag, 1 for on and 0 for off, with null name, mail and
            // image; nothing is sent while fetchAccount is setting the switch.
            if (isUserOperation) {
                if (isChecked) {
                    editAccountProc(null, null, null, 1);
                } else {
                    editAccountProc(null, null, null, 0);
                }
            }
        });

        // ロックのデザイン
        findViewById(R.id.lock_design_layout).setOnClickListener(v -> {
            int itemsId;
            // Preselects the dialog item with the same mapping used for the label in onCreate, so
            // an unknown stored value selects the first item.
            switch (AppUtil.getLockDesign(getApplicationContext())) {
                case 1:
                    itemsId = 0;
                    break;
                case 2:
                    itemsId = 1;
                    break;

                default:
                    itemsId = 0;
                    break;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.string_629)
                    .setSingleChoiceItems(
                            mLockDesignItems,
                            itemsId,
                            (dialog, which) -> {

                                // Maps the dialog position back to the stored value: position 0
                                // saves 1, position 1 saves 2.
                                switch (which) {
                                    case 0:
                                        AppUtil.saveLockDesign(getApplicationContext(), 1);
                                        break;
                                    case 1:
                                        AppUtil.saveLockDesign(getApplicationContext(), 2);
                                        break;

                                    default:
                                        AppUtil.saveLockDesign(getApplicationContext(), 1);
                                        break;
                                }

                                // The dialog offers only the two entries of mLockDesignItems, so
                                // which is always a valid index here.
                                mLockDesignTextView.setText(mLockDesignItems[which]);
                                dialog.dismiss();
                            })
                    .create()
                    .show();
        });

        // ヘルプセンター
        findViewById(R.id.help_center_layout).setOnClickListener(v -> {
            // Opens the help page in whatever app handles ACTION_VIEW for the URI.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://help.example/support?utm_source=app&utm_medium=link"));
            super.startActivity(intent);
        });

        /* ロック設定 */
        findViewById(R.id.rock_setting_layout).setOnClickListener(v -> {
            // The reachability check does network I/O, so it runs in the background;
            // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of waiting on
            // the serial executor.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return mDuComm.isConnectionAvailable(Constants.getApiEndpoint());
                }

                @Override
                protected void onPostExecute(Boolean isConnectHost) {
                    // An unreachable endpoint shows the standard network-error dialog; otherwise
                    // owner registration opens directly at its lock-search preparation fragment.
                    if (!isConnectHost) {
                        ViewUtil.showDialogWithExceptionType(SettingAccountActivity.this, new NetworkError());
                    } else {
                        Intent intent = new Intent(SettingAccountActivity.this, RegisterOwnerActivity.class);
                        intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, RegisterOwnerActivity.FRAGMENT_PREPARATIONSEARCHFORLOCK);
                        SettingAccountActivity.this.startActivity(intent);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        findViewById(R.id.about_layout).setOnClickListener(v -> {
            Intent intent = new Intent(this, AboutAppActivity.class);
            super.startActivityForResult(intent, REQUEST_CODE_ABOUT);
        });

        /* ログアウト */
        findViewById(R.id.logout_button).setOnClickListener(v -> {
            // Releases this device, using the device id held by the communicator.
            preReleaseDevice(mDuComm.getDeviceID());
        });

        /* アカウント削除 */
        findViewById(R.id.logout_button_del_account).setOnClickListener(v -> {
            preDeleteAccount();
        });

        /* アカウント情報取得 */
        getSupportLoaderManager().initLoader(LOADER_ID_ACCOUNT, null, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Any denied permission aborts without a message. An empty result array, as when
                // the request is interrupted, skips the loop and still opens the picker.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                requestGetImage();
                break;
        }
    }

    private void requestGetImage() {
        // アカウントの画像を取得
        Intent intent = SelectImageUtil.selectImageProfile(getApplicationContext());
        startActivityForResult(intent, REQUEST_CODE_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_NAME:
                if (resultCode == RESULT_OK) {
                    // The new name is shown at once, before the server answers, then sent alone
                    // with null mail and image and -1 as the publishing value.
                    String name = intent.getStringExtra("RESULT");
                    mNameText.setText(name);
                    editAccountProc(name, null, null, -1);
                }
                break;

            case REQUEST_CODE_IMAGE:
                if (resultCode == RESULT_OK) {
                    // SelectImageUtil puts the picked image into mPictureImage and returns a file;
                    // the upload happens only when that file exists on disk.
                    File file = SelectImageUtil.setImageViewAccount(getApplicationContext(), intent, mPictureImage);
                    if (file != null && file.exists()) {
                        editAccountProc(null, null, file, -1);
                    }
                }
                break;

            case REQUEST_CODE_FACEBOOK_EDIT:
                if (resultCode == RESULT_OK) {
                    // Re-reads the account from the server and re-initialises the account loader.
                    updateAccount();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.string_3)
                            .setMessage(R.string.string_467)
                            .setPositiveButton(R.string.string_1, null).show();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back key.
            case android.R.id.home:
                super.onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        // Ids other than LOADER_ID_ACCOUNT return null.
        CursorLoader cursorLoader = null;
        switch (id) {
            case LOADER_ID_ACCOUNT:
                cursorLoader = createAccountCursorLoader();
                break;
            default:
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_ACCOUNT:
                fetchAccount(cursor);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private CursorLoader createAccountCursorLoader() {
        // Column order matters: fetchAccount reads by index, 0 name, 1 mail, 2 image blob and 4
        // MailPublishing.
        String[] projection = {
                "AccountName",
                "EmailAddress",
                "AccountImageData",
                "FacebookName",
                "MailPublishing",
                "FacebookPublishing",
        };
        String where = "AccountID = ?";
        // Restricts the query to the current account's row.
        String[] params = {mDuComm.getAccountID()};
        CursorLoader loader = new CursorLoader(this,
                SmartLockContract.Accounts.CONTENT_URI,
                projection,
                where,
                params,
                null
        );
        return loader;
    }

    private void fetchAccount(Cursor cursor) {
        // With no row the views keep their layout defaults, and a null name or mail leaves the
        // existing text untouched.
        if (cursor.moveToFirst()) {
            String name = cursor.getString(0);
            String mailAddress = cursor.getString(1);
            byte[] imageData = cursor.getBlob(2);
            // Index 4 is MailPublishing; only the value 1 turns the switch on.
            int isPublish = cursor.getInt(4);
            if (name != null) {
                mNameText.setText(name);
            }
            if (mailAddress != null) {
                mMailAddressText.setText(mailAddress);
            }
            if (imageData != null) {
                // The stored bytes are decoded into a bitmap, and a null blob falls back to the
                // placeholder picture.
                mPictureImage.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
            } else {
                mPictureImage.setImageResource(R.drawable.ghost_account_user);
            }

            // The flag is cleared around setChecked and restored afterwards, so a loaded value is
            // not sent back to the server as if the user had changed it.
            isUserOperation = false;
            if (isPublish == 1) {
                mMailAddressOpenSwitch.setChecked(true);
            } else {
                mMailAddressOpenSwitch.setChecked(false);
            }
            isUserOperation = true;

        }
    }

    private void preReleaseDevice(final UUID deviceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_424);
        builder.setMessage(R.string.string_382);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.string_1,
                (dialog, which) -> releaseDevice(deviceId));
        builder.setNegativeButton(R.string.string_2, null);
        builder.show();
    }

    private void releaseDevice(final UUID deviceId) {

        // The progress dialog stays up across the background call and is dismissed on failure or
        // by resetAppData.
        mProgress = CustomProgressDialog.newInstance(R.string.string_161);
        mProgress.show(getSupportFragmentManager(), null);

        AsyncTask.execute(() -> {
            try {
                // この端末のゲストとして登録されているEKeyGroupを更新 (Status=-1)
                releaseDeviceIDEKeyGroups(deviceId);

                // A missing status_code counts as -1. Any nonzero status stops here with only a
                // log line and no data reset, although the EKeyGroup edits above have already been
                // sent.
                int releaseDeviceResultStatus = mDuComm.releaseDevice(deviceId).optInt("status_code", -1);
                if (releaseDeviceResultStatus != 0) {
                    mProgress.dismissAllowingStateLoss();
                    LogUtil.d("releaseDevice サーバー接続エラー: " + releaseDeviceResultStatus);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mProgress.dismissAllowingStateLoss();
                LogUtil.d("サーバー接続エラー");
                return;
            }

            // Local data is reset on the main thread through the handler, and only after the
            // server reported status 0.
            mHandler.post(() -> resetAppData(R.string.string_374, R.string.string_460));
        });
    }

    private void preDeleteAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_424);
        builder.setMessage(R.string.string_444);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.string_1,
                (dialog, which) -> deleteAccount());
        builder.setNegativeButton(R.string.string_2, null);
        builder.show();
    }

    private void deleteAccount() {

        mProgress = CustomProgressDialog.newInstance(R.string.string_161);
        mProgress.show(getSupportFragmentManager(), null);

        AsyncTask.execute(() -> {

            try {
                // Deletes the account whose id the communicator holds; as with release, a nonzero
                // or missing status only logs and dismisses the progress dialog.
                int deleteAccountInfoResultStatus = mDuComm.deleteAccountInfo(mDuComm.getAccountID()).optInt("status_code", -1);
                if (deleteAccountInfoResultStatus != 0) {
                    mProgress.dismissAllowingStateLoss();
                    LogUtil.d("deleteAccountInfo サーバー接続エラー: " + deleteAccountInfoResultStatus);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mProgress.dismissAllowingStateLoss();
                LogUtil.d("サーバー接続エラー");
                return;
            }

            // Same reset path as logout, with the deletion title and message.
            mHandler.post(() -> resetAppData(R.string.string_443, R.string.string_461));
        });
    }

    private void resetAppData(final int titleId, final int messageId) {
        // If removing local data fails, the progress dialog is dismissed and the user stays on
        // this screen with no message.
        boolean isSuccess = AppUtil.removeAllUserData(SettingAccountActivity.this);
        if (!isSuccess) {
            mProgress.dismissAllowingStateLoss();
            return;
        }

        mProgress.dismissAllowingStateLoss();
        new AlertDialog.Builder(SettingAccountActivity.this)
                .setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.string_1, (dialog, which) -> {
                    Intent intent = new Intent(SettingAccountActivity.this, LaunchSelectorActivity.class);
                    // CLEAR_TOP together with finishAffinity closes this task's activities, so the
                    // app restarts from LaunchSelectorActivity with the data already removed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finishAffinity();
                })
                .show();
    }

    /**
     * releaseDeviceIdがゲストとして登録されているEKeyGroupを、Status=-1で更新
     */
    private void releaseDeviceIDEKeyGroups(UUID releaseDeviceId) {
        // Runs on releaseDevice's background thread and finds every EKeyGroup membership in which
        // the device is a guest.
        String[] projection = {"EKeyGroupID"};
        String where = "GuestDeviceID = ?";
        String[] params = {releaseDeviceId.toString()};
        Cursor cursor = getContentResolver().query(
                SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, where, params, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String eKeyGroupID = cursor.getString(0);
                        // One server call per matching row, with its response ignored. An
                        // exception ends the loop, skips the remaining rows and is only logged, so
                        // releaseDevice carries on.
                        mDuComm.editEkeyGroupInfo(eKeyGroupID, -1);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LogUtil.d("releaseDeviceIDEKeyGroups Exception");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private void editAccountProc(
            final String name, final String mailAddress, final File image, final int isPublish) {

        // The server call runs off the main thread; its status is only logged on the main thread,
        // and the user sees no feedback either way.
        AsyncTask.execute(() -> {
            int status = editAccountInfo(name, mailAddress, image, isPublish);

            mHandler.post(() -> {
                if (status != 0) {
                    LogUtil.d("editAccountInfo サーバー接続エラー: " + status);
                }
            });
        });
    }

    private int editAccountInfo(
            String name, String mailAddress, File image, int isPublish) {
        // Stays -1 when any step throws, so callers see failure as a nonzero status.
        int result = -1;
        try {
            // The caller's arguments pass straight through, and the last three arguments are
            // always -1 here.
            result = mDuComm.editAccountInfo(
                    mAccountId,
                    name,
                    mailAddress,
                    image,
                    isPublish, // mail_is_publishing
                    -1,
                    -1,
                    -1)
                    .optInt("status_code", -1);
            // A nonzero edit status is returned before any refresh; on 0 the result becomes the
            // status of the re-fetch.
            if (result != 0) {
                return result;
            }
            result = registerAccountInfo();
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    private int registerAccountInfo() throws Exception {
        int result = 0;
        // Exceptions propagate: editAccountInfo turns them into -1, while updateAccount ignores
        // them.
        JSONObject jsonResponse = mDuComm.getAccountInfo(mAccountId);

        result = jsonResponse.optInt("status_code", -1);
        if (result == 0) {
            // optString gives an empty string when these keys are absent, so both columns are
            // always written as text.
            String name = jsonResponse.optString("account_name");
            String mailAddress = jsonResponse.optString("mail_address");
            String imageUrl = null;
            // isNull is true for both a missing key and a JSON null, so either case stores SQL
            // null instead of text.
            if (!jsonResponse.isNull("account_image_url")) {
                imageUrl = jsonResponse.optString("account_image_url");
            }
            String facebookLink = null;
            if (!jsonResponse.isNull("facebook_link")) {
                facebookLink = jsonResponse.optString("facebook_link");
            }
            String facebookName = null;
            if (!jsonResponse.isNull("facebook_name")) {
                facebookName = jsonResponse.optString("facebook_name");
            }
            // optInt returns 0 when the key is missing, which stores the flag as off.
            int isMailPublish = jsonResponse.optInt("mail_is_publishing");
            int isFaceBookPublish = jsonResponse.optInt("facebook_is_publishing");

            ContentValues values = new ContentValues();
            values.put("AccountName", name);
            values.put("EmailAddress", mailAddress);
            values.put("AccountImageURL", imageUrl);
            values.put("FacebookLink", facebookLink);
            values.put("FacebookName", facebookName);
            values.put("MailPublishing", isMailPublish);
            values.put("FacebookPublishing", isFaceBookPublish);

            // Downloads only when a URL is present and the cached row lacks bytes for that same
            // URL. With equal URLs and bytes present, AccountImageData is left out of values, so
            // the existing blob survives the update.
            if (imageUrl != null && isNeedGetAccountImageData(mAccountId, imageUrl)) {
                Bitmap image = mDuComm.getImage(imageUrl);
                AppUtil.putAccountImageCache(mAccountId, image);

                if (image != null) {
                    // 画像のbyteデータを取得
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
                    image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] imageData = baos.toByteArray();
                    values.put("AccountImageData", imageData);
                }
            }

            String where = "AccountID = ?";
            String[] params = {mAccountId};
            // Writes the refreshed fields into the current account's row only.
            getContentResolver().update(SmartLockContract.Accounts.CONTENT_URI, values, where, params);
        }
        return result;
    }

    private void updateAccount() {
        // The re-fetch status is ignored, so the loader is re-initialised even when the server
        // returned a nonzero status.
        AsyncTask.execute(() -> {
            try {
                registerAccountInfo();
                // initLoader with an id that already exists keeps the existing loader instead of
                // creating a new one.
                mHandler.post(() -> getSupportLoaderManager().initLoader(LOADER_ID_ACCOUNT, null, SettingAccountActivity.this));
            } catch (Exception ignored) {

            }
        });
    }

    /**
     * Returns true, meaning download the image, unless the stored row has image bytes for the same
     * URL; a null cursor or a missing row also returns true.
     */
    private boolean isNeedGetAccountImageData(final String accountId, final String accountImageUrl) {
        String[] projection = {"AccountImageURL", "AccountImageData"};
        String where = "AccountID = ?";
        String[] params = {accountId};

        boolean isNeed = true;

        Cursor cursor = getContentResolver().query(
                SmartLockContract.Accounts.CONTENT_URI, projection, where, params, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String url = cursor.getString(0);
                    byte[] data = cursor.getBlob(1);
                    // data is checked first; a row with bytes but a null URL counts as a
                    // different stored URL.
                    if (data != null && url != null && url.equals(accountImageUrl)) {
                        isNeed = false;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return isNeed;
    }
}
