/*
 * Final check step of lock registration: a button either moves straight on or first registers the
 * current user as the lock's owner on the server. For a relocation it skips registration.
 * Otherwise it shows a progress dialog, runs registerOwnerC9_5 on a background thread, and posts
 * the outcome through mHandler back to the thread that created the fragment. The server's status
 * code is reduced to 0, 130, 520 or -1, and only 0 and 130 lead to another screen. Both
 * destinations receive the SmartLockRegistrationContext that arrived in the arguments.
 */
package me.quavovio.smartlock.activity.setup.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONObject;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.constants.QueenPageConst;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.utils.ViewUtil;

public class AfterRegisterLockCheckFragment extends AbstractBaseFragment {
    /**
     * Set in onAttach, which runs before onCreateView uses it for titles and the communicator; the
     * cast requires the host to be a RegisterLockActivity.
     */
    RegisterLockActivity parent;
    SmartLockRegistrationContext mSmartLock;
    DuCommunicator mDuComm;
    /**
     * A no-argument Handler binds to the creating thread's Looper, so posted runnables run on the
     * main thread when the fragment is created there.
     */
    Handler mHandler = new Handler();
    CustomProgressDialog mProgress;
    /**
     * Written by the background task and read by the runnable it posts afterwards; -1 is the value
     * before any reply arrives.
     */
    int result = -1;

    public static AfterRegisterLockCheckFragment newInstance(Bundle args) {
        AfterRegisterLockCheckFragment f = new AfterRegisterLockCheckFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // Precondition: the arguments must hold the context under EXTRA_SMARTLOCK, because the
            // button's click handler dereferences mSmartLock.
            mSmartLock = b.getParcelable(RegisterLockActivity.EXTRA_SMARTLOCK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent.setTitle(getString(R.string.string_190));
        parent.setSubTitle(getString(R.string.string_310));
        mDuComm = ((SmartLockApp) parent.getApplication()).getDuCommunicator();

        View rootView = inflater.inflate(R.layout.fragment_c9_5, container, false);

        Button btn = (Button) rootView.findViewById(R.id.button_c9_5_d1);
        btn.setOnClickListener(v ->  {
                // A relocation goes straight to C10 and never calls registerOwner.
                if (mSmartLock.isRelocation()) {
                    goToC10();
                } else {
                    mProgress = CustomProgressDialog.newInstance(
                            R.string.string_438);
                    mProgress.show(getFragmentManager(), null);
                    AsyncTask.execute(() -> {
                            try {
                                result = registerOwnerC9_5();
                            } catch (Exception e) {
                                LogUtil.e(e);
                                // On an exception the dialog is closed and the error is shown, and
                                // the return below keeps the result branch from running.
                                mHandler.post(() -> {
                                        mProgress.dismissAllowingStateLoss();
                                        ViewUtil.showDialogWithExceptionType(getActivity(), e);
                                    });
                                return;
                            }
                            // dismissAllowingStateLoss lets the dialog close even if the activity
                            // saved its state while the request was running.
                            mHandler.post(() -> {
                                    mProgress.dismissAllowingStateLoss();
                                    if (result == 0) {
                                        goToC10();
                                    } else if (130 == result) {
                                        goToD1();
                                    } else {
                                        LogUtil.d("E:C9 error : " + result);
                                    }
                                });
                        });
                }
            });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (RegisterLockActivity) activity;
    }

    /**
     * Returns 0 for a status_code of 0 or 210, returns 130 or 520 unchanged, and returns -1 for
     * anything else, including a reply without status_code because of optInt's default. For
     * example, a status of 210 returns 0, and the caller then opens C10.
     */
    int registerOwnerC9_5() throws Exception {
        JSONObject object = mDuComm.registerOwner(mSmartLock.getSmartLockID(), mSmartLock.getKeyCodeBytes());
        int status = object.optInt("status_code", -1);
        int ret = -1;
        switch (status) {
        case 0:
        case 210:
            ret = 0;
            break;
        case 130:
            ret = status;
            break;
        case 520:
            ret = status;
            break;
        default:
            break;
        }
        return ret;
    }
    /**
     * Opens SpecifyLockActivity with the context; this activity is left running underneath.
     */
    void goToD1() {
        Intent intent = new Intent(parent, SpecifyLockActivity.class);
        intent.putExtra(RegisterLockActivity.EXTRA_SMARTLOCK, mSmartLock);
        startActivity(intent);
    }
    void goToC10() {
        mSmartLock.setRegisterEnabled(false); //2回目以降はregisterアクションは呼ばない
        // Reopens RegisterLockActivity on the C10 fragment, passing the context that now has
        // register disabled.
        Intent intent = new Intent(parent, RegisterLockActivity.class);
        intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, QueenPageConst.C10);
        intent.putExtra(RegisterLockActivity.EXTRA_SMARTLOCK, mSmartLock);
        startActivity(intent);
    }
}
