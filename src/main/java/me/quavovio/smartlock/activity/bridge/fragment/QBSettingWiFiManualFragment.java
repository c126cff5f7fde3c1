/*
 * Lets the user type a bridge's Wi-Fi SSID, security type and password by hand, then drives the
 * bridge through setup and an optional firmware update. The complete menu item starts a chain of
 * steps. commandSetWiFi sends the settings over BLE, checkAppId asks the bridge for its app id,
 * getBridgeInfo fetches the current firmware version from the web API, getLatestBridgeFwVersion
 * reads version.json, and checkFwVersion either opens QBSettingTestActivity or offers an update.
 * An accepted update posts a bridge_update command and polls its status once a second on a Timer
 * until success, failure or a 30 second limit. Every step shares mProgress, each failure path
 * dismisses it before showing an error, and work started off the main thread reaches the UI
 * through mHandler.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import me.quavovio.bridge.lib.ble.entity.SetWiFiResponse;
import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.responce.impl.Bridge;
import me.quavovio.bridge.lib.ws.responce.impl.BridgeCommand;
import me.quavovio.bridge.lib.ws.responce.impl.Command;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.bridge.QBSettingTestActivity;
import me.quavovio.smartlock.activity.util.EditTextActivity;
import me.quavovio.smartlock.constants.Constants;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.utils.ViewUtil;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QBSettingWiFiManualFragment extends AbstractBaseFragment {

    /**
     * Argument keys that newInstance writes and onCreate reads back, so both sides must use the
     * same strings.
     */
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";
    private static final String KEY_BUNDLE_IS_FIRST_STEP = "is_first_step";

    /**
     * Request codes for EditTextActivity; onActivityResult uses them to tell the SSID result (1)
     * from the password result (2).
     */
    private static final int REQUEST_CODE_SSID = 1;
    private static final int REQUEST_CODE_PASSWORD = REQUEST_CODE_SSID + 1;

    private UUID mSmartLockUUID;
    private UUID mBridgeUUID;

    private TextView mSSIDTextView;
    private TextView mSecurityTextView;
    private TextView mPasswordTextView;
    private View mPasswordViewGroup;

    /**
     * Index of the chosen item in the five-item security dialog (0 to 4), not a SecurityType id;
     * commandSetWiFi maps it to the id sent to the bridge.
     */
    private int mSecurityType = 0;
    /**
     * Plain password sent to the bridge. The view shows only a masked copy, and choosing the first
     * security item resets this to empty.
     */
    private String mPassword = "";

    private boolean mIsFirstStep = false;

    /**
     * Security codes carried by the BLE set Wi-Fi command; the int sent is the id given here, so
     * WPA_PSK2 sends 4.
     */
    private enum SecurityType {
        NONE(0),
        WEP_OPEN(1),
        WEP_SHARED_KEY(2),
        WPA_PSK(3),
        WPA_PSK2(4),
        WPA_WPA2_MIXED(5);

        private int id;
        SecurityType(int id){ this.id = id; }
        public int getInt() { return id; }
    }

    /**
     * Bridge model as set by checkAppId. It decides whether the firmware binary is pushed over BLE
     * before the version check, and whether checkFwVersion waits for a reboot.
     */
    private enum BridgeAppId {
        QSL1_100x,
        QSL1_200x,
        QTK1,
        UNKNOWN
    }

    /**
     * Progress dialog shared across the whole setup chain. executeFirmwareUpdate replaces it with
     * a new one, and every end state dismisses whichever one is current.
     */
    private CustomProgressDialog mProgress;
    /**
     * Bound to the looper of the thread that built the fragment. Worker threads and the timer post
     * UI work through it, and onDestroy drops its pending posts.
     */
    private Handler mHandler = new Handler();

    /**
     * Latest firmware version and binary URI from version.json. They are written on the worker
     * thread in getLatestBridgeFwVersion and read later by checkFwVersion, switchHubFW,
     * executeFirmwareUpdate and the poll task.
     */
    private String mBridgeLatestFwVersion;
    private String mBridgeLatestFwBinaryUri;
    /**
     * Id of the posted bridge_update command, which RemoteCheckTimerTask polls.
     */
    private String mRemoteCommandId;
    /**
     * Polling countdown: startRemoteCheckTimer sets it to 30000, and each timer tick lowers it by
     * 1000.
     */
    private int mRemoteCheckRemainMills;

    /**
     * Starts as UNKNOWN and stays there if the bridge answers with an unlisted app id.
     */
    private BridgeAppId bridgeAppId = BridgeAppId.UNKNOWN;

    public QBSettingWiFiManualFragment() {}

    /**
     * Packs both UUIDs and the first-step flag into the argument bundle, so onCreate can read them
     * again when the system recreates the fragment.
     */
    public static QBSettingWiFiManualFragment newInstance(UUID smartLockUUID, UUID bridgeUUID, boolean isFirstStep) {
        QBSettingWiFiManualFragment fragment = new QBSettingWiFiManualFragment();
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
        // Needed so that onCreateOptionsMenu runs and the complete item appears.
        setHasOptionsMenu(true);
        // The instanceof test also fails for a missing key or a non-UUID value, which leaves the
        // field null.
        if (getArguments() != null && getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID);
        }
        if (getArguments() != null && getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID) instanceof UUID) {
            mBridgeUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID);
        }
        if (getArguments() != null) {
            mIsFirstStep = getArguments().getBoolean(KEY_BUNDLE_IS_FIRST_STEP, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(R.string.string_qb_62);
        View view = inflater.inflate(R.layout.fragment_qb_setting_wifi_manual, container, false);

        mSSIDTextView = (TextView) view.findViewById(R.id.qb_setting_wifi_manual_ssid_textview);
        // Opens the text editor filled with the current SSID; the edited text comes back through
        // onActivityResult with REQUEST_CODE_SSID.
        view.findViewById(R.id.qb_setting_wifi_manual_ssid_viewgroup).setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), EditTextActivity.class);
            intent.putExtra("TITLE", R.string.string_qb_63);
            intent.putExtra("TYPE", "QB_WIFI_SSID");
            intent.putExtra("VALUE", mSSIDTextView.getText().toString());
            startActivityForResult(intent, REQUEST_CODE_SSID);
        });

        mSecurityTextView = (TextView) view.findViewById(R.id.qb_setting_manual_security_textview);
        view.findViewById(R.id.qb_setting_wifi_manual_security_viewgroup).setOnClickListener((v) -> {
            // The order of these five labels defines the index stored in mSecurityType, which both
            // showSecurityType and commandSetWiFi switch on.
            String[] items = { getString(R.string.string_qb_67), getString(R.string.string_qb_68),
                               getString(R.string.string_qb_69), getString(R.string.string_qb_70),
                               getString(R.string.string_qb_71) };
            new AlertDialog.Builder(getActivity()).setTitle(R.string.string_qb_65)
                .setSingleChoiceItems(items, mSecurityType, (dialog, which) -> {
                    mSecurityType = which;
                    showSecurityType();
                    dialog.dismiss();
                })
                .create()
                .show();
        });

        mPasswordTextView = (TextView) view.findViewById(R.id.qb_setting_wifi_manual_password_textview);
        mPasswordViewGroup = view.findViewById(R.id.qb_setting_wifi_manual_password_viewgroup);
        view.findViewById(R.id.qb_setting_wifi_manual_password_layout).setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), EditTextActivity.class);
            intent.putExtra("TITLE", R.string.string_qb_66);
            intent.putExtra("TYPE", "QB_WIFI_PASSWORD");
            // Fills the editor with the plain password, not the masked text shown on screen.
            intent.putExtra("VALUE", mPassword);
            startActivityForResult(intent, REQUEST_CODE_PASSWORD);
        });

        // Runs once here so the label and the password row match mSecurityType when the view is
        // built; with the default of 0 the password row starts hidden.
        showSecurityType();

        return view;
    }

    /**
     * Syncs the label and the password row with mSecurityType. Index 0 also wipes the stored
     * password, so an open network sends an empty one. Indexes 1 to 4 show the row and keep any
     * password typed earlier. Any other value matches no case and changes nothing.
     */
    private void showSecurityType() {
        switch (mSecurityType) {
            case 0:
                mSecurityTextView.setText(R.string.string_qb_67);
                mPassword = "";
                mPasswordTextView.setText("");
                mPasswordViewGroup.setVisibility(View.GONE);
                break;
            case 1:
                mSecurityTextView.setText(R.string.string_qb_68);
                mPasswordViewGroup.setVisibility(View.VISIBLE);
                break;
            case 2:
                mSecurityTextView.setText(R.string.string_qb_69);
                mPasswordViewGroup.setVisibility(View.VISIBLE);
                break;
            case 3:
                mSecurityTextView.setText(R.string.string_qb_70);
                mPasswordViewGroup.setVisibility(View.VISIBLE);
                break;
            case 4:
                mSecurityTextView.setText(R.string.string_qb_71);
                mPasswordViewGroup.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SSID:
                if (resultCode == Activity.RESULT_OK) {
                    // RESULT carries the edited text only on RESULT_OK; a cancel keeps the old
                    // SSID.
                    mSSIDTextView.setText(data.getStringExtra("RESULT"));
                }
                break;
            case REQUEST_CODE_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    mPassword = data.getStringExtra("RESULT");
                    // Shows one asterisk per character, so "abc12" appears as "*****", while the
                    // real value stays in mPassword.
                    String maskedPassword = "";
                    for (int cnt = 0; cnt < mPassword.length(); cnt++) {
                        maskedPassword += "*";
                    }
                    mPasswordTextView.setText(maskedPassword);
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_qb_setting_wifi_manual, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.qb_setting_wifi_manual_complete);
        // Clears any action view on the complete item so it shows as a plain menu entry.
        MenuItemCompat.setActionView(item, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch(menuItem.getItemId()) {
            case R.id.qb_setting_wifi_manual_complete:
                // Starts the setup chain with whatever the fields hold; nothing is checked first,
                // so an empty SSID is sent as is.
                commandSetWiFi();
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    private void commandSetWiFi() {
        // Stays up through the whole chain until checkFwVersion or the first error dismisses it.
        mProgress = CustomProgressDialog.newInstance(R.string.string_213);
        mProgress.show(getFragmentManager(), null);

        // Turns the dialog index into the bridge code: 0 sends 0 and 1 sends 1, while 2, 3 and 4
        // send 3, 4 and 5, so WEP_SHARED_KEY (2) is never sent. A value outside 0 to 4 keeps 0.
        int securityType = 0;
        switch (mSecurityType) {
            case 0: securityType = SecurityType.NONE.getInt(); break;
            case 1: securityType = SecurityType.WEP_OPEN.getInt(); break;
            case 2: securityType = SecurityType.WPA_PSK.getInt(); break;
            case 3: securityType = SecurityType.WPA_PSK2.getInt(); break;
            case 4: securityType = SecurityType.WPA_WPA2_MIXED.getInt(); break;
        }

        // The SSID is read from the text view, so it is the text EditTextActivity last returned.
        BridgeBleManager.getInstance().commandSetWiFi(
            mSSIDTextView.getText().toString(),
            securityType,
            mPassword,
            new BridgeBleManager.CommandCallback<SetWiFiResponse>() {
                @Override
                public void onNotify(SetWiFiResponse parseResult) {
                    // Result 0 moves on to checkAppId. Results 1 and 2 show errors that name the
                    // SSID, 3 shows a fixed message, and any other value shows a generic error.
                    // Each non-zero path dismisses the progress dialog because the chain stops
                    // here.
                    switch (parseResult.getWiFiConnectionResult()) {
                        case 0:
                            checkAppId();
                            break;
                        case 1:
                            mProgress.dismissAllowingStateLoss();
                            ViewUtil.showErrorDialog(
                                    getActivity(),
                                    getString(R.string.string_qb_40, mSSIDTextView.getText().toString())
                            );
                            break;
                        case 2:
                            mProgress.dismissAllowingStateLoss();
                            ViewUtil.showErrorDialog(
                                    getActivity(),
                                    getString(R.string.string_qb_41, mSSIDTextView.getText().toString())
                            );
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

                @Override
                public void onError(Throwable throwable) {
                    mProgress.dismissAllowingStateLoss();
                    ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_74);
                }
            }
        );
    }

    /**
     * The bridge's app id reply sets bridgeAppId and leads on to getBridgeInfo, and the timeout
     * does the same; only onNotifyError or onError stops the chain here.
     */
    private void checkAppId() {
        // The handler and its timeout are local to this call, so each checkAppId run has its own
        // timeout. A reply or an error cancels that timeout through removeCallbacksAndMessages.
        Handler handler = new Handler();
        // no app id answer within 5 seconds: treat the bridge as an old model
        handler.postDelayed(
            () -> {
                // On timeout the model is taken as QSL1_100x. That is one of the Q-SL1 models, so
                // the binary is not pushed over BLE.
                bridgeAppId = BridgeAppId.QSL1_100x;
                getBridgeInfo();
            },
            5000L
        );
        BridgeBleManager.getInstance().commandGetAppId(
            new BridgeBleManager.CommandCallback<GetAppIdResponse>() {
                @Override
                public void onNotify(GetAppIdResponse parseResult) {
                    handler.removeCallbacksAndMessages(null);
                    // "Q-SL1" maps to QSL1_200x and "Q-TK1" to QTK1; any other string gives
                    // UNKNOWN, which later takes the BLE firmware push path.
                    switch(parseResult.getAppId()) {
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
            }
        );
    }

    private void getBridgeInfo() {
        // The bridge id is sent as the UUID string in upper case. The request runs on the
        // computation scheduler and the results come back on the main thread.
        BridgeApiManager.newBridgesApi().get(
            mBridgeUUID.toString().toUpperCase()
        )
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new BridgeApiManager.ApiSubscriber<Bridge>() {
                    @Override protected void onApiSuccess(int statusCode, Bridge bridge) {
                        switch (statusCode) {
                            // Only status 200 passes the firmware version on. Other success codes
                            // and API failures show one message, and transport errors in onError
                            // show another.
                            case 200:
                                getLatestBridgeFwVersion(bridge.firmwareVersion);
                                break;
                            default:
                                mProgress.dismissAllowingStateLoss();
                                ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                                break;
                        }
                    }
                    @Override protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                    }
                    @Override public void onError(Throwable e) {
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_419);
                    }
                }
            );
    }

    private void getLatestBridgeFwVersion(final String currentFwVersion) {
        // The HTTP request runs on a new thread, so switchHubFW and checkFwVersion are started
        // from this thread, and checkFwVersion routes its UI work through mHandler.
        new Thread(() -> {
            try {
                // Expects a JSON object with the string fields fwVersion and binaryUri; a missing
                // field, bad JSON or a network failure all land in the catch below.
                URL url = new URL(Constants.getQbVersionEndpoint() + "/version.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                String responseData = readInputStream(connection.getInputStream());
                JSONObject jsonData = new JSONObject(responseData);
                mBridgeLatestFwVersion = jsonData.getString("fwVersion");
                mBridgeLatestFwBinaryUri = jsonData.getString("binaryUri");

                // Both Q-SL1 models go straight to the version comparison; QTK1 and UNKNOWN first
                // get the binary URI over BLE through switchHubFW.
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
                // dialogs must be handled on the main thread
                mHandler.post(() -> {
                    // Also reached when checkFwVersion throws on this thread, for example on a
                    // version string that does not parse as an integer.
                    mProgress.dismissAllowingStateLoss();
                    ViewUtil.showErrorDialog(getActivity(), R.string.string_462);
                });
            }
        }).start();
    }

    /**
     * Reads the stream as UTF-8 and appends the lines with no separator, so line breaks are
     * dropped from the result.
     */
    private String readInputStream(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String st;
        while ((st = br.readLine()) != null) {
            sb.append(st);
        }
        in.close();
        return sb.toString();
    }

    /**
     * Passes the latest binary URI to the bridge in a BLE firmware update command. The chain goes
     * on to checkFwVersion, with the current version read earlier from the API, only when the
     * reply's errorCode is -0x80.
     */
    private void switchHubFW(String currentFwVersion) {
        BridgeBleManager.getInstance().commandFwUpdate(
                mBridgeLatestFwBinaryUri,
                new BridgeBleManager.CommandCallback<FwUpdateResponse>() {
                    @Override
                    public void onNotify(FwUpdateResponse parseResult) {
                        // Any errorCode other than -0x80 ends the chain with an error dialog.
                        if (parseResult.errorCode != -0x80) {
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
                }
        );
    }

    private void checkFwVersion(String currentFwVersion) {
        // The BLE link is closed here on every path; the later steps use only the web API or leave
        // this screen.
        BridgeBleManager.getInstance().disconnect();
        // Version codes drop the dots and parse what is left, so "1.2.3" becomes 123. A string
        // holding other non-digit characters throws NumberFormatException.
        final int bridgeLatestFwVersionCode = Integer.parseInt(
                mBridgeLatestFwVersion.replace(".", "")
        );
        final int bridgeCurrentFwVersionCode = Integer.parseInt(
                currentFwVersion.replace(".", "")
        );
        // The wait stays 0 for Q-SL1 bridges below QB_REFACTORED_FW_VERSION_CODE. Bridges at or
        // above it, and QTK1 and UNKNOWN, show the reboot text and wait
        // QB_FW_REFACTORED_FW_REBOOT_WAIT_MILLS before going on.
        int waitMills = 0;
        if (bridgeCurrentFwVersionCode >= Constants.QB_REFACTORED_FW_VERSION_CODE || bridgeAppId == BridgeAppId.QTK1
                || bridgeAppId == BridgeAppId.UNKNOWN) {
            // Posted because this method can run on the version-check worker thread.
            mHandler.post(() -> {
                mProgress.setText(getString(R.string.string_668));
            });
            waitMills = Constants.QB_FW_REFACTORED_FW_REBOOT_WAIT_MILLS;
        }
        mHandler.postDelayed(() -> {
            mProgress.dismissAllowingStateLoss();
            // The update is offered only when the current code is strictly lower, and an equal or
            // higher code goes straight to QBSettingTestActivity. Example: current "1.2.3" (123)
            // against latest "1.3.0" (130) offers the update.
            if (bridgeCurrentFwVersionCode < bridgeLatestFwVersionCode) {
                // Not cancelable and with a single button, so the only way on from this dialog is
                // to start the update.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.string_qb_4)
                        .setMessage(R.string.string_qb_98)
                        .setCancelable(false)
                        .setPositiveButton(R.string.string_qb_59, (dialog, which) -> {
                            executeFirmwareUpdate();
                        })
                        .create()
                        .show();
            } else {
                startActivity(QBSettingTestActivity.newIntent(
                        getContext(),
                        mSmartLockUUID,
                        mIsFirstStep
                ));
                // Finishes the host activity, which removes this screen with it.
                getActivity().finish();
            }
        }, waitMills);
    }

    private void executeFirmwareUpdate() {
        // Replaces mProgress with a new dialog for the update; checkFwVersion already dismissed
        // the earlier one.
        mProgress = CustomProgressDialog.newInstance(R.string.string_92);
        mProgress.show(getChildFragmentManager(), null);

        // The bridge_update command takes one parameter, the target version from version.json.
        ArrayList<String> params = new ArrayList<>();
        params.add(mBridgeLatestFwVersion);
        BridgeApiManager.newBridgesApi().postCommand(
                mBridgeUUID.toString().toUpperCase(), "bridge_update", params)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<BridgeCommand>() {
                    @Override
                    protected void onApiSuccess(int statusCode, BridgeCommand command) {
                        switch (statusCode) {
                            // Only 201 stores the returned command id and starts polling; any
                            // other code shows the retry dialog.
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
     * The null check makes this a no-op while polling is running, so a second call cannot start a
     * second timer. Polls start at once and repeat every second.
     */
    private void startRemoteCheckTimer() {
        if (mRemoteCheckTimer == null) {
            // 30 seconds, ticked down by 1000 per run. Runs 1 to 29 poll (remaining 29000 down to
            // 1000), and the 30th run, about 29 seconds in, reaches 0 and times out.
            mRemoteCheckRemainMills = 30 * 1000;
            // Timer(false) runs a non-daemon thread, which the cancel call in stopRemoteCheckTimer
            // ends.
            mRemoteCheckTimer = new Timer(false);
            mRemoteCheckTimer.schedule(new RemoteCheckTimerTask(), 0, 1000);
        }
    }

    /**
     * Nulling the field is the signal the poll callbacks check to drop late replies, and it lets
     * startRemoteCheckTimer start afresh on a retry.
     */
    private void stopRemoteCheckTimer() {
        if (mRemoteCheckTimer != null) {
            mRemoteCheckTimer.cancel();
            mRemoteCheckTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels polling and any pending handler posts, so neither touches the fragment after it
        // is destroyed.
        stopRemoteCheckTimer();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Non-null only while polling is active.
     */
    private Timer mRemoteCheckTimer;
    class RemoteCheckTimerTask extends TimerTask {
        private RemoteCheckTimerTask() {}

        @Override
        public void run() {
            mRemoteCheckRemainMills -= 1000;
            if (mRemoteCheckRemainMills <= 0) {
                stopRemoteCheckTimer();
                mHandler.post(() -> {
                    mProgress.dismissAllowingStateLoss();
                    showFirmwareUpdateErrorDialog(R.string.string_qb_81);
                });
            } else {
                // Each tick starts its own request, so replies come back on the main thread and
                // may arrive after a later tick has fired.
                BridgeApiManager.newCommandsApi().get(
                        mRemoteCommandId)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new BridgeApiManager.ApiSubscriber<Command>() {
                                    @Override
                                    protected void onApiSuccess(int statusCode, Command command) {
                                        // Replies that arrive after a result or the timeout has
                                        // stopped the timer are ignored.
                                        if (mRemoteCheckTimer != null) {
                                            switch (statusCode) {
                                                case 200:
                                                    // "doing" keeps polling, "success" stops polling and
                                                    // waits for the reboot, and any other status ends
                                                    // with the retry dialog.
                                                    switch (command.status) {
                                                        case "doing":
                                                            // still in progress; keep polling
                                                            break;
                                                        case "success":
                                                            stopRemoteCheckTimer();
                                                            // The reboot wait uses Thread.sleep, so it runs on
                                                            // its own thread and leaves the main thread free.
                                                            new Thread(() -> {
                                                                try {
                                                                    mHandler.post(() -> {
                                                                        mProgress.setText(getString(R.string.string_668));
                                                                    });
                                                                    // The wait depends on the latest version, not the
                                                                    // current one: at or above
                                                                    // QB_REFACTORED_FW_VERSION_CODE it is
                                                                    // QB_FW_REFACTORED_FW_REBOOT_WAIT_MILLS, and below
                                                                    // that QB_FW_REBOOT_WAIT_MILLS.
                                                                    Thread.sleep((Integer.parseInt(mBridgeLatestFwVersion.replace(".", "")) >= Constants.QB_REFACTORED_FW_VERSION_CODE) ? Constants.QB_FW_REFACTORED_FW_REBOOT_WAIT_MILLS : Constants.QB_FW_REBOOT_WAIT_MILLS);
                                                                    mHandler.post(() -> {
                                                                        // The fragment may be detached by the time the wait
                                                                        // ends; in that case nothing is shown.
                                                                        if (getActivity() == null) return;
                                                                        mProgress.dismissAllowingStateLoss();
                                                                        new AlertDialog.Builder(getActivity())
                                                                                .setTitle(R.string.string_qb_4)
                                                                                .setMessage(R.string.string_581)
                                                                                .setCancelable(false)
                                                                                .setPositiveButton(R.string.string_qb_12, (dialog, which) -> {
                                                                                    startActivity(QBSettingTestActivity.newIntent(
                                                                                            getContext(),
                                                                                            mSmartLockUUID,
                                                                                            mIsFirstStep
                                                                                    ));
                                                                                    getActivity().finish();
                                                                                })
                                                                                .create()
                                                                                .show();
                                                                    });
                                                                } catch (InterruptedException e1) {
                                                                    // no-op
                                                                }
                                                            }).start();
                                                            break;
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
                                    }

                                    @Override
                                    protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                                        // A failure that arrives after polling has already stopped
                                        // is dropped, so it cannot show a second dialog.
                                        if (mRemoteCheckTimer == null) {
                                            return;
                                        }
                                        stopRemoteCheckTimer();
                                        mProgress.dismissAllowingStateLoss();
                                        showFirmwareUpdateErrorDialog(R.string.string_420);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        if (mRemoteCheckTimer == null) {
                                            return;
                                        }
                                        stopRemoteCheckTimer();
                                        mProgress.dismissAllowingStateLoss();
                                        showFirmwareUpdateErrorDialog(R.string.string_419);
                                    }
                                });
            }
        }
    }

    /**
     * The negative button leaves by finishing the activity. The positive button posts a new
     * bridge_update, and because the timer has already stopped, a 201 reply starts a fresh 30
     * second poll.
     */
    private void showFirmwareUpdateErrorDialog(int messageId) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.string_qb_80)
                .setMessage(messageId)
                .setCancelable(false)
                .setNegativeButton(R.string.string_qb_46, (dialog, which) -> {
                    getActivity().finish();
                })
                .setPositiveButton(R.string.string_436, (dialog, which) -> {
                    executeFirmwareUpdate();
                })
                .create()
                .show();
    }
}
