/*
 * Lets the user test a newly registered lock by locking and unlocking it once each before
 * registration continues. The layout holds a slider and a button group; AppUtil.getLockDesign
 * picks which one is visible and drives progress and results, although both widgets get the same
 * callback. onResume connects to the lock and keeps the connection, and onPause disconnects and
 * clears both success flags, so one visible session must include both operations. Each request
 * runs lockOrUnlock in an AsyncTask, and once a lock and an unlock have both succeeded the
 * activity opens RegisterLockActivity on the C9_5 page with the registration context.
 */
package me.quavovio.smartlock.activity.setup.lock;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.constants.QueenPageConst;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.SmartLockConnection;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.PrivateKeyExceptionHandle;
import me.quavovio.smartlock.view.LockButtonGroupLayout;
import me.quavovio.smartlock.view.LockOperationWidget;
import me.quavovio.smartlock.view.LockSliderLayout;

public class RegisterLockCheckActivity extends AbstractBaseActivity {
    /**
     * Same key string as RegisterLockActivity.EXTRA_SMARTLOCK, so one context can move between the
     * two activities under either constant.
     */
    public static final String EXTRA_SMARTLOCK = "me.quavovio.smartlock.intent.extra.smartlock";

    private Toolbar mToolbar;
    private LockSliderLayout mLockSliderLayout;
    private LockButtonGroupLayout mLockButtonGroupLayout;
    private ImageView mWtImageView;
    private TextView mWtTextView;

    private SmartLockRegistrationContext mSmartLockRegistrationContext;

    private DuCommunicator mDuCommunicator;
    private Handler mHandler = new Handler();
    private SmartLockConnection mSmartLockConnection;
    private LockOperationWidget mLockOperationWidget;
    /**
     * Set by onSuccess and cleared in onPause; the order does not matter, only that a lock and an
     * unlock both succeeded.
     */
    private boolean mIsSuccessLock;
    private boolean mIsSuccessUnLock;
    private LockOperationWidget.Callback mLockOperationWidgetCallback = new LockOperationWidget.Callback() {
        @Override
        public void onLockOrUnlock(boolean lock) {
            execute(lock);
        }

        @Override
        public void onSuccess(boolean lock) {
            if (lock) {
                mIsSuccessLock = true;
            } else {
                mIsSuccessUnLock = true;
            }
            // Neither flag is cleared here, so every further success after both are set starts
            // RegisterLockActivity again.
            if (mIsSuccessLock && mIsSuccessUnLock) {
                Intent intent = new Intent(RegisterLockCheckActivity.this, RegisterLockActivity.class);
                intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, QueenPageConst.C9_5);
                intent.putExtra(RegisterLockActivity.EXTRA_SMARTLOCK, mSmartLockRegistrationContext);
                startActivity(intent);
            }
        }

        @Override
        public void onFailure(boolean lock) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_lock_check);
        // The registration context is required; without this extra the activity calls finish().
        if (getIntent() != null && getIntent().hasExtra(EXTRA_SMARTLOCK)) {
            mSmartLockRegistrationContext = getIntent().getParcelableExtra(EXTRA_SMARTLOCK);
        } else {
            finish();
        }
        mDuCommunicator = ((SmartLockApp) getApplication()).getDuCommunicator();
        mToolbar = (Toolbar) findViewById(R.id.register_lock_check_toolbar);
        mLockSliderLayout = (LockSliderLayout) findViewById(R.id.register_lock_check_lock_slider_layout);
        mLockButtonGroupLayout = (LockButtonGroupLayout) findViewById(R.id.register_lock_check_lock_button_group_layout);
        mWtImageView = (ImageView) findViewById(R.id.register_lock_check_wt_imageview);
        mWtTextView = (TextView) findViewById(R.id.register_lock_check_wt_textview);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Design 1 and any value other than 2 show the slider with its instruction image and text;
        // only 2 shows the button group.
        switch (AppUtil.getLockDesign(this)) {
            case 1:
                mWtImageView.setImageResource(R.drawable.register_lock_check_wt_slider);
                mWtTextView.setText(R.string.string_68);
                mLockOperationWidget = mLockSliderLayout;
                mLockButtonGroupLayout.setVisibility(View.GONE);
                mLockSliderLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                mWtImageView.setImageResource(R.drawable.register_lock_check_wt_buttongroup);
                mWtTextView.setText(R.string.string_643);
                mLockOperationWidget = mLockButtonGroupLayout;
                mLockButtonGroupLayout.setVisibility(View.VISIBLE);
                mLockSliderLayout.setVisibility(View.GONE);
                break;
            default:
                mWtImageView.setImageResource(R.drawable.register_lock_check_wt_slider);
                mWtTextView.setText(R.string.string_68);
                mLockOperationWidget = mLockSliderLayout;
                mLockButtonGroupLayout.setVisibility(View.GONE);
                mLockSliderLayout.setVisibility(View.VISIBLE);
                break;
        }
        // Both widgets get the callback, including the hidden one, so either can report lock and
        // unlock requests.
        mLockSliderLayout.setCallback(mLockOperationWidgetCallback);
        mLockButtonGroupLayout.setCallback(mLockOperationWidgetCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection is made asynchronously and its callbacks arrive through mHandler; until
        // done runs, mSmartLockConnection keeps whatever value it had before. Only the slider's
        // not-connected state is switched here and in onPause.
        SmartLockService.doConnect(this, mSmartLockRegistrationContext.getSmartLock())
                .executeAsync(mHandler, new SmartLockService.Callback<SmartLockConnection>() {
                    @Override
                    public void done(SmartLockConnection connection) {
                        mSmartLockConnection = connection;
                        mLockSliderLayout.setNotConnectEnabled(false);
                    }

                    @Override
                    public void error(Exception ex) {
                    }
                });
    }

    @Override
    protected void onPause() {
        // Disconnects before super.onPause, and resets both flags so a resumed session has to
        // repeat both lock and unlock.
        SmartLockService.disconnect(mSmartLockRegistrationContext.getSmartLock());
        mLockSliderLayout.setNotConnectEnabled(true);
        mIsSuccessLock = false;
        mIsSuccessUnLock = false;
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionSelected;
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the back key.
            onBackPressed();
            isOptionSelected = true;
        } else {
            isOptionSelected = super.onOptionsItemSelected(item);
        }
        return isOptionSelected;
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR, so the request does not queue behind tasks on AsyncTask's
     * default serial executor. The UI steps run on the main thread and the lock command runs in
     * the background.
     */
    void execute(boolean lock) {
        new AsyncTask<Boolean, Void, Pair<Boolean, Exception>>() {
            boolean mParamIsLock;

            // The widget shows progress before the background request starts, and onPostExecute
            // turns it off whatever the outcome.
            protected void onPreExecute() {
                if (mLockOperationWidget != null) {
                    mLockOperationWidget.setProgress(true);
                }
            }

            protected Pair<Boolean, Exception> doInBackground(Boolean... params) {
                try {
                    mParamIsLock = params[0];
                    lockOrUnlock(mParamIsLock);
                    // Success just means lockOrUnlock threw nothing; on failure the Pair carries
                    // the exception to onPostExecute.
                    return Pair.create(true, null);
                } catch (Exception e) {
                    return Pair.create(false, e);
                }
            }

            protected void onPostExecute(Pair<Boolean, Exception> result) {
                if (mLockOperationWidget != null) {
                    mLockOperationWidget.setProgress(false);
                }
                if (result.first) {
                    if (mLockOperationWidget != null) {
                        mLockOperationWidget.success();
                    }
                } else {
                    if (mLockOperationWidget != null) {
                        mLockOperationWidget.failure();
                    }
                    // On failure a toast is shown, and the exception goes to
                    // PrivateKeyExceptionHandle together with the communicator, fragment manager
                    // and handler.
                    Toast.makeText(RegisterLockCheckActivity.this, R.string.string_434, Toast.LENGTH_LONG).show();
                    PrivateKeyExceptionHandle check = new PrivateKeyExceptionHandle(
                            mDuCommunicator, RegisterLockCheckActivity.this,
                            getSupportFragmentManager(), mHandler);
                    check.handleWithException(result.second);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lock);
    }

    /**
     * true calls SmartLockService.close and false calls open, both with the same key material from
     * the communicator and the registration context and the same trailing arguments. This runs on
     * the background thread and passes any exception up to doInBackground.
     */
    private void lockOrUnlock(boolean lock) throws Exception {
        if (lock) {
            SmartLockService.close(this,
                    mSmartLockConnection,
                    mDuCommunicator.getRSAPrivateKey(),
                    mDuCommunicator.getMQPrivateKey(),
                    mDuCommunicator.getOAEPPrivateKey(),
                    mSmartLockRegistrationContext.getEKey(),
                    mSmartLockRegistrationContext.getGuestSecret(),
                    false, 10000, 3, 20000, 2);
        } else {
            SmartLockService.open(this,
                    mSmartLockConnection,
                    mDuCommunicator.getRSAPrivateKey(),
                    mDuCommunicator.getMQPrivateKey(),
                    mDuCommunicator.getOAEPPrivateKey(),
                    mSmartLockRegistrationContext.getEKey(),
                    mSmartLockRegistrationContext.getGuestSecret(),
                    false, 10000, 3, 20000, 2);
        }
    }
}
