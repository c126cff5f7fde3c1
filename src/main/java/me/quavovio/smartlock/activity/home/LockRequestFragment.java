/*
 * Lets the user request access to an e-key group. newInstance puts the group ID and a request
 * status into the arguments, and onCreate copies them into fields. onCreateView disables the
 * button when the status is 1, then reads the group's owner name from the EKeyGroups content
 * provider to set the message. Pressing the button shows a progress dialog and sends the group ID
 * and device ID through registerEkeyInfo. Status codes 0 and 220 disable the button, change the
 * message and write RequestStatus 1 to the group's provider row. Code 510 and every other outcome
 * show different error dialogs.
 */
package me.quavovio.smartlock.activity.home;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.ViewUtil;

import org.json.JSONObject;

public class LockRequestFragment extends AbstractBaseFragment {

    /**
     * These public keys are used as argument bundle keys.
     */
    public static final String EXTRA_EKEY_GROUP_ID = "me.quavovio.smartlock.intent.extra.ekey_group_id";

    public static final String EXTRA_REQUEST_STATUS = "me.quavovio.smartlock.intent.extra.request_status";

    /**
     * The application context is kept for the provider query, so the query does not depend on the
     * activity object.
     */
    Context mContext;

    DuCommunicator mDuComm;
    
    String mEKeyGroupID;

    /**
     * 1 marks a request already sent: the button starts disabled and the message uses the sent
     * text instead of the owner name. Any other value leaves the button enabled.
     */
    int mRequestStatus;

    TextView mMessage;
    Button mRequestButton;
    CustomProgressDialog mProgress;

    public static LockRequestFragment newInstance(String eKeyGroupID, int requestStatus) {
        Bundle args = new Bundle();
        args.putString(EXTRA_EKEY_GROUP_ID, eKeyGroupID);
        args.putInt(EXTRA_REQUEST_STATUS, requestStatus);

        LockRequestFragment fragment = new LockRequestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mEKeyGroupID = args.getString(EXTRA_EKEY_GROUP_ID);
            // With no stored status the value defaults to 0, which is treated as not yet
            // requested.
            mRequestStatus = args.getInt(EXTRA_REQUEST_STATUS, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mDuComm = ((SmartLockApp) getActivity().getApplication()).getDuCommunicator();

        mContext = getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.fragment_a1_lock_request, container, false);

        mMessage = (TextView) rootView.findViewById(R.id.string_242);
        mRequestButton = (Button) rootView.findViewById(R.id.button_a1_lock_request);
        if (mRequestStatus == 1) {
            mRequestButton.setEnabled(false);
        }

        mRequestButton.setOnClickListener(v -> {
            mProgress = CustomProgressDialog.newInstance(R.string.string_438);
            // A new progress dialog is created on every click and kept in mProgress so the
            // response callback can dismiss it.
            mProgress.show((getFragmentManager()), null);

            mDuComm.registerEkeyInfo(mEKeyGroupID, mDuComm.getDeviceID(),
                (JSONObject jsonResponse, boolean isValid) -> {

                    Activity activity = getActivity();
                    // The response can arrive after the fragment has left its activity. It is then
                    // ignored, and there is no activity to show dialogs or write to the provider.
                    if (activity == null) {
                        return;
                    }

                    // dismissAllowingStateLoss avoids the IllegalStateException that dismiss()
                    // throws when the callback arrives after the activity has saved its state.
                    mProgress.dismissAllowingStateLoss();

                    if (!isValid) {
                        LogUtil.d("registerEkeyInfo サーバー接続エラー");
                        ViewUtil.showErrorDialog(activity, R.string.string_434);
                        return;
                    }
                    
                    // If status_code is missing, -1 is used, which falls to the default error
                    // branch. For example, a response of {"status_code":220} takes the success
                    // path just like 0.
                    int status = jsonResponse.optInt("status_code", -1);
                    switch (status) {
                        case 0: // 成功
                        // 220 falls through to the same handling as 0, so both count as a
                        // successful request.
                        case 220:
                            mRequestButton.setEnabled(false);
                            mMessage.setText(R.string.string_244);

                            ContentValues eKeyGroupValues = new ContentValues();
                            eKeyGroupValues.put("RequestStatus", 1);
                            String selection = "EKeyGroupID = ?";
                            String[] selectionArgs = { mEKeyGroupID };

                            // The update only changes the stored row. mRequestStatus in this
                            // fragment stays as it was, and the button and message are changed
                            // directly above.
                            activity.getContentResolver()
                                .update(SmartLockContract.EKeyGroups.CONTENT_URI,
                                    eKeyGroupValues, selection, selectionArgs);
                            break;
                        case 510:
                            ViewUtil.showErrorDialog(activity, R.string.string_672);
                            break; 
                        default:
                            LogUtil.d("registerEkeyInfo サーバー接続エラー" + status);
                            ViewUtil.showErrorDialog(activity, R.string.string_434);
                    }
                });
        });

        // refreshUi only re-runs the provider query, so it can be called again to refresh the
        // message from stored data.
        refreshUi();
        return rootView;
    }

    void refreshUi() {
        fetchEKeyGroups();
    }

    void fetchEKeyGroups() {
        // Without a group ID there is nothing to query, and the message keeps the text from the
        // layout.
        if (mEKeyGroupID != null) {
            String[] projection = { "OwnerAccountName" };
            String selection = "EKeyGroupID = ?";
            String[] selectionArgs = { mEKeyGroupID };

            Cursor cursor = mContext.getContentResolver()
                .query(SmartLockContract.EKeyGroups.CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    // Only the first matching row is read. If there is no row or the owner name is
                    // null, the message is left unchanged.
                    if (cursor.moveToFirst()) {
                        String ownerName = cursor.getString(0);
                        if (ownerName != null) {
                            if (mRequestStatus == 1) {
                                mMessage.setText(R.string.string_244);
                            } else {
                                // The owner name is formatted into the string resource as its
                                // argument.
                                mMessage.setText(getString(R.string.string_242, ownerName));
                            }
                        }
                    }
                } finally {
                    // The cursor is closed in finally so it is released even if reading it throws.
                    cursor.close();
                }
            }
        }
    }
}
