/*
 * Registers a new account for this device from the form on this screen. The two text fields decide
 * whether the register button is enabled. Pressing it checks the address, opens a progress dialog
 * and calls DuCommunicator.registerDevice; the JSON reply then chooses the next screen or an
 * error. Tapping the picture may first ask for camera and storage permissions, then opens a picker
 * through SelectImageUtil, and the chosen file goes with the registration. mAccountName,
 * mMailAddress and mImageFile are the state registerDevice reads, both on the first call and when
 * releaseDevice repeats it from a background thread.
 */
package me.quavovio.smartlock.activity.auth;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.constants.QueenPageConst;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.IJsonResponseCompleted;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.SelectImageUtil;
import me.quavovio.smartlock.utils.ViewUtil;

import org.json.JSONObject;

/**
 * アカウント新規登録画面
 *
 * Registers this device for a new account from a name, an email address and an optional picture,
 * then hands over to the pass-code screen of AuthActivity (506) as SendVerifyEmailFragment does; a
 * 220 reply releases the device and retries the registration.
 */
public class RegisterAccountActivity extends AbstractBaseActivity {

    /**
     * REQUEST_PERMISSION is matched only in onRequestPermissionsResult and REQUEST_CODE_IMAGE only
     * in onActivityResult; any other code falls through both switches unhandled.
     */
    private static final int REQUEST_PERMISSION = 100;
    private static final int REQUEST_CODE_IMAGE = 6;

    /**
     * Created together with the activity, so it posts to the thread the activity was built on; the
     * background task in releaseDevice uses it to dismiss the dialog from that thread.
     */
    Handler mHandler = new Handler();
    DuCommunicator mDuComm;
    /**
     * Replaced on every accepted click and dismissed by whichever branch ends that request,
     * including the retry after a device release.
     */
    CustomProgressDialog mProgress;

    private Toolbar mToolbar;
    private ImageView mPictureImage;
    private EditText mEditTextName;
    private EditText mEditTextAddr;
    private Button mBtnRegister;

    /**
     * Picture chosen for the account; null registers without one.
     */
    private File mImageFile;

    /**
     * Name and address taken when the button was pressed, so a retry after releasing the device
     * sends the same values.
     */
    private String mAccountName;
    private String mMailAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_account);

        // Fetched once here; every server call on this screen, including those from the background
        // task, goes through this one instance.
        mDuComm = getDuCommunicator();

        mToolbar = (Toolbar) findViewById(R.id.register_account_toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.first_8);
        }

        /* アカウント画像 */
        mPictureImage = (ImageView) findViewById(R.id.register_account_picture_image);
        mPictureImage.setOnClickListener(v -> {
            // Below Android 6.0 permissions are granted at install time, so the picker opens
            // straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> permissions = new ArrayList<>();
                // Only permissions not yet granted are collected; when both are granted the list
                // stays empty and no dialog is shown.
                if (checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CAMERA);
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                // The same explanation as on the account settings screen comes before the system
                // asks; declining it leaves the picture unchanged.
                if (permissions.size() > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.string_284)
                            .setMessage(R.string.string_603)
                            .setCancelable(false)
                            .setPositiveButton(R.string.string_1, (dialog, which) -> {
                                try {
                                    // Asks only for the missing permissions; the answer comes back
                                    // in onRequestPermissionsResult under REQUEST_PERMISSION.
                                    requestPermissions(permissions.toArray(new String[0]),
                                            REQUEST_PERMISSION);
                                } catch (ActivityNotFoundException ignored) {
                                }
                            })
                            .setNegativeButton(R.string.string_2, (dialog, which) -> {
                            })
                            .create()
                            .show();
                    // Returns so the picker waits for the permission answer instead of opening at
                    // once.
                    return;
                }
            }
            requestGetImage();
        });

        /* 名前・メールアドレス */
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRegisterButtonEnabled();
            }
        };
        mEditTextName = (EditText) findViewById(R.id.register_account_name_edittext);
        mEditTextName.addTextChangedListener(textWatcher);
        mEditTextAddr = (EditText) findViewById(R.id.register_account_mail_address_edittext);
        mEditTextAddr.addTextChangedListener(textWatcher);

        /* 登録 */
        mBtnRegister = (Button) findViewById(R.id.register_account_register_button);
        mBtnRegister.setOnClickListener(v -> onClickedRegisterButton());

        // Sets the starting state: with both fields empty the button starts disabled.
        checkRegisterButtonEnabled();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow acts like the back key; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Any denied permission keeps the picker closed.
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
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_CODE_IMAGE:
                // A cancelled pick gives a different result code and leaves both the image and
                // mImageFile as they were.
                if (resultCode == RESULT_OK) {
                    // A picture that could not be loaded keeps the one chosen before.
                    File file = SelectImageUtil.setImageViewAccount(getApplicationContext(), intent, mPictureImage);
                    if (file != null && file.exists()) {
                        mImageFile = file;
                    }
                }
                break;
        }
    }

    /**
     * Called after every edit of either field and once from onCreate, so the button always follows
     * the current text.
     */
    private void checkRegisterButtonEnabled() {
        // Only emptiness is checked here; the address format is validated on click.
        if (TextUtils.isEmpty(mEditTextName.getText().toString())
                || TextUtils.isEmpty(mEditTextAddr.getText().toString())) {
            mBtnRegister.setEnabled(false);
        } else {
            mBtnRegister.setEnabled(true);
        }
    }

    private void onClickedRegisterButton() {
        // The address is used as typed, without trimming, so a stray space before or after it
        // fails the pattern.
        String emailAddress = mEditTextAddr.getText().toString();
        // Malformed addresses show an error dialog and never reach the server.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            ViewUtil.showErrorDialog(this, R.string.string_84);
        } else {
            // Stored in fields rather than passed as arguments, because releaseDevice later calls
            // registerDevice with no arguments.
            mAccountName = mEditTextName.getText().toString();
            mMailAddress = emailAddress;

            mProgress = CustomProgressDialog.newInstance(R.string.string_438);
            mProgress.show(getSupportFragmentManager(), null);
            // The progress dialog stays up until a result branch dismisses it.
            registerDevice();
        }
    }

    private void registerDevice() {
        // Locale.JAPAN prints as ja_JP, so only that exact string gives 1; a device set to ja with
        // no country, or to ja_JP with a variant, gets 2.
        String localeStr = Locale.getDefault().toString();
        // 1: Japanese locale, 2: any other locale
        int localeType;
        if (localeStr.equals(Locale.JAPAN.toString())) {
            localeType = 1;
        } else {
            localeType = 2;
        }
        // Every branch except 220 dismisses the progress dialog, so the dialog only outlives this
        // handler while a release and retry is running.
        IJsonResponseCompleted resultHandler = new IJsonResponseCompleted() {
            @Override
            public void onResponseCompleted(JSONObject response, boolean bConn) {
                if (bConn) {
                    // A missing status_code reads as -1 and gets the same dialog as a failed
                    // connection.
                    int result = response.optInt("status_code", -1);
                    if (result == 0) {
                        // The dialog closes before AuthActivity starts; finish is never called, so
                        // this screen stays below AuthActivity.
                        mProgress.dismissAllowingStateLoss();

                        // The name and address come from the server's reply rather than from the
                        // typed fields; if a key is missing, optString gives an empty string.
                        String accountName = response.optString("account_name");
                        String mailAddress = response.optString("mail_address");
                        String accountImageUrl = null;
                        // A JSON null stays a null extra instead of the text "null".
                        if (!response.isNull("account_image_url")) {
                            accountImageUrl = response.optString("account_image_url");
                        }

                        // The pass-code screen of AuthActivity, with the extras it reads.
                        Intent intent = new Intent(RegisterAccountActivity.this, AuthActivity.class);
                        intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, QueenPageConst.E5);
                        intent.putExtra(AuthActivity.EXTRA_ACCOUNT_NAME, accountName);
                        intent.putExtra(AuthActivity.EXTRA_EMAIL_ADDRESS, mailAddress);
                        intent.putExtra(AuthActivity.EXTRA_ACCOUNT_IMAGE_URL, accountImageUrl);
                        startActivity(intent);
                    } else {
                        // The listed codes each show their own message; any other code only closes
                        // the dialog and writes a log line, with nothing shown to the user.
                        switch (result) {
                            case -1: {
                                mProgress.dismissAllowingStateLoss();

                                ViewUtil.showErrorDialog(RegisterAccountActivity.this, R.string.string_103);
                                break;
                            }
                            case 270: {
                                mProgress.dismissAllowingStateLoss();

                                ViewUtil.showErrorDialog(RegisterAccountActivity.this, R.string.string_665);
                                break;
                            }
                            case 100: {
                                mProgress.dismissAllowingStateLoss();

                                ViewUtil.showErrorDialog(RegisterAccountActivity.this, R.string.string_105);
                                break;
                            }
                            case 220: {
                                // The progress dialog stays open because releaseDevice goes on
                                // to retry registerDevice.
                                releaseDevice();
                                break;
                            }
                            default: {
                                mProgress.dismissAllowingStateLoss();

                                LogUtil.d("registerDevice サーバー接続エラー: " + result);
                                break;
                            }
                        }
                    }
                } else {
                    mProgress.dismissAllowingStateLoss();

                    ViewUtil.showErrorDialog(RegisterAccountActivity.this, R.string.string_103);
                }
            }
        };
        // mImageFile is null when no picture was chosen. The same call runs again, with the same
        // fields, after a successful release.
        mDuComm.registerDevice(mAccountName, mMailAddress, mImageFile, localeType, resultHandler);
    }

    /**
     * Runs on a background thread: clears this device's eKey group links, releases the device ID,
     * then registers again on success.
     */
    private void releaseDevice() {

        // Runs off the main thread because getDeviceID, the group updates and releaseDevice are
        // called directly here and their results are used on the next line.
        AsyncTask.execute((() -> {
            try {
                UUID deviceId = mDuComm.getDeviceID();
                // Done before the release call, while the device ID can still be used to look up
                // its group rows.
                releaseDeviceIDEKeyGroups(deviceId);
                JSONObject json = mDuComm.releaseDevice(deviceId);
                int result = json.optInt("status_code", -1);
                if (result == 0) {
                    // The retry runs from this background thread with the stored name, address and
                    // picture. The progress dialog from the first click is still open, and the
                    // handler of this second request closes it.
                    registerDevice();
                } else {
                    // Dismissal is posted through mHandler because this code is not on the thread
                    // mHandler was created on.
                    mHandler.post(() -> mProgress.dismissAllowingStateLoss());
                    LogUtil.d("releaseDevice サーバー接続エラー: " + result);
                }

            } catch (Exception e) {
                e.printStackTrace();

                mHandler.post(() -> mProgress.dismissAllowingStateLoss());
                LogUtil.d("サーバー接続エラー");
            }
        }));
    }

    /**
     * Sends -1 for every eKey group whose GuestDeviceID is this device.
     */
    private void releaseDeviceIDEKeyGroups(UUID deviceId) {
        // A single-column projection, so getString(0) below reads EKeyGroupID.
        String[] eKeyGroupProjection = {
                "EKeyGroupID"
        };
        // The device ID is bound as an argument, so its UUID text is matched as a value.
        String where = "GuestDeviceID = ?";
        String[] selectionArgs = { deviceId.toString() };

        Cursor ekeyGroupCur = getContentResolver().query(
                SmartLockContract.EKeyGroupMembers.CONTENT_URI, eKeyGroupProjection,
                where, selectionArgs, null
        );
        try {
            if (ekeyGroupCur != null) {
                if (ekeyGroupCur.moveToFirst()) {
                    do {
                        String eKeyGroupID = ekeyGroupCur.getString(0);
                        // One call per matching row, made one after another on the thread that
                        // called this method.
                        mDuComm.editEkeyGroupInfo(eKeyGroupID, -1);
                    } while (ekeyGroupCur.moveToNext());
                }
            }
        } catch (Exception e) {
            LogUtil.d("releaseDeviceIDEKeyGroups Exception");
        } finally {
            // Closed in finally so the cursor is released even when a call inside the loop throws.
            if (ekeyGroupCur != null) {
                ekeyGroupCur.close();
            }
        }
    }
}
