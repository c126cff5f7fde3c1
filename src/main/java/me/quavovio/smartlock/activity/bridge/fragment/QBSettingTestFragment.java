/*
 * Runs the remote-control test in two phases. executeTest posts the command and keeps its id, then
 * RemoteCheckTimerTask polls that command on a java.util.Timer until it finishes or the time
 * budget runs out. mRemoteCheckTimer also serves as the flag that a test is running: stopping the
 * timer sets it to null, and any late poll reply that finds null is ignored. Every outcome passes
 * through dismissProgress, which enables the test button again, and onDestroy stops the timer so
 * no poll outlives the screen.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.BridgesApi;
import me.quavovio.bridge.lib.ws.responce.impl.Command;
import me.quavovio.bridge.lib.ws.responce.impl.LockCommand;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.bridge.QBErrorActivity;
import me.quavovio.smartlock.activity.bridge.QBSettingDoneActivity;
import me.quavovio.smartlock.constants.Constants;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.utils.ViewUtil;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Tests remote control of the lock through the bridge: sends the lock a "read_status" command
 * through the bridge API and polls the command until it is no longer "doing". A command that
 * succeeds ends the bridge set-up on QBSettingDoneActivity. A command the bridge never finishes
 * means the bridge is not reachable, and one it finishes with a failure means the bridge could not
 * reach the lock; both open QBErrorActivity with the matching error. Network errors are shown in a
 * dialog, and the test button tries again.
 */
public class QBSettingTestFragment extends AbstractBaseFragment {

    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";
    private static final String KEY_BUNDLE_IS_FIRST_STEP = "is_first_step";

    /**
     * Sent upper-cased as the lock ID in the command request.
     */
    private UUID mSmartLockUUID;
    /**
     * True in the middle of the bridge set-up, where the test runs as soon as the screen opens;
     * from the settings it waits for the test button.
     */
    private boolean mIsFirstStep = false;

    private Button mTestButton;
    private CustomProgressDialog mProgress;
    /**
     * Created with the fragment, so it runs posted work on that thread; the timer thread uses it
     * to report a timeout.
     */
    private Handler mHandler = new Handler();

    /**
     * The id from the 201 reply, which every poll asks about until the test ends.
     */
    private String mRemoteCommandId;
    /**
     * Remaining wait budget, counted down by one interval on each timer run.
     */
    private int mRemoteCheckRemainMills;
    /**
     * Non-null exactly while polling is active; late replies compare against null to tell whether
     * their test has already ended.
     */
    private Timer mRemoteCheckTimer;

    public static QBSettingTestFragment newInstance(UUID smartLockUUID, boolean isFirstStep) {
        QBSettingTestFragment fragment = new QBSettingTestFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID);
        arguments.putBoolean(KEY_BUNDLE_IS_FIRST_STEP, isFirstStep);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (getArguments() != null &&
                getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID);
        }

        if (getArguments() != null) {
            // Without the flag the test waits for the button.
            mIsFirstStep = getArguments().getBoolean(KEY_BUNDLE_IS_FIRST_STEP, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qb_setting_remote_test, container, false);

        mTestButton = (Button) view.findViewById(R.id.qb_setting_test_start_button);
        mTestButton.setOnClickListener(v -> executeTest());

        setToolbarTitle(R.string.string_450);
        setToolbarSubTitle(null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only on the first creation, so a recreated screen does not send a second command.
        if (mIsFirstStep && savedInstanceState == null) {
            executeTest();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so no poll runs after the fragment is gone; cancelling it also lets the
        // timer's thread end.
        stopRemoteCheckTimer();
    }

    private void executeTest() {
        // Disabled until dismissProgress, so a second command cannot be sent while one test is
        // still running.
        mTestButton.setEnabled(false);
        mProgress = CustomProgressDialog.newInstance(R.string.string_455);
        mProgress.show(getFragmentManager(), null);

        BridgeApiManager.newLocksApi()
                .postCommand(mSmartLockUUID.toString().toUpperCase(), BridgesApi.Locks.COMMAND_TYPE_READ_STATUS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<LockCommand>() {
                    @Override
                    protected void onApiSuccess(int statusCode, LockCommand command) {
                        switch (statusCode) {
                            // The command is accepted only with 201; its id is what the timer
                            // polls.
                            case 201:
                                mRemoteCommandId = command.commandId;
                                startRemoteCheckTimer();
                                break;

                            default:
                                showTestErrorDialog(R.string.string_420);
                                break;
                        }
                    }

                    @Override
                    protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                        showTestErrorDialog(R.string.string_420);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        showTestErrorDialog(R.string.string_419);
                    }
                });
    }

    private void startRemoteCheckTimer() {
        // Does nothing while a timer is already running, so an existing budget is never reset.
        if (mRemoteCheckTimer == null) {
            mRemoteCheckRemainMills = Constants.REMOTE_CHECK_TIMEOUT_MILLS;
            mRemoteCheckTimer = new Timer(false);
            // The first run happens at once and every run subtracts one interval before checking.
            // With a timeout of five intervals, the runs at 0, 1, 2 and 3 intervals poll and the
            // run at 4 intervals reports the timeout.
            mRemoteCheckTimer.schedule(new RemoteCheckTimerTask(), 0, Constants.REMOTE_CHECK_INTERVAL_MILLS);
        }
    }

    private void stopRemoteCheckTimer() {
        if (mRemoteCheckTimer != null) {
            mRemoteCheckTimer.cancel();
            mRemoteCheckTimer = null;
        }
    }

    class RemoteCheckTimerTask extends TimerTask {
        private RemoteCheckTimerTask() {}

        @Override
        public void run() {
            // Runs on the timer's own thread, so the timeout result is posted to mHandler rather
            // than shown from here.
            mRemoteCheckRemainMills -= Constants.REMOTE_CHECK_INTERVAL_MILLS;

            if (mRemoteCheckRemainMills <= 0) {
                stopRemoteCheckTimer();
                // The bridge did not carry the command out in time.
                mHandler.post(() -> showTestFailure(QBErrorFragment.ERROR_CODE_CAN_NOT_ACCESS_QB));

            } else {
                // Polls are not chained: each run sends a new request even if the previous one has
                // not answered. The first reply that ends the test stops the timer, and later
                // replies hit the null check.
                BridgeApiManager.newCommandsApi()
                        .get(mRemoteCommandId)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BridgeApiManager.ApiSubscriber<Command>() {
                            @Override
                            protected void onApiSuccess(int statusCode, Command command) {
                                // A reply that arrives after the timer was stopped belongs to a
                                // test that has already ended.
                                if (mRemoteCheckTimer == null) return;

                                switch (statusCode) {
                                    case 200:
                                        switch (command.status) {
                                            case "doing":
                                                //Do nothing.
                                                break;

                                            // The lock answered through the bridge; a thumb-turn
                                            // that did not move does not matter for reading the
                                            // status.
                                            case "success":
                                            case "success_ru_thumbturn_not_drive":
                                                stopRemoteCheckTimer();
                                                showTestSuccess();
                                                break;

                                            default:
                                                // The bridge ran the command but could not reach
                                                // the lock.
                                                stopRemoteCheckTimer();
                                                showTestFailure(QBErrorFragment.ERROR_CODE_CAN_NOT_ACCESS_RU);
                                                break;
                                        }
                                        break;

                                    // A reply other than 200 ends the test with the server error
                                    // dialog instead of being polled again.
                                    default:
                                        stopRemoteCheckTimer();
                                        showTestErrorDialog(R.string.string_420);
                                        break;
                                }
                            }

                            @Override
                            protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                                // Same rule as for successful replies: failures that arrive after
                                // the test ended are dropped.
                                if (mRemoteCheckTimer == null) return;
                                stopRemoteCheckTimer();
                                showTestErrorDialog(R.string.string_420);
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (mRemoteCheckTimer == null) return;
                                stopRemoteCheckTimer();
                                showTestErrorDialog(R.string.string_419);
                            }
                        });
            }
        }
    }

    /**
     * Every outcome of a test passes through here, so the button is enabled again however the test
     * ended; the null check covers a view that was never created.
     */
    private void dismissProgress() {
        if (mProgress != null) {
            mProgress.dismissAllowingStateLoss();
            mProgress = null;
        }
        if (mTestButton != null) {
            mTestButton.setEnabled(true);
        }
    }

    private void showTestSuccess() {
        dismissProgress();
        // With no activity attached nothing is opened, so a result that arrives after detachment
        // only clears the dialog.
        if (getActivity() == null) {
            return;
        }
        startActivity(new Intent(getContext(), QBSettingDoneActivity.class));
        // Finished so going back from the done screen does not return to this test.
        getActivity().finish();
    }

    /**
     * The error screen opens over this one, so going back from it leaves the test button to try
     * again.
     */
    private void showTestFailure(int errorCode) {
        dismissProgress();
        if (getActivity() == null) {
            return;
        }
        startActivity(QBErrorActivity.newIntent(getContext(), errorCode));
    }

    /**
     * Unlike a test failure, an error only shows a dialog and leaves this screen with the button
     * enabled to try again.
     */
    private void showTestErrorDialog(int messageId) {
        dismissProgress();
        ViewUtil.showErrorDialog(getActivity(), messageId);
    }
}
