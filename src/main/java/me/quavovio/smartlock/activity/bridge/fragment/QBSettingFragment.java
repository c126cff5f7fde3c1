/*
 * A settings screen for one bridge device. It shows the bridge's serial ID, firmware version,
 * model and Wi-Fi address, and opens the network setup, hardware reset and firmware update flows.
 * onCreate copies the fragment arguments into fields. onResume shows those cached values, then
 * asks the bridge API for fresh info; a successful reply starts a background fetch of the latest
 * firmware manifest, which sets the update indicator. The Wi-Fi address is read from the content
 * provider; if it is missing, a tap runs a BLE scan whose result is saved to the provider and
 * shown.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.polidea.rxandroidble.RxBleScanResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import me.quavovio.bridge.lib.ble.BridgeBleScanner;
import me.quavovio.bridge.lib.util.ScanRecordUtil;
import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.responce.impl.Bridge;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.bridge.QBSettingConnectActivity;
import me.quavovio.smartlock.activity.bridge.QBSettingFwUpdateActivity;
import me.quavovio.smartlock.constants.Constants;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.DebugUtil;
import me.quavovio.smartlock.utils.ViewUtil;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The latest-firmware fields are written on a worker thread and read by click handlers on the UI
 * thread, so their values depend on whether that fetch has finished.
 */
public class QBSettingFragment extends AbstractBaseFragment {

    // Fragment argument keys
    private static final String KEY_BUNDLE_BRIDGE_SERIAL_ID = "bridge_serial_id";
    /**
     * This value and the smart lock UUID are read back only if they were stored as Serializable
     * UUIDs; any other type leaves the field null.
     */
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_id";
    private static final String KEY_BUNDLE_BRIDGE_FW_VERSION = "bridge_fw_version";
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";

    /**
     * Always shown as the model; neither the arguments nor the API response supply a model name.
     */
    private static final String BRIDGE_MODEL_NAME = "Q-H1";

    private String mBridgeSerialID;
    private UUID mBridgeUUID;
    private String mBridgeCurrentFwVersion;
    private UUID mSmartLockUUID;
    /**
     * Null until getLatestBridgeFwVersion parses the manifest; launchFwUpdate and the firmware
     * switch row read them as they stand at click time.
     */
    private String mBridgeLatestFwVersion;
    private String mBridgeLatestFwBinaryUri;
    private String mBridgeLatestFwDescription;

    private TextView mSerialIdValueTextView;
    private TextView mFWVersionValueTextView;
    private TextView mModelValueTextView;
    private ViewGroup mWiFiSettingViewGroup;
    private ViewGroup mResetBridgeViewGroup;
    private ViewGroup mFwUpdateViewGroup;
    private View mFwUpdateNotifyView;
    private ViewGroup mWifiAddressViewGroup;
    private TextView mWifiAddressValueTextView;
    private ViewGroup mFwSwitchViewGroup;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment;
     * getLatestBridgeFwVersion posts its view updates through it from the worker thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each argument is optional, and a missing key leaves its field null. For the UUID keys,
        // instanceof is false for a missing value, so no cast is attempted.
        if(getArguments() != null && getArguments().containsKey(KEY_BUNDLE_BRIDGE_SERIAL_ID)){
            mBridgeSerialID = getArguments().getString(KEY_BUNDLE_BRIDGE_SERIAL_ID);
        }

        if(getArguments() != null && getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID) instanceof UUID){
            mBridgeUUID = (UUID)getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID);
        }

        if(getArguments() != null && getArguments().containsKey(KEY_BUNDLE_BRIDGE_FW_VERSION)){
            mBridgeCurrentFwVersion = getArguments().getString(KEY_BUNDLE_BRIDGE_FW_VERSION);
        }

        if(getArguments() != null && getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID){
            mSmartLockUUID = (UUID)getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qb_setting, container, false);

        mSerialIdValueTextView = view.findViewById(R.id.qb_setting_serial_id_value_textview);
        mFWVersionValueTextView = view.findViewById(R.id.qb_setting_fw_version_value_textview);
        mModelValueTextView = view.findViewById(R.id.qb_setting_model_value_textview);
        mWiFiSettingViewGroup = view.findViewById(R.id.qb_setting_network_setting_viewgroup);
        mResetBridgeViewGroup = view.findViewById(R.id.qb_setting_reset_bridge_viewgroup);
        mFwUpdateViewGroup = view.findViewById(R.id.qb_setting_fw_update_viewgroup);
        mFwUpdateNotifyView = view.findViewById(R.id.qb_setting_fw_update_notify_view);
        mWifiAddressViewGroup = view.findViewById(R.id.qb_setting_wifi_address_viewgroup);
        mWifiAddressValueTextView = view.findViewById(R.id.qb_setting_wifi_address_value_textview);
        mFwSwitchViewGroup = view.findViewById(R.id.qb_setting_fw_switch_viewgroup);


        setToolbarTitle(R.string.string_qb_2);
        setToolbarSubTitle(null);

        // Opens the same connect activity as the firmware switch row, but with null as the fourth
        // argument instead of a firmware binary URI.
        mWiFiSettingViewGroup.setOnClickListener(v -> startActivity(QBSettingConnectActivity.newIntent(getContext(), mSmartLockUUID, mBridgeUUID, null)));
        mResetBridgeViewGroup.setOnClickListener(v -> confirmResetBridge());
        // Debuggable builds first offer a forced update to a typed version; other builds go
        // straight to the normal update screen.
        mFwUpdateViewGroup.setOnClickListener(v -> {
            if(DebugUtil.isDebuggable()){
                confirmForceUpdate();
            }else{
                launchFwUpdate();
            }
        });

        // This synchronous provider query needs mBridgeUUID to be set, because
        // fetchBridgeWifiAddress calls toString on it.
        String wifiAddress = fetchBridgeWifiAddress();
        mWifiAddressValueTextView.setText((wifiAddress != null) ? wifiAddress : getString(R.string.string_qb_111));
        // The row reacts to taps only while the address is unknown; getWifiMacAddress removes the
        // listener once it stores an address.
        if(wifiAddress == null) {
            mWifiAddressViewGroup.setOnClickListener(v -> getWifiMacAddress());
        }

        // Taps do nothing until getLatestBridgeFwVersion has filled in the binary URI.
        mFwSwitchViewGroup.setOnClickListener(v -> {
            if(mBridgeLatestFwBinaryUri != null) {
                startActivity(QBSettingConnectActivity.newIntent(getContext(), mSmartLockUUID, mBridgeUUID, mBridgeLatestFwBinaryUri));
            }
        });

        return view;
    }

    /**
     * The negative button runs the normal update. The positive button opens a text field for a
     * version to force.
     */
    private void confirmForceUpdate(){
        new android.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.string_qb_89)
                .setMessage(R.string.string_qb_90)
                .setNegativeButton(R.string.string_2, (dialog, which) -> launchFwUpdate())
                .setPositiveButton(R.string.string_1, (dialog, which) -> {
                    final EditText editView = new EditText(getContext());
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle(R.string.string_qb_9)
                            .setView(editView)
                            .setNegativeButton(R.string.string_2, null)
                            .setPositiveButton(R.string.string_1, (dialog1, whichButton) -> {
                                // A forced update passes this fixed current version and an empty
                                // URI and description, not the fetched values.
                                String bridgeCurrentFwVersion = "0.0.00";
                                String bridgeLatestFwVersion = editView.getText().toString();
                                String bridgeLatestFwBinaryUri = "";
                                String bridgeLatestFwDescription = "";
                                try {
                                    // The version is accepted only if it parses as an int once its
                                    // dots are removed. For example, "1.2.03" becomes "1203" and
                                    // passes, while "1.2a", an empty entry or a number beyond int
                                    // range fails, and the dialog closes without starting
                                    // anything.
                                    Integer.parseInt(bridgeLatestFwVersion.replace(".", ""));
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                startActivity(QBSettingFwUpdateActivity.newIntent(getContext(), mBridgeUUID, bridgeCurrentFwVersion, bridgeLatestFwVersion, bridgeLatestFwBinaryUri, bridgeLatestFwDescription));
                            })
                            .show();
                                })
                .show();
    }

    private void launchFwUpdate(){
        // Any of these values may still be null if the API call or the manifest fetch has not
        // completed.
        startActivity(QBSettingFwUpdateActivity.newIntent(getContext(), mBridgeUUID, mBridgeCurrentFwVersion, mBridgeLatestFwVersion, mBridgeLatestFwBinaryUri, mBridgeLatestFwDescription));
    }

    private void confirmResetBridge(){
        // Only the positive button acts: it replaces this fragment with the hardware reset
        // fragment for the same bridge.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.string_532)
                .setMessage(R.string.string_qb_11)
                .setNegativeButton(R.string.string_2, null)
                .setPositiveButton(R.string.string_qb_12,(dialog,which) -> {
                        replaceMe(QBSettingResetHWFragment.newInstance(mBridgeUUID));
                })
                .show();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Cached values are shown only when a firmware version argument was given; the serial text
        // is set even when its argument was null.
        if(mBridgeCurrentFwVersion != null) {
            mFWVersionValueTextView.setText(mBridgeCurrentFwVersion);
            mSerialIdValueTextView.setText(mBridgeSerialID);
            mModelValueTextView.setText(BRIDGE_MODEL_NAME);
        }

        // Runs on every resume, so the labels and the update indicator are refreshed each time the
        // screen returns to the foreground.
        executeGetBridgeInfo();
    }

    private void executeGetBridgeInfo() {
        // The bridge UUID is sent in uppercase form. The request runs on the computation
        // scheduler, and results arrive on the main thread, where views can be touched.
        BridgeApiManager.newBridgesApi()
                .get(mBridgeUUID.toString().toUpperCase())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<Bridge>() {
                    @Override
                    protected void onApiSuccess(int statusCode, Bridge response) {
                        // Only HTTP 200 with a non-null body updates the screen; other success
                        // codes and onApiFailed leave it unchanged, and onError only calls the
                        // superclass.
                        switch (statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                if(response != null) {
                                    mBridgeCurrentFwVersion = response.firmwareVersion;
                                    mFWVersionValueTextView.setText(response.firmwareVersion);
                                    mSerialIdValueTextView.setText(response.serialNo);
                                    mModelValueTextView.setText(BRIDGE_MODEL_NAME);
                                    // The manifest fetch starts only after mBridgeCurrentFwVersion
                                    // has been refreshed, because its posted comparison parses
                                    // that field.
                                    getLatestBridgeFwVersion();
                                }
                                break;
                        }

                    }

                    @Override
                    protected void onApiFailed(int statusCode, ResponseBody errorBody) {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                    }
                });
    }

    private void getLatestBridgeFwVersion() {
        // A plain thread keeps the blocking HTTP read off the main thread.
        new Thread(() -> {
            try {
                // The manifest must be a JSON object with fwVersion, binaryUri and a description
                // object that holds jp and en strings; a missing key throws JSONException.
                URL url = new URL(Constants.getQbVersionEndpoint() + "/version.json");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String result = readInputStream(conn.getInputStream());
                JSONObject jsonData = new JSONObject(result);
                mBridgeLatestFwVersion = jsonData.getString("fwVersion");
                mBridgeLatestFwBinaryUri = jsonData.getString("binaryUri");
                JSONObject description = jsonData.getJSONObject("description");
                // A device language of "ja" selects the "jp" description; every other language
                // gets "en".
                if(getResources().getConfiguration().locale.getLanguage().equals("ja")){
                    mBridgeLatestFwDescription = description.getString("jp");
                } else {
                    mBridgeLatestFwDescription = description.getString("en");
                }
                // The catch below covers only the network read and JSON parsing. This runnable
                // runs later on the Handler's thread, outside that try block.
                mHandler.post(() -> {
                    // Versions are compared as integers after their dots are removed. For example,
                    // current "1.2.10" becomes 1210 and latest "1.3.00" becomes 1300, so the
                    // update indicator is shown; equal values hide it.
                    int latestVersion = Integer.parseInt(mBridgeLatestFwVersion.replace(".",""));
                    int currentVersion = Integer.parseInt(mBridgeCurrentFwVersion.replace(".",""));
                    if(currentVersion < latestVersion){
                        mFwUpdateNotifyView.setVisibility(View.VISIBLE);
                    } else{
                        mFwUpdateNotifyView.setVisibility(View.GONE);
                    }

                });
            } catch (Exception e) {
                // do nothing
            }

        }).start();
    }

    /**
     * Joins the lines without separators, which is enough for parsing JSON. The stream is closed
     * only when reading completes without an exception.
     */
    private String readInputStream(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (
                String st = br.readLine();
                st != null;
                st = br.readLine()
                ) {
            sb.append(st);
        }
        in.close();
        return sb.toString();
    }


    private void getWifiMacAddress() {
            // The dialog cannot be dismissed with Back, so its negative button, which cancels the
            // scan, is the only way out other than a scan result or an error.
            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.string_qb_112));
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.string_2), (dialog, which) -> BridgeBleScanner.getInstance().cancelScanBridges());
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The first scan result ends the search: the scan is cancelled and the dialog
            // dismissed before the result is checked against this bridge.
            BridgeBleScanner.getInstance().scanBridges(getContext(), new BridgeBleScanner.ScanNewBridgeCallback() {
                @Override
                public void onNext(RxBleScanResult result) {
                    BridgeBleScanner.getInstance().cancelScanBridges();
                    progressDialog.dismiss();
                    ScanRecordUtil.ManufactureSpecificData manufactureSpecificData = ScanRecordUtil.getManufactureSpecificData(result.getScanRecord());
                    // A different bridge shows string_qb_114, and a matching bridge with no
                    // advertised Wi-Fi address shows string_qb_113; neither case writes anything.
                    if (!manufactureSpecificData.bridgeUuid.equals(mBridgeUUID)) {
                        ViewUtil.showErrorDialog(QBSettingFragment.this.getActivity(), R.string.string_qb_114);
                    } else if (manufactureSpecificData.wifiAddress == null) {
                        ViewUtil.showErrorDialog(QBSettingFragment.this.getActivity(), R.string.string_qb_113);
                    } else {
                        // Updates the existing row for this bridge, or inserts one if none exists,
                        // so each BridgeID gets at most one row from this path.
                        if (existsBridge(manufactureSpecificData.bridgeUuid)) {
                            updateBridge(manufactureSpecificData);
                        } else {
                            insertBridge(manufactureSpecificData);
                        }
                        mWifiAddressValueTextView.setText(manufactureSpecificData.wifiAddress);
                        // Clearing the listener stops later taps from starting another scan once
                        // an address is known.
                        mWifiAddressViewGroup.setOnClickListener(null);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    progressDialog.dismiss();
                    // Any scan failure dismisses the spinner and shows one generic error message.
                    ViewUtil.showErrorDialog(QBSettingFragment.this.getActivity(), R.string.string_462);
                }
            });
    }

    @Nullable
    private String fetchBridgeWifiAddress() {
        // Returns WifiAddress from the first matching row, or null when the cursor is null, no row
        // matches, or the column itself is null.
        String[] projection = {"WifiAddress"};
        String selection = "BridgeID = ?";
        String[] selectionArgs = {mBridgeUUID.toString().toUpperCase()};
        Cursor cursor = getContext().getContentResolver().query(SmartLockContract.Bridge.CONTENT_URI, projection, selection, selectionArgs, null);

        String result = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True when at least one row has this BridgeID. The uppercase form matches how insertBridge
     * stores the key.
     */
    private boolean existsBridge(final UUID bridgeUuid) {
        String[] projection = {"BridgeID"};
        String selection = "BridgeID = ?";
        String[] selectionArgs = {bridgeUuid.toString().toUpperCase()};
        Cursor cursor = getContext().getContentResolver().query(SmartLockContract.Bridge.CONTENT_URI, projection, selection, selectionArgs, null);
        boolean result = false;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = true;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Stores the BridgeID in uppercase so the selections in fetchBridgeWifiAddress, existsBridge
     * and updateBridge find the row.
     */
    private void insertBridge(final ScanRecordUtil.ManufactureSpecificData manufactureSpecificData) {
        ContentValues values = new ContentValues();
        values.put("BridgeID", manufactureSpecificData.bridgeUuid.toString().toUpperCase());
        values.put("SerialID", manufactureSpecificData.serialId);
        values.put("WifiAddress", manufactureSpecificData.wifiAddress);
        getContext().getContentResolver().insert(SmartLockContract.Bridge.CONTENT_URI, values);
    }

    /**
     * Overwrites the serial ID and Wi-Fi address on every row whose BridgeID matches; the key
     * itself is left unchanged.
     */
    private void updateBridge(final ScanRecordUtil.ManufactureSpecificData manufactureSpecificData) {
        ContentValues values = new ContentValues();
        values.put("SerialID", manufactureSpecificData.serialId);
        values.put("WifiAddress", manufactureSpecificData.wifiAddress);
        String selection = "BridgeID = ?";
        String[] selectionArgs = {manufactureSpecificData.bridgeUuid.toString().toUpperCase()};
        getContext().getContentResolver().update(SmartLockContract.Bridge.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * The values go into the argument bundle under the same keys that onCreate reads, so they are
     * restored when the system recreates the fragment.
     */
    public static QBSettingFragment newInstance(String bridgeSerialID, UUID bridgeUUID, String bridgeFwVersion, UUID smartLockUUID) {
        QBSettingFragment fragment = new QBSettingFragment();
        Bundle args = new Bundle();

        args.putString(KEY_BUNDLE_BRIDGE_SERIAL_ID, bridgeSerialID);
        args.putSerializable(KEY_BUNDLE_BRIDGE_UUID, bridgeUUID);
        args.putString(KEY_BUNDLE_BRIDGE_FW_VERSION, bridgeFwVersion);
        args.putSerializable(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID);

        fragment.setArguments(args);
        return fragment;
    }




}
