/*
 * Shows a bridge's firmware version and, when a newer one is offered, lets the user ask the bridge
 * to update, then polls the server until the update ends. onCreate reads the arguments written by
 * newInstance, onCreateView compares the versions and wires the button, and a click posts an
 * update command whose returned id a Timer task then checks once a second. The timer, the command
 * id, the progress dialog and the button are shared between the click handler, the timer thread
 * and the Rx callbacks. onDestroy stops the timer and drops pending posts, so no timeout dialog
 * fires after the screen is gone.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.responce.impl.BridgeCommand;
import me.quavovio.bridge.lib.ws.responce.impl.Command;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.utils.ViewUtil;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QBSettingFwUpdateFragment extends AbstractBaseFragment {
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";
    private static final String KEY_BUNDLE_BRIDGE_CURRENT_FW_VERSION = "bridge_current_fw_version";
    private static final String KEY_BUNDLE_BRIDGE_LATEST_FW_VERSION = "bridge_latest_fw_version";
    private static final String KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI = "bridge_latest_fw_binary_uri";
    private static final String KEY_BUNDLE_BRIDGE_LATEST_FW_DESCRIPTION = "bridge_latest_fw_description";

    /**
     * Filled from the arguments in onCreate; each stays null when its key is absent or, for the
     * UUID, when the stored value is not a UUID.
     */
    private UUID mBridgeUUID;
    private String mBridgeCurrentFwVersion;
    private String mBridgeLatestFwVersion;
    private String mBridgeLatestFwDescription;

    private TextView mNotesText;
    private TextView mDescriptionText;
    private TextView mFwVersionText;
    private Button mUpdateButton;

    /**
     * Created for each update attempt in executeFirmwareUpdate and dismissed by whichever callback
     * ends that attempt.
     */
    private CustomProgressDialog mProgressDialog;
    /**
     * Id of the update command returned by the server; every poll in RemoteCheckTimerTask queries
     * this id.
     */
    private String mRemoteCommandId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instanceof test rejects both a missing key (null) and a value of another type, so
        // the cast below cannot throw.
        if((getArguments() != null) && (getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID) instanceof  UUID)) {
            mBridgeUUID = (UUID)(getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID));
        }

        if((getArguments() != null) && (getArguments().containsKey(KEY_BUNDLE_BRIDGE_CURRENT_FW_VERSION))) {
            mBridgeCurrentFwVersion = getArguments().getString(KEY_BUNDLE_BRIDGE_CURRENT_FW_VERSION);
        }

        if((getArguments() != null) && (getArguments().containsKey(KEY_BUNDLE_BRIDGE_LATEST_FW_VERSION))) {
            mBridgeLatestFwVersion = getArguments().getString(KEY_BUNDLE_BRIDGE_LATEST_FW_VERSION);
        }

        if((getArguments() != null) && (getArguments().containsKey(KEY_BUNDLE_BRIDGE_LATEST_FW_DESCRIPTION))) {
            mBridgeLatestFwDescription = getArguments().getString(KEY_BUNDLE_BRIDGE_LATEST_FW_DESCRIPTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qb_setting_fw_update, container, false);

        mUpdateButton = (Button)(view.findViewById(R.id.update_button));
        mFwVersionText = (TextView)(view.findViewById(R.id.firmware_version_text));
        mDescriptionText = (TextView)(view.findViewById(R.id.description_text));
        mNotesText = (TextView)(view.findViewById(R.id.notes_text));

        setToolbarTitle(R.string.string_qb_56);
        setToolbarSubTitle(null);

        // Versions are compared as integers made by dropping the dots: current "1.2.0" becomes 120
        // and latest "1.2.3" becomes 123, so 120 < 123 and the update is offered.
        int latestVersionCode = Integer.parseInt(mBridgeLatestFwVersion.replace(".", ""));
        int currentVersionCode = Integer.parseInt(mBridgeCurrentFwVersion.replace(".", ""));

        if(currentVersionCode < latestVersionCode) {
            mFwVersionText.setText(getString(R.string.string_qb_57, mBridgeLatestFwVersion));
            mDescriptionText.setText(mBridgeLatestFwDescription);
            mUpdateButton.setOnClickListener((eventView)->{
                executeFirmwareUpdate();
            });
        } else {
           // When the bridge is already at or above the latest version, the current one is shown
           // and the notes and update button are hidden, so executeFirmwareUpdate cannot be
           // reached from this screen.
           mFwVersionText.setText(getString(R.string.string_qb_57, mBridgeCurrentFwVersion));
           mDescriptionText.setText(R.string.string_qb_83);
           mNotesText.setVisibility(View.GONE);
           mUpdateButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further polls, and clearing the handler drops a timeout
        // dialog that the timer thread may already have posted.
        stopRemoteCheckTimer();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void executeFirmwareUpdate() {
        // The button stays disabled for the whole attempt so a second tap cannot post a second
        // command; each failure path below enables it again, while success leaves it disabled.
        mUpdateButton.setEnabled(false);
        mProgressDialog = CustomProgressDialog.newInstance(R.string.string_92);
        mProgressDialog.show(getChildFragmentManager(), null);

        // The only command parameter is the target version string.
        ArrayList<String> params = new ArrayList<String>();
        params.add(mBridgeLatestFwVersion);

        // The bridge id is sent in upper case; the request runs on the computation scheduler and
        // its callbacks on the main thread, so they may touch views directly.
        BridgeApiManager.newBridgesApi().postCommand(mBridgeUUID.toString().toUpperCase(), "bridge_update", params)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new BridgeApiManager.ApiSubscriber<BridgeCommand>() {
                @Override
                protected void onApiSuccess(int statusCode, BridgeCommand data) {
                    switch (statusCode){
                        // 201 means the server created the command; its id is kept and polling
                        // begins while the progress dialog stays up.
                        case HttpURLConnection.HTTP_CREATED: {
                            mRemoteCommandId = data.commandId;
                            startRemoteCheckTimer();
                            break;
                        }
                        // Any other success code is treated as a failed request and ends the
                        // attempt.
                        default: {
                            mProgressDialog.dismissAllowingStateLoss();
                            mUpdateButton.setEnabled(true);
                            ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                        }
                    }
                }

                @Override
                protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                    mProgressDialog.dismissAllowingStateLoss();
                    mUpdateButton.setEnabled(true);
                    ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                }

                @Override
                public void onError(Throwable e) {
                    // super.onError runs first, then the attempt ends as in onApiFailed but with a
                    // different message.
                    super.onError(e);
                    mProgressDialog.dismissAllowingStateLoss();
                    mUpdateButton.setEnabled(true);
                    ViewUtil.showErrorDialog(getActivity(), R.string.string_419);
                }
            });
    }

    /**
     * Non-null exactly while polling is active; the poll callbacks test it to ignore replies that
     * arrive after polling ended.
     */
    private Timer mRemoteCheckTimer;
    /**
     * Time left in the polling window, reduced by 1000 on each tick of the timer thread.
     */
    private int mRemoteCheckRemainMills;
    /**
     * Moves the timeout UI work from the timer thread onto the Looper of the thread that
     * constructed the fragment.
     */
    private Handler mHandler = new Handler();

    private void startRemoteCheckTimer() {
        // The guard keeps a second success callback from starting a parallel poller or resetting
        // the countdown, and a reply that comes after the screen is gone from starting one.
        if(mRemoteCheckTimer == null && getActivity() != null) {
            // The first tick runs at once and takes 30000 to 29000, so ticks 1 to 29 each poll and
            // tick 30, about 29 seconds in, reaches 0 and times out.
            mRemoteCheckRemainMills = 30 * 1000; // 30 seconds.
            mRemoteCheckTimer = new Timer(false);
            // Non-daemon timer: the first run has no delay, then one run every 1000 ms.
            mRemoteCheckTimer.schedule(new RemoteCheckTimerTask(), 0, 1000);
        }
    }

    /**
     * Does nothing when no timer is running, so onDestroy and every terminal callback may call it;
     * setting the field to null turns on the late-reply guard and lets startRemoteCheckTimer start
     * again.
     */
    private void stopRemoteCheckTimer() {
        if (mRemoteCheckTimer != null) {
            mRemoteCheckTimer.cancel();
            mRemoteCheckTimer = null;
        }
    }

    /**
     * Runs on the Timer's background thread; each tick either times out or sends one status query,
     * without waiting for the previous query's reply.
     */
    class RemoteCheckTimerTask extends TimerTask {
        @Override
        public void run() {
            mRemoteCheckRemainMills -= 1000;

            // On timeout the timer is stopped first, so the null guard discards any poll replies
            // still pending, and the dialogs go through mHandler because views must be touched on
            // the UI thread.
            if(mRemoteCheckRemainMills <= 0) {
                stopRemoteCheckTimer();
                mHandler.post(()->{
                    mProgressDialog.dismissAllowingStateLoss();
                    mUpdateButton.setEnabled(true);
                    new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.string_qb_80)
                        .setMessage(R.string.string_qb_81)
                        .setPositiveButton(R.string.string_1, null)
                        .create().show();
                });
            } else {
                // The callbacks of each query run on the main thread.
                BridgeApiManager.newCommandsApi().get(mRemoteCommandId)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BridgeApiManager.ApiSubscriber<Command>() {
                            @Override
                            protected void onApiSuccess(int statusCode, Command data) {
                                // Polling may already have ended by timeout or by an earlier
                                // reply, in which case this late reply is ignored.
                                if(mRemoteCheckTimer == null) return;

                                switch(statusCode) {
                                    case HttpURLConnection.HTTP_OK: {
                                        switch (data.status) {
                                            // The update is still running on the bridge, so the
                                            // timer is left to poll again.
                                            case "doing":
                                                break;
                                            // The button is not re-enabled here; confirming the
                                            // dialog finishes the hosting activity.
                                            case "success": {
                                                stopRemoteCheckTimer();
                                                mProgressDialog.dismissAllowingStateLoss();
                                                new AlertDialog.Builder(getActivity())
                                                    .setMessage(R.string.string_581)
                                                    .setPositiveButton(R.string.string_1, (dialogInterface, i) -> {
                                                        getActivity().finish();
                                                    })
                                                    .create().show();
                                                break;
                                            }
                                            // Any status other than "doing" or "success" counts as
                                            // a failed update and shows the same dialog as the
                                            // timeout.
                                            default: {
                                                stopRemoteCheckTimer();
                                                mProgressDialog.dismissAllowingStateLoss();
                                                mUpdateButton.setEnabled(true);
                                                new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.string_qb_80)
                                                    .setMessage(R.string.string_qb_81)
                                                    .setPositiveButton(R.string.string_1, null)
                                                    .create().show();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // A non-200 success code stops polling and ends the attempt
                                    // rather than retrying.
                                    default: {
                                        stopRemoteCheckTimer();
                                        mProgressDialog.dismissAllowingStateLoss();
                                        mUpdateButton.setEnabled(true);
                                        ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                                    }
                                }
                            }

                            @Override
                            protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                                // Same late-reply guard as in onApiSuccess; a single failed query
                                // ends polling instead of waiting for the next tick.
                                if(mRemoteCheckTimer == null) return;
                                stopRemoteCheckTimer();
                                mProgressDialog.dismissAllowingStateLoss();
                                mUpdateButton.setEnabled(true);
                                ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                            }

                            @Override
                            public void onError(Throwable e) {
                                if(mRemoteCheckTimer == null) return;
                                stopRemoteCheckTimer();
                                mProgressDialog.dismissAllowingStateLoss();
                                mUpdateButton.setEnabled(true);
                                ViewUtil.showErrorDialog(getActivity(), R.string.string_419);
                            }
                        });
            }
        }
    }

    /**
     * Packs all five values into the arguments Bundle so they survive recreation; onCreate reads
     * back the UUID, the two versions and the description.
     */
    public static QBSettingFwUpdateFragment newInstance(UUID bridgeUUID, String bridgeCurrentVersion, String bridgeLatestFwVersion, String bridgeLatestFwUri, String bridgeLatestFwDescription) {
        QBSettingFwUpdateFragment fragment = new QBSettingFwUpdateFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_BUNDLE_BRIDGE_UUID, bridgeUUID);
        bundle.putString(KEY_BUNDLE_BRIDGE_CURRENT_FW_VERSION, bridgeCurrentVersion);
        bundle.putString(KEY_BUNDLE_BRIDGE_LATEST_FW_VERSION, bridgeLatestFwVersion);
        bundle.putString(KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI, bridgeLatestFwUri);
        bundle.putString(KEY_BUNDLE_BRIDGE_LATEST_FW_DESCRIPTION, bridgeLatestFwDescription);
        fragment.setArguments(bundle);
        return fragment;
    }
}
