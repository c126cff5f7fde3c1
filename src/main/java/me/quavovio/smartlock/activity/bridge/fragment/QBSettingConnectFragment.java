/*
 * Finds a new bridge over BLE while the screen is resumed, connects to it, and then either goes
 * straight to Wi-Fi setup or checks the bridge's app id and offers a firmware switch. newInstance
 * packs the two UUIDs and the firmware URI into the arguments, and onCreate reads them back into
 * fields that later steps use. The URI decides the route after connecting: when it is null the app
 * id check and firmware switch never run. checkAppId and switchHubFW share mProgress, and most
 * outcomes end in a dialog whose button finishes the host activity.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.content.DialogInterface;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;

import java.util.UUID;

import me.quavovio.bridge.lib.ble.BridgeBleManager;
import me.quavovio.bridge.lib.ble.BridgeBleScanner;
import me.quavovio.bridge.lib.ble.entity.FwUpdateResponse;
import me.quavovio.bridge.lib.ble.entity.GetAppIdResponse;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.bridge.QBSettingWiFiActivity;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.utils.ViewUtil;
import me.quavovio.smartlock.view.ExternalApplicationUtil;

/**
 * 新Bridgeを初期設定する画面
 * 1. BLE接続
 * 2. AppIdを確認して、必要ならファームウェアを切り替える
 */
public class QBSettingConnectFragment extends AbstractBaseFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate, so both sides must use the
     * same constants.
     */
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";
    private static final String KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI = "bridge_latest_fw_binary_uri";

    /**
     * Stay null when the argument is missing or not a UUID, and are handed unchanged to the Wi-Fi
     * activity intent.
     */
    private UUID mSmartLockUUID;
    private UUID mBridgeUUID;

    /**
     * Reassigned by both checkAppId and switchHubFW, so each callback dismisses whichever dialog
     * was shown last.
     */
    private CustomProgressDialog mProgress;
    /**
     * Null means no latest firmware is known, which sends connectBridge straight to the Wi-Fi
     * screen.
     */
    private String mBridgeLatestFwBinaryUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instanceof test guards the cast and is false for a missing key, so a bad or absent
        // value leaves the field null instead of throwing.
        if (getArguments() != null && getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID);
        }

        if (getArguments() != null && getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID) instanceof UUID) {
            mBridgeUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID);
        }

        // getString yields null for an absent key, which selects the no-firmware route after
        // connecting.
        if (getArguments() != null) {
            mBridgeLatestFwBinaryUri = getArguments().getString(KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setToolbarTitle(R.string.string_qb_21);
        setToolbarSubTitle(null);

        View view = inflater.inflate(R.layout.fragment_qb_setting_connect, container, false);
        TextView ifNotFoundBridgeTextView = (TextView) view.findViewById(R.id.qb_setting_connect_if_not_found_bridge_textview);
        // Tapping the hint opens an external page for users whose bridge is not found, while
        // scanning carries on.
        ifNotFoundBridgeTextView.setOnClickListener(v -> {
            ExternalApplicationUtil.actionView(getContext(), R.string.url_if_not_found_bridge);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning restarts on every resume because onPause cancels it, so returning from the
        // external page above starts a fresh scan.
        BridgeBleScanner.getInstance().scanBridges(getContext(), new BridgeBleScanner.ScanNewBridgeCallback() {
            @Override
            public void onNext(RxBleScanResult scanResult) {
                // Cancels the scan before handing the found device to connectBridge.
                BridgeBleScanner.getInstance().cancelScanBridges();
                connectBridge(scanResult.getBleDevice());
            }

            @Override
            public void onError(Throwable throwable) {
                // Shows the error without finishing the activity, so the user stays on this
                // screen.
                ViewUtil.showErrorDialog(QBSettingConnectFragment.this.getActivity(), R.string.string_462);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the scan started in onResume so no scan keeps running while the fragment is
        // paused.
        BridgeBleScanner.getInstance().cancelScanBridges();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_common_progress, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem progressMenuItem = menu.findItem(R.id.common_progress_progress);
        progressMenuItem.setVisible(true);

        // Replaces the menu item's view with a ProgressBar so the toolbar shows a spinner for the
        // whole time this screen is up.
        MenuItemCompat.setActionView(progressMenuItem, new ProgressBar(getContext()));
    }

    /**
     * Called from the scan callback and again from the retry button of its own error dialog.
     */
    public void connectBridge(RxBleDevice bleDevice) {
        BridgeBleManager.getInstance().connect(getContext(), bleDevice.getMacAddress(), new
                BridgeBleManager.ConnectCallback() {
                    @Override
                    public void onSuccess() {
                        // The firmware URI passed in from newInstance decides whether the bridge's
                        // app id needs checking.
                        if (mBridgeLatestFwBinaryUri != null) {
                            // ファームウェアの最新情報がある場合は、AppIdを判定する。
                            checkAppId();
                        } else {
                            // ファームウェアの最新情報が、取得できていない場合はそのままwifi画面へ行く
                            startActivity(QBSettingWiFiActivity.newIntent(QBSettingConnectFragment
                                    .this.getContext(), mSmartLockUUID, mBridgeUUID, false));
                            // Finishing removes this screen, so back from the Wi-Fi screen does
                            // not come here again.
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (QBSettingConnectFragment.this.getActivity() != null) {
                            // アクティビティがが破棄されている場合はnpe起きないようnullチェック
                            new AlertDialog.Builder(QBSettingConnectFragment.this.getActivity())
                                    .setTitle(R.string.string_3)
                                    .setMessage(R.string.string_qb_74)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.string_436, (dialog, which) -> {
                                        // Retry reconnects to the same device with a fresh
                                        // callback; there is no limit on how many times the user
                                        // can retry.
                                        connectBridge(bleDevice);
                                    })
                                    .setNegativeButton(R.string.string_2, (dialog, which) ->
                                            getActivity().finish())
                                    .create().show();
                        }
                    }
                });
    }

    /**
     * Shows a progress dialog, arms a 5000 ms timeout, then asks the bridge for its app id; the
     * first reply or the timeout decides what follows.
     */
    private void checkAppId() {
        mProgress = CustomProgressDialog.newInstance(R.string.string_213);
        mProgress.show(getFragmentManager(), null);

        // Created on the calling thread, so the timeout runs on that thread after 5000 ms unless a
        // reply callback removes it first.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // timeout
            BridgeBleManager.getInstance().disconnect();
            mProgress.dismissAllowingStateLoss();
            showMessageDialog(-1, R.string.string_qb_128);
        }, 5000);

        BridgeBleManager.getInstance().commandGetAppId(new
                BridgeBleManager.CommandCallback<GetAppIdResponse>() {
                    @Override
                    public void onNotify(GetAppIdResponse parseResult) {
                        // Clears every pending post on this handler, and the timeout is the only
                        // one posted, so it cannot fire after a reply.
                        handler.removeCallbacksAndMessages(null);
                        mProgress.dismissAllowingStateLoss();
                        // Q-SL1 ends setup with an error, while Q-TK1 and any other id lead to the
                        // same confirmation with different titles.
                        switch (parseResult.getAppId()) {

                            case "Q-SL1":
                                // Q-SL1の場合は、アプリ上でエラーとする
                                BridgeBleManager.getInstance().disconnect();
                                showMessageDialog(-1, R.string.string_qb_128);
                                break;
                            case "Q-TK1":
                                // Q-TK1の場合は、ファームウェアの切り替えを確認する。
                                confirmSwitchFw(R.string.string_qb_122);
                                break;
                            default:
                                // Any app id other than the two named above is also offered the
                                // firmware switch.
                                confirmSwitchFw(R.string.string_qb_129);
                                break;
                        }
                    }

                    @Override
                    public void onNotifyError() {
                        handler.removeCallbacksAndMessages(null);
                        BridgeBleManager.getInstance().disconnect();
                        mProgress.dismissAllowingStateLoss();
                        // A notify error and a thrown error end the same way: disconnect, dismiss
                        // progress, then the same titled dialog.
                        showMessageDialog(R.string.string_3, R.string.string_qb_74);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        handler.removeCallbacksAndMessages(null);
                        BridgeBleManager.getInstance().disconnect();
                        mProgress.dismissAllowingStateLoss();
                        showMessageDialog(R.string.string_3, R.string.string_qb_74);
                    }
                });

    }

    /**
     * The title is a string resource id chosen by the app id; the message and buttons are the same
     * either way.
     */
    private void confirmSwitchFw(int title) {
        // A reply can arrive after the activity is gone, e.g. recreated on rotation; no dialog is
        // built then.
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(R.string.string_qb_123)
                .setCancelable(false)
                .setNegativeButton(R.string.string_2, (DialogInterface dialog, int which) -> {
                    // Declining drops the BLE connection before leaving the screen.
                    BridgeBleManager.getInstance().disconnect();
                    getActivity().finish();
                })
                .setPositiveButton(R.string.string_qb_124, (dialog, which) -> switchHubFW())
                .create().show();
    }

    /**
     * Sends the stored firmware URI to the bridge; unlike checkAppId no timeout is posted, so
     * progress stays up until one of the callbacks arrives.
     */
    private void switchHubFW() {
        mProgress = CustomProgressDialog.newInstance(R.string
                .string_213);
        mProgress.show(getFragmentManager(), null);

        BridgeBleManager.getInstance().commandFwUpdate(mBridgeLatestFwBinaryUri, new
                BridgeBleManager.CommandCallback<FwUpdateResponse>() {
                    @Override
                    public void onNotify(FwUpdateResponse parseResult) {
                        // Each callback disconnects before dismissing progress and showing a
                        // result dialog.
                        BridgeBleManager.getInstance().disconnect();
                        mProgress.dismissAllowingStateLoss();
                        // Only an errorCode of -128 takes the branch marked success; for example 0
                        // or -1 shows the error title and message.
                        if (parseResult.errorCode != -128) {
                            // Error
                            showMessageDialog(R.string.string_qb_126, R.string.string_qb_127);

                        } else {
                            // Success
                            showMessageDialog(-1, R.string.string_qb_125);
                        }
                    }

                    @Override
                    public void onNotifyError() {
                        BridgeBleManager.getInstance().disconnect();
                        mProgress.dismissAllowingStateLoss();
                        // Notify errors and thrown errors reuse the same error dialog as a bad
                        // errorCode.
                        showMessageDialog(R.string.string_qb_126, R.string.string_qb_127);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        BridgeBleManager.getInstance().disconnect();
                        mProgress.dismissAllowingStateLoss();
                        showMessageDialog(R.string.string_qb_126, R.string.string_qb_127);
                    }
                });
    }

    /**
     * A title of -1 means the dialog has a message only; both forms finish the activity when OK is
     * pressed.
     */
    private void showMessageDialog(int title, int message) {
        // The app id timeout or a reply can fire after the activity is gone; no dialog is built
        // then.
        if (getActivity() == null) {
            return;
        }
        // Any value other than -1 is treated as a string resource id for the title.
        if (title != -1) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.string_1,
                            (DialogInterface dialog, int which) -> getActivity().finish())
                    .create().show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.string_1,
                            (DialogInterface dialog, int which) -> getActivity().finish())
                    .create().show();
        }
    }

    /**
     * Null arguments are accepted: null UUIDs come back as null fields in onCreate, and a null URI
     * skips the firmware steps.
     */
    public static QBSettingConnectFragment newInstance(UUID smartLockUUID, UUID bridgeUUID,
                                                       String bridgeLatestFwBinaryUri) {
        QBSettingConnectFragment fragment = new QBSettingConnectFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID);
        args.putSerializable(KEY_BUNDLE_BRIDGE_UUID, bridgeUUID);
        args.putString(KEY_BUNDLE_BRIDGE_LATEST_FW_BINARY_URI, bridgeLatestFwBinaryUri);
        fragment.setArguments(args);

        return fragment;
    }

}
