/*
 * Calibration step of lock registration. While the fragment is resumed, it holds a connection to
 * the lock from the registration context and enables the calibrate button once that connection is
 * ready. A tap shows a progress dialog and runs a calibrated close, then a test open only if the
 * close succeeds. Success shows a result and after 2000 ms opens RegisterLockCheckActivity with
 * the same context, while a failed test open steps back after 2000 ms. A failed close instead
 * shows a dialog to step back, open a support page or finish; onPause disconnects and onDestroy
 * drops pending delayed actions.
 */
package me.quavovio.smartlock.activity.setup.lock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.ru.SmartLockConnection;
import me.quavovio.smartlock.lib.ru.SmartLockService;

public class RegisterLockStateFragment extends AbstractBaseFragment {

    RegisterLockActivity parent;

    /**
     * Created when the fragment is constructed, so it is bound to that thread's Looper; every
     * async call and delayed action here goes through it, so onDestroy can remove whatever is
     * still queued.
     */
    Handler mHandler = new Handler();
    /**
     * Null until the connect started in onResume succeeds; both calibration steps use whichever
     * connection is stored here when they start.
     */
    SmartLockConnection mConnection;
    SmartLockRegistrationContext mSmartLock;
    Button mCalibrateButton;
    CustomProgressDialog mCustomDialog;

    public static RegisterLockStateFragment newInstance(Bundle args){
        RegisterLockStateFragment instance = new RegisterLockStateFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null){
            mSmartLock = bundle.getParcelable("me.quavovio.smartlock.intent.extra.smartlock");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent.setTitle(getString(R.string.string_361));
        parent.setSubTitle(getString(R.string.string_308));

        View view = inflater.inflate(R.layout.fragment_c8_5, container, false);
        mCalibrateButton = (Button) view.findViewById(R.id.button_c8_5_c9);

        mCalibrateButton.setOnClickListener(v->{

            // Kept in a field because every result path later shows a result on this dialog or
            // dismisses it.
            mCustomDialog = CustomProgressDialog.newInstance(R.string.string_438);
            mCustomDialog.show(getFragmentManager(), null);

            SmartLockService.doCalibrateClose(mConnection).executeAsync(
                    mHandler,
                    new SmartLockService.Callback<Void>() {

                        @Override
                        public void done(Void returnedObject) {

                            // Started only from the close step's success callback, so the test
                            // open never runs unless the close has completed.
                            SmartLockService.doCalibrateTestOpen(mConnection).executeAsync(
                                    mHandler,
                                    new SmartLockService.Callback<Void>() {

                                        @Override
                                        public void done(Void returnedObject) {

                                            mCustomDialog.showResult(getString(R.string.string_172));

                                            // This delayed action is not removed in onPause; it is
                                            // removed in onDestroy, so it cannot start the activity
                                            // after the fragment has been destroyed.
                                            mHandler.postDelayed(() -> {
                                                mCustomDialog.dismissAllowingStateLoss();
                                                Intent intent = new Intent(parent, RegisterLockCheckActivity.class);
                                                intent.putExtra("me.quavovio.smartlock.intent.extra.smartlock", mSmartLock);
                                                startActivity(intent);
                                            }, 2000);
                                        }

                                        @Override
                                        public void error(Exception exception) {

                                            // A failed test open shows a result and, after the
                                            // same 2000 ms, steps back through parent.back instead
                                            // of moving on.
                                            mCustomDialog.showResult(getString(R.string.string_434));

                                            mHandler.postDelayed(() -> {
                                                mCustomDialog.dismissAllowingStateLoss();
                                                parent.back();
                                            }, 2000);
                                        }
                                    }
                            );
                        }

                        @Override
                        public void error(Exception exception) {

                            // The close error can arrive after the fragment has been detached; in
                            // that case no dialog is built on parent.
                            if (getActivity() == null) {
                                return;
                            }

                            // Not cancelable, so the user must pick one of the three buttons, and
                            // each of them first dismisses the progress dialog.
                            AlertDialog dialog = new AlertDialog.Builder(parent)
                                    .setTitle(R.string.string_3)
                                    .setMessage(R.string.string_196)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.string_436,
                                            (dialog12, id) -> {
                                                mCustomDialog.dismiss();
                                                parent.back();
                                            })
                                    .setNeutralButton(R.string.string_294,
                                            (dialog12, id) -> {
                                                mCustomDialog.dismiss();
                                                // Opens the support page in an external viewer and
                                                // also finishes the registration activity.
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/support?utm_source=app&utm_medium=link"));
                                                startActivity(intent);
                                                parent.finish();
                                            })
                                    .setNegativeButton(R.string.string_2,
                                            (dialog1, id) -> {
                                                mCustomDialog.dismiss();
                                                parent.finish();
                                            })
                                    .create();
                            dialog.show();
                        }
                    }
            );

        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (RegisterLockActivity)activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connecting on every resume pairs with the disconnect in onPause; a failed connect
        // changes nothing, so the button keeps its current state.
        SmartLockService.doConnect(parent, mSmartLock.getSmartLock()).executeAsync(
                mHandler,
                new SmartLockService.Callback<SmartLockConnection>() {

                    @Override
                    public void done(SmartLockConnection connection) {
                        mConnection = connection;
                        mCalibrateButton.setEnabled(true);
                    }

                    @Override
                    public void error(Exception exception) {
                        //接続失敗時は何もしない
                    }
                }
        );
    }

    @Override
    public void onPause() {
        // Disabled before disconnecting so the button cannot start calibration on a connection
        // that is being closed; onResume enables it again only after a new connect succeeds.
        mCalibrateButton.setEnabled(false);
        SmartLockService.disconnect(mSmartLock.getSmartLock());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The null token removes every callback and message still queued on mHandler, including
        // any pending 2000 ms navigation.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
