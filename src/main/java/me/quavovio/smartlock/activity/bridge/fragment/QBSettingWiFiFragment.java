/*
 * Guides a bridge through Wi-Fi setup and, when needed, a firmware update. It asks the bridge over
 * BLE for visible access points and lists them. It then sends the chosen SSID, security type and
 * password, taken from a dialog or left empty for security type 0. After a successful join it
 * reads the bridge's app id, fetches the bridge record from the web API for its current firmware
 * version, and downloads version.json for the latest version and binary URI; depending on the app
 * id it may first push that binary over BLE, then compares versions and either opens the test
 * screen or sends a remote update command and polls its status once per second. A progress dialog
 * held in mProgress spans each chain and is dismissed by whichever step ends it, while worker
 * threads and the timer hand UI work back through mHandler.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.quavovio.bridge.lib.ble.BridgeBleManager;
import me.quavovio.bridge.lib.ble.entity.FwUpdateResponse;
import me.quavovio.bridge.lib.ble.entity.GetAppIdResponse;
import me.quavovio.bridge.lib.ble.entity.GetWiFiListResponse;
import me.quavovio.bridge.lib.ble.entity.SetWiFiResponse;
import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.responce.impl.Bridge;
import me.quavovio.bridge.lib.ws.responce.impl.BridgeCommand;
import me.quavovio.bridge.lib.ws.responce.impl.Command;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.bridge.QBSettingTestActivity;
import me.quavovio.smartlock.adapter.QBSettingWiFiAdapter;
import me.quavovio.smartlock.constants.Constants;
import me.quavovio.smartlock.dialog.bridge.QBSettingWiFiPasswordDialog;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.utils.ViewUtil;
import me.quavovio.smartlock.view.ExternalApplicationUtil;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QBSettingWiFiFragment extends AbstractBaseFragment {

    /**
     * Argument keys for the Bundle built in newInstance and read back in onCreate.
     */
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";
    private static final String KEY_BUNDLE_IS_FIRST_STEP = "is_first_step";

    /**
     * Set in onCreate from the arguments, and a missing or wrongly typed entry leaves a UUID null.
     * mBridgeUUID is sent as an uppercase string to the web API, while mSmartLockUUID and
     * mIsFirstStep are passed on to the manual-setting fragment and the test activity.
     */
    private UUID mSmartLockUUID;
    private UUID mBridgeUUID;
    private boolean mIsFirstStep = false;

    private ListView mListView;
    private QBSettingWiFiAdapter mQBSettingWiFiAdapter;
    private CustomProgressDialog mProgress;
    /**
     * Created when the fragment object is built, so it posts to that thread's looper. Worker and
     * timer threads use it to reach the UI, and onDestroy clears every pending callback on it.
     */
    private Handler mHandler = new Handler();

    /**
     * Access point picked from the list. commandSetWiFi reads its SSID and security type, and two
     * of its error messages repeat the SSID.
     */
    private GetWiFiListResponse.WiFiAp mWiFiAp;

    /**
     * Starts as UNKNOWN and is set by checkAppId before getBridgeInfo runs.
     * getLatestBridgeFwVersion and checkFwVersion branch on it.
     */
    private BridgeAppId bridgeAppId = BridgeAppId.UNKNOWN;

    /**
     * Both values are filled from version.json on the worker thread in getLatestBridgeFwVersion.
     * The version feeds the version comparisons and the bridge_update command, and the URI feeds
     * the BLE update in switchHubFW.
     */
    private String mBridgeLatestFwVersion;
    private String mBridgeLatestFwBinaryUri;
    /**
     * Id returned by the bridge_update command, queried on every timer tick.
     */
    private String mRemoteCommandId;
    /**
     * Countdown in ms for status polling, set to 30000 when the timer starts and lowered by 1000
     * on each tick.
     */
    private int mRemoteCheckRemainMills;
    /**
     * Non-null only while polling runs. Late API replies check it and return when it is null, so a
     * stopped poll cannot open a second dialog.
     */
    private Timer mRemoteCheckTimer;

    /**
     * Request code for the password dialog, matched in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Puts both UUIDs and the first-step flag in the arguments Bundle, which the framework keeps
     * when it recreates the fragment, so onCreate can read them again.
     */
    public static QBSettingWiFiFragment newInstance(UUID smartLockUUID, UUID bridgeUUID, boolean isFirstStep) {
        QBSettingWiFiFragment fragment = new QBSettingWiFiFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID);
        arguments.putSerializable(KEY_BUNDLE_BRIDGE_UUID, bridgeUUID);
        arguments.putBoolean(KEY_BUNDLE_IS_FIRST_STEP, isFirstStep);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
        
        // Each UUID is read only when the stored value really is a UUID; otherwise the field stays
        // null and the flag below defaults to false.
        if (getArguments() != null &&
                getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID);
        }

        if (getArguments() != null &&
                getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID) instanceof UUID) {
            mBridgeUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID);
        }

        if (getArguments() != null) {
            mIsFirstStep = getArguments().getBoolean(KEY_BUNDLE_IS_FIRST_STEP, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qb_setting_wifi, container, false);

        TextView ifNotFoundWiFiActionTextView = (TextView) view.findViewById(R.id.qb_setting_wifi_if_not_found_wifi_action_textview);
        mListView = (ListView) view.findViewById(R.id.qb_setting_wifi_listview);

        // The manual-setting screen replaces this one and receives the same two UUIDs and
        // first-step flag.
        view.findViewById(R.id.qb_setting_wifi_manual_wifi_setting_button).setOnClickListener(v -> replaceMe(QBSettingWiFiManualFragment.newInstance(mSmartLockUUID, mBridgeUUID, mIsFirstStep)));

        setToolbarTitle(R.string.string_qb_4);
        setToolbarSubTitle(null);

        // A security type of 0 sends the SSID at once with an empty password. Any other type opens
        // the password dialog, whose result comes back in onActivityResult under REQUEST_CODE.
        mListView.setOnItemClickListener((parent, itemView, position, id) -> {
            mWiFiAp = mQBSettingWiFiAdapter.getItem(position);
            if (mWiFiAp != null &&
                    mWiFiAp.getSecurityType() == 0) {
                commandSetWiFi("");

            } else {
                showDialogAsSingleLaunch(QBSettingWiFiPasswordDialog.newInstance(mWiFiAp.getSSID()),
                        REQUEST_CODE,
                        QBSettingWiFiPasswordDialog.TAG);
            }
        });

        // Opens an external view on a URL resource for users who cannot find their network in the
        // list.
        ifNotFoundWiFiActionTextView.setOnClickListener(v -> {
            ExternalApplicationUtil.actionView(getContext(), R.string.url_if_not_found_wifi);
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the BLE link, stops status polling and removes every runnable queued on mHandler.
        // This covers the delayed decision in checkFwVersion and dialogs posted by worker threads,
        // so none of them runs after the fragment is destroyed.
        BridgeBleManager.getInstance().disconnect();
        stopRemoteCheckTimer();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here rather than in onCreateView, and the scan runs only when the
        // adapter reports no items.
        mQBSettingWiFiAdapter = new QBSettingWiFiAdapter(getContext());
        mListView.setAdapter(mQBSettingWiFiAdapter);

        if (mQBSettingWiFiAdapter.getCount() <= 0) {
            commandGetWiFiList();
        }
    }

    /**
     * Clears the list before asking the bridge, so a retry from the error dialog starts empty, and
     * onNotify appends each reported batch of access points. The method is synchronized on the
     * fragment.
     */
    private synchronized void commandGetWiFiList() {
        mQBSettingWiFiAdapter.clear();
        BridgeBleManager.getInstance().commandGetWiFiList(new BridgeBleManager.CommandCallback<GetWiFiListResponse>() {
            @Override
            public void onError(Throwable throwable) {
                showGetWiFiListErrorDialog(R.string.string_qb_107);
            }

            @Override
            public void onNotify(GetWiFiListResponse parseResult) {
                mQBSettingWiFiAdapter.addAll(parseResult.wifiApList);
            }

            @Override
            public void onNotifyError() {
                showGetWiFiListErrorDialog(R.string.string_qb_107);
            }
        });
    }

    /**
     * Non-cancelable dialog. The negative button finishes the host activity, and the positive one
     * repeats the scan.
     */
    private void showGetWiFiListErrorDialog(int messageId) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.string_3)
                .setMessage(messageId)
                .setCancelable(false)
                .setNegativeButton(R.string.string_qb_46, (dialogInterface, i) ->
                        getActivity().finish())
                .setPositiveButton(R.string.string_436, (dialogInterface, i) ->
                        commandGetWiFiList())
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only REQUEST_CODE is handled. RESULT_OK reads the wifi_password extra and sends it,
        // while a cancel leaves the list as it was so another network can be picked.
        switch (requestCode) {
            case REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String password = data.getStringExtra("wifi_password");
                        commandSetWiFi(password);
                        break;

                    case Activity.RESULT_CANCELED:
                        // Cancel button.
                        break;
                }
                break;
        }
    }

    /**
     * Opens the progress dialog that stays up through checkAppId, getBridgeInfo and the version
     * check, and every failing branch from here on dismisses it before its error dialog. Result 0
     * moves on to checkAppId. Results 1 and 2 show messages that include the SSID, while 3 and any
     * other value show fixed messages.
     */
    private void commandSetWiFi(String password) {
        mProgress = CustomProgressDialog.newInstance(R.string.string_213);
        mProgress.show(getFragmentManager(), null);

        BridgeBleManager.getInstance().commandSetWiFi(
                mWiFiAp.getSSID(), mWiFiAp.getSecurityType(), password,
                new BridgeBleManager.CommandCallback<SetWiFiResponse>() {
                    @Override
                    public void onError(Throwable throwable) {
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_74);
                    }

                    @Override
                    public void onNotify(SetWiFiResponse parseResult) {
                        switch (parseResult.getWiFiConnectionResult()) {
                            case 0:
                                checkAppId();
                                break;

                            case 1:
                                mProgress.dismissAllowingStateLoss();
                                ViewUtil.showErrorDialog(getActivity(), getString(R.string.string_qb_40, mWiFiAp.getSSID()));
                                break;

                            case 2:
                                mProgress.dismissAllowingStateLoss();
                                ViewUtil.showErrorDialog(getActivity(), getString(R.string.string_qb_41, mWiFiAp.getSSID()));
                                break;

                            case 3:
                                mProgress.dismissAllowingStateLoss();
                                ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_42);
                                break;

                            default:
                                mProgress.dismissAllowingStateLoss();
                                ViewUtil.showErrorDialog(getActivity(), R.string.string_462);
                                break;
                        }
                    }

                    @Override
                    public void onNotifyError() {
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_74);
                    }
                });
    }

    /**
     * Bridge kinds as decided by checkAppId. QSL1_100x is set only by the 5-second fallback,
     * QSL1_200x by the reply Q-SL1 and QTK1 by Q-TK1, and any other reply gives UNKNOWN.
     */
    private enum BridgeAppId {
        QSL1_100x, QSL1_200x, QTK1, UNKNOWN
    }

    /**
     * Runs after commandSetWiFi succeeds, with the progress dialog still open. Whichever comes
     * first, the reply or the fallback, calls getBridgeInfo; an error instead closes the progress
     * and shows a dialog.
     */
    private void checkAppId() {
        // Without an app id reply within 5 seconds, the bridge is treated as QSL1_100x.
        Handler handler = new Handler();
        // This fallback sets QSL1_100x and calls getBridgeInfo after 5000 ms. A reply through
        // onNotify, onNotifyError or onError cancels it.
        handler.postDelayed(() -> {
            bridgeAppId = BridgeAppId.QSL1_100x;
            getBridgeInfo();

        }, 5000L);

        BridgeBleManager.getInstance().commandGetAppId(new BridgeBleManager.CommandCallback<GetAppIdResponse>() {
            @Override
            public void onNotify(GetAppIdResponse parseResult) {
                handler.removeCallbacksAndMessages(null);

                // For example, a reply of Q-TK1 sets QTK1, so getLatestBridgeFwVersion later takes
                // the switchHubFW path instead of going straight to checkFwVersion.
                switch (parseResult.getAppId()) {
                    case "Q-SL1":
                        bridgeAppId = BridgeAppId.QSL1_200x;
                        break;

                    case "Q-TK1":
                        bridgeAppId = BridgeAppId.QTK1;
                        break;

                    default:
                        bridgeAppId = BridgeAppId.UNKNOWN;
                        break;
                }

                getBridgeInfo();
            }

            @Override
            public void onNotifyError() {
                handler.removeCallbacksAndMessages(null);
                mProgress.dismissAllowingStateLoss();
                ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_74);
            }

            @Override
            public void onError(Throwable throwable) {
                handler.removeCallbacksAndMessages(null);
                mProgress.dismissAllowingStateLoss();
                ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_74);
            }
        });
    }

    /**
     * Looks the bridge up by its UUID in uppercase, sending the request on a computation thread
     * and handling the result on the main thread. Only status 200 goes on, passing the bridge's
     * reported firmwareVersion as the current version. Other statuses and failed replies show one
     * message, and thrown errors show another.
     */
    private void getBridgeInfo() {
        BridgeApiManager.newBridgesApi()
                .get(mBridgeUUID.toString().toUpperCase())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<Bridge>() {
                    @Override
                    protected void onApiSuccess(int statusCode, Bridge bridge) {
                        switch (statusCode) {
                            case 200:
                                getLatestBridgeFwVersion(bridge.firmwareVersion);
                                break;

                            default:
                                mProgress.dismissAllowingStateLoss();
                                ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                                break;
                        }
                    }

                    @Override
                    protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_419);
                    }
                });
    }

    /**
     * Downloads version.json from the QB version endpoint on a new thread and stores fwVersion and
     * binaryUri. QSL1 bridges, whether found by reply or by fallback, go straight to
     * checkFwVersion, while QTK1 and UNKNOWN bridges first receive the binary over BLE in
     * switchHubFW. Both calls start on this worker thread, which is why checkFwVersion posts its
     * UI work through mHandler.
     */
    private void getLatestBridgeFwVersion(String currentFwVersion) {
        new Thread(() -> {
            try {
                URL url = new URL(Constants.getQbVersionEndpoint() + "/version.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                String responseData = readInputStream(connection.getInputStream());

                JSONObject jsonData = new JSONObject(responseData);
                mBridgeLatestFwVersion = jsonData.getString("fwVersion");
                mBridgeLatestFwBinaryUri = jsonData.getString("binaryUri");

                switch (bridgeAppId) {
                    case QSL1_100x:
                    case QSL1_200x:
                        checkFwVersion(currentFwVersion);
                        break;

                    default:
                        switchHubFW(currentFwVersion);
                        break;
                }

            } catch (Exception e) {
                // Any exception thrown in this thread lands here and is shown on the main thread,
                // whether from the connection, the JSON parse, a missing key or a number parse
                // inside checkFwVersion.
                mHandler.post(() -> {
                    mProgress.dismissAllowingStateLoss();
                    ViewUtil.showErrorDialog(getActivity(), R.string.string_462);
                });
            }
        }).start();
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with no separator, which is
     * enough for a JSON body. The stream is closed after the last line.
     */
    private String readInputStream(InputStream in) throws Exception{
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (;;) {
            String st = br.readLine();
            if (st == null) {
                break;
            } else {
                sb.append(st);
            }
        }
        in.close();

        return sb.toString();
    }

    /**
     * Sends the latest binary URI to the bridge over BLE. Only an errorCode of -128 continues to
     * checkFwVersion, which still uses the version taken from the bridge record; any other code or
     * error ends the chain with a dialog.
     */
    private void switchHubFW(String currentFwVersion) {
        BridgeBleManager.getInstance().commandFwUpdate(
                mBridgeLatestFwBinaryUri, new BridgeBleManager.CommandCallback<FwUpdateResponse>() {
                    @Override
                    public void onNotify(FwUpdateResponse parseResult) {
                        if (parseResult.errorCode != -128) {
                            mProgress.dismissAllowingStateLoss();
                            ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_74);

                        } else {
                            checkFwVersion(currentFwVersion);
                        }
                    }

                    @Override
                    public void onNotifyError() {
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_74);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_74);
                    }
                });
    }

    /**
     * Disconnects BLE, then turns both versions into integers by dropping the dots. For example,
     * 1.2.3 becomes 123 and 1.2.4 becomes 124, and since 123 < 124 the update is offered.
     */
    private void checkFwVersion(String currentFwVersion) {
        BridgeBleManager.getInstance().disconnect();

        int bridgeLatestFwVersionCode = Integer.parseInt(mBridgeLatestFwVersion.replace(".", ""));
        int bridgeCurrentFwVersionCode = Integer.parseInt(currentFwVersion.replace(".", ""));

        int waitMills = 0;
        // A current version at or above QB_REFACTORED_FW_VERSION_CODE, or a QTK1 or UNKNOWN
        // bridge, waits QB_FW_REFACTORED_FW_REBOOT_WAIT_MILLS and shows a new progress text first.
        // QSL1 bridges below that code decide at once, with a wait of 0.
        if (bridgeCurrentFwVersionCode >= Constants.QB_REFACTORED_FW_VERSION_CODE || bridgeAppId == BridgeAppId.QTK1 || bridgeAppId == BridgeAppId.UNKNOWN) {
            waitMills = Constants.QB_FW_REFACTORED_FW_REBOOT_WAIT_MILLS;

            mHandler.post(() -> {
                mProgress.setText(getString(R.string.string_668));
            });
        }

        // Posted through mHandler, so it runs on the main thread even when this method is called
        // from a worker thread or a BLE callback. An older current version leads to a
        // non-cancelable prompt to update, and an equal or newer one opens the test activity and
        // finishes this one.
        mHandler.postDelayed(() -> {
            mProgress.dismissAllowingStateLoss();

            if (bridgeCurrentFwVersionCode < bridgeLatestFwVersionCode) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.string_qb_4)
                        .setMessage(R.string.string_qb_98)
                        .setCancelable(false)
                        .setPositiveButton(R.string.string_qb_59, (dialog, which) ->
                                executeFirmwareUpdate())
                        .create().show();

            } else {
                startActivity(QBSettingTestActivity.newIntent(getContext(), mSmartLockUUID, mIsFirstStep));
                getActivity().finish();
            }

        }, waitMills);
    }

    /**
     * Asks the server to run bridge_update with the latest version as its only parameter. Status
     * 201 saves the command id and starts polling, and anything else shows the update error
     * dialog, whose retry calls this method again with a new progress dialog and a new command.
     */
    private void executeFirmwareUpdate() {
        mProgress = CustomProgressDialog.newInstance(R.string.string_92);
        mProgress.show(getChildFragmentManager(), null);

        ArrayList<String> params = new ArrayList<>();
        params.add(mBridgeLatestFwVersion);
        BridgeApiManager.newBridgesApi()
                .postCommand(mBridgeUUID.toString().toUpperCase(), "bridge_update", params)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<BridgeCommand>() {
                    @Override
                    protected void onApiSuccess(int statusCode, BridgeCommand command) {
                        switch (statusCode) {
                            case 201:
                                mRemoteCommandId = command.commandId;
                                startRemoteCheckTimer();
                                break;

                            default:
                                mProgress.dismissAllowingStateLoss();
                                showFirmwareUpdateErrorDialog(R.string.string_420);
                                break;
                        }
                    }

                    @Override
                    protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                        mProgress.dismissAllowingStateLoss();
                        showFirmwareUpdateErrorDialog(R.string.string_420);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mProgress.dismissAllowingStateLoss();
                        showFirmwareUpdateErrorDialog(R.string.string_419);
                    }
                });
    }

    /**
     * Does nothing while a timer already exists. The task runs at once and then every second on a
     * non-daemon timer thread. Starting from 30000 ms, the ticks at 0 to 28 s poll, giving 29
     * requests, and the tick at 29 s reaches 0 and reports a timeout.
     */
    private void startRemoteCheckTimer() {
        if (mRemoteCheckTimer == null) {
            mRemoteCheckRemainMills= 30 * 1000;
            mRemoteCheckTimer = new Timer(false);
            mRemoteCheckTimer.schedule(new RemoteCheckTimerTask(), 0, 1000);
        }
    }

    /**
     * Cancelling and clearing the field also marks polling as stopped for the reply guards in
     * RemoteCheckTimerTask, and a second call does nothing.
     */
    private void stopRemoteCheckTimer() {
        if (mRemoteCheckTimer != null) {
            mRemoteCheckTimer.cancel();
            mRemoteCheckTimer = null;
        }
    }

    /**
     * Runs on the Timer's thread, so the timeout path posts its dialog through mHandler, while
     * poll replies are already observed on the main thread. Each tick sends a new request without
     * waiting for the last one, so replies can overlap.
     */
    class RemoteCheckTimerTask extends TimerTask {
        private RemoteCheckTimerTask() {}

        @Override
        public void run() {
            mRemoteCheckRemainMills -= 1000;

            if(mRemoteCheckRemainMills <= 0) {
                stopRemoteCheckTimer();

                mHandler.post(() -> {
                    mProgress.dismissAllowingStateLoss();
                    showFirmwareUpdateErrorDialog(R.string.string_qb_81);
                });

            } else {
                BridgeApiManager.newCommandsApi()
                        .get(mRemoteCommandId)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BridgeApiManager.ApiSubscriber<Command>() {
                            @Override
                            protected void onApiSuccess(int statusCode, Command command) {
                                // A reply that arrives after polling stopped, whether by timeout,
                                // by an earlier reply or by onDestroy, is ignored.
                                if (mRemoteCheckTimer == null) return;

                                switch (statusCode) {
                                    case 200:
                                        switch (command.status) {
                                            // The command is still running, so polling continues
                                            // until the countdown ends.
                                            case "doing":
                                                //Do nothing.
                                                break;

                                            case "success":
                                                // Polling stops before the reboot wait, so later
                                                // ticks and replies no longer act.
                                                stopRemoteCheckTimer();

                                                // Waits on its own thread so the main thread is not
                                                // blocked. The wait is
                                                // QB_FW_REFACTORED_FW_REBOOT_WAIT_MILLS when the
                                                // latest version code is at or above
                                                // QB_REFACTORED_FW_VERSION_CODE, and
                                                // QB_FW_REBOOT_WAIT_MILLS below it. After the wait,
                                                // a non-cancelable dialog leads to the test
                                                // activity.
                                                new Thread(() -> {
                                                    try {
                                                        mHandler.post(() -> {
                                                            mProgress.setText(getString(R.string.string_668));
                                                        });

                                                        int bridgeLatestFwVersionCode = Integer.parseInt(mBridgeLatestFwVersion.replace(".", ""));
                                                        Thread.sleep(bridgeLatestFwVersionCode >= Constants.QB_REFACTORED_FW_VERSION_CODE ? Constants.QB_FW_REFACTORED_FW_REBOOT_WAIT_MILLS : Constants.QB_FW_REBOOT_WAIT_MILLS);

                                                        mHandler.post(() -> {
                                                            mProgress.dismissAllowingStateLoss();

                                                            new AlertDialog.Builder(getActivity())
                                                                    .setTitle(R.string.string_qb_4)
                                                                    .setMessage(R.string.string_581)
                                                                    .setCancelable(false)
                                                                    .setPositiveButton(R.string.string_qb_12, (dialog, which) -> {
                                                                        startActivity(QBSettingTestActivity.newIntent(getContext(), mSmartLockUUID, mIsFirstStep));
                                                                        getActivity().finish();
                                                                    })
                                                                    .create().show();
                                                        });

                                                    } catch (InterruptedException e) {
                                                        // Do nothing.
                                                    }
                                                }).start();

                                                break;

                                            // Any status other than doing or success counts as a
                                            // failed update and ends polling.
                                            default:
                                                stopRemoteCheckTimer();
                                                mProgress.dismissAllowingStateLoss();
                                                showFirmwareUpdateErrorDialog(R.string.string_qb_81);
                                                break;
                                        }
                                        break;

                                    default:
                                        stopRemoteCheckTimer();
                                        mProgress.dismissAllowingStateLoss();
                                        showFirmwareUpdateErrorDialog(R.string.string_420);
                                        break;
                                }
                            }

                            @Override
                            protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                                if (mRemoteCheckTimer == null) return;
                                stopRemoteCheckTimer();
                                mProgress.dismissAllowingStateLoss();
                                showFirmwareUpdateErrorDialog(R.string.string_420);
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (mRemoteCheckTimer == null) return;
                                stopRemoteCheckTimer();
                                mProgress.dismissAllowingStateLoss();
                                showFirmwareUpdateErrorDialog(R.string.string_419);
                            }
                        });
            }
        }
    }

    /**
     * Non-cancelable dialog. The negative button finishes the host activity, and the positive one
     * sends a fresh bridge_update command through executeFirmwareUpdate.
     */
    private void showFirmwareUpdateErrorDialog(int messageId) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.string_qb_80)
                .setMessage(messageId)
                .setCancelable(false)
                .setNegativeButton(R.string.string_qb_46, (dialogInterface, i) ->
                        getActivity().finish())
                .setPositiveButton(R.string.string_436, (dialogInterface, i) ->
                        executeFirmwareUpdate())
                .create().show();
    }
}
