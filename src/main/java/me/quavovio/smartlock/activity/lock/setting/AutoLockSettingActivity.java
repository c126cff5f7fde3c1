/*
 * Loads the lock's stored auto-lock time, buzzer, volume and remote flag from the content
 * provider, shows them and turns each user action into one changeSettings call. The call opens a
 * progress dialog, then either sends the command over SmartLockService on a worker thread or posts
 * it to the bridge and polls the command with a Timer until it ends. Only after the lock has
 * accepted does saveSettings write the row and the server copy, and the main-thread handler copy
 * the values into mAutoLockTime and mAutoLockBuzzer. On any failure those fields stay as they
 * were, so updateViews sets the toggles back, and an error dialog follows.
 */
package me.quavovio.smartlock.activity.lock.setting;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.bridge.lib.ws.BridgesApi;
import me.quavovio.bridge.lib.ws.responce.impl.Command;
import me.quavovio.bridge.lib.ws.responce.impl.LockCommand;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.constants.Constants;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.ViewUtil;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Auto-lock settings of one lock: on or off, the seconds before the lock closes itself and the
 * buzzer that sounds when it does. Each change is written to the lock first (over BLE, or through
 * the bridge when the lock is set to remote control), then to the local SmartLocks row and the
 * server. SettingLockActivity reads AutoLockTime and AutoLockBuzzer again when it resumes.
 */
public class AutoLockSettingActivity extends AbstractBaseActivity {
    /**
     * Key of the required SmartLock parcelable; without it onCreate finishes at once. The key and
     * guest secret extras may be absent and are handed to SmartLockService.changeSettings as they
     * are.
     */
    public static final String EXTRA_SMARTLOCK     = "me.quavovio.smartlock.intent.extra.smartlock";
    public static final String EXTRA_EKEY          = "me.quavovio.smartlock.intent.extra.ekey";
    public static final String EXTRA_GUEST_SECRET  = "me.quavovio.smartlock.intent.extra.guest_secret";

    /**
     * Seconds offered for the auto-lock time. The lock keeps the time in one byte and reports it
     * back as a signed byte (SmartLockStatus.AutoCloseTime), so every value stays below 128.
     */
    private static final int[] AUTOLOCK_SECONDS = {5, 10, 15, 30, 60, 90, 120};

    private Toolbar      mToolbar;
    private ToggleButton mAutoLockToggle;
    private View         mTimeContainerView;
    private TextView     mTimeTextView;
    private View         mBuzzerContainerView;
    private ToggleButton mBuzzerToggle;

    /**
     * Progress dialog of the change in flight; set in changeSettings and set to null by whichever
     * success or failure path ends that change, which the null checks on the remote paths rely on.
     */
    private CustomProgressDialog mProgress;
    /**
     * Created with the activity on the main thread; worker threads and the Timer post through it
     * to touch views and the setting fields.
     */
    private Handler              mHandler = new Handler();

    private DuCommunicator mDuCommunicator;
    private SmartLock      mSmartLock;
    private EKey           mEKey;
    private EKeySecret     mGuestSecret;

    /**
     * The values the lock holds now; 0 seconds means auto-lock is off.
     */
    private int     mAutoLockTime   = 0;
    /**
     * 1 shows the buzzer toggle as on; any other value shows it as off.
     */
    private int     mAutoLockBuzzer = 0;
    /**
     * The lock takes volume, time and buzzer in one command, so the stored volume is sent back
     * unchanged.
     */
    private int     mVolume         = 0;
    /**
     * Read once in fetchSmartLock; picks the bridge path in changeSettings for every later change
     * on this screen.
     */
    private boolean mIsRemoteControl = false;

    /**
     * Not null only while a remote command is being polled; the poll callbacks test it to drop
     * replies that arrive after polling has ended.
     */
    private Timer  mRemoteCheckTimer;
    /**
     * Milliseconds left before polling gives up, reduced by one interval on each timer run.
     */
    private int    mRemoteCheckRemainMills;
    /**
     * Id the bridge returned for the posted command; each poll asks for this id.
     */
    private String mRemoteCommandId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autolock_setting);
        mDuCommunicator = getDuCommunicator();

        Intent intent = getIntent();
        if (intent != null) {
            mSmartLock = intent.getParcelableExtra(EXTRA_SMARTLOCK);
            mEKey = (EKey) intent.getSerializableExtra(EXTRA_EKEY);
            mGuestSecret = (EKeySecret) intent.getSerializableExtra(EXTRA_GUEST_SECRET);
        }
        // Every query and command below uses this lock's SmartLockID, so there is nothing to show
        // without it.
        if (mSmartLock == null) {
            finish();
            return;
        }

        mToolbar             = (Toolbar) findViewById(R.id.autolock_setting_toolbar);
        mAutoLockToggle      = (ToggleButton) findViewById(R.id.autolock_setting_autolock_toggle);
        mTimeContainerView   = findViewById(R.id.autolock_setting_time_container_view);
        mTimeTextView        = (TextView) findViewById(R.id.autolock_setting_time_textview);
        mBuzzerContainerView = findViewById(R.id.autolock_setting_buzzer_container_view);
        mBuzzerToggle        = (ToggleButton) findViewById(R.id.autolock_setting_buzzer_toggle);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Click listeners, not checked-change listeners, so that showing the stored values does
        // not send anything to the lock. A toggle that the user flipped is set back by updateViews
        // when the change fails.
        mAutoLockToggle.setOnClickListener(v -> {
            // Turning auto-lock on starts from the default time; off is a time of 0.
            int autoLockTime = mAutoLockToggle.isChecked() ? Constants.AUTOLOCK_DEFAULT_SEC : 0;
            // For example, switching the toggle off sends time 0 with the current buzzer; the
            // toggle's new state stays on screen only if the lock accepts.
            changeSettings(autoLockTime, mAutoLockBuzzer);
        });

        mTimeContainerView.setOnClickListener(v -> showTimeSettingDialog());

        // The buzzer change keeps the current time; checked sends 1, unchecked 0.
        mBuzzerToggle.setOnClickListener(v -> changeSettings(mAutoLockTime, mBuzzerToggle.isChecked() ? 1 : 0));

        // Read the row before the first updateViews; if no row matches, the zero defaults show
        // auto-lock as off.
        fetchSmartLock();
        updateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels polling so no timer run posts work to a destroyed screen.
        stopRemoteCheckTimer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void fetchSmartLock() {
        // Columns are read back by index, so the order here must match the getInt indices 0 to 3
        // below.
        final String[] projection = new String[4];
        projection[0] = "AutoLockTime";
        projection[1] = "AutoLockBuzzer";
        projection[2] = "volume";
        projection[3] = "RemoteControl";
        String where = "SmartLockID = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = mSmartLock.getSmartLockID().toString();
        Cursor c = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, where, whereArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mAutoLockTime    = c.getInt(0);
                    mAutoLockBuzzer  = c.getInt(1);
                    mVolume          = c.getInt(2);
                    // Same rule as SettingLockActivity's remote toggle: 1 is on, 0 off, -1 no
                    // bridge.
                    mIsRemoteControl = c.getInt(3) == 1;
                }
            } finally {
                c.close();
            }
        }
    }

    private void updateViews() {
        // For example, time 30 shows the toggle on and the time and buzzer rows with 30 seconds;
        // time 0 hides both rows.
        boolean isAutoLockOn = mAutoLockTime > 0;
        mAutoLockToggle.setChecked(isAutoLockOn);
        mTimeContainerView.setVisibility(isAutoLockOn ? View.VISIBLE : View.GONE);
        mBuzzerContainerView.setVisibility(isAutoLockOn ? View.VISIBLE : View.GONE);
        if (isAutoLockOn) {
            mTimeTextView.setText(getString(R.string.string_407, mAutoLockTime));
        }
        mBuzzerToggle.setChecked(mAutoLockBuzzer == 1);
    }

    private void showTimeSettingDialog() {
        String[] item = new String[AUTOLOCK_SECONDS.length];
        // Stays -1, so no item is checked, when the stored time is not one of AUTOLOCK_SECONDS,
        // such as 0.
        int checkedItem = -1;
        for (int i = 0; i < AUTOLOCK_SECONDS.length; i++) {
            item[i] = getString(R.string.string_407, AUTOLOCK_SECONDS[i]);
            if (AUTOLOCK_SECONDS[i] == mAutoLockTime) {
                checkedItem = i;
            }
        }

        new AlertDialog.Builder(AutoLockSettingActivity.this)
                .setTitle(R.string.string_422)
                .setSingleChoiceItems(item, checkedItem, (d, i) -> {
                    d.dismiss();
                    // Picking the value already set closes the dialog without sending anything.
                    if (AUTOLOCK_SECONDS[i] != mAutoLockTime) {
                        changeSettings(AUTOLOCK_SECONDS[i], mAutoLockBuzzer);
                    }
                })
                .setNegativeButton(R.string.string_2, null)
                .create()
                .show();
    }

    /**
     * The retry button sends the values that failed, not the stored ones, so the user need not
     * choose them again.
     */
    private void showSettingErrorDialog(int autoLockTime, int autoLockBuzzer) {
        new AlertDialog.Builder(AutoLockSettingActivity.this)
                .setTitle(R.string.string_3)
                .setMessage(R.string.string_426)
                .setCancelable(false)
                .setNegativeButton(R.string.string_2, null)
                .setPositiveButton(R.string.string_436, (d, i) -> changeSettings(autoLockTime, autoLockBuzzer))
                .create()
                .show();
    }

    private void changeSettings(int autoLockTime, int autoLockBuzzer) {
        // Shown before the branch so the BLE and bridge paths share one dialog; each of their end
        // paths dismisses it.
        mProgress = CustomProgressDialog.newInstance(R.string.string_161);
        mProgress.show(getSupportFragmentManager(), null);

        if (mIsRemoteControl) {
            changeSettingsRemote(autoLockTime, autoLockBuzzer);
            return;
        }

        // The BLE exchange blocks, so it runs on the AsyncTask pool and reports back through
        // mHandler.
        AsyncTask.execute(() -> {
            try {
                // Values are narrowed to bytes for the lock; mVolume is sent back as stored.
                SmartLockService.changeSettings(AutoLockSettingActivity.this, mSmartLock, mDuCommunicator.getRSAPrivateKey(), mDuCommunicator.getMQPrivateKey(), mDuCommunicator.getOAEPPrivateKey(), mEKey, mGuestSecret, (byte) mVolume, (byte) autoLockTime, (byte) autoLockBuzzer);
            } catch (Exception ex) {
                // The fields were not changed, so updateViews shows the old state again before the
                // retry dialog appears.
                mHandler.post(() -> {
                    mProgress.dismissAllowingStateLoss();
                    mProgress = null;
                    updateViews();
                    showSettingErrorDialog(autoLockTime, autoLockBuzzer);
                });
                return;
            }
            // Runs on the same worker thread before the UI update, keeping the provider and server
            // writes off the main thread.
            saveSettings(autoLockTime, autoLockBuzzer);
            mHandler.post(() -> {
                mProgress.dismissAllowingStateLoss();
                mProgress = null;
                // The screen's state changes only here, after the lock took the command.
                mAutoLockTime = autoLockTime;
                mAutoLockBuzzer = autoLockBuzzer;
                updateViews();
            });
        });
    }

    /**
     * The bridge takes the same three bytes as the BLE command, as two hex digits each, in the
     * order SettingLockActivity sends them: volume, auto-lock time, buzzer.
     */
    private void changeSettingsRemote(int autoLockTime, int autoLockBuzzer) {
        // For example volume 2, time 30 and buzzer 1 give "021E01".
        String param = String.format("%02X%02X%02X", (byte) mVolume, (byte) autoLockTime, (byte) autoLockBuzzer);
        // The lock id is sent in upper case.
        BridgeApiManager
                .newLocksApi()
                .postCommand(mSmartLock.getSmartLockID().toString().toUpperCase(), BridgesApi.Locks.COMMAND_TYPE_CHANGE_SETTINGS, param)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BridgeApiManager.ApiSubscriber<LockCommand>() {
                    @Override
                    protected void onApiSuccess(int status, LockCommand command) {
                        switch (status) {
                            // 201 means the bridge created the command; only then does polling
                            // start. Any other success status fails at once.
                            case 201: {
                                mRemoteCommandId = command.commandId;
                                startRemoteCheckTimer(autoLockTime, autoLockBuzzer);
                                break;
                            }
                            default: {
                                onRemoteFailed(R.string.string_420);
                            }
                        }
                    }

                    @Override
                    protected void onApiFailed(int status, ResponseBody responseBody) {
                        onRemoteFailed(R.string.string_420);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors get message 419, while answers the bridge rejects get
                        // 420.
                        super.onError(e);
                        onRemoteFailed(R.string.string_419);
                    }
                });
    }

    /**
     * Ends a remote change that failed before reaching the lock: the toggles return to the
     * unchanged fields and only a message is shown, with no retry offered.
     */
    private void onRemoteFailed(int messageId) {
        if (mProgress != null) {
            mProgress.dismissAllowingStateLoss();
            mProgress = null;
        }
        updateViews();
        ViewUtil.showErrorDialog(AutoLockSettingActivity.this, messageId);
    }

    /**
     * Same finish as the BLE path once the bridge reports the command done.
     */
    private void onRemoteSucceeded(int autoLockTime, int autoLockBuzzer) {
        // editLockInfo waits for the server, so the rows are written off the main thread.
        AsyncTask.execute(() -> {
            saveSettings(autoLockTime, autoLockBuzzer);
            mHandler.post(() -> {
                if (mProgress != null) {
                    mProgress.dismissAllowingStateLoss();
                    mProgress = null;
                }
                mAutoLockTime = autoLockTime;
                mAutoLockBuzzer = autoLockBuzzer;
                updateViews();
            });
        });
    }

    /**
     * Runs on a worker thread once the lock has taken the new values. The server copy is kept in
     * step the way SettingLockActivity does after reading the lock: a failure there is ignored,
     * since the next read of the lock sends the values again.
     */
    private void saveSettings(int autoLockTime, int autoLockBuzzer) {
        // Only time and buzzer are written; volume and RemoteControl in the row stay as they were.
        ContentValues values = new ContentValues();
        values.put("AutoLockTime", autoLockTime);
        values.put("AutoLockBuzzer", autoLockBuzzer);
        String where = "SmartLockID = ?";
        String[] whereArgs = {mSmartLock.getSmartLockID().toString()};
        getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, where, whereArgs);

        try {
            // Negative numbers leave battery and battery_b out of the request.
            mDuCommunicator.editLockInfo(mSmartLock.getSmartLockID(), null, null, null,
                    -1, null, autoLockTime > 0 ? 1 : 0, autoLockTime, autoLockBuzzer, null, null, -1);
        } catch (Exception ignored) {
        }
    }

    private void startRemoteCheckTimer(int autoLockTime, int autoLockBuzzer) {
        // A second start while a timer runs keeps the first timer and its values.
        if (mRemoteCheckTimer == null) {
            mRemoteCheckRemainMills = Constants.REMOTE_CHECK_TIMEOUT_MILLS;
            // The first run comes at once, and every run subtracts one interval before doing
            // anything, so with a timeout of three intervals the runs poll twice and the third
            // gives up.
            mRemoteCheckTimer = new Timer(false);
            mRemoteCheckTimer.schedule(new RemoteCheckTimerTask(autoLockTime, autoLockBuzzer), 0, Constants.REMOTE_CHECK_INTERVAL_MILLS);
        }
    }

    private void stopRemoteCheckTimer() {
        if (mRemoteCheckTimer != null) {
            // Cancel stops future runs only; a poll already sent may still answer, hence the null
            // checks in its callbacks.
            mRemoteCheckTimer.cancel();
            mRemoteCheckTimer = null;
        }
    }

    /**
     * Polls the change_settings command until the bridge reports an end state or the time runs
     * out; a command still "doing" at the end counts as a failure to reach the lock.
     */
    class RemoteCheckTimerTask extends TimerTask {
        /**
         * The values the command carried: saved on success, offered again on retry.
         */
        private final int mNewAutoLockTime;
        private final int mNewAutoLockBuzzer;

        private RemoteCheckTimerTask(int autoLockTime, int autoLockBuzzer) {
            mNewAutoLockTime = autoLockTime;
            mNewAutoLockBuzzer = autoLockBuzzer;
        }

        @Override
        public void run() {
            // Runs on the Timer thread; the main thread only reads this field through
            // startRemoteCheckTimer.
            mRemoteCheckRemainMills -= Constants.REMOTE_CHECK_INTERVAL_MILLS;
            if (mRemoteCheckRemainMills <= 0) {
                // Stopped before posting, so replies that arrive later are dropped.
                stopRemoteCheckTimer();
                mHandler.post(() -> {
                    if (mProgress != null) {
                        mProgress.dismissAllowingStateLoss();
                        mProgress = null;
                    }
                    updateViews();
                    showSettingErrorDialog(mNewAutoLockTime, mNewAutoLockBuzzer);
                });
            } else {
                BridgeApiManager
                        .newCommandsApi()
                        .get(mRemoteCommandId)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BridgeApiManager.ApiSubscriber<Command>() {
                            @Override
                            protected void onApiSuccess(int status, Command command) {
                                // A reply that arrives after the timer was stopped belongs to a
                                // command that has already ended.
                                if (mRemoteCheckTimer == null) {
                                    return;
                                }
                                switch (status) {
                                    case 200: {
                                        // "doing" waits for the next run, "success" saves the
                                        // values, and any other command status ends with the retry
                                        // dialog.
                                        switch (command.status) {
                                            case "doing": {
                                                break;
                                            }
                                            case "success": {
                                                stopRemoteCheckTimer();
                                                onRemoteSucceeded(mNewAutoLockTime, mNewAutoLockBuzzer);
                                                break;
                                            }
                                            default: {
                                                stopRemoteCheckTimer();
                                                if (mProgress != null) {
                                                    mProgress.dismissAllowingStateLoss();
                                                    mProgress = null;
                                                }
                                                updateViews();
                                                showSettingErrorDialog(mNewAutoLockTime, mNewAutoLockBuzzer);
                                            }
                                        }
                                        break;
                                    }
                                    // An HTTP status other than 200 ends polling with the plain
                                    // failure message.
                                    default: {
                                        stopRemoteCheckTimer();
                                        onRemoteFailed(R.string.string_420);
                                    }
                                }
                            }

                            @Override
                            protected void onApiFailed(int status, ResponseBody responseBody) {
                                if (mRemoteCheckTimer == null) {
                                    return;
                                }
                                stopRemoteCheckTimer();
                                onRemoteFailed(R.string.string_420);
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (mRemoteCheckTimer == null) {
                                    return;
                                }
                                stopRemoteCheckTimer();
                                onRemoteFailed(R.string.string_419);
                            }
                        });
            }
        }
    }
}
