/*
 * Drives the last step of owner registration for a lock: on a background thread it asks the server
 * to register the owner, then on the main thread it either reveals the skip button and starts a
 * second pass or hides the button. The second pass fetches lock details into the lock's SmartLocks
 * row. It then replaces the lock's local eKey groups with a fresh server-created group and inserts
 * this device's eKey as that group's member. Network calls run through AsyncTask.execute and UI
 * changes are posted through mHandler; a thrown failure in either pass ends in a retry-or-abandon
 * dialog whose abandon path deletes the lock's EKeys and SmartLocks rows. The fragment relies on
 * onAttach having stored the hosting RegisterOwnerActivity before onCreateView runs.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.activity.setup.installation.LockInstallationPageActivity;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.lib.ru.SmartLockStatus;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;

import org.json.JSONObject;

public class RegisterOwnerCompletionFragment extends AbstractBaseFragment {
	/**
	 * Hosting activity, set in onAttach; used for titles, the content resolver and navigation, so
	 * it must be set before onCreateView.
	 */
	RegisterOwnerActivity parent;
	View mRootView;

	/**
	 * Lock being registered, read from the fragment arguments; its ID keys every API call and
	 * database selection here, so the flows assume it is non-null.
	 */
	SmartLockRegistrationContext mSmartLock;
	/**
	 * Optional status from the arguments; it stays null when absent, which only suppresses the
	 * auto-close notice.
	 */
	SmartLockStatus mSmartLockStatus;
	/**
	 * Communicator taken from the application in onCreateView; every server call in this fragment
	 * goes through it on a background thread.
	 */
	DuCommunicator mDuComm;
	CustomProgressDialog mProgress;

	Button mButtonNext; // ボタン：次のページへ
	Button mButtonSkip; // ボタン：あとで登録する

	/**
	 * ハンドラ。スレッドから画面を操作するのに利用
	 */
	Handler mHandler = new Handler();

	/**
	 * Written by showButtonSkip2 on the background thread and read in the runnable posted
	 * afterwards; 0 or 210 sets false, 130 sets true, and a thrown request leaves it unchanged.
	 */
	boolean mflagSkipButtonHidden = true;
	int result = -1;
	/**
	 * Mirrors the warning dialog's approval checkbox; the dialog's OK button dismisses only while
	 * this is true.
	 */
	Boolean mWarningDialogCheckFlag = false;

	/**
	 * The arguments are read back in onCreate under the smartlock parcelable and smartlock_status
	 * serializable keys.
	 */
	public static RegisterOwnerCompletionFragment newInstance(Bundle args) {
		final RegisterOwnerCompletionFragment fragment = new RegisterOwnerCompletionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments(); // intentのextra情報を取得
		if (args != null) {
			mSmartLock =
					(SmartLockRegistrationContext) args
							.getParcelable("me.quavovio.smartlock.intent.extra.smartlock");
			mSmartLockStatus =
					(SmartLockStatus) args.getSerializable("me.quavovio.smartlock.intent.extra.smartlock_status");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// parent is already set here because onAttach precedes onCreateView in the fragment
		// lifecycle.
		parent.setTitle(getString(R.string.string_135));
		parent.setSubTitle(null);

		// 戻るボタンを非表示にする
		parent.hideBackButton();

		// レイアウトを設定
		mRootView = inflater.inflate(R.layout.fragment_c0, container, false);

		// DuComm
		mDuComm = ((SmartLockApp) parent.getApplication()).getDuCommunicator();

		// ボタン：次のページへ
		mButtonNext = (Button) mRootView.findViewById(R.id.button_c0_c1);
		// Continues to lock installation with the same registration context; usable as soon as the
		// view exists, independent of the server result.
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(LockInstallationPageActivity.newIntent(getActivity(), mSmartLock));
			}
		});

		// ボタン：あとで登録する
		mButtonSkip = (Button) mRootView.findViewById(R.id.button_c0_a1);
		// Skipping leaves for the home screen via goToA1, which also finishes this task's
		// registration activities.
		mButtonSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToA1();
			}
		});
		// INVISIBLE keeps the button's layout space until showButtonSkip decides; the failure path
		// of checkRegisterOwner uses GONE instead.
		mButtonSkip.setVisibility(View.INVISIBLE); // あとで登録するボタンは初期状態では非表示

		// 処理実行中を表示するダイアログを表示
		mProgress = CustomProgressDialog.newInstance(R.string.string_438);
		// The progress dialog stays up across both server passes; it is dismissed on the 130
		// result, at the end of checkRegisterOwner, or just before an error dialog.
		mProgress.show(getFragmentManager(), null);

		// Starts the first server pass; the view is returned without waiting for it.
		showButtonSkip();
		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Unchecked cast: a host other than RegisterOwnerActivity throws ClassCastException here.
		parent = (RegisterOwnerActivity) activity;
	}


	/**
	 * <pre>
	 * オーナー登録を行い、登録できた場合はロック情報を取得して内部ＤＢに保存する。
	 * </pre>
	 */
	private void registerOwnerAnd() {
		// Only delegates; the work runs asynchronously in checkRegisterOwner, so this returns
		// before registration finishes.
		checkRegisterOwner();
	}


	/**
	 * <pre>
	 * レスポンスによりボタンを表示するか否かを制御する。
	 * 
	 * 1. レスポンスコードが130（すでに登録済み）→ボタン非表示。
	 * 2. レスポンスコードが0または210→オーナー登録処理を行い、ボタン表示。
	 * 
	 * 但し、ネットワーク等のエラーの場合はエラーダイアログを表示する。
	 * 最後に警告ダイアログを表示する。
	 * </pre>
	 */
	void showButtonSkip() {
		// Runs the owner-registration request off the main thread; results come back through
		// mHandler because views and dialogs may only be touched on the main thread. The warning
		// dialog is queued at the end whether the request succeeded or threw, and a retry from the
		// error dialog calls this method again, which queues another one.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// ボタン制御判定
					showButtonSkip2();

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// false means the server answered 0 or 210: checkRegisterOwner now
							// calls registerOwner a second time and then sets up lock and eKey
							// data, dismissing the progress dialog when done.
							if (!mflagSkipButtonHidden) {
								registerOwnerAnd();
								// The notice appears only when a status was passed in and its
								// AutoCloseTime is positive; for example 30 shows it and 0 does
								// not.
								if (mSmartLockStatus != null && mSmartLockStatus.AutoCloseTime > 0) {
									// The fragment may have been detached while the request ran;
									// without an activity no dialog can be built.
									if (getActivity() == null) {
										return;
									}
									new AlertDialog.Builder(getActivity())
											.setTitle(null)
											.setMessage(R.string.string_454)
											.setCancelable(false)
											.setPositiveButton(R.string.string_1, null)
											.create()
											.show();
								}
								mButtonSkip.setVisibility(View.VISIBLE);
							} else {
								// 130 means already registered: no further setup runs, so the
								// progress dialog is closed here and skip stays hidden.
								mProgress.dismissAllowingStateLoss();
								mButtonSkip.setVisibility(View.INVISIBLE);
							}
						}
					});


				} catch (Exception e) {
					// エラーダイアログを表示（スレッドはawaitできないので、メインスレッドに戻る分インデントが深くなる）							
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null) {
								return;
							}
							mProgress.dismissAllowingStateLoss();
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.string_3)
									.setMessage(R.string.string_101)
									.setCancelable(false)
									.setNegativeButton(R.string.string_2, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											// Abandoning removes the lock's eKeys and then its
											// lock row, both matched by SmartLockID, before
											// closing the activity.
											String selection = "SmartLockID = ?";

											String[] selectionArgs = {
													mSmartLock.getSmartLockID().toString()
											};

											parent.getContentResolver()
													.delete(SmartLockContract.EKeys.CONTENT_URI
															, selection, selectionArgs);

											String lockSelection = "SmartLockID = ?";

											String[] lockSelectionArgs = {
													mSmartLock.getSmartLockID().toString()
											};


											parent.getContentResolver()
													.delete(SmartLockContract.SmartLocks.CONTENT_URI
															, lockSelection, lockSelectionArgs);

											getActivity().finish();
										}
									})
									.setPositiveButton(R.string.string_436, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Retry shows the progress dialog again and restarts
											// the whole first pass, including its warning dialog.
											mProgress.show(getFragmentManager(), null);
											showButtonSkip();
										}
									}).create().show();
						}
					});
				}
					
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Cleared before the dialog is built so an earlier approval does not carry
						// into this one.
						mWarningDialogCheckFlag = false;

						if (getActivity() == null) {
							return;
						}

						LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// The custom layout supplies the message text and the approval checkbox
						// looked up below.
						final View layout = inflater.inflate(R.layout.custom_warning_dialog ,(ViewGroup)mRootView.findViewById(R.id.alert_dialog_layout));	

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

						 alertDialog.setTitle(R.string.string_532);
						 alertDialog.setView(layout);

						alertDialog.setPositiveButton(R.string.string_71, null);

						final AlertDialog warningDialog = alertDialog.create();

						// Touching outside does not close it; the builder left it cancelable, so
						// the back key still can.
						warningDialog.setCanceledOnTouchOutside(false);

						warningDialog.show();

						// Views inside a dialog exist only after show(), so the lookups come after
						// it.
						TextView textView = (TextView) warningDialog.findViewById(R.id.textView);
						
						String txtStr = textView.getText().toString();
						// The layout text marks emphasis with [red]...[/red]; for example 'Do
						// [red]not[/red] remove' becomes 'Do <u><font color=#ff0000>not</font></u>
						// remove'.
						String strTmp1 = replaceString(txtStr, "[red]", "<u><font color=#ff0000>");
						String strTmp2 = replaceString(strTmp1, "[/red]", "</font></u>");
						// HTML rendering treats newlines as whitespace, so paragraph breaks become
						// explicit br tags before Html.fromHtml.
						strTmp2 = strTmp2.replaceAll("\n\n", "<br><br>");
				          
						textView.setText(Html.fromHtml(strTmp2));

						// Setting the button's own listener after show() replaces the dialog's
						// automatic dismissal, so OK does nothing until the checkbox is ticked.
						Button buttonOK = warningDialog.getButton(DialogInterface.BUTTON_POSITIVE);
						buttonOK.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{		
								if (mWarningDialogCheckFlag)
								{
									warningDialog.dismiss();
								}
							}
						});						

						CheckBox checkBox = (CheckBox) warningDialog.findViewById(R.id.checkBoxApproval);
						checkBox.setChecked(false);

						checkBox.setOnClickListener(new View.OnClickListener()
					    {

							@Override
							public void onClick(View v)
							{
								CheckBox checkBox = (CheckBox) v;
								
								// Tracks the latest state, so unticking the box blocks OK again.
								mWarningDialogCheckFlag = checkBox.isChecked();								
							}
						});
					}
				});
			}
		});
	}	
	
    /**
     * 文字列置換
     *
     * @param strSrc : 元文字列
     * @param strPattern : 置換対象文字列
     * @param strReplace : 置換文字列
     *
     * @return 置換後文字列
     */
    private String replaceString(String strSrc, String strPattern, String strReplace)
    {
        //置換後初期値
        String strReturn = strSrc;
        //文字列位置初期値
        int sPos = 0;
        //文字列確認
        String strTmp = strSrc;
        
        // 終了時=文字列無し時
        while (sPos != -1)
        {
            // Each pass searches the string rebuilt by the previous pass, replacing the first
            // remaining match. Example: pattern [x] and replacement Y on 'a[x]b[x]' give 'aYb[x]',
            // then 'aYbY', then no match is found and that string is returned.
            sPos = strTmp.indexOf(strPattern);
            //置換対象無し
            if (sPos == -1)       
            {
                // 処理終了（以降の処理は行わない）
                return strReturn;
            }

            // 対象文字列置換後の文字列位置
            int ePos = sPos + strPattern.length();

            // 対象文字列置換
            if (sPos == 0)
            {
                // A match at index 0 has no prefix, so the result starts with the replacement
                // itself.
                strReturn = strReplace;
            }
            else
            {
                strReturn = strTmp.substring(0, sPos) + strReplace;
            }

            // 次の置換対象があるかの確認
            if(ePos < strTmp.length())
            {
                // Appends the text after the match; when the match ends the string, ePos equals
                // its length and nothing is appended.
                strReturn += strTmp.substring(ePos);
            }

            // 次オブジェクト処理時に参照する文字列設定
            strTmp = strReturn;
        }

        return strReturn;
    }
	

	/**
	 * RegistryOwnerのレスポンスに基づきボタンの表示制御を行う。
	 * 
	 * 1. レスポンス0または210のとき→ボタン表示する # mflagSkipButtonHidden=false
	 * 2. レスポンス130のとき→ボタン表示しない # mflagSkipButtonHidden=true
	 * 3. 上記以外のとき→例外をthrowする
	 * 
	 * エラーはどのみち上位関数にthrowするので、共通のcatch節でハンドリングする。
	 * 
	 * @throws Exception
	 */
	void showButtonSkip2() throws Exception {
		// api呼び出し
		JSONObject response = mDuComm.registerOwner(
				mSmartLock.getSmartLockID(),
				mSmartLock.getKeyCodeBytes());

		// A missing status_code reads as -1 and falls into default, so it counts as an error.
		int responseCode = response.optInt("status_code", -1);
		// Any code other than 0, 210 and 130 throws, and showButtonSkip turns that into the error
		// dialog.
		switch (responseCode) {
			case 0:
			case 210:
				mflagSkipButtonHidden = false;
				break;

			case 130: // すでに登録済み
				mflagSkipButtonHidden = true;
				break;

			default:
				throw new Exception("Error: " + responseCode);

		}
	}

	private void checkRegisterOwner() {
		// Second pass: repeats registerOwner and then fetches and stores lock and eKey data on a
		// background thread; only the final dismissal and the error UI are posted back.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					checkRegisterOwner2();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgress.dismissAllowingStateLoss();
						}
					});

				} catch (Exception e) {
					// エラーダイアログを表示（スレッドはawaitできないので、メインスレッドに戻る分インデントが深くなる）							
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgress.dismissAllowingStateLoss();
							// On failure the skip button is removed with GONE, unlike the
							// INVISIBLE of the first pass.
							mButtonSkip.setVisibility(View.GONE);

							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.string_3)
									.setMessage(R.string.string_101)
									.setCancelable(false)
									.setNegativeButton(R.string.string_2, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											String selection = "SmartLockID = ?";

											String[] selectionArgs = {
													mSmartLock.getSmartLockID().toString()
											};

											parent.getContentResolver()
													.delete(SmartLockContract.EKeys.CONTENT_URI
															, selection, selectionArgs);

											String lockSelection = "SmartLockID = ?";

											String[] lockSelectionArgs = {
													mSmartLock.getSmartLockID().toString()
											};


											parent.getContentResolver()
													.delete(SmartLockContract.SmartLocks.CONTENT_URI
															, lockSelection, lockSelectionArgs);

											getActivity().finish();
										}
									})
									.setPositiveButton(R.string.string_436, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Retry reruns only this second pass, so registerOwner
											// must again answer 0 or 210.
											mProgress.show(getFragmentManager(), null);
											checkRegisterOwner();
										}
									}).create().show();
						}
					});
				}
			}
		});
	}

	/**
	 * RegistryOwnerを実行し、レスポンスに基づき処理を行う。
	 * 
	 * 1. レスポンス0または210のとき→ロック情報を取得してＤＢに保存する
	 * 2. 上記以外のとき→例外をthrowする
	 * 
	 * エラーはどのみち上位関数にthrowするので、共通のcatch節でハンドリングする。
	 * 
	 * @throws Exception
	 */
	private void checkRegisterOwner2() throws Exception {
		// api呼び出し
		JSONObject response = mDuComm.registerOwner(
				mSmartLock.getSmartLockID(),
				mSmartLock.getKeyCodeBytes());

		// Unlike showButtonSkip2, 130 is not accepted: only 0 or 210 continue to the lock-info
		// step, and every other code, including a missing one read as -1, throws.
		int responseCode = response.optInt("status_code", -1);
		switch (responseCode) {
			case 0:
			case 210:
				getLockInfoAndRegisterC0(mSmartLock.getSmartLockID());
				break;

			default:
				throw new Exception("Error: " + responseCode);
		}
	}

	/**
	 * getLockInfoAPIを利用してロックの情報を取得し、ＤＢに保存する。
	 * 
	 * @param smartLockId
	 *            ロックのID
	 * @throws Exception
	 */
	private void getLockInfoAndRegisterC0(UUID smartLockId) throws Exception {
		// getLockInfoを実行
		JSONObject response = mDuComm.getLockInfo(smartLockId);

		// エラー判定
		int responseCode = response.optInt("status_code", -1);
		// A nonzero or missing status aborts before anything is written to the database.
		if (responseCode != 0)
			throw new Exception("Network Error: " + responseCode);

		// レスポンスから各情報を取得
		String lockName = response.optString("lock_name");
		// isNull turns JSON nulls into real nulls, so these columns store NULL rather than the
		// text optString returns for a JSON null.
		String lockModelNumber = response.isNull("lock_model_number") ? null : response.optString("lock_model_number");
		String lockImageUrl = response.isNull("lock_image_url") ? null : response.optString("lock_image_url");
		String location = response.isNull("location") ? null : response.optString("location");
		// Numeric fields default to 0 when absent.
		int battery = response.optInt("battery");
		int autoLockTime = response.optInt("autolock_second");
		int autoLockBuzzer = response.optInt("autolock_sound");
		int battery_b = response.optInt("battery_b");

		// コンテンツリゾルバ用変数
		final ContentValues values = new ContentValues();
		values.put("LockName", lockName);
		values.put("ModelNumber", lockModelNumber);
		values.put("LockImageURL", lockImageUrl);
		values.put("Location", location);
		values.put("Battery", battery);
		values.put("AutoLockTime", autoLockTime);
		values.put("AutoLockBuzzer", autoLockBuzzer);
		// Bluetooth address and serial ID come from the registration context's lock object, not
		// from the server response.
		values.put("BluetoothAddress", mSmartLock.getSmartLock().getBluetoothAddress());
		values.put("SerialID", mSmartLock.getSmartLock().getSerialIDBytes()); //ブロードキャストのserialID
		values.put("BatterySideB", battery_b);

		// ロック画像を取得して保存
		if (lockImageUrl != null) {
			// The image is downloaded only when the stored row lacks image data for this exact
			// URL; otherwise LockImageData is left out of values and the update keeps the stored
			// bytes.
			if (isNeedGetLockImageData(smartLockId.toString(), lockImageUrl)) {
				Bitmap lockImage = mDuComm.getImage(lockImageUrl);
				if (lockImage != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument 100 does not change the stored
					// bytes.
					lockImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte[] image = baos.toByteArray();
					values.put("LockImageData", image);	
				}
			}

		}

		// contentResolver経由でＤＢに登録
		String selection = "SmartLockID = ?";

		String[] selectionArgs = {
				smartLockId.toString()
		};
		// This is an update, not an insert: it changes only an existing SmartLocks row with this
		// ID, and the returned row count is not checked.
		parent.getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, selection, selectionArgs);

		// Old groups are removed before the new one is inserted so the new group does not sit
		// beside stale local groups; a failure in that deletion is only logged and registration
		// continues.
		deleteEkeyGroups(smartLockId);
		registerEKeyGroup(smartLockId);


	}

	/**
	 * ロックに紐づく既存のEKeyGroupとそのEKeyGroupMembersを削除する
	 */
	private void deleteEkeyGroups(UUID smartLockId)
	{
		Cursor cursor = null;
		// Members are deleted group by group first, because their group IDs are read from the
		// EKeyGroups rows deleted afterwards. Any exception, including one from a null cursor, is
		// printed and swallowed.
		try {
			
			String projection[] = { "EKeyGroupID"};
			
			String selection = "SmartLockID = ?";

			String[] selectionArgs = {
					smartLockId.toString()
			};

			cursor = parent.getContentResolver().query(SmartLockContract.EKeyGroups.CONTENT_URI
					, projection, selection, selectionArgs, null);
			
			while (cursor.moveToNext()) {
				String ekeyGroupId = cursor.getString(0);
				
				deleteEkeyGroupMembers(ekeyGroupId);
			}
			
			parent.getContentResolver().delete(SmartLockContract.EKeyGroups.CONTENT_URI, selection, selectionArgs);

		}catch(Exception e){
			e.printStackTrace();
			
		}finally{
			if(cursor != null) {
				cursor.close();
			}			
		}
	}
	
	/**
	 * EKeyGroupの削除からコールされる
	 * EKeyGroupに所属するEKeyGroupMembersを削除する
	 */
	private void deleteEkeyGroupMembers(String ekeyGroupId)
	{
		
		try {
			String selection = "EKeyGroupID = ?";

			String[] selectionArgs = {
					ekeyGroupId
			};

			// Errors are printed and swallowed, so one failed delete does not stop the loop over
			// the remaining groups.
			parent.getContentResolver().delete(SmartLockContract.EKeyGroupMembers.CONTENT_URI, selection, selectionArgs);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Creates a default group on the server with fixed settings (one string as both name and
	 * description, always valid, type 1, and all three flags on). It then stores what the server
	 * reports for that group rather than the requested values. A nonzero status or a missing group
	 * ID at either request throws before anything is inserted for the group; on success it
	 * continues with registerEkeyInfo.
	 */
	void registerEKeyGroup(UUID smartLockId) throws Exception {
		String ekey_group_name = getString(R.string.string_468);
		String description = getString(R.string.string_468);
		EKeyTermOfValidity term_of_validity = EKeyTermOfValidity.ALWAYS;
		boolean guest_lock_notification = true;
		boolean offline_permission = true;
		boolean auto_approval = true;
		int ekey_group_type = 1;
		JSONObject registerEKeyResultEkeyGroup = mDuComm.registerEkeyGroup(
				smartLockId
				, ekey_group_name
				, description
				, term_of_validity
				, guest_lock_notification
				, offline_permission
				, auto_approval
				, ekey_group_type);

		int registerEKeyGroupResultStatusCode = registerEKeyResultEkeyGroup.optInt("status_code", -1);
		// The null fallback makes a missing ID detectable in the check below instead of yielding
		// an empty string.
		String ekey_group_id = registerEKeyResultEkeyGroup.optString("ekey_group_id", null);

		if (registerEKeyGroupResultStatusCode != 0 || ekey_group_id == null)
			throw new Exception("Error: " + registerEKeyGroupResultStatusCode);

		// ekeyGroupInfoから情報を取得
		JSONObject ekey_group_info = mDuComm.getEkeyGroupInfo(ekey_group_id);
		int ekeyGroupInfoResultStatusCode = ekey_group_info.optInt("status_code", -1);
		if (ekeyGroupInfoResultStatusCode != 0) {
			throw new Exception("Error: " + ekeyGroupInfoResultStatusCode);
		}
		String lock_id = ekey_group_info.optString("lock_id");
		String account_id = ekey_group_info.optString("account_id");
		String ekey_group_name2 = ekey_group_info.optString("ekey_group_name");
		String description2 = ekey_group_info.isNull("description") ? null : ekey_group_info.optString("description");
		// term_of_validity arrives as Base64 text and is stored as the decoded bytes, or as NULL
		// when absent.
		byte[] term_of_validity_bytes = ekey_group_info.isNull("term_of_validity") ? null : Base64.decode(ekey_group_info.optString("term_of_validity"), Base64.NO_WRAP);
		int guest_lock_notification_decoded = ekey_group_info.optInt("guest_lock_notification");
		int offline_permission_decoded = ekey_group_info.optInt("offline_permission");
		int auto_approval_decoded = ekey_group_info.optInt("auto_approval");
		String ekey_group_url_code = ekey_group_info.optString("ekey_group_url_code");
		int ekey_group_status = ekey_group_info.optInt("status");
		int ekey_group_type_decoded = ekey_group_info.optInt("ekey_group_type");

		// コンテンツリゾルバ用変数
		ContentValues values1 = new ContentValues();
		values1.put("EKeyGroupID", ekey_group_id);
		values1.put("SmartLockID", lock_id);
		values1.put("OwnerAccountID", account_id);
		values1.put("EKeyGroupName", ekey_group_name2);
		values1.put("Description", description2);
		values1.put("TermOfValidity", term_of_validity_bytes);
		values1.put("GuestLockNotification", guest_lock_notification_decoded);
		values1.put("OfflinePermission", offline_permission_decoded);
		values1.put("AutoApproval", auto_approval_decoded);
		values1.put("UrlCode", ekey_group_url_code);
		values1.put("EKeyGroupStatus", ekey_group_status);
		values1.put("EKeyGroupType", ekey_group_type_decoded);

		// INSERT実行
		parent.getContentResolver().insert(
				SmartLockContract.EKeyGroups.CONTENT_URI,
				values1);

		// register ekey info
		registerEkeyInfo(ekey_group_id);
	}

	/**
	 * Registers this device's eKey and guest secret for the group, inserts the matching
	 * EKeyGroupMembers row with status 1, then saves first-launch progress A1. Because that save
	 * comes last, it is reached only when no earlier step of checkRegisterOwner2 threw.
	 */
	void registerEkeyInfo(String ekey_group_id) throws Exception {
		// eKeyを登録
		JSONObject registerEKeyResultEkey = mDuComm.registerEkeyInfo(ekey_group_id
				, mDuComm.getDeviceID()
				, mSmartLock.getEKey().getEncoded()
				, mSmartLock.getGuestSecret().getEncoded());

		// ekeyInfoから情報を取得
		int registerEKeyInfoResultStatusCode = registerEKeyResultEkey.optInt("status_code", -1);
		if (registerEKeyInfoResultStatusCode != 0) {
			throw new Exception("Error(ekey): " + registerEKeyInfoResultStatusCode);
		}
		// A missing ekey_db_id does not throw; the null fallback is stored as NULL.
		String ekey_db_id = registerEKeyResultEkey.optString("ekey_db_id", null);

		// コンテンツリゾルバ用変数
		ContentValues values2 = new ContentValues();
		values2.put("EKeyDBID", ekey_db_id);
		values2.put("EKeyGroupID", ekey_group_id);
		values2.put("GuestDeviceID", mDuComm.getDeviceID().toString());
		values2.put("EKeyStatus", 1);
		values2.put("EKeyID", mSmartLock.getEKey().getEKeyID().toString());

		// INSERT実行
		parent.getContentResolver().insert(
				SmartLockContract.EKeyGroupMembers.CONTENT_URI,
				values2);

		// 初回起動の進捗をA1として保存
		AppUtil.saveFirstLaunchProgress(parent, "A1");
	}

	/**
	 * ホーム画面へ遷移し、このタスクのActivityを終了する
	 */
	void goToA1() {
		// CLEAR_TOP brings an existing HomeActivity forward by finishing what sits above it;
		// finishAffinity then closes this activity and those below it that share its affinity.
		Intent intent = new Intent(parent, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		parent.finishAffinity();
	}

	/**
	 * 
	 * ＤＢに保存済みのロック画像のURLとデータから、画像データを取得する必要があるかを判定する
	 * 
	 * @param id ロックのID
	 * @param url ロック画像のURL
	 * @return 同じURLの画像データが保存済みならfalse、それ以外はtrue
	 */
	boolean isNeedGetLockImageData(String id, String url) {
		// Starts as true; only a stored non-null image whose URL equals url turns it false.
		boolean exitFlag = true;

		String projection[] = {"LockImageURL", "LockImageData"};

		String selection = "SmartLockID = ?";

		String[] selectionArgs = {
				id
		};

		Cursor cursor = parent.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI
				, projection, selection, selectionArgs, null);

		// A null cursor or a missing row both mean nothing is cached, so the image is fetched.
		if (cursor == null) {
			return true;
		}
		try {
			if (cursor.moveToFirst()) {
				String delUrl = cursor.getString(0);
				byte[] delImage = cursor.getBlob(1);

				if (delImage != null) {

					// Example: a stored URL equal to the new one with bytes present skips the
					// download, while a changed URL or an empty image column downloads again.
					if (delUrl.equals(url)) {
						exitFlag = false;
					}
				}
			} else {
				return true;
			}

		} finally {
			cursor.close();
		}


		return exitFlag;
	}
}
