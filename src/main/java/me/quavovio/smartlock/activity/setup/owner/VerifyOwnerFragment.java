/*
 * Runs the owner-registration step for a smart lock. onResume shows a progress dialog and
 * connects. If the lock already has an owner secret, the flow goes straight to registerEKey.
 * Otherwise it runs registerPublicKey, then registerPublicKeyFinal, then stores the owner secret
 * and runs registerEKey. registerEKey works on a background thread: it reads lock details, stores
 * the lock and a self-issued e-key through the content provider, reads the lock status, and then
 * opens the completion screen. Each failure shows a dialog whose cancel button calls parent.back()
 * and whose retry button resumes the flow. An "already registered" result leads to a server-side
 * owner registration and a device-removal screen.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draratro.mq.MQPrivateKey;
import com.draratro.mq.MQPublicKey;

import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.activity.lock.setting.OwnerRegistrationDeleteActivity;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.lib.ru.EKeyUseCase;
import me.quavovio.smartlock.lib.ru.SmartLockBadResponseException;
import me.quavovio.smartlock.lib.ru.SmartLockConnection;
import me.quavovio.smartlock.lib.ru.SmartLockNoResponseException;
import me.quavovio.smartlock.lib.ru.SmartLockOwnerRegistrationException;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.lib.ru.SmartLockStatus;
import me.quavovio.smartlock.provider.SmartLockContract;

/**
 * Shared state (mSmartLock, mConnection, mProgress and the two flags) is changed by the UI-thread
 * callbacks and by the background tasks, so each step depends on the one before it having set its
 * fields.
 */
public class VerifyOwnerFragment extends AbstractBaseFragment {

    /**
     * Request code for OwnerRegistrationDeleteActivity; onActivityResult reads a result only when
     * it sees this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_A12 = 1;

    /**
     * The extras must hold the lock parcelable under the same key that onCreate reads and that
     * registerEKey writes when it forwards the lock.
     */
    public static VerifyOwnerFragment newInstance(Bundle extras) {
        VerifyOwnerFragment f = new VerifyOwnerFragment();
        f.setArguments(extras);
        return f;
    }

    /**
     * Set in onAttach by a cast, so the host activity must be a RegisterOwnerActivity.
     */
    RegisterOwnerActivity parent;
    /**
     * Inflated invisible; it becomes visible only once the public key has been accepted.
     */
    FrameLayout mFragmentView;

    /**
     * Most steps replace this with a new progress dialog before they start async work. The
     * owner-registration dialogs instead show again the last instance that was assigned here.
     */
    CustomProgressDialog mProgress;
    /**
     * Bound to the looper of the thread that constructs the fragment. executeAsync callbacks and
     * the posts from background threads use it to get back to that thread.
     */
    Handler mHandler = new Handler();

    /**
     * Updated in place through the flow (owner secret, model, firmware, e-key, guest secret) and
     * then passed whole to the completion screen.
     */
    SmartLockRegistrationContext mSmartLock;
    DuCommunicator mDuCommunicator;
    /**
     * Assigned in onConnectDone and reused by reconnect and by every SmartLockService call that
     * follows.
     */
    SmartLockConnection mConnection;
    /**
     * Filled at the end of getSmartLockInfoAndEKEey and forwarded as a serializable extra. It
     * stays null if the e-key or the guest secret was missing.
     */
    SmartLockStatus mSmartLockStatus;

    /**
     * Device ID picked on the removal screen. While it is non-null, registerPublicKey uses the
     * overload that also sends it.
     */
    UUID mOldOwnerDeviceId;

    /** 初回のオーナー登録が成功したかどうかのフラグ. */
    boolean mIsFirstOwnerRegistered = false;
    /**
     * Set only just before the completion screen starts. onDestroyView checks it to decide whether
     * a server-side owner registration must be undone.
     */
    boolean mIsOwnerRegisterSucceeded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Keeps mSmartLock null when no arguments were set.
            mSmartLock = args.getParcelable("me.quavovio.smartlock.intent.extra.smartlock");
        }
    }

    /**
     * Makes two blocking reads over mConnection, so it runs only on the background task started by
     * registerEKey.
     */
    Pair<String, String> getSmartLockInfo() throws Exception {

        String modelNumber = SmartLockService.readModelNumber(parent, mConnection);
        String firmwareRevision = SmartLockService.readFirmwareRevision(parent, mConnection);

        return Pair.create(modelNumber, firmwareRevision);
    }

    /**
     * Returns null unless both an e-key and a guest secret are present. In the normal flow,
     * updateEkeys sets both right before this is called.
     */
    SmartLockStatus getSmartLockStatus() throws Exception {

        SmartLockStatus smartLockStatus = null;
        if (mSmartLock.getEKey() != null && mSmartLock.getGuestSecret() != null) {
            smartLockStatus = SmartLockService.readStatus(
                    parent, mConnection,
                    mDuCommunicator.getRSAPrivateKey(), mDuCommunicator.getMQPrivateKey(), mDuCommunicator.getOAEPPrivateKey(),
                    mSmartLock.getEKey(), mSmartLock.getGuestSecret());
        }

        return smartLockStatus;
    }

    /**
     * Builds an e-key that this device issues to itself. The device UUID is passed as both the
     * issuer and the issued device, and the key gets every use case with ALWAYS validity. All the
     * key pairs come from the shared DuCommunicator.
     */
    Pair<EKey, EKeySecret> generateEKey(EKeySecret ownerSecret) throws Exception {

        RSAPublicKey rsaPublicKey = mDuCommunicator.getRSAPublicKey();
        MQPublicKey mqPublicKey = mDuCommunicator.getMQPublicKey();
        RSAPublicKey oaepPublicKey = mDuCommunicator.getOAEPPublicKey();

        PrivateKey rsaPrivateKey = mDuCommunicator.getRSAPrivateKey();
        MQPrivateKey mqPrivateKey = mDuCommunicator.getMQPrivateKey();
        PrivateKey oaepPrivateKey = mDuCommunicator.getOAEPPrivateKey();

        UUID deviceUUID = mDuCommunicator.getDeviceID();

        EnumSet<EKeyUseCase> permission = EnumSet.allOf(EKeyUseCase.class);

        return SmartLockService.generateEKey(
                rsaPublicKey, mqPublicKey, oaepPublicKey,
                rsaPrivateKey, mqPrivateKey, oaepPrivateKey,
                ownerSecret,
                deviceUUID,
                deviceUUID,
                mSmartLock.getSmartLockID(),
                permission, EKeyTermOfValidity.ALWAYS);
    }

    /**
     * Blocking work for registerEKey's background task. It returns true only when every step
     * completes; any exception is caught and turns into false. Database writes that were done
     * before a failure stay in place: for example, the lock row is kept even if e-key generation
     * throws. The cursor is closed in finally on every path.
     */
    boolean getSmartLockInfoAndEKEey() {

        boolean result = false;

        Cursor c = null;

        try {
            // スマートロック情報取得
            Pair<String, String> result1 = getSmartLockInfo();
            if (result1 == null) {
                return false;
            }
            mSmartLock.setModelNumber(result1.first);
            mSmartLock.setFirmwareRevision(result1.second);

            // スマートロック情報をローカルDBに登録
            String[] projectionSmartLock = new String[]{"SmartLockID"};
            // The same selection and arguments serve both the existence query and the update, so
            // both act on the same lock row.
            String selectionSmartLock = "SmartLockID = ?";
            String[] selectionArgsSmartLock = {mSmartLock.getSmartLockID().toString()};
            // The query is used only to test whether the row exists. A count above zero leads to
            // an update; no rows, or a null cursor, leads to an insert.
            c = parent.getContentResolver().query(
                    SmartLockContract.SmartLocks.CONTENT_URI, projectionSmartLock, selectionSmartLock, selectionArgsSmartLock, null);

            ContentValues cvSmartLock = new ContentValues();
            cvSmartLock.put("SmartLockID", mSmartLock.getSmartLockID().toString());
            cvSmartLock.put("LockName", mSmartLock.getSmartLock().getName());
            cvSmartLock.put("ModelNumber", mSmartLock.getModelNumber());
            cvSmartLock.put("FirmwareRevision", mSmartLock.getFirmwareRevision());
            // The owner secret is non-null here, because registerEKey is reached only after
            // onConnectDone saw a secret or onRegisterPublicKeyFinalDone stored one.
            cvSmartLock.put("OwnerSecret", mSmartLock.getOwnerSecret().getEncoded());
            // Stamps the battery-check date with the current time in epoch milliseconds.
            cvSmartLock.put("BatteryCheckDate", Calendar.getInstance().getTimeInMillis());
            cvSmartLock.put("BluetoothAddress", mSmartLock.getSmartLock().getBluetoothAddress());
            cvSmartLock.put("SerialID", mSmartLock.getSmartLock().getSerialIDBytes());
            if (c != null && c.getCount() > 0) {
                // 更新します
                parent.getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, cvSmartLock, selectionSmartLock, selectionArgsSmartLock);
            } else {
                // 登録します
                parent.getContentResolver().insert(SmartLockContract.SmartLocks.CONTENT_URI, cvSmartLock);
            }

            // Eキー生成
            Pair<EKey, EKeySecret> result2 = generateEKey(mSmartLock.getOwnerSecret());
            if (result2 == null) {
                return false;
            }
            // Stores the new key in mSmartLock and replaces this lock's stored e-key rows.
            updateEkeys(result2);

            // スマートロックの状態取得
            mSmartLockStatus = getSmartLockStatus();
            result = true;
        } catch (Exception e) {
            // 失敗として false を返します
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Deletes every stored e-key row for this lock before inserting the new one, so this path
     * leaves exactly one row per lock. The fields of mSmartLock are set first, so they change even
     * if a provider call then throws.
     */
    private void updateEkeys(Pair<EKey, EKeySecret> result2) {
        mSmartLock.setEKey(result2.first);
        mSmartLock.setGuestSecret(result2.second);

        // Eキーをローカルに保存します
        String selectionEKeys = "SmartLockID = ?";
        String[] selectionArgsEKeys = {mSmartLock.getSmartLockID().toString()};
        parent.getContentResolver().delete(SmartLockContract.EKeys.CONTENT_URI, selectionEKeys, selectionArgsEKeys);

        ContentValues cvEKey = new ContentValues();
        cvEKey.put("EKeyID", result2.first.getEKeyID().toString());
        cvEKey.put("SmartLockID", result2.first.getSmartLockID().toString());
        // Owner and guest device IDs come from the key's issuer and issued device; generateEKey
        // makes both the same device UUID.
        cvEKey.put("OwnerDeviceID", result2.first.getIssuerDeviceID().toString());
        cvEKey.put("GuestDeviceID", result2.first.getIssuedDeviceID().toString());
        cvEKey.put("EKeyData", result2.first.getEncoded());
        cvEKey.put("GuestSecret", result2.second.getEncoded());
        parent.getContentResolver().insert(SmartLockContract.EKeys.CONTENT_URI, cvEKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title and subtitle are pushed to the host activity each time the view is created.
        parent.setTitle(getString(R.string.string_168));
        parent.setSubTitle(getString(R.string.string_300));

        mFragmentView = (FrameLayout) inflater.inflate(R.layout.fragment_d7, container, false);
        // Stays invisible through the connect and public-key steps; onRegisterPublicKeyDone
        // reveals it.
        mFragmentView.setVisibility(View.INVISIBLE);
        return mFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Runs before onCreateView and onResume, so parent and mDuCommunicator are ready for every
        // later step.
        parent = (RegisterOwnerActivity) activity;
        mDuCommunicator = ((SmartLockApp) parent.getApplication()).getDuCommunicator();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both branches show the same progress dialog and connect. The owner secret is checked
        // again in onConnectDone, and that check picks the next step.
        if (mSmartLock.getOwnerSecret() != null) {
            // 鍵登録済み
            mProgress = CustomProgressDialog.newInstance(R.string.string_161);
            mProgress.show(getFragmentManager(), null);

            connect();
        } else {
            // 未登録
            mProgress = CustomProgressDialog.newInstance(R.string.string_161);
            mProgress.show(getFragmentManager(), null);

            connect();
        }
    }

    @Override
    public void onPause() {

        // The BLE link is released whenever the fragment is paused. onResume always starts from a
        // fresh connect.
        SmartLockService.disconnect(mSmartLock.getSmartLock());

        super.onPause();
    }

    @Override
    public void onDestroyView() {

        // 初回のオーナー登録に成功した後、オーナー登録完了に失敗した場合、オーナー登録を解除します
        if (mIsFirstOwnerRegistered && !mIsOwnerRegisterSucceeded) {
            // The server call runs off the UI thread. It applies when registerOwner got status 0
            // but the flow never reached the completion screen.
            AsyncTask.execute(() -> deleteOwner());
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only records the chosen device ID. Returning from the removal screen resumes this
        // fragment, so onResume reconnects, and registerPublicKey then sends this ID as the old
        // owner.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_A12) {
            // オーナー登録解除画面から登録すべき端末を選択し、オーナー登録を再開する
            mOldOwnerDeviceId = (UUID) data.getSerializableExtra("me.quavovio.smartlock.intent.extra.old_smartlock_id");
        }
    }

    // ------- connect ------- //

    void connect() {
        // The callbacks run through mHandler, so the done and error paths touch the UI on the
        // handler's thread.
        SmartLockService.doConnect(parent, mSmartLock.getSmartLock()).executeAsync(mHandler, new SmartLockService.Callback<SmartLockConnection>() {
            @Override
            public void done(SmartLockConnection result) {
                onConnectDone(result);
            }

            @Override
            public void error(Exception e) {
                onConnectError();
            }
        });
    }

    /**
     * With an owner secret, the progress dialog is dismissed because registerEKey shows its own.
     * Without one, the progress stays up through public-key registration.
     */
    void onConnectDone(SmartLockConnection connection) {
        mConnection = connection;
        if (mSmartLock.getOwnerSecret() != null) {
            mProgress.dismissAllowingStateLoss();
            registerEKey();
        } else {
            registerPublicKey();
        }
    }

    void onConnectError() {
        // The dialog is dismissed before the activity check, so the progress dialog closes even
        // when no error dialog can be shown.
        mProgress.dismissAllowingStateLoss();

        if (getActivity() == null) {
            return;
        }

        // Not cancelable, so the user has to choose back or retry.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.string_3)
                .setMessage(R.string.string_437)
                .setCancelable(false)
                .setNegativeButton(R.string.string_2, (dialog, which) -> onCancelConnect())
                .setPositiveButton(R.string.string_436, (dialog, which) -> onRetryConnect())
                .create()
                .show();
    }

    void onCancelConnect() {
        parent.back();
    }

    void onRetryConnect() {
        mProgress = CustomProgressDialog.newInstance(R.string.string_161);
        mProgress.show(getFragmentManager(), null);

        connect();
    }

    /**
     * Reuses the existing mConnection. A successful reconnect always moves on to
     * registerPublicKey, since only the public-key retry paths call it.
     */
    void reconnect() {
        SmartLockService.doReconnect(parent, mConnection).executeAsync(mHandler, new SmartLockService.Callback<Void>() {
            @Override
            public void done(Void result) {
                onReconnectDone();
            }

            @Override
            public void error(Exception e) {
                onReconnectError();
            }
        });
    }

    void onReconnectDone() {
        registerPublicKey();
    }

    void onReconnectError() {
        mProgress.dismissAllowingStateLoss();

        if (getActivity() == null) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.string_3)
                .setMessage(R.string.string_437)
                .setCancelable(false)
                .setNegativeButton(R.string.string_2, (dialog, which) -> onCancelReconnect())
                .setPositiveButton(R.string.string_436, (dialog, which) -> onRetryReconnect())
                .create()
                .show();
    }

    void onCancelReconnect() {
        parent.back();
    }

    void onRetryReconnect() {
        mProgress = CustomProgressDialog.newInstance(R.string.string_161);
        mProgress.show(getFragmentManager(), null);

        reconnect();
    }

    // ------- registerPublicKey ------- //

    /**
     * 公開鍵登録.
     */
    void registerPublicKey() {
        try {
            // Reading the key code can throw. The catch below sends that to the same error dialog;
            // a NumberFormatException, for example, maps to string_97.
            byte[] keyCode = mSmartLock.getKeyCodeBytes();
            // When a device was picked on the removal screen, its ID is included so that device is
            // named as the old owner.
            if (mOldOwnerDeviceId != null) {
                SmartLockService.doRegisterPublicKey(parent, mConnection,
                        mDuCommunicator.getDeviceID(), keyCode, mOldOwnerDeviceId,
                        mDuCommunicator.getRSAPublicKey(), mDuCommunicator.getRSAPrivateKey(),
                        mDuCommunicator.getMQPublicKey(), mDuCommunicator.getMQPrivateKey(),
                        mDuCommunicator.getOAEPPublicKey()
                ).executeAsync(mHandler, new SmartLockService.Callback<EKeySecret>() {
                    @Override
                    public void done(EKeySecret ownerSecret) {
                        onRegisterPublicKeyDone(ownerSecret);
                    }

                    @Override
                    public void error(Exception e) {
                        onRegisterPublicKeyError(e);
                    }
                });
            } else {
                SmartLockService.doRegisterPublicKey(parent, mConnection,
                        mDuCommunicator.getDeviceID(), keyCode,
                        mDuCommunicator.getRSAPublicKey(), mDuCommunicator.getRSAPrivateKey(),
                        mDuCommunicator.getMQPublicKey(), mDuCommunicator.getMQPrivateKey(),
                        mDuCommunicator.getOAEPPublicKey()
                ).executeAsync(mHandler, new SmartLockService.Callback<EKeySecret>() {
                    @Override
                    public void done(EKeySecret ownerSecret) {
                        onRegisterPublicKeyDone(ownerSecret);
                    }

                    @Override
                    public void error(Exception e) {
                        onRegisterPublicKeyError(e);
                    }
                });
            }
        } catch (Exception e) {
            onRegisterPublicKeyError(e);
        }
    }

    /**
     * The progress dialog closes and the view shows while the final step runs without a progress
     * dialog.
     */
    void onRegisterPublicKeyDone(EKeySecret ownerSecret) {
        mProgress.dismissAllowingStateLoss();
        mFragmentView.setVisibility(View.VISIBLE);
        registerPublicKeyFinal(ownerSecret);
    }

    /**
     * KeyExchangeFailed and NumberFormatException map to string_97; every other exception maps to
     * string_434.
     */
    int getErrorMessageIDRegisterPublicKey(Exception e) {
        if (e instanceof SmartLockBadResponseException) {
            switch (((SmartLockBadResponseException) e).getError()) {
                case KeyExchangeFailed:
                    return R.string.string_97;
                default:
                    return R.string.string_434;
            }
        } else if (e instanceof NumberFormatException) {
            return R.string.string_97;
        } else {
            return R.string.string_434;
        }
    }

    /**
     * The retry lambda captures e, so the retry strategy depends on what failed.
     */
    void onRegisterPublicKeyError(Exception e) {
        mProgress.dismissAllowingStateLoss();

        if (getActivity() == null) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.string_3)
                .setMessage(getErrorMessageIDRegisterPublicKey(e))
                .setCancelable(false)
                .setNegativeButton(R.string.string_2, (dialog, which) -> onCancelRegisterPublicKey())
                .setPositiveButton(R.string.string_436, (dialog, which) -> onRetryRegisterPublicKey(e))
                .create()
                .show();
    }

    void onCancelRegisterPublicKey() {
        parent.back();
    }

    /**
     * No response: reconnect, then register again. KeyExchangeFailed: the retry button acts like
     * cancel and goes back. Anything else: resend the registration on the current connection.
     */
    void onRetryRegisterPublicKey(Exception e) {
        if (e instanceof SmartLockNoResponseException) {
            mProgress = CustomProgressDialog.newInstance(R.string.string_161);
            mProgress.show(getFragmentManager(), null);

            reconnect();
        } else {
            if (e instanceof SmartLockBadResponseException) {
                switch (((SmartLockBadResponseException) e).getError()) {
                    case KeyExchangeFailed:
                        parent.back();
                        return;
                    default:
                        break;
                }
            }
            mProgress = CustomProgressDialog.newInstance(R.string.string_161);
            mProgress.show(getFragmentManager(), null);

            registerPublicKey();
        }
    }


    // ------- registerPublicKey(final) ------ //

    /**
     * 公開鍵登録(最終).
     *
     * @param ownerSecret  完了時に設定するオーナーシークレット
     */
    void registerPublicKeyFinal(EKeySecret ownerSecret) {

        // The owner secret is captured by the callback and stored only if this final step
        // succeeds.
        SmartLockService.doRegisterPublicKeyFinal(mConnection).executeAsync(mHandler, new SmartLockService.Callback<Void>() {
            @Override
            public void done(Void result) {
                onRegisterPublicKeyFinalDone(ownerSecret);
            }

            @Override
            public void error(Exception e) {
                onRegisterPublicKeyFinalError(e);
            }
        });
    }

    /**
     * Storing the secret only here means a failed final step leaves it null, so a later connect
     * repeats the public-key registration.
     */
    void onRegisterPublicKeyFinalDone(EKeySecret ownerSecret) {
        mSmartLock.setOwnerSecret(ownerSecret);
        registerEKey();
    }

    /**
     * LotateDetectionFailed maps to string_549. OperationFailed maps to string_570 when it carries
     * owner-registration data and to string_556 otherwise. Everything else maps to string_434.
     */
    int getErrorMessageIDRegisterPublicKeyFinal(Exception e) {
        int id;

        if (e instanceof SmartLockBadResponseException) {
            switch (((SmartLockBadResponseException) e).getError()) {
                case LotateDetectionFailed:
                    id = R.string.string_549;
                    break;
                case OperationFailed:
                    // 登録済みの場合
                    if (e instanceof SmartLockOwnerRegistrationException) {
                        id = R.string.string_570;
                    } else {
                        id = R.string.string_556;
                    }
                    break;
                default:
                    id = R.string.string_434;
                    break;
            }
        } else {
            id = R.string.string_434;
        }

        return id;
    }

    void onRegisterPublicKeyFinalError(Exception e) {

        // Returns without any dialog when the fragment is hidden or detached. The progress dialog
        // was already dismissed in onRegisterPublicKeyDone.
        if (!isVisible()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        final int messageId = getErrorMessageIDRegisterPublicKeyFinal(e);
        // For the already-registered message, the positive button gets the string_1 label and
        // starts server owner registration instead of a retry.
        int positiveText = R.string.string_436;
        // 登録済みの場合
        if (messageId == R.string.string_570) {
            positiveText = R.string.string_1;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.string_3)
                .setMessage(messageId)
                .setCancelable(false)
                .setNegativeButton(R.string.string_2, (dialog, which) -> onCancelRegisterPublicKeyFinal())
                .setPositiveButton(positiveText, (dialog, which) -> {
                    // Shows the last assigned progress dialog again and runs registerOwner on a
                    // background thread, because it makes a blocking server call.
                    if (messageId == R.string.string_570 && e instanceof SmartLockOwnerRegistrationException) {
                        mProgress.show(getFragmentManager(), null);
                        AsyncTask.execute(() -> registerOwner((SmartLockOwnerRegistrationException) e));
                    } else {
                        onRetryRegisterPublicKeyFinal(e);
                    }
                })
                .create()
                .show();
    }

    /**
     * オーナー登録.
     */
    void registerOwner(SmartLockOwnerRegistrationException exception) {
        // Runs on a background thread and reaches the UI only through mHandler.post. Status 0 sets
        // the first-registration flag. Statuses 130 and 210 go on without setting it. A missing
        // status_code reads as -1, which falls to the error branch like any other value.
        try {
            int statusCode = mDuCommunicator.registerOwner(mSmartLock.getSmartLockID(), mSmartLock.getKeyCodeBytes())
                    .optInt("status_code", -1);
            switch(statusCode) {
                case 0: // 成功
                    mIsFirstOwnerRegistered = true;
                    break;
                case 130:
                case 210:
                    break;
                default: // その他のエラー
                    mHandler.post(() -> {
                        onRegisterOwnerError(exception, getString(R.string.string_420), Integer.toString(statusCode));
                    });
                    return;
            }

            // The lock's current owner device UUIDs, taken from the exception and converted to
            // upper-case strings, become the list shown on the removal screen.
            List<UUID> ownerDeviceUUIDList = exception.getOwnerDeviceList();
            ArrayList<String> ownerDeviceList = new ArrayList<String>();
            for(UUID u: ownerDeviceUUIDList) {
                ownerDeviceList.add(u.toString().toUpperCase());
            }

            mHandler.post(() -> {

                mProgress.dismissAllowingStateLoss();

                Intent intent = new Intent(getActivity(), OwnerRegistrationDeleteActivity.class);
                intent.putExtra("me.quavovio.smartlock.intent.extra.smartlock_id", mSmartLock.getSmartLockID());
                intent.putExtra("me.quavovio.smartlock.intent.extra.is_owner_registration", true);
                intent.putStringArrayListExtra("me.quavovio.smartlock.intent.extra.register_device_uuid_list", ownerDeviceList);
                // The result comes back in onActivityResult under REQUEST_CODE_A12.
                startActivityForResult(intent, REQUEST_CODE_A12);
            });
        } catch (Exception e) {
            // A thrown exception shows string_419 without a status code. A known status code is
            // shown as, for example, string_420 followed by "(500)".
            mHandler.post(() -> {
                onRegisterOwnerError(exception, getString(R.string.string_419), null);
            });
        }
    }

    /**
     * Retry runs registerOwner again with the same exception, so the removal screen gets the same
     * owner list. Cancel goes back like the final-step cancel.
     */
    private void onRegisterOwnerError(SmartLockOwnerRegistrationException exception, String string, String parameter) {

        mProgress.dismissAllowingStateLoss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.string_3);
        if (parameter == null) {
            builder.setMessage(string);
        } else {
            builder.setMessage(string + "(" + parameter + ")");
        }
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.string_2, (dialog, which) -> onCancelRegisterPublicKeyFinal());
        builder.setPositiveButton(R.string.string_436, (dialog, which) -> {
            mProgress.show(getFragmentManager(), null);
            AsyncTask.execute(() -> registerOwner(exception));
        });
        builder.show();
    }

    /**
     * オーナー登録を解除します.
     */
    void deleteOwner() {
        // Called from onDestroyView on a background thread. It asks the server to drop this
        // account's ownership of the lock; the outcome does not change any fragment state.
        try {
            int statusCode = mDuCommunicator.deleteOwner(mSmartLock.getSmartLockID(), mDuCommunicator.getAccountID())
                    .optInt("status_code", -1);
            switch(statusCode) {
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    void onCancelRegisterPublicKeyFinal() {
        parent.back();
    }

    /**
     * The final step is never retried alone. Each retry goes back through registerPublicKey, after
     * a reconnect when the lock did not respond.
     */
    void onRetryRegisterPublicKeyFinal(Exception e) {
        mProgress = CustomProgressDialog.newInstance(R.string.string_161);
        mProgress.show(getFragmentManager(), null);

        if (e instanceof SmartLockNoResponseException) {
            reconnect();
        } else {
            registerPublicKey();
        }
    }

    /**
     * Shows its own progress and runs getSmartLockInfoAndEKEey on the thread pool. onPostExecute
     * shows the result text for 2000 ms and then either navigates or just closes the dialog.
     */
    void registerEKey() {
        mProgress = CustomProgressDialog.newInstance(R.string.string_349);
        mProgress.show(getFragmentManager(), null);

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                return getSmartLockInfoAndEKEey();
            }

            @Override
            protected void onPostExecute(Boolean success) {

                if (success) {
                    // 成功メッセージを表示して遷移します。
                    mProgress.showResult(getString(R.string.string_442));
                    mHandler.postDelayed(
                            () -> {
                                mProgress.dismissAllowingStateLoss();
                                // Set before the new activity starts, so onDestroyView does not
                                // undo the owner registration on the way out.
                                mIsOwnerRegisterSucceeded = true;

                                Intent intent = new Intent(getActivity(), RegisterOwnerActivity.class);
                                intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, RegisterOwnerActivity.FRAGMENT_REGISTERLOCKOWNERCOMPLETION);
                                Bundle extras = new Bundle();
                                extras.putParcelable("me.quavovio.smartlock.intent.extra.smartlock", mSmartLock);
                                extras.putSerializable("me.quavovio.smartlock.intent.extra.smartlock_status", mSmartLockStatus);
                                intent.putExtras(extras);
                                startActivity(intent);
                                // Finishes this activity and those below it with the same
                                // affinity, so back from the completion screen does not return to
                                // setup.
                                getActivity().finishAffinity();
                            },
                            2000
                    );
                } else {
                    // 失敗メッセージを表示
                    mProgress.showResult(getString(R.string.string_434));
                    mHandler.postDelayed(
                            () -> {
                                // After a failure only the dialog closes; no retry is started from
                                // here.
                                mProgress.dismissAllowingStateLoss();
                            },
                            2000
                    );
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
