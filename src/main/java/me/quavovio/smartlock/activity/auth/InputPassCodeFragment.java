/*
 * Collects a passcode split over four text fields, checks it with the server, and copies the
 * resulting account into the local content provider. Each field's watcher re-checks whether all
 * four are filled, which enables or disables the OK button. The watchers also move focus forward
 * when text is typed and back when a field is cleared, and delete on an empty field steps back and
 * clears the previous one. Tapping OK joins the four texts and runs authenticateAndSyncAccount on
 * a background thread: authenticate, store account info, store devices, then register for push,
 * stopping at the first nonzero status. The result is posted back through mHandler, which either
 * opens owner registration or shows an error.
 */
package me.quavovio.smartlock.activity.auth;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.activity.setup.owner.RegisterOwnerActivity;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AnalyticsUtil;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.ViewUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputPassCodeFragment extends AbstractBaseFragment {

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     * onClickedSendPasscode uses it to bring the background result back to that thread before
     * touching dialogs and activities.
     */
    Handler mHandler = new Handler();

    /**
     * Set in onAttach; onCreateView and every registration step dereference it, so they rely on
     * the fragment being attached first.
     */
    AuthActivity parent;
    DuCommunicator duComm;
    CustomProgressDialog mProgress;

    Button mButton;
    EditText mEditText1, mEditText2, mEditText3, mEditText4;

    String mAccountName;
    String mEmailAddress;
    String mAccountImageUrl;

    /**
     * The bundle is passed through unchanged as the fragment arguments; onCreate reads the three
     * account extras from it.
     */
    public static InputPassCodeFragment newInstance(Bundle extras) {
        InputPassCodeFragment fragment = new InputPassCodeFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments, the three account fields stay null.
        if (args != null) {
            mAccountName = args.getString("me.quavovio.smartlock.intent.extra.account_name");
            mEmailAddress = args.getString("me.quavovio.smartlock.intent.extra.email_address");
            mAccountImageUrl = args.getString("me.quavovio.smartlock.intent.extra.account_image_url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent.setTitle(getString(R.string.string_26));
        parent.setSubTitle("");

        View rootView = inflater.inflate(R.layout.fragment_e5, container, false);

        // Fetched here because it needs parent's application. Every network step in
        // authenticateAndSyncAccount goes through this instance.
        duComm = ((SmartLockApp) parent.getApplication()).getDuCommunicator();

        // OK button
        mButton = (Button) rootView.findViewById(R.id.button_e5_e4);
        mButton.setOnClickListener((view) -> {
            onClickedSendPasscode();
        });

        // EditText
        mEditText1 = (EditText) rootView.findViewById(R.id.editText_e5_1);
        mEditText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any non-empty text moves focus on to the second field. Clearing leaves focus here,
            // since there is no earlier field.
            @Override
            public void afterTextChanged(Editable s) {
                checkSendPassCodeButtonEnabled();
                if (!TextUtils.isEmpty(s)) {
                    mEditText2.requestFocus();
                }
            }
        });

        mEditText2 = (EditText) rootView.findViewById(R.id.editText_e5_2);
        mEditText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Non-empty text moves focus forward to the third field and empty text moves it back
            // to the first, so clearing a field steps focus backwards.
            @Override
            public void afterTextChanged(Editable s) {
                checkSendPassCodeButtonEnabled();
                if (TextUtils.isEmpty(s)) {
                    mEditText1.requestFocus();
                }
                else {
                    mEditText3.requestFocus();
                }
            }
        });
        // Delete on an already empty field changes no text, so the watcher never sees it; this
        // listener handles that case by moving to the first field and clearing it. The key is
        // consumed only in that case, so ordinary deletion is left to the field.
        mEditText2.setOnKeyListener((v, keyCode, event) -> {
            boolean ret = keyCode == KeyEvent.KEYCODE_DEL && TextUtils.isEmpty(mEditText2.getText());
            if (ret) {
                mEditText1.requestFocus();
                mEditText1.setText("");
            }
            return ret;
        });

        mEditText3 = (EditText) rootView.findViewById(R.id.editText_e5_3);
        mEditText3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkSendPassCodeButtonEnabled();
                if (TextUtils.isEmpty(s)) {
                    mEditText2.requestFocus();
                }
                else {
                    mEditText4.requestFocus();
                }
            }
        });
        // Same handling as for the second field, stepping back to and clearing the second field.
        mEditText3.setOnKeyListener((v, keyCode, event) -> {
            boolean ret = keyCode == KeyEvent.KEYCODE_DEL && TextUtils.isEmpty(mEditText3.getText());
            if (ret) {
                mEditText2.requestFocus();
                mEditText2.setText("");
            }
            return ret;
        });

        mEditText4 = (EditText) rootView.findViewById(R.id.editText_e5_4);
        mEditText4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The last field has no next field, so only the empty case moves focus, back to the
            // third field.
            @Override
            public void afterTextChanged(Editable s) {
                checkSendPassCodeButtonEnabled();
                if (TextUtils.isEmpty(s)) {
                    mEditText3.requestFocus();
                }
            }
        });
        mEditText4.setOnKeyListener((v, keyCode, event) -> {
            boolean ret = keyCode == KeyEvent.KEYCODE_DEL && TextUtils.isEmpty(mEditText4.getText());
            if (ret) {
                mEditText3.requestFocus();
                mEditText3.setText("");
            }
            return ret;
        });

        return rootView;
    }

    /**
     * The cast throws ClassCastException if the host activity is not an AuthActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (AuthActivity) activity;
    }

    /**
     * Called from every watcher, so the button is enabled exactly when all four fields hold at
     * least one character.
     */
    private void checkSendPassCodeButtonEnabled() {
        boolean enabled = !(
                TextUtils.isEmpty(mEditText1.getText()) ||
                TextUtils.isEmpty(mEditText2.getText()) ||
                TextUtils.isEmpty(mEditText3.getText()) ||
                TextUtils.isEmpty(mEditText4.getText()));
        mButton.setEnabled(enabled);
    }

    private void onClickedSendPasscode() {
        mProgress = CustomProgressDialog.newInstance(R.string.string_438);
        mProgress.show(getFragmentManager(), null);

        // The fields are joined in order with no separator; for example "1", "2", "3", "4" gives
        // "1234".
        String authCode = mEditText1.getText().toString() +
                mEditText2.getText().toString() +
                mEditText3.getText().toString() +
                mEditText4.getText().toString();

        // Network and content-provider work runs off the UI thread. The status is held in an
        // effectively final local, so the posted lambda can read it.
        AsyncTask.execute(() -> {
            int status = authenticateAndSyncAccount(authCode);

            mHandler.post(() -> {
                // Allowing state loss avoids an exception if the fragment's state was saved while
                // the request was running.
                mProgress.dismissAllowingStateLoss();

                if (status == 0) { // 追加成功
                    AppUtil.saveFirstLaunchProgress(parent, "E4");

                    // E4へ遷移
                    Intent intent = new Intent(parent, RegisterOwnerActivity.class);
                    intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, RegisterOwnerActivity.FRAGMENT_SELECTREGISTERLOCKOWNERORSHARE);
                    startActivity(intent);

                    // finishAffinity closes this activity and those below it in the task, so back
                    // does not return to passcode entry.
                    parent.finishAffinity();
                }
                else {
                    // Status 310 gets its own message. -1 (missing status_code or device_list) and
                    // -2 (exception) share one message. Any other status is only logged, with no
                    // dialog, and the user stays on this screen.
                    switch (status) {
                        case 310:
                            ViewUtil.showErrorDialog(getActivity(), R.string.string_104);
                            break;
                        case -1:
                        case -2:
                            ViewUtil.showErrorDialog(getActivity(), R.string.string_103);
                            break;
                        default:
                            LogUtil.d("サーバー接続エラー: " + status);
                    }
                }
            });
        });
    }

    /**
     * Returns 0 only when authentication, account info, device list and push registration all
     * succeed, in that order; otherwise it returns the first failing status. Rows inserted by
     * earlier steps stay in the provider when a later step fails.
     */
    int authenticateAndSyncAccount(String authCode) {
        try {
            Pair<Integer, String> ret = authenticateWithCode(authCode);
            String accountID = ret.second;
            // A nonzero status or a null account ID ends the flow with the server status. -1 means
            // the response had no status_code.
            if (ret.first != 0 || accountID == null) {
                return ret.first;
            } else {
                int result = registerAccountInfo(accountID);
                if (result == 0) {
                    result = registerDevices(accountID);
                    if (result == 0) {
                        result = registerPushDevice();
                        // A push status of 240 counts as success. For example, statuses 0, 0, 0,
                        // 240 yield 0, while 0, 0, 0, 5 yield 5.
                        if ((result == 0) || (result == 240)) {
                            // プッシュ通道登録が無事完了した場合は、ユーザ登録完了とする。
                            result = 0;
                        }
                    }
                    return result;
                } else {
                    return result;
                }
            }
        } catch (Exception e) {
            // Any exception from the steps, whether network, JSON or provider, is reported to
            // analytics and mapped to -2, which the UI shows with the generic error.
            AnalyticsUtil.sendException(this, e, false);
            return -2;
        }
    }

    /**
     * Both branches return the status and id unchanged; status_code defaults to -1 when absent.
     * Only a zero status with an account_id stores the id on duComm, so it is set before the later
     * steps run.
     */
    Pair<Integer, String> authenticateWithCode(String authCode)
            throws Exception {
        JSONObject json = duComm.authenticateWithCode(authCode);
        int status_code = json.optInt("status_code", -1);
        String account_id = json.optString("account_id", null);
        if ((status_code == 0) && (account_id != null)) {
            duComm.setAccountID(account_id);
            return Pair.create(status_code, account_id);
        } else {
            return Pair.create(status_code, account_id);
        }
    }

    int registerAccountInfo(String accountId)
            throws Exception {
        JSONObject json = duComm.getAccountInfo(accountId);
        int status_code = json.optInt("status_code", -1);
        if (status_code == 0) {
            String accountID = accountId;
            String accountName = json.optString("account_name");
            // The isNull checks store a JSON null as a real null. Without them, optString would
            // return a text form of the null value.
            String emailAddress = json.isNull("mail_address") ? null : json.optString("mail_address");
            String accountImageURL = json.isNull("account_image_url") ? null : json.optString("account_image_url");
            String facebookName = json.isNull("facebook_name") ? null : json.optString("facebook_name");
            String facebookLink = json.isNull("facebook_link") ? null : json.optString("facebook_link");
            // Missing publishing flags default to 0.
            int mailPublishing = json.optInt("mail_is_publishing");
            int facebookPublishing = json.optInt("facebook_is_publishing");

            ContentValues values = new ContentValues();
            values.put("AccountID",           accountID);
            values.put("AccountName",         accountName);
            values.put("EmailAddress",        emailAddress);
            values.put("AccountImageURL",     accountImageURL);
            values.put("FacebookName",        facebookName);
            values.put("FacebookLink",        facebookLink);
            values.put("MailPublishing",      mailPublishing);
            values.put("FacebookPublishing",  facebookPublishing);

            // The image is downloaded only when the server gives a URL and the stored row lacks
            // this exact image. If the download returns null, the row is written without
            // AccountImageData.
            if (accountImageURL != null && isNeedGetAccountImageData(accountID, accountImageURL)) {
                Bitmap accountImage = duComm.getImage(accountImageURL);
                if (accountImage != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    accountImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] thumbnail = baos.toByteArray();
                    values.put("AccountImageData",   thumbnail);
                }
            }

            parent.getContentResolver().insert(SmartLockContract.Accounts.CONTENT_URI, values);

            return 0;
        } else {
            return status_code;
        }

    }


    /**
     * accountId is not sent to the server; it is only written into each device row. A zero status
     * with no device_list array returns -1. Entries that are not objects are skipped, and an empty
     * list inserts nothing but still returns 0.
     */
    int registerDevices(String accountId)
            throws Exception {
        JSONObject json = duComm.getDeviceList();
        int status_code = json.optInt("status_code", -1);
        if (status_code == 0) {
            JSONArray device_list = json.optJSONArray("device_list");
            if (device_list == null) {
                return -1;
            } else {
                int length = device_list.length();
                for (int i = 0; i < length; i++) {
                    JSONObject device = device_list.optJSONObject(i);
                    if (device != null) {
                        String deviceID = device.optString("device_id");
                        String deviceName = device.optString("device_name");

                        ContentValues values = new ContentValues();
                        values.put("DeviceID", deviceID);
                        values.put("AccountID", accountId);
                        values.put("DeviceName", deviceName);
                        parent.getContentResolver().insert(SmartLockContract.Devices.CONTENT_URI, values);
                    }
                }
                return 0;
            }
        } else {
            return status_code;
        }
    }

    /**
     * Returns the raw server status, or -1 when it is absent. The caller maps 240 to success.
     */
    private int registerPushDevice()
            throws Exception {
        JSONObject json = duComm.registerPushDevice();
        int status_code = json.optInt("status_code", -1);
        return status_code;
    }

    /**
     * Returns false only when a row for the account exists with non-null image data and a stored
     * URL equal to the new one. For example, a stored "a.png" with data and a new "a.png" gives
     * false, while a new "b.png" gives true. A null cursor, no row, or null data all give true.
     */
    boolean isNeedGetAccountImageData(String accountId, String accountImageUrl) {
        String[] proj = {"AccountImageURL", "AccountImageData"};
        String[] args = {accountId};
        Cursor cursor = parent.getContentResolver().query(
                SmartLockContract.Accounts.CONTENT_URI, proj, "AccountID = ?", args, null);
        if (cursor == null) {
            return true;
        } else {
            try {
                if (cursor.moveToFirst()) {
                    String accountImageURL = cursor.getString(0);
                    byte[] accountImageData = cursor.getBlob(1);

                    if (accountImageData != null) {
                        if (accountImageURL != null && accountImageURL.equals(accountImageUrl)) {
                            return false;
                        }
                    }
                }
            } finally {
                // Runs on every path, including the early false return, so the cursor is always
                // closed.
                cursor.close();
            }
            return true;
        }
    }

}
