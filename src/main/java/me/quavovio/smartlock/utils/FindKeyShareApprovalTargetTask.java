/*
 * Refreshes one key group's data from the server off the UI thread, then finds in the local
 * database the guest membership that an alert refers to. First, doInBackground calls updateEKeys,
 * which fetches the group's key list. For each entry it stores the account (with its image when
 * needed), the device keys, the decoded key when decoding succeeds, and the group-member row. Next
 * it queries the local EKeyGroupMembers table and returns the first matching row, or null.
 * onPostExecute passes the status code set in the background step, with that result, to the
 * listener.
 */
package me.quavovio.smartlock.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.adapter.item.HistoryAlart;
import me.quavovio.smartlock.json.GetAccountInfoResponse;
import me.quavovio.smartlock.json.GetEKeyListResponse;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.listener.TaskListener;
import me.quavovio.smartlock.provider.SmartLockContract;

import org.json.JSONObject;

public class FindKeyShareApprovalTargetTask extends AsyncTask<Void, Void, FindKeyShareApprovalTargetTask.EKeyGroupMembers> {
	private TaskListener<EKeyGroupMembers> mTaskListener;
	private ContentResolver mContentResolver;
	private DuCommunicator mDuCommunicator;
	private HistoryAlart mHistoryAlart;
	/**
	 * Written in doInBackground and read in onPostExecute. It reflects only whether the server
	 * refresh succeeded, not whether a member was found.
	 */
	private int mStatusCode;

	/**
	 * Holds one row of the EKeyGroupMembers table.
	 */
	public static class EKeyGroupMembers {
		public String eKeyDbId;
		public String eKeyGroupId;
		public String guestDeviceId;
		public Integer eKeyStatus;
		public Long requestDate;
		public Long lockDate;
		public Long unlockDate;
		public String eKeyId;
	}
	
	/**
	 * The DuCommunicator comes from the application object, so the cast throws unless the
	 * application context is a SmartLockApp.
	 */
	public FindKeyShareApprovalTargetTask(Context context, HistoryAlart alart, TaskListener<EKeyGroupMembers> listener) {
		this.mContentResolver = context.getContentResolver();
		this.mDuCommunicator = ((SmartLockApp) context.getApplicationContext()).getDuCommunicator();
		this.mHistoryAlart = alart;
		this.mTaskListener = listener;

	}
	
	@Override
	protected EKeyGroupMembers doInBackground(Void... args0) {
		mStatusCode = TaskListener.STATUS_CODE_OK;

		//アカウントとかdeviceをアップデートする
		if(!updateEKeys(mHistoryAlart.geteKeyGroupId())){
			// A failed refresh does not stop the task; the lookup below still runs against what is
			// already stored.
			mStatusCode = TaskListener.STATUS_CODE_ERROR;
		}
		 
		String ekeyGroupId = mHistoryAlart.geteKeyGroupId();
		String accountId = mHistoryAlart.getSourceAccountId();
		EKeyGroupMembers data = null;
		Cursor cursor;
		// Matches a guest in the alert's group whose account is the alert's source account,
		// excludes rows where guest and owner are the same account, and requires EKeyStatus 2.
		String where = "EKeyGroupID" + " = ? "
				+ " AND " + "GuestAccountID" + " = ? "
				+ " AND " + "GuestAccountID" + " != " + "OwnerAccountID"
				+ " AND " + "EKeyStatus" + " = " + 2;
		String[] whereArgs = {ekeyGroupId, accountId};
		
		cursor = mContentResolver.query(SmartLockContract.EKeyGroupMembers.CONTENT_URI, null, where, whereArgs, null);
		// Only the first matching row is used. With no match, data stays null and the listener
		// gets null.
		if(cursor != null && cursor.moveToFirst()) {
			try {
				data = new EKeyGroupMembers();
				data.eKeyDbId = cursor.getString(cursor.getColumnIndex("EKeyDBID"));
				data.eKeyGroupId = cursor.getString(cursor.getColumnIndex("EKeyGroupID"));
				data.guestDeviceId = cursor.getString(cursor.getColumnIndex("GuestDeviceID"));
				data.eKeyStatus = cursor.getInt(cursor.getColumnIndex("EKeyStatus"));
				data.requestDate = cursor.getLong(cursor.getColumnIndex("RequestDate"));
				data.lockDate = cursor.getLong(cursor.getColumnIndex("LockDate"));
				data.unlockDate = cursor.getLong(cursor.getColumnIndex("UnlockDate"));
				data.eKeyId = cursor.getString(cursor.getColumnIndex("EKeyID"));
			} finally {
				cursor.close();
			}
		}
		return data;
	}
	
	@Override
	protected void onPostExecute(EKeyGroupMembers result){
		super.onPostExecute(result);
		if (mTaskListener != null) {
			mTaskListener.onPostExecute(mStatusCode, result);
		}
	}

	/**
	 * Returns false when the response status is missing or non-zero, or when any step throws; rows
	 * written before an exception remain. A null or empty list returns true without writing
	 * anything.
	 */
	private boolean updateEKeys(String eKeyGroupID) {

		try {
			JSONObject response = mDuCommunicator.getEkeyList(eKeyGroupID);
			GetEKeyListResponse ekResponse = AppUtil.newGson().fromJson(response.toString(), GetEKeyListResponse.class);
			
			if (ekResponse.statusCode == null || ekResponse.statusCode.intValue() != 0) {
				return false;
			}
			
			if(ekResponse.eKeyList != null && ekResponse.eKeyList.size() > 0) {
				for (GetEKeyListResponse.EKey item : ekResponse.eKeyList)  {
					if (item != null) {
						// Each entry goes through the same order: account, device, key, then group
						// member. An exception in any step ends the loop for the remaining
						// entries.
						receiveAndInsertAccounts(item);
						insertDevices(item);

						EKey ekey = AppUtil.decodeEKey(item.ekey);
						EKeySecret eKeySecret = AppUtil.decodeEKeySecret(item.ekeyAux);

						// The key row is written only when both decodings succeed and the key has
						// an ID. The member row below is written regardless, with a null EKeyID in
						// that case.
						if (ekey != null && eKeySecret != null && ekey.getEKeyID() != null) {
							insertEKey(ekey, eKeySecret);
						}

						insertEKeyGroupMember(item, ekey);
					}
				}
			}		
			return true;
		} catch (Exception e) {
			try {
				// The exception is rethrown and caught again at once, so it is logged before false
				// is returned.
				throw e;
			} catch (Exception e1) {
				LogUtil.e (e1);
				return false;
			}
		}
	}
	
	/**
	 * A missing or non-zero account status skips this account without failing the refresh. Network
	 * and parsing errors propagate to updateEKeys.
	 */
	private void receiveAndInsertAccounts(GetEKeyListResponse.EKey eKey) throws Exception {

		JSONObject accountResponse = mDuCommunicator.getAccountInfo(eKey.accountId);
		GetAccountInfoResponse aResponse = AppUtil.newGson().fromJson(accountResponse.toString(), GetAccountInfoResponse.class);

		if (aResponse.statusCode == null || aResponse.statusCode.intValue() != 0) {
			return ;
		}

		ContentValues accountValues = new ContentValues();
		accountValues.put("AccountID", eKey.accountId);
		accountValues.put("AccountName", aResponse.accountName);
		accountValues.put("EmailAddress", aResponse.mailAddress);
		accountValues.put("AccountImageURL", aResponse.accountImageUrl);
		accountValues.put("FacebookName", aResponse.facebookName);
		accountValues.put("FacebookLink", aResponse.facebookLink);
		accountValues.put("MailPublishing", aResponse.mailIsPublishing);
		accountValues.put("FacebookPublishing", aResponse.facebookIsPublishing);

		// The image is downloaded only when the stored copy is missing or stale. If encoding
		// yields null, the row is inserted without image data.
		if (isNeedGetAccountImageData(eKey.accountId, aResponse.accountImageUrl)) {

			Bitmap bitmap = mDuCommunicator.getImage(aResponse.accountImageUrl);
			byte[] bitmapByte = ImageUtil.encodeBitmap(bitmap);

			if (bitmapByte != null) {
				accountValues.put("AccountImageData", bitmapByte);
			}

		}

		mContentResolver.insert(SmartLockContract.Accounts.CONTENT_URI, accountValues);

	}
	
	/**
	 * Returns true when there is no cursor, no row, no stored image, or a stored URL that differs
	 * from the new one. Returns false when either argument is null, or when the stored image
	 * belongs to the same URL.
	 */
	private boolean isNeedGetAccountImageData(String accountId, String newAccountImageURL) {
		
		boolean isNeedGetAccountImageData = false;
		
		if (accountId != null && newAccountImageURL != null) {

			String[] projection = {
					"AccountImageURL",
					"AccountImageData"
			};

			String selection = "AccountID" + " = ?";
			String[] selectionArgs = {accountId};
			Cursor cursor = mContentResolver.query(SmartLockContract.Accounts.CONTENT_URI, projection, selection, selectionArgs, null);

			if (cursor == null) {
				return true;
			}
			
			try {
				if (cursor.moveToFirst()) {
					String accountImageURL = cursor.getString(cursor.getColumnIndex("AccountImageURL"));
					byte[] accountImageData = cursor.getBlob(cursor.getColumnIndex("AccountImageData"));

					if (accountImageData == null) {
						return true;
					}
					
					if (accountImageURL == null || !accountImageURL.equals(newAccountImageURL)) {
						return true;
					}
					
				} else {
					isNeedGetAccountImageData = true;
				}
			} finally {
				cursor.close(); 
			}
			
		}

		return isNeedGetAccountImageData;
	}
	
	private void insertDevices(GetEKeyListResponse.EKey eKey) {
		ContentValues deviceValues = new ContentValues();
		deviceValues.put("DeviceID", eKey.deviceId);
		deviceValues.put("AccountID", eKey.accountId);
		// The RSA and OAEP keys go through the same converter; the MQ key uses its own.
		deviceValues.put("RSAPublicKey", AppUtil.rsaPublicKeyToBytes(eKey.rsaPk));
		deviceValues.put("MQPublicKey", AppUtil.mqPublicKeyToBytes(eKey.mqPk));
		deviceValues.put("OAEPPublicKey", AppUtil.rsaPublicKeyToBytes(eKey.oaepPk));
		mContentResolver.insert(SmartLockContract.Devices.CONTENT_URI, deviceValues);
	}
	
	private void insertEKey(EKey e, EKeySecret eKeySecret) {
		ContentValues eKeyValues = new ContentValues();
		eKeyValues.put("EKeyID", e.getEKeyID() != null ? e.getEKeyID().toString() : null);
		eKeyValues.put("SmartLockID", e.getSmartLockID().toString());
		eKeyValues.put("OwnerDeviceID", e.getIssuerDeviceID().toString());
		eKeyValues.put("GuestDeviceID", e.getIssuedDeviceID().toString());
		eKeyValues.put("EKeyData", e.getEncoded());
		eKeyValues.put("GuestSecret", eKeySecret.getEncoded());
		mContentResolver.insert(SmartLockContract.EKeys.CONTENT_URI, eKeyValues);
	}

	private void insertEKeyGroupMember(GetEKeyListResponse.EKey item, EKey e) {
		ContentValues ekeyGroupMemberValues = new ContentValues();
		ekeyGroupMemberValues.put("EKeyDBID", item.ekeyDbId);
		ekeyGroupMemberValues.put("EKeyGroupID", item.ekeyGroupId);
		ekeyGroupMemberValues.put("GuestDeviceID", item.deviceId);
		ekeyGroupMemberValues.put("EKeyStatus", item.status);
		// Each date is stored as its getTime() value, or null when absent. The argument e is null
		// when decoding failed, which leaves EKeyID null.
		ekeyGroupMemberValues.put("RequestDate", item.createDate != null ? item.createDate.getTime() : null);
		ekeyGroupMemberValues.put("LockDate", item.lockDate != null ? item.lockDate.getTime() : null);
		ekeyGroupMemberValues.put("UnlockDate", item.unlockDate != null ? item.unlockDate.getTime() : null);
		ekeyGroupMemberValues.put("EKeyID", e != null && e.getEKeyID() != null ? e.getEKeyID().toString() : null);
		mContentResolver.insert(SmartLockContract.EKeyGroupMembers.CONTENT_URI, ekeyGroupMemberValues);
	}
}
