/*
 * Shows a lock-registration prompt on the home screen. Pressing the button checks on a background
 * thread whether the API endpoint can be reached. If it cannot, a network error dialog is shown.
 * Otherwise RegisterOwnerActivity is started at its search-for-lock step. The DuCommunicator is
 * taken from the SmartLockApp instance when the view is created and used only by that check.
 */
package me.quavovio.smartlock.activity.home;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.NetworkError;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.activity.setup.owner.RegisterOwnerActivity;
import me.quavovio.smartlock.lib.Util.Constants;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.utils.ViewUtil;

public class LockRegisterFragment extends AbstractBaseFragment {

    DuCommunicator mDuComm;

    TextView mMessage;
    Button mRegisterButton;

    public static LockRegisterFragment newInstance() {
        LockRegisterFragment fragment = new LockRegisterFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_a1_lock_register, container, false);

        // The communicator is obtained here rather than in a constructor because the activity, and
        // so the application, is only reachable once the fragment is attached.
        mDuComm = ((SmartLockApp) getActivity().getApplication()).getDuCommunicator();
        mMessage = (TextView) rootView.findViewById(R.id.text_a1_lock_register_message);
        mRegisterButton = (Button) rootView.findViewById(R.id.button_a1_lock_register);
        mRegisterButton.setOnClickListener(v -> {
            // Each click starts a new AsyncTask, so repeated clicks run repeated checks. Each one
            // that succeeds may start the activity again.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // The reachability check does network I/O, so it runs in doInBackground and
                    // not on the UI thread.
                    return mDuComm.isConnectionAvailable(Constants.getApiEndpoint());
                }

                @Override
                protected void onPostExecute(Boolean isConnectHost) {
                    // onPostExecute runs even if the fragment has been detached; the result is
                    // dropped then.
                    if (getActivity() == null) {
                        return;
                    }
                    if (!isConnectHost) {
                        // A fresh NetworkError is passed only so the dialog helper picks the
                        // message for that exception type.
                        ViewUtil.showDialogWithExceptionType(getActivity(), new NetworkError());
                    } else {
                        Intent intent = new Intent(getActivity(), RegisterOwnerActivity.class);
                        // The fragment ID extra, under NormalActivity's key, tells the
                        // registration activity which step to open at.
                        intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, RegisterOwnerActivity.FRAGMENT_PREPARATIONSEARCHFORLOCK);
                        startActivity(intent);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        
        return rootView;
    }
}
