/*
 * Finds a bridge over BLE, asks the user to confirm it, then links the bridge to the account and
 * to the smart lock passed in the arguments. onResume scans until mIsBridgeFound is set; a result
 * stores the bridge's manufacturer data and MAC address and opens a confirmation dialog whose
 * answer returns through onActivityResult. On OK the steps run as a chain (connectBridge,
 * signBridge, postOwnersApi, postLocksApi, and postLocksApiPairLock when the lock has a paired
 * lock), each started from the previous step's success callback. The final success records the
 * bridge in the content provider and opens the settings screen plus either the test or the Wi-Fi
 * screen.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.polidea.rxandroidble.RxBleScanResult;

import java.util.UUID;

import me.quavovio.bridge.lib.ble.BridgeBleManager;
import me.quavovio.bridge.lib.ble.BridgeBleScanner;
import me.quavovio.bridge.lib.ble.entity.SignResponse;
import me.quavovio.bridge.lib.util.ScanRecordUtil;
import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.responce.impl.Account;
import me.quavovio.bridge.lib.ws.responce.impl.Lock;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.bridge.QBSettingActivity;
import me.quavovio.smartlock.activity.bridge.QBSettingTestActivity;
import me.quavovio.smartlock.activity.bridge.QBSettingWiFiActivity;
import me.quavovio.smartlock.dialog.bridge.QBSetupRegistrationConfirmDialog;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.ViewUtil;
import me.quavovio.smartlock.view.ExternalApplicationUtil;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QBSetupRegistrationFragment extends AbstractBaseFragment {
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";

    /**
     * Request code for the confirmation dialog; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE = 1;

    private UUID mSmartLockUUID;

    /**
     * Set when the scan yields a result or fails. It stops onResume from rescanning after the
     * dialog returns and hides the toolbar spinner in onPrepareOptionsMenu. It stays false if
     * onPause cancels the scan before any result, so the next onResume scans again.
     */
    private boolean mIsBridgeFound = false;

    /**
     * Parsed from the found bridge's scan record; its bridgeUuid, serialId and wifiAddress feed
     * the dialog, every API call and the provider insert, so all steps after the scan need it set.
     */
    private ScanRecordUtil.ManufactureSpecificData mBridgeManufactureSpecificData;

    /**
     * MAC address of the scanned device, which connectBridge uses for the BLE connection.
     */
    private String mBridgeMacAddress;

    /**
     * Created anew on each connectBridge call; later callbacks in the chain dismiss whichever
     * instance is current.
     */
    private CustomProgressDialog mProgress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the menu so the progress item inflated in onCreateOptionsMenu can show while
        // scanning.
        setHasOptionsMenu(true);

        if (getArguments() != null
                && getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID);
        } else {
            // A missing or wrong-typed UUID closes the host activity, and mSmartLockUUID stays
            // null.
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(R.string.string_qb_29);
        setToolbarSubTitle(null);

        View view = inflater.inflate(R.layout.fragment_qb_setup_registration, container, false);
        TextView ifNotFoundBridgeActionTextView = (TextView) view.findViewById(R.id.qb_setup_registration_if_not_found_bridge_action_textview);
        // Opens the url_if_not_found_bridge string resource through
        // ExternalApplicationUtil.actionView.
        ifNotFoundBridgeActionTextView.setOnClickListener(v ->
                ExternalApplicationUtil.actionView(getContext(), R.string.url_if_not_found_bridge)
        );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scans only while no bridge has been found. After the confirmation dialog returns,
        // onResume runs again, and this guard keeps the scan from restarting.
        if (!mIsBridgeFound) {
            BridgeBleScanner.getInstance().scanBridges(getContext(), new BridgeBleScanner.ScanNewBridgeCallback() {
                @Override
                public void onNext(RxBleScanResult rxBleScanResult) {
                    // Marks the bridge as found and refreshes the menu so the spinner hides, then
                    // stops the scan before reading this result.
                    mIsBridgeFound = true;
                    invalidateOptionsMenu();
                    BridgeBleScanner.getInstance().cancelScanBridges();

                    mBridgeManufactureSpecificData = ScanRecordUtil.getManufactureSpecificData(rxBleScanResult.getScanRecord());
                    mBridgeMacAddress = rxBleScanResult.getBleDevice().getMacAddress();
                    // showDialogAsSingleLaunch with REQUEST_CODE routes the user's answer back to
                    // onActivityResult; the dialog receives the bridge's serial ID.
                    showDialogAsSingleLaunch(QBSetupRegistrationConfirmDialog.newInstance(mBridgeManufactureSpecificData.serialId), REQUEST_CODE, QBSetupRegistrationConfirmDialog.TAG);
                }

                @Override
                public void onError(Throwable throwable) {
                    // A failed scan also sets the flag, so the spinner hides and onResume will not
                    // scan again; the user sees only an error dialog.
                    mIsBridgeFound = true;
                    invalidateOptionsMenu();
                    ViewUtil.showErrorDialog(getActivity(), R.string.string_462);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops scanning whenever the screen leaves the foreground; a later onResume restarts the
        // scan only if nothing was found.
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

        // The spinner shows while scanning; invalidateOptionsMenu in the scan callbacks reruns
        // this method to hide it once mIsBridgeFound turns true.
        if (mIsBridgeFound==false) {
            progressMenuItem.setVisible(true);
            MenuItemCompat.setActionView(progressMenuItem, new ProgressBar(getContext()));
        } else {
            progressMenuItem.setVisible(false);
            MenuItemCompat.setActionView(progressMenuItem, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // OK from the confirmation dialog starts the connect, sign and register
                        // chain.
                        connectBridge();
                        break;
                    case Activity.RESULT_CANCELED:
                        // Cancel ends the setup by closing the activity; other result codes do
                        // nothing.
                        getActivity().finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the progress dialog and connects over BLE to mBridgeMacAddress; success moves on to
     * signBridge. On error the dialog is dismissed and, if the fragment is still attached, a
     * non-cancelable alert offers two choices. Retry calls this method again with a fresh progress
     * dialog, and the other button closes the activity.
     */
    private void connectBridge() {
        mProgress = CustomProgressDialog.newInstance(R.string.string_349);
        mProgress.show(getFragmentManager(), null);

        BridgeBleManager.getInstance().connect(getContext(), mBridgeMacAddress, new BridgeBleManager.ConnectCallback() {
            @Override
            public void onSuccess() {
                signBridge();
            }

            @Override
            public void onError(Throwable throwable) {
                mProgress.dismissAllowingStateLoss();
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.string_3)
                            .setMessage(R.string.string_qb_74)
                            .setCancelable(false)
                            .setPositiveButton(R.string.string_436, (dialog, which) -> connectBridge())
                            .setNegativeButton(R.string.string_2, (dialog, which) -> getActivity().finish())
                            .create().show();
                }
            }
        });

    }

    /**
     * Sends a sign command carrying the account ID from the app's communicator. The signature in
     * the notified SignResponse goes, as Base64, to postOwnersApi.
     */
    private void signBridge() {
        BridgeBleManager.getInstance().commandSign(((SmartLockApp) getActivity().getApplication()).getDuCommunicator().getAccountID(), new BridgeBleManager.CommandCallback<SignResponse>() {
            @Override
            public void onNotify(SignResponse signResponse) {
                // Any exception from reading the signature or starting the request ends the chain
                // with the progress dismissed and an error shown.
                try {
                    postOwnersApi(signResponse.signatureBase64());
                } catch (Exception e) {
                    mProgress.dismissAllowingStateLoss();
                    ViewUtil.showErrorDialog(getActivity(), R.string.string_qb_74);
                }
            }

            // A notify error and a transport error below end the chain the same way as the
            // exception path above.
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
     * Posts the signature for the bridge, identified by its upper-cased UUID, on a new thread and
     * handles the reply on the main thread. A 201 success continues with postLocksApi(false), and
     * a failed reply of 500 continues with postLocksApi(true). Any other status, success or
     * failure, ends the chain with an error.
     */
    private void postOwnersApi(String signature) {
        BridgeApiManager
                .newBridgesApi()
                .postOwners(mBridgeManufactureSpecificData.bridgeUuid.toString().toUpperCase(), signature)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<Account>() {
                    @Override
                    protected void onApiSuccess(int statusCode, Account account) {
                        switch (statusCode) {
                            case 201:
                                postLocksApi(false);
                                break;
                            default:
                                mProgress.dismissAllowingStateLoss();
                                ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                                break;
                        }
                    }

                    @Override
                    protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                        switch (statusCode) {
                            // A 500 is not treated as an error here: the flow goes on to link the
                            // lock with isAlreadyOwner set, which later sends the user to the test
                            // screen instead of Wi-Fi setup.
                            case 500:
                                postLocksApi(true);
                                break;
                            default:
                                mProgress.dismissAllowingStateLoss();
                                ViewUtil.showErrorDialog(getActivity(), R.string.string_420);
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // onError covers failures that carry no HTTP status and shows its own
                        // message.
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_419);
                    }
                });
    }

    /**
     * Links mSmartLockUUID to the bridge. On 201 it sets RemoteControl to 1 for that lock, then
     * either links the paired lock or finishes here. Finishing stores the bridge if it is new and
     * opens the settings screen. It then opens the test screen when isAlreadyOwner is set, or the
     * Wi-Fi screen otherwise, and closes this activity.
     */
    private void postLocksApi(boolean isAlreadyOwner) {
        BridgeApiManager
                .newBridgesApi()
                .postLocks(mBridgeManufactureSpecificData.bridgeUuid.toString().toUpperCase(), mSmartLockUUID.toString().toUpperCase())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<Lock>() {
                    @Override
                    protected void onApiSuccess(int statusCode, Lock lock) {
                        switch (statusCode) {
                            case 201:
                                updateRemoteControl(mSmartLockUUID, 1);

                                // A lock with a PairingSmartLockID in the provider needs its
                                // partner linked too; postLocksApiPairLock then runs the same
                                // finishing steps and dismisses the progress.
                                UUID pairSmartLockUUID = getPairSmartLockID(mSmartLockUUID);
                                if (pairSmartLockUUID != null) {
                                    postLocksApiPairLock(pairSmartLockUUID, isAlreadyOwner);
                                } else {
                                    mProgress.dismissAllowingStateLoss();

                                    // The existence check keeps a second row for the same BridgeID
                                    // out of the Bridge table.
                                    if (!existsBridge()) {
                                        insertBridge();
                                    }
                                    startActivity(QBSettingActivity.newIntent(getContext(), mBridgeManufactureSpecificData.serialId, mBridgeManufactureSpecificData.bridgeUuid, null, mSmartLockUUID));
                                    if (isAlreadyOwner) {
                                        // In the already-owner case the BLE connection is dropped
                                        // before the test screen opens; the Wi-Fi branch does not
                                        // disconnect.
                                        BridgeBleManager.getInstance().disconnect();
                                        startActivity(QBSettingTestActivity.newIntent(getContext(), mSmartLockUUID, true));
                                        getActivity().finish();
                                    } else {
                                        startActivity(QBSettingWiFiActivity.newIntent(getContext(), mSmartLockUUID, mBridgeManufactureSpecificData.bridgeUuid, true));
                                        getActivity().finish();
                                    }
                                }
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
                        super.onError(e);
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_419);
                    }
                });
    }

    /**
     * Sends the same request as postLocksApi but for the paired lock. The progress dialog is
     * dismissed as soon as any success status arrives. On 201 the finishing steps match
     * postLocksApi, and the settings and next screens still open for mSmartLockUUID, not the
     * paired lock.
     */
    private void postLocksApiPairLock(final UUID pairSmartLockUUID, final boolean isAlreadyOwner) {
        BridgeApiManager
                .newBridgesApi()
                .postLocks(mBridgeManufactureSpecificData.bridgeUuid.toString().toUpperCase(), pairSmartLockUUID.toString().toUpperCase())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<Lock>() {
                    @Override
                    protected void onApiSuccess(int statusCode, Lock lock) {
                        mProgress.dismissAllowingStateLoss();
                        switch (statusCode) {
                            case 201:
                                // Sets RemoteControl on the paired lock; the main lock's flag was
                                // already set in postLocksApi.
                                updateRemoteControl(pairSmartLockUUID, 1);
                                if (!existsBridge()) {
                                    insertBridge();
                                }
                                startActivity(QBSettingActivity.newIntent(getContext(), mBridgeManufactureSpecificData.serialId, mBridgeManufactureSpecificData.bridgeUuid, null, mSmartLockUUID));
                                if (isAlreadyOwner) {
                                    BridgeBleManager.getInstance().disconnect();
                                    startActivity(QBSettingTestActivity.newIntent(getContext(), mSmartLockUUID, true));
                                    getActivity().finish();
                                } else {
                                    startActivity(QBSettingWiFiActivity.newIntent(getContext(), mSmartLockUUID, mBridgeManufactureSpecificData.bridgeUuid, true));
                                    getActivity().finish();
                                }
                                break;
                            default:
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
                        super.onError(e);
                        mProgress.dismissAllowingStateLoss();
                        ViewUtil.showErrorDialog(getActivity(), R.string.string_419);
                    }
                });
    }

    /**
     * Reads PairingSmartLockID from the first SmartLocks row matching smartLockID. It returns null
     * when the cursor is null, no row matches, or the column is null. The finally block closes the
     * cursor even on the early return.
     */
    private UUID getPairSmartLockID(UUID smartLockID) {
        final String[] projection = {"PairingSmartLockID"};
        final String selection = "SmartLockID = ?";
        final String[] selectionArgs = {smartLockID.toString()};


        Cursor cursor = getContext().getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI,
                projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String pairingSmartLockID = cursor.getString(0);
                    if (pairingSmartLockID != null) {
                        return UUID.fromString(pairingSmartLockID);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Sets the RemoteControl column on SmartLocks rows whose SmartLockID equals the upper-cased
     * UUID.
     */
    private void updateRemoteControl(UUID smartLockID, int remoteControl) {
        final ContentValues values = new ContentValues();
        values.put("RemoteControl", remoteControl);
        final String selection = "SmartLockID = ?";
        final String[] selectionArgs = {smartLockID.toString().toUpperCase()};
        getContext().getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * True when the Bridge table holds at least one row with this bridge's upper-cased UUID; false
     * when no row matches or the query returns no cursor.
     */
    private boolean existsBridge() {
        final String[] projection = {"BridgeID"};
        final String selection = "BridgeID = ?";
        final String[] selectionArgs = {mBridgeManufactureSpecificData.bridgeUuid.toString().toUpperCase()};

        Cursor cursor = getContext().getContentResolver().query(SmartLockContract.Bridge.CONTENT_URI, projection, selection, selectionArgs, null);

        boolean result = false;
        if (cursor != null) {
            try {
                result = cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Stores the bridge's ID, serial ID and Wi-Fi address taken from the scan data; both callers
     * check existsBridge first.
     */
    private void insertBridge() {
        final ContentValues values = new ContentValues();
        values.put("BridgeID", mBridgeManufactureSpecificData.bridgeUuid.toString().toUpperCase());
        values.put("SerialID", mBridgeManufactureSpecificData.serialId);
        values.put("WifiAddress", mBridgeManufactureSpecificData.wifiAddress);

        getContext().getContentResolver().insert(SmartLockContract.Bridge.CONTENT_URI, values);
    }

    /**
     * Puts the lock UUID in the arguments under the key that onCreate reads.
     */
    public static QBSetupRegistrationFragment newInstance(UUID smartLockUUID) {
        QBSetupRegistrationFragment fragment = new QBSetupRegistrationFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID);
        fragment.setArguments(arguments);
        return fragment;
    }
}
