/*
 * Collects an email address and registers the device with it through the app's shared
 * DuCommunicator, then moves the hosting AuthActivity to page E5 with the account data from the
 * reply. The field's watcher enables the send button for any non-empty text, and the click checks
 * the address format, shows a progress dialog and starts registration. The registration callback
 * dismisses the dialog and either navigates or shows an error. Status 220 instead releases the
 * device on a background task, clears its key-group entries and calls registration again, with the
 * dialog still showing.
 */
package me.quavovio.smartlock.activity.auth;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.constants.QueenPageConst;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.IJsonResponseCompleted;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.ViewUtil;

import org.json.JSONObject;

public class SendVerifyEmailFragment extends AbstractBaseFragment {
    /**
     * Host activity, cast and stored in onAttach, which the fragment lifecycle runs before
     * onCreateView, so it is set when the view is built and the callbacks use it.
     */
    AuthActivity parent;
    EditText mEditTextAddr;
    Button mBtnSendMail;
    DuCommunicator mDuComm;
    /**
     * Created on each valid send click and dismissed on every finishing outcome of the
     * register/release chain; the 220 path leaves it open until the retried registration ends.
     */
    CustomProgressDialog mProgress;

    public SendVerifyEmailFragment() {
    }

    /**
     * Takes no arguments, so the fragment carries no Bundle state of its own.
     */
    public static SendVerifyEmailFragment newInstance() {
        SendVerifyEmailFragment fragment = new SendVerifyEmailFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fetched here because the host activity is only known after onAttach; every network call
        // in this fragment goes through this communicator.
        mDuComm = ((SmartLockApp) parent.getApplication()).getDuCommunicator();

        parent.setTitle(getString(R.string.string_14));
        parent.setSubTitle("");

        View rootView = inflater.inflate(R.layout.fragment_e2, container, false);

        mBtnSendMail = (Button) rootView.findViewById(R.id.button_e2_e5);
        mBtnSendMail.setOnClickListener(v -> onClickedSendMailButton());

        mEditTextAddr = (EditText) rootView.findViewById(R.id.editTextAddr_e2);
        mEditTextAddr.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit; until the first edit the button keeps the enabled
                // state it was inflated with.
                checkSendMailButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.parent = (AuthActivity) activity;
    }

    /**
     * Enables the button for any non-empty text, even a single letter; whether it is a valid
     * address is checked only on click.
     */
    private void checkSendMailButtonEnabled() {
        if (TextUtils.isEmpty(mEditTextAddr.getText().toString())) {
            mBtnSendMail.setEnabled(false);
        } else {
            mBtnSendMail.setEnabled(true);
        }
    }

    private void onClickedSendMailButton() {
        String emailAddress = mEditTextAddr.getText().toString();
        // Only a full match passes; the progress dialog is shown before the request so it covers
        // the whole round trip.
        if(!android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            ViewUtil.showErrorDialog(getActivity(), R.string.string_84);
        } else {
            mProgress = CustomProgressDialog.newInstance(R.string.string_438);
            mProgress.show(getFragmentManager(), null);
            // registerDevice reads the field again rather than taking emailAddress, so it sends
            // the text as it is at call time, and the 220 retry reuses it the same way.
            registerDevice();
        }
    }

    private void registerDevice() {
        String localeStr = Locale.getDefault().toString();
        // 1: Japanese locale, 2: any other locale
        int localeType;
        // Compares the full locale string, so only "ja_JP" gives 1, while "ja" alone or "en_US"
        // gives 2.
        if (localeStr.equals(Locale.JAPAN.toString())){
            localeType = 1;
        } else {
            localeType = 2;
        }
        IJsonResponseCompleted resultHandler = new IJsonResponseCompleted() {
            @Override
            public void onResponseCompleted(JSONObject response, boolean bConn) {
                if (bConn) {
                    // A reply without status_code reads as -1, which is handled below like a
                    // failed connection.
                    int result = response.optInt("status_code", -1);
                    if (result == 0) {
                        mProgress.dismissAllowingStateLoss();

                        String accountName = response.optString("account_name");
                        String mailAddress = response.optString("mail_address");
                        String accountImageUrl = null;
                        // isNull is true for both a missing key and a JSON null, so in either case
                        // the extra stays null instead of taking whatever optString would return.
                        if (!response.isNull("account_image_url")){
                            accountImageUrl = response.optString("account_image_url");
                        }

                        Bundle args = new Bundle();
                        args.putString("me.quavovio.smartlock.intent.extra.account_name", accountName);
                        args.putString("me.quavovio.smartlock.intent.extra.email_address", mailAddress);
                        args.putString("me.quavovio.smartlock.intent.extra.account_image_url", accountImageUrl);

                        // accountName and mailAddress come from optString, so a missing key
                        // reaches page E5 as an empty string.
                        parent.move(
                                AuthActivity.class, QueenPageConst.E5, args);
                    } else {
                        // Each branch except 220 ends the wait here; the default branch only logs
                        // the status, so the dialog closes with no message shown.
                        switch (result) {
                            case -1: {
                                mProgress.dismissAllowingStateLoss();

                                ViewUtil.showErrorDialog(getActivity(), R.string.string_103);
                                break;
                            }
                            case 270: {
                                mProgress.dismissAllowingStateLoss();

                                ViewUtil.showErrorDialog(getActivity(), R.string.string_665);
                                break;
                            }
                            case 100: {
                                mProgress.dismissAllowingStateLoss();

                                ViewUtil.showErrorDialog(getActivity(), R.string.string_105);
                                break;
                            }
                            case 220: {
                                // Leaves the progress dialog open: the release path either
                                // registers again or dismisses it itself.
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
                    // When bConn is false the response is not read at all, and the same message as
                    // status -1 is shown.
                    mProgress.dismissAllowingStateLoss();

                    ViewUtil.showErrorDialog(getActivity(), R.string.string_103);
                }
            }
        };
        mDuComm.registerDevice(mEditTextAddr.getText().toString(), localeType, resultHandler);
    }

    private void releaseDevice() {

        // Runs on AsyncTask's shared background executor because the communicator calls used here
        // return their results directly instead of through a callback like registerDevice.
        AsyncTask.execute((() -> {
            try {
                UUID deviceId = mDuComm.getDeviceID();
                // Key-group entries for this device are handled before the server release; errors
                // inside that step are caught there, so the release still proceeds.
                releaseDeviceIDEKeyGroups(deviceId);
                JSONObject json = mDuComm.releaseDevice(deviceId);
                int result = json.optInt("status_code", -1);
                if (result == 0) {
                    // On success registration starts over with the field's current text, and that
                    // new request's callback dismisses the progress dialog.
                    registerDevice();
                } else {
                    mProgress.dismissAllowingStateLoss();
                    LogUtil.d("releaseDevice サーバー接続エラー: " + result);
                }

            } catch (Exception e) {
                // Any exception from the release steps closes the dialog; the user sees nothing
                // beyond that, only a log entry is written.
                e.printStackTrace();

                mProgress.dismissAllowingStateLoss();
                LogUtil.d("サーバー接続エラー");
            }
        }));
    }


    /**
     * Finds every EKeyGroupMembers row whose GuestDeviceID is this device and calls
     * editEkeyGroupInfo with -1 for each group ID; zero rows or a null cursor means no calls.
     */
    private void releaseDeviceIDEKeyGroups(UUID deviceId) {
        String[] eKeyGroupProjection = {
                "EKeyGroupID"
        };
        String where = "GuestDeviceID = ?";
        String[] selectionArgs = { deviceId.toString() };

        Cursor ekeyGroupCur = parent.getContentResolver().query(
                SmartLockContract.EKeyGroupMembers.CONTENT_URI, eKeyGroupProjection,
                where, selectionArgs, null
        );
        try {
            if (ekeyGroupCur != null) {
                if(ekeyGroupCur.moveToFirst()) {
                    do {
                        String eKeyGroupID = ekeyGroupCur.getString(0);
                        mDuComm.editEkeyGroupInfo(eKeyGroupID, -1);
                    } while(ekeyGroupCur.moveToNext());
                }
            }
        } catch (Exception e) {
            LogUtil.d("releaseDeviceIDEKeyGroups Exception");
        } finally {
            if (ekeyGroupCur != null) {
                // Closed in finally so the cursor is released even when a communicator call throws
                // partway through the rows.
                ekeyGroupCur.close();
            }
        }
    }
}
