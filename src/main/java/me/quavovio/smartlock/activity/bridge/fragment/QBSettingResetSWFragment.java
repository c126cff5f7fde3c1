/*
 * Removes a bridge's registration after the reset button is pressed. executeResetBridge reads the
 * locks that have remote control and asks the server about each one in turn. It takes each lock
 * joined to this bridge off it, adds that lock to mRemovedSmartLockIDs, and then deletes the
 * bridge's owners. Only after that last call succeeds does completeResetBridge change the content
 * provider, so a failure at any step leaves the local rows unchanged and the button can be pressed
 * again. The bridge UUID reaches the fragment only through the arguments set by newInstance.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.responce.impl.Lock;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.ViewUtil;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Step 2 of the bridge reset: after the bridge itself was reset by hand in step 1, its
 * registration is removed from the server and from this phone. Every lock of this phone that the
 * server shows joined to this bridge is taken off it, then the bridge's owners are deleted. On
 * this phone the Bridge row goes and the locks taken off lose remote control (RemoteControl -1, as
 * for a lock that never had a bridge). The reset ends by closing the bridge settings, so
 * SettingLockActivity shows the lock without a bridge.
 */
public class QBSettingResetSWFragment extends AbstractBaseFragment {
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";

    private Button mResetButton;
    /**
     * Set only from the arguments written by newInstance.
     */
    private UUID mBridgeUUID;
    /**
     * Null when no reset is running; both the success path and the error path dismiss the dialog
     * and clear this field.
     */
    private CustomProgressDialog mProgress;

    /**
     * Locks already taken off the bridge on the server. Kept across retries: a retry after the
     * owners could not be deleted no longer finds these locks on the bridge.
     */
    private final Set<String> mRemovedSmartLockIDs = new HashSet<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // The instanceof test also rejects a missing key, since null is never an instance of UUID.
        if ((getArguments() != null) && (getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID) instanceof UUID)) {
            mBridgeUUID = (UUID) (getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qb_setting_reset_sw, container, false);
        mResetButton = (Button) (view.findViewById(R.id.qb_setting_reset_sw_reset_button));

        setToolbarTitle(R.string.string_qb_15);
        // Step 2 of the 2-step reset that QBSettingResetHWFragment started.
        setToolbarSubTitle(R.string.string_qb_16, "2", "2");

        mResetButton.setOnClickListener((eventView) -> executeResetBridge());

        return view;
    }

    private void executeResetBridge() {
        // A new dialog is shown on every press and is closed by whichever result comes back.
        mProgress = CustomProgressDialog.newInstance(R.string.string_466);
        mProgress.show(getFragmentManager(), null);

        // Bridge and lock IDs go to the server upper-cased, as everywhere else in the bridge API.
        final String bridgeID = mBridgeUUID.toString().toUpperCase();

        // concatMap handles the locks strictly one after another: each lock's lookup and delete
        // finish before the next lock is asked, and the first error skips the remaining locks and
        // the owners delete.
        Observable.from(fetchRemoteControlSmartLockIDs())
                .concatMap(smartLockID -> BridgeApiManager.newLocksApi()
                        .get(smartLockID.toUpperCase())
                        .concatMap(lockResponse -> {
                            Lock lock = lockResponse.body();
                            // Locks the server does not know, or that are joined to another
                            // bridge, are left as they are.
                            if (!lockResponse.isSuccessful() || lock == null || lock.bridge == null
                                    || !bridgeID.equalsIgnoreCase(lock.bridge.id)) {
                                return Observable.<String>empty();
                            }
                            return BridgeApiManager.newBridgesApi()
                                    .deleteLocks(bridgeID, smartLockID.toUpperCase())
                                    .concatMap(deleteResponse -> deleteResponse.isSuccessful()
                                            ? Observable.just(smartLockID)
                                            : Observable.<String>error(new HttpException(deleteResponse)))
                                    .doOnNext(mRemovedSmartLockIDs::add);
                        }))
                .toList()
                .concatMap(removedSmartLockIDs -> BridgeApiManager.newBridgesApi().deleteOwners(bridgeID))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<Void>() {
                    @Override
                    protected void onApiSuccess(int statusCode, Void body) {
                        completeResetBridge(bridgeID);
                    }

                    @Override
                    protected void onApiFailed(int statusCode, ResponseBody errorBody) {
                        showResetErrorDialog(R.string.string_420);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A lock the server refused to take off comes here as an HttpException;
                        // anything else is a connection failure.
                        showResetErrorDialog(e instanceof HttpException ? R.string.string_420 : R.string.string_419);
                    }
                });
    }

    /**
     * Locks that can be on a bridge: RemoteControl is -1 until a bridge registration sets it.
     */
    private List<String> fetchRemoteControlSmartLockIDs() {
        List<String> result = new ArrayList<>();
        String[] projection = {"SmartLockID"};
        String selection = "RemoteControl <> -1";
        Cursor cursor = getContext().getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    private void completeResetBridge(String bridgeID) {
        // The Bridge row is matched on the upper-cased ID, the same string that was sent to the
        // server.
        String selection = "BridgeID = ?";
        String[] selectionArgs = {bridgeID};
        getContext().getContentResolver().delete(SmartLockContract.Bridge.CONTENT_URI, selection, selectionArgs);

        // Only the locks actually taken off this bridge lose remote control; locks skipped because
        // they were on another bridge keep their value.
        for (String smartLockID : mRemovedSmartLockIDs) {
            ContentValues values = new ContentValues();
            values.put("RemoteControl", -1);
            String where = "SmartLockID = ?";
            String[] whereArgs = {smartLockID};
            getContext().getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, where, whereArgs);
        }
        // Cleared so a later reset on the same fragment starts with an empty set.
        mRemovedSmartLockIDs.clear();

        mProgress.dismissAllowingStateLoss();
        mProgress = null;

        // The dialog cannot be cancelled, so OK is the only way out, and it finishes the hosting
        // activity.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.string_qb_15)
                .setMessage(R.string.string_470)
                .setCancelable(false)
                .setPositiveButton(R.string.string_1, (dialog, which) -> getActivity().finish())
                .create().show();
    }

    private void showResetErrorDialog(int messageId) {
        // Guarded because the dialog may already have been dismissed and the field set to null.
        if (mProgress != null) {
            mProgress.dismissAllowingStateLoss();
            mProgress = null;
        }
        ViewUtil.showErrorDialog(getActivity(), messageId);
    }

    public static QBSettingResetSWFragment newInstance(UUID bridgeUuid) {
        QBSettingResetSWFragment fragment = new QBSettingResetSWFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BUNDLE_BRIDGE_UUID, bridgeUuid);
        fragment.setArguments(args);
        return fragment;
    }
}
