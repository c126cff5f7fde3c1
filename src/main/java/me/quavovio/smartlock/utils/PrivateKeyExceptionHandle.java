/*
 * Recovers from a missing private key by releasing the device, wiping local data and restarting
 * the app flow. handleWithException shows a non-cancelable dialog only for
 * SmartLockPrivateKeyNullException. Its button starts releaseDevice, which edits the device's
 * e-key groups and releases the device on a background thread, then posts resetAppData through the
 * supplied Handler. resetAppData empties the listed content provider tables, preferences and key
 * store, reinitializes the communicator and opens LaunchSelectorActivity.
 */
package me.quavovio.smartlock.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.draratro.mq.MQLibrary;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.app.LaunchSelectorActivity;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.SmartLockPrivateKeyNullException;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.smartentry.LocationManager;

public class PrivateKeyExceptionHandle {

    /**
     * All five fields are set once in the constructor and shared by the dialog, background and
     * Handler steps.
     */
    DuCommunicator mDuComm;
    CustomProgressDialog mProgress;
    Activity mActivity;
    Handler mHandler;
    FragmentManager mManager;

    public PrivateKeyExceptionHandle(DuCommunicator duComm, Activity activity, FragmentManager manager, Handler handler){
        mDuComm = duComm;
        mActivity = activity;
        // This single progress dialog is shown in releaseDevice and dismissed in resetAppData on
        // both its success and failure paths.
        mProgress = CustomProgressDialog.newInstance(R.string.string_161);
        mHandler = handler;
        mManager = manager;
    }

    public void handleWithException(Exception e){
        // Any other exception type, a null exception or a null activity is ignored without
        // feedback.
        if(e != null && e instanceof SmartLockPrivateKeyNullException && mActivity != null){
            AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.string_3).setMessage(R.string.string_605).setCancelable(false);
            // The device ID is read when the button is pressed, before any data is cleared.
            builder.setPositiveButton(R.string.string_1, (dialog, which) -> releaseDevice(mDuComm.getDeviceID()));
            builder.create().show();
        }
    }

    private void releaseDevice(UUID deviceID) {
        mProgress.show(mManager,null);
        // A failure in either server call is only logged, and the reset is posted anyway, so local
        // data is wiped even when the server was not reached.
        AsyncTask.execute(() -> {
            try {
                // Groups are edited before the device is released; releaseDeviceIDEKeyGroups
                // catches its own exceptions, so releaseDevice still runs.
                releaseDeviceIDEKeyGroups(deviceID);
                mDuComm.releaseDevice(deviceID);
            } catch (Exception e){
                LogUtil.d("サーバー接続エラー");
            }
            mHandler.post(() -> resetAppData(R.string.string_374, R.string.string_460));
        });
    }

    /**
     * Calls editEkeyGroupInfo with -1 for every group listing this device as GuestDeviceID; an
     * exception stops the remaining groups, and the cursor is closed in all cases.
     */
    private void releaseDeviceIDEKeyGroups(UUID deviceID){
        final String[] PROJECTION = {
                "EKeyGroupID",
        };

        final String SELECTION = "GuestDeviceID = ?";

        final String[] SELECTION_ARGS = new String[]{deviceID.toString()};

        Cursor cursor = mActivity.getContentResolver().query(SmartLockContract.EKeyGroupMembers.CONTENT_URI, PROJECTION,
                SELECTION, SELECTION_ARGS, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String eKeyGroupID = cursor.getString(0);
                    mDuComm.editEkeyGroupInfo(eKeyGroupID,-1);
                } while (cursor.moveToNext());
            }
        }catch (Exception e){
            LogUtil.d("releaseDeviceIDEKeyGroups Exception");
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Runs on the Handler's thread; title and message are string resource IDs for the final
     * dialog.
     */
    private void resetAppData(int title,int message){
        LocationManager locationManager = new LocationManager(mActivity.getApplicationContext());
        locationManager.stopLocationUpdate();
        // データベースのデータ削除
        mActivity.getContentResolver().delete(SmartLockContract.Accounts.CONTENT_URI, null, null);
        mActivity.getContentResolver().delete(SmartLockContract.Devices.CONTENT_URI, null, null);
        mActivity.getContentResolver().delete(SmartLockContract.SmartLocks.CONTENT_URI, null, null);
        mActivity.getContentResolver().delete(SmartLockContract.SmartLockOwners.CONTENT_URI, null, null);
        mActivity.getContentResolver().delete(SmartLockContract.EKeys.CONTENT_URI, null, null);
        mActivity.getContentResolver().delete(SmartLockContract.EKeyGroups.CONTENT_URI, null, null);
        mActivity.getContentResolver().delete(SmartLockContract.EKeyGroupMembers.CONTENT_URI, null, null);
        mActivity.getContentResolver().delete(SmartLockContract.Logs.CONTENT_URI, null, null);
        mActivity.getContentResolver().delete(SmartLockContract.SmartLockLogs.CONTENT_URI, null, null);
        mActivity.getContentResolver().delete(SmartLockContract.SmartEntry.CONTENT_URI, null, null);
        // 設定のデータ削除
        try {
            // If clearing or reinitializing fails, the progress dialog is dismissed and the method
            // returns without the final dialog.
            mDuComm.clearSharedPreferences();
            mDuComm.clearKeyStore();
            mDuComm.initialize();
        } catch (Exception e) {
            mProgress.dismissAllowingStateLoss();
            LogUtil.d("initialize Exception");
            return;
        }
        MQLibrary.initialize();
        // dismissAllowingStateLoss avoids an exception if the activity's state was saved while the
        // background work ran.
        mProgress.dismissAllowingStateLoss();

        AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
        builder.setTitle(title).setMessage(message).setCancelable(false);
        builder.setPositiveButton(R.string.string_1, (dialog, which) -> {
            Intent intent = new Intent(mActivity, LaunchSelectorActivity.class);
            // CLEAR_TOP together with finishAffinity removes this task's activities, so the app
            // restarts from LaunchSelectorActivity on the emptied data.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
            mActivity.finishAffinity();
        });
        builder.create().show();
    }
}
