/*
 * Runs one step of lock registration. Each resume shows a progress dialog and connects to the
 * lock. It then starts calibration using the communicator's three private keys plus the context's
 * key and guest secret, and that success enables the button. Pressing the button runs the open
 * calibration; on success it shows a result, waits, then moves to the next page with the same
 * context. Every failure dialog's retry reruns connect, reconnect or calibrateStart, each time
 * replacing the shared progress dialog field.
 */
package me.quavovio.smartlock.activity.setup.lock;

import android.app.Activity;
import android.content.DialogInterface;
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
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.constants.QueenPageConst;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.SmartLockBadResponseException;
import me.quavovio.smartlock.lib.ru.SmartLockConnection;
import me.quavovio.smartlock.lib.ru.SmartLockNoResponseException;
import me.quavovio.smartlock.lib.ru.SmartLockPrivateKeyNullException;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.utils.PrivateKeyExceptionHandle;

public class RegisterUnlockStateFragment extends AbstractBaseFragment {
	/**
	 * Set in onAttach; the cast throws if the host activity is not a RegisterLockActivity.
	 */
	RegisterLockActivity mActivity;

	/**
	 * Read from the arguments in onCreate and stays null when there are none, which later calls
	 * would dereference.
	 */
	SmartLockRegistrationContext mSmartLock;

	DuCommunicator mDuComm;
	/**
	 * Assigned only by connect's success callback; reconnect, calibrateStart and calibrateOpen all
	 * use it afterwards.
	 */
	SmartLockConnection mConnection;
	/**
	 * Created with the fragment, so the async callbacks passed this handler run on that thread and
	 * can touch views and dialogs.
	 */
	Handler mHandler = new Handler();

	/**
	 * One field for every progress dialog. Each new dialog overwrites it, and callbacks dismiss
	 * whichever one is current.
	 */
	CustomProgressDialog mCustomDialog;

	/**
	 * Enabled only when calibrateStart succeeds; disabled again on pause and when calibrateOpen
	 * fails.
	 */
	Button mCalibrateButton;

	public RegisterUnlockStateFragment() {
	}
	
	/**
	 * Stores the bundle as arguments so onCreate can read the registration context after
	 * recreation too.
	 */
	public static RegisterUnlockStateFragment newInstance(Bundle b) {
		RegisterUnlockStateFragment fragment = new RegisterUnlockStateFragment();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if( args != null ) {
			mSmartLock = args.getParcelable("me.quavovio.smartlock.intent.extra.smartlock");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Relies on onAttach having already set mActivity, which happens before onCreateView in
		// the fragment lifecycle.
		mActivity.setTitle(getString(R.string.string_65));
		mActivity.setSubTitle(getString(R.string.string_307));

		View rootView = inflater.inflate(R.layout.fragment_c8, container,
				false);

		mCalibrateButton = (Button) rootView.findViewById(R.id.button_c8_c8_5);
		mCalibrateButton.setOnClickListener((l) -> {
			// The dialog is shown before calibrateOpen because its callbacks call showResult or
			// leave it for the error buttons to dismiss.
			mCustomDialog = CustomProgressDialog
					.newInstance(R.string.string_438);
			mCustomDialog.show(getFragmentManager(), null);
			calibrateOpen();
		});

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = (RegisterLockActivity) activity;
		mDuComm = ((SmartLockApp) mActivity.getApplication()).getDuCommunicator();
	}

	void connect() {
		// The connection is stored before calibrateStart runs, since calibrateStart reads
		// mConnection. The retry button calls connect again with no limit on attempts.
		SmartLockService.doConnect(mActivity, mSmartLock.getSmartLock())
				.executeAsync(mHandler,
						new SmartLockService.Callback<SmartLockConnection>() {
							@Override
							public void done(SmartLockConnection result) {
								mConnection = result;
								calibrateStart();
							}

							@Override
							public void error(Exception ex) {
								mCustomDialog.dismissAllowingStateLoss();
								// When detached, no dialog is built and the progress dialog is
								// already dismissed, so the step simply stops.
								if( getActivity() != null ) {
									new AlertDialog.Builder(getActivity())
										.setTitle(R.string.string_3)
										.setMessage(R.string.string_437)
										.setCancelable(false)
										.setPositiveButton(
												R.string.string_436,
												(dialog, which) -> {
													mCustomDialog = CustomProgressDialog
															.newInstance(R.string.string_161);
													mCustomDialog
															.show(getFragmentManager(),
																	null);
													connect();
												}).create().show();
								}
							}
						});
	}

	void reconnect() {
		// Reuses the existing mConnection instead of making a new one; success goes straight on to
		// calibrateStart, just as connect does.
		SmartLockService.doReconnect(mActivity, mConnection).executeAsync(
				mHandler, new SmartLockService.Callback<Void>() {
					@Override
					public void done(Void result) {
						calibrateStart();
					}

					@Override
					public void error(Exception ex) {
						mCustomDialog.dismissAllowingStateLoss();
						if( getActivity() != null ) {
							new AlertDialog.Builder(getActivity())
								.setTitle(R.string.string_3)
								.setMessage(R.string.string_437)
								.setCancelable(false)
								.setPositiveButton(
										R.string.string_436,
										(dialog, which) -> {
											mCustomDialog = CustomProgressDialog
													.newInstance(R.string.string_161);
											mCustomDialog
													.show(getFragmentManager(),
															null);
											reconnect();
										}).create().show();
						}
					}
				});
	}

	void calibrateStart() {
		SmartLockService.doCalibrateStart(mActivity, mConnection,
				mDuComm.getRSAPrivateKey(), mDuComm.getMQPrivateKey(),
				mDuComm.getOAEPPrivateKey(), mSmartLock.getEKey(),
				mSmartLock.getGuestSecret()).executeAsync(mHandler,
				new SmartLockService.Callback<Void>() {
					@Override
					public void done(Void result) {
						mCustomDialog.dismissAllowingStateLoss();
						mCalibrateButton.setEnabled(true);
					}

					@Override
					public void error(final Exception ex) {
						mCustomDialog.dismissAllowingStateLoss();
						LogUtil.e("qsl1", "err", ex);

						// A missing private key is left to PrivateKeyExceptionHandle, so this case
						// shows no retry dialog here.
						if( ex instanceof SmartLockPrivateKeyNullException ) {
							PrivateKeyExceptionHandle check = new PrivateKeyExceptionHandle(mDuComm, getActivity(), getFragmentManager(), mHandler);
							check.handleWithException(ex);
						} else if( getActivity() != null ) {
							// Default message for every failure; only a bad response with the
							// NoBattery error swaps it.
							int messageId = R.string.string_435;

							if (ex instanceof SmartLockBadResponseException) {
								SmartLockBadResponseException re = (SmartLockBadResponseException) ex;
								switch (re.getError()) {
									case NoBattery:
										messageId = R.string.string_453;
										break;
									default:
										break;
								}
							}

							new AlertDialog.Builder(mActivity)
								.setTitle(R.string.string_3)
								.setMessage(messageId)
								.setCancelable(false)
								.setPositiveButton(
										R.string.string_436,
										(dialog, which) -> {
											mCustomDialog = CustomProgressDialog
													.newInstance(R.string.string_161);
											mCustomDialog
													.show(getFragmentManager(),
															null);

											// A no-response failure retries through reconnect
											// first; any other failure retries calibrateStart on
											// the current connection.
											if (ex instanceof SmartLockNoResponseException) {
												reconnect();
											} else {
												calibrateStart();
											}
										})
								.setNegativeButton(R.string.string_2,
										(dialog, which) -> {
											mActivity.finish();
								}).create().show();
						}
					}
				});
	}

	void calibrateOpen() {
		// Uses mConnection directly. The button that triggers this is enabled only after
		// calibrateStart succeeded on that connection.
		SmartLockService.doCalibrateOpen(mConnection).executeAsync(mHandler,
				new SmartLockService.Callback<Void>() {
					@Override
					public void done(Void result) {
						mCustomDialog.showResult(getString(R.string.string_172));
						// The 2000 ms delay keeps the result text visible before moving to the
						// next page.
						mHandler.postDelayed(() -> {
							mCustomDialog.dismissAllowingStateLoss();
							Bundle b = new Bundle();
							b.putInt(NormalActivity.EXTRA_FRAGMENT_ID,
									QueenPageConst.C8_5);
							b.putParcelable("me.quavovio.smartlock.intent.extra.smartlock",
									mSmartLock);
							mActivity.move(RegisterLockActivity.class,
									QueenPageConst.C8_5, b);
						}, 2000);
					}

					@Override
					public void error(Exception ex) {
						// Disabled so a retry must go through reconnect, which re-enables the
						// button only once calibrateStart succeeds again.
						mCalibrateButton.setEnabled(false);
						if( getActivity() == null ) {
							return;
						}
						new AlertDialog.Builder(mActivity)
								.setTitle(R.string.string_3)
								.setMessage(R.string.string_174)
								.setCancelable(false)
								.setPositiveButton(R.string.string_436, (dialog, which) -> {
									// The progress dialog opened by the button is still showing on
									// this path, so each button dismisses it first.
									mCustomDialog.dismiss();
									mCustomDialog = CustomProgressDialog.newInstance(R.string.string_161);
									mCustomDialog.show(getFragmentManager(), null);
									reconnect();
								})
								.setNeutralButton(R.string.string_294, (dialog, which) -> {
									mCustomDialog.dismiss();
									// Opens the support page in a viewer, then closes the
									// registration activity.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/support?utm_source=app&utm_medium=link"));
									startActivity(intent);
									mActivity.finish();
								})
								.setNegativeButton(R.string.string_2, (dialog, which) -> {
									mCustomDialog.dismiss();
									mActivity.finish();
								}).create().show();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts a fresh connect, because onPause disconnects the lock.
		mCustomDialog = CustomProgressDialog.newInstance(R.string.string_161);
		mCustomDialog.show(getFragmentManager(), null);
		connect();
	}

	@Override
	public void onPause() {
		mCalibrateButton.setEnabled(false);
		// Disconnects by lock rather than by the stored connection, and the next onResume connects
		// again from scratch.
		SmartLockService.disconnect(mSmartLock.getSmartLock());
		super.onPause();
	}
}
