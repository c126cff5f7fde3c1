/*
 * Lets the user name a newly detected smart lock, optionally attach a picture of it, and register
 * it with the service through the app's DuCommunicator. Tapping the register button shows a
 * progress dialog, runs registerLockInfo on a background thread, and posts the integer result back
 * through mHandler: 0 opens RegisterLockActivity with the same lock extra, and any other value
 * shows a toast with the code. registerLockInfo branches on the server status: 0 goes straight to
 * getLockInfoAndRegister, and 200 goes through registerOwner first, which continues only on 0 or
 * 210. getLockInfoAndRegister copies the server's lock record into the local SmartLocks row and
 * inserts an owner row, downloading the image only when isNeedGetLockImageData reports that the
 * stored copy is stale. All of these steps read the shared mSmartLock taken from the launching
 * intent.
 */
package me.quavovio.smartlock.activity.setup.lock;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.constants.QueenPageConst;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract.Accounts;
import me.quavovio.smartlock.provider.SmartLockContract.SmartLockOwners;
import me.quavovio.smartlock.provider.SmartLockContract.SmartLocks;
import me.quavovio.smartlock.utils.SelectImageUtil;
import me.quavovio.smartlock.utils.ViewUtil;

import org.json.JSONObject;

/**
 * ロック登録画面(D1)
 */
public class SpecifyLockActivity extends AbstractBaseActivity{
    /**
     * Intent extra key used both to receive the lock context here and to forward it to
     * RegisterLockActivity.
     */
    public static final String EXTRA_SMARTLOCK = "me.quavovio.smartlock.intent.extra.smartlock";

	/**
	 * Stays null when the extra is absent; registerLockInfo then throws on first use, which its
	 * catch turns into status -1.
	 */
	SmartLockRegistrationContext mSmartLock;

	// ローカルで扱えるDUComm
	DuCommunicator	duComm;

	// Buttons
	Button mBtnRegister;
	// EditText
	EditText mEditLockName;
	//Lockの画像
	ImageView mImageViewLock;
	//Cameraの画像
	ImageView mImageViewCamera;

    // Activity request code
    private static final int REQUEST_GET_IMAGE = 100;

    //選択したロック画像
	File mLockImageFile;

	/**
	 * Created with the activity on the main thread, so runnables posted from the background task
	 * run on the UI thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Reassigned on every tap; the background callback reads the field, so it dismisses the most
	 * recently shown dialog.
	 */
	CustomProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d1);

        Intent intent = getIntent();
		if (intent != null) {
			this.mSmartLock = intent.getParcelableExtra(EXTRA_SMARTLOCK);
		}
		setTitle(R.string.string_44);

		Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
		toolbar.setNavigationIcon(R.drawable.first_8);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// DUComm
		SmartLockApp app = (SmartLockApp) getApplication();
		duComm = app.getDuCommunicator();

		// OK(登録)
		mBtnRegister = (Button) findViewById(R.id.button_d1_c10);
		mBtnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mProgress = CustomProgressDialog.newInstance(R.string.string_438);
				mProgress.show(getSupportFragmentManager(), null);

                // The name is read here on the UI thread and captured, because the background
                // runnable must not touch views.
                final String name = mEditLockName.getText().toString();

                // OK(登録) : サービス API による登録処理をバックグラウンドで実行
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {

						// mLockImageFile is read off the UI thread; it is null when no image was
						// picked.
						final int status = registerLockInfo(name, mLockImageFile);

						// Show result on UI thread
						mHandler.post(new Runnable(){

							@Override
							public void run() {
								// The dialog may no longer be attached, for example after the
								// activity saved its state; dismissAllowingStateLoss avoids the
								// exception a plain dismiss would raise after the state is saved.
								if (mProgress.isAdded()) {
									mProgress.dismissAllowingStateLoss();
								}

								if (status == 0) { // OK(登録) : OK --> ロック登録画面に遷移
									Intent intent = new Intent(SpecifyLockActivity.this,
									                           RegisterLockActivity.class);
                                    intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, QueenPageConst.C10);
                                    intent.putExtra(EXTRA_SMARTLOCK, mSmartLock);
								    startActivity(intent);
								} else { // OK(登録) : NG
                                    // The status is -1 for an exception or a missing status_code,
                                    // or otherwise the unhandled server code.
                                    Toast.makeText(SpecifyLockActivity.this, "サーバー接続エラー: " + status, Toast.LENGTH_LONG).show();
								}
							}});
					}});
			}});

		// This must run after duComm is set, because getAccountName queries by its account ID. A
		// 20-character name keeps only its first 16 characters.
		String accountName = getAccountName();
        if(accountName.length() > 16){
            accountName = accountName.substring(0 , 16);
        }

		// Lock名
		mEditLockName = (EditText) findViewById(R.id.editTextName_d1);
		// The field starts non-empty, so the button stays enabled until an edit empties it.
		mEditLockName.setText(getString(R.string.string_46, accountName,""));
		mEditLockName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Nothing to do
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Nothing to do
			}

			@Override
			public void afterTextChanged(Editable s) {

				// An empty name disables registration; any non-empty text re-enables it.
				if (TextUtils.isEmpty(s.toString())) {
					mBtnRegister.setEnabled(false);
				} else {
					mBtnRegister.setEnabled(true);
				}
			}
		});

        // ロック画像
		mImageViewLock = (ImageView) findViewById(R.id.imageview_selected_lock_d1);
		mImageViewCamera = (ImageView) findViewById(R.id.imageview_camera_d1);
        mImageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Open the camera or gallery to select an electronic lock image

                Intent intent = SelectImageUtil.selectImageLock(getApplicationContext());

                // The result returns to onActivityResult under REQUEST_GET_IMAGE.
                SpecifyLockActivity.super.startActivityForResult(intent, REQUEST_GET_IMAGE);
            }
        });
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled pick keeps the previously selected image.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_GET_IMAGE:
                // SelectImageUtil shows the pick in mImageViewLock and returns a file; only an
                // existing file replaces mLockImageFile, so a failed pick keeps the earlier
                // choice.
                File file = SelectImageUtil.setImageViewLock(getApplicationContext(), data, mImageViewLock);
                if (file != null) {
	                if (file.exists()) {
		                mLockImageFile = file;
	                }
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Register the lock information to the DU
	 */
    int registerLockInfo(String lockName, File lockImageFile){
		int status = -1;

		try {
			JSONObject jsonObject = duComm.registerLockInfo(mSmartLock.getSmartLockID(),
			                                                mSmartLock.getKeyCodeBytes(),
			                                                lockName,
			                                                mSmartLock.getModelNumber(),
			                                                lockImageFile,
			                                                null,
			                                                mSmartLock.getFirmwareRevision());
			// A missing status_code yields -1. Codes other than 0 and 200 are returned unchanged
			// and end up in the toast.
			status = jsonObject.optInt("status_code", -1);
			switch(status){
				case 0:
					status = getLockInfoAndRegister();
					break;
				// 200 takes the owner-registration path before the lock data is synced locally.
				case 200:
					status = registerOwner();
					break;
			}

        } catch (final Exception ex) { // OK(登録) : NG
            // Exceptions from registerOwner and getLockInfoAndRegister also land here. The dialog
            // is posted because this runs on the background thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtil.showDialogWithExceptionType(SpecifyLockActivity.this, ex);
                }
            });
            status = -1;
        }

		return status;
	}

	int registerOwner() throws Exception {
		int status = -1;

		JSONObject jsonObject = duComm.registerOwner(mSmartLock.getSmartLockID(), mSmartLock.getKeyCodeBytes());
		status = jsonObject.optInt("status_code", -1);
		// Both 0 and 210 continue to the sync. Any other code, or -1 when the code is missing, is
		// returned as is.
		switch(status){
			case 0:
			case 210:
				status = getLockInfoAndRegister();
				break;
		}

		return status;
	}

	int getLockInfoAndRegister() throws Exception {
		int status = -1;

		JSONObject jsonObject = duComm.getLockInfo(mSmartLock.getSmartLockID());
		status = jsonObject.optInt("status_code", -1);
		if(status == 0){
			String lockName = jsonObject.optString("lock_name");
			// isNull is true for both a missing key and a JSON null, so either one stores SQL NULL
			// instead of the text optString would give. lock_name skips this check, so a missing
			// name becomes an empty string.
			String modelNumber = jsonObject.isNull("lock_model_number") ? null : jsonObject.optString("lock_model_number");
			String lockImageUrl = jsonObject.isNull("lock_image_url") ? null : jsonObject.optString("lock_image_url");
			String lockLocation = jsonObject.isNull("location") ? null : jsonObject.optString("location");
			// optInt gives 0 for any missing numeric field.
			int battery = jsonObject.optInt("battery");
			int autoLockTime = jsonObject.optInt("autolock_second");
			int autoLockSound = jsonObject.optInt("autolock_sound");
			int batteryB = jsonObject.optInt("battery_b");

			ContentValues smartLocksValues = new ContentValues();
			smartLocksValues.put("LockName", lockName);
			smartLocksValues.put("ModelNumber", modelNumber);
			smartLocksValues.put("LockImageURL", lockImageUrl);
			smartLocksValues.put("Location", lockLocation);
			smartLocksValues.put("Battery", battery);
			smartLocksValues.put("AutoLockTime", autoLockTime);
			smartLocksValues.put("AutoLockBuzzer", autoLockSound);
			// local
			smartLocksValues.put("BluetoothAddress", mSmartLock.getSmartLock().getBluetoothAddress());
			smartLocksValues.put("SerialID", mSmartLock.getSmartLock().getSerialIDBytes());
			// cloud
			smartLocksValues.put("BatterySideB", batteryB);

			// Register lock image
			// 「ロック情報取得」APIで、ステータスコード == 0 の場合、lock_image_url(既に保存されている場合)と同じものだったとき、smartlock_imageを更新しない。もしくは、lock_image_urlがnull
			if((lockImageUrl != null) &&
			   (isNeedGetLockImageData(mSmartLock.getSmartLockID().toString(), lockImageUrl))){ // 画像取得(Image取得API)
				// A null bitmap leaves LockImageData out of the values, so the update keeps
				// whatever blob is already stored.
				Bitmap bitmap = duComm.getImage(lockImageUrl);
				if(bitmap != null){
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect on the bytes.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] lockImageByte = baos.toByteArray();	// Write lock image to database
					smartLocksValues.put("LockImageData", lockImageByte);
				}
			}

			// smartlocks : update
			String where = "SmartLockID = ?";
			String[] selectionArgs = { mSmartLock.getSmartLockID().toString() };
			// This only changes an existing row with this SmartLockID; it never inserts one, and
			// the method still reports 0 afterwards.
			getContentResolver().update(SmartLocks.CONTENT_URI, smartLocksValues, where, selectionArgs);

			ContentValues smartLockOwnersValues = new ContentValues();
			smartLockOwnersValues.put("SmartLockID", mSmartLock.getSmartLockID().toString());
			// Links the lock to the account currently held by duComm.
			smartLockOwnersValues.put("OwnerAccountID", duComm.getAccountID());
			// insert.
			getContentResolver().insert(SmartLockOwners.CONTENT_URI, smartLockOwnersValues);

			// Everything success
			status = 0;
		}

		return status;
	}

	/**
	 * Get the account name of DB
	 *
	 * @return If no account is found, it returns "ユーザー".
	 */
	private String getAccountName()
	{
		String[] projection = {
			"AccountName" };

		String where = "AccountID = ?";
		String[] selectionArgs = { duComm.getAccountID() };
		Cursor cursor = getContentResolver().query(
			Accounts.CONTENT_URI, projection, where, selectionArgs, null);

		// A null cursor or an empty result both fall back to the default name.
		if (cursor == null) {
			return "ユーザー";
		} else {
			try {
				if (cursor.moveToFirst() == true) {
					// 0:account_name
					return cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
			return "ユーザー";
		}
	}

	boolean isNeedGetLockImageData(String smartLockID, String lockImageUrl)
	{
		// The default is true, so the image is fetched when the query fails, no row exists, or no
		// blob is stored.
		boolean isNeedGetImage = true;

		String[] projection = { "LockImageURL",
		                        "LockImageData"
		};

		String where = "SmartLockID = ?";
		String[] selectionArgs = { smartLockID };
		Cursor cursor = getContentResolver().query(SmartLocks.CONTENT_URI, projection,
		                                           where, selectionArgs, null);
		if (cursor == null) {
			return isNeedGetImage;
		} else {
			try {
				if (cursor.moveToFirst() == true) { // exist
					// 0:lock_image_url, 1:lock_image_data
					String dbLockImageUrl = cursor.getString(0);
					byte[] lockImageData = cursor.getBlob(1);
					if (lockImageData != null) {
						// A match needs a stored blob and an equal URL. A null stored URL counts as
						// a different URL.
						if (dbLockImageUrl != null && dbLockImageUrl.equals(lockImageUrl)) {
							// Example: with a stored blob and a stored URL equal to the server's
							// lock_image_url, the method returns false and the download is
							// skipped.
							isNeedGetImage = false;
						}
					}
				}
			} finally {
				cursor.close();
			}
			return isNeedGetImage;
		}
	}
}
