/*
 * Shows who belongs to one shared-key group in three stacked lists: the owner, pending requests
 * and active members. On creation it starts a background sync, updateEKeys, which pulls the
 * group's key list from the server and upserts accounts, devices, keys and member rows into the
 * local content provider. Four cursor loaders (ids 0 to 3) read the group header, requests, owners
 * and members back from that provider and resize each list to fit its rows. A toolbar toggle flips
 * the shared mIsModify flag. In modify mode, tapping a member asks for confirmation and sends a
 * status change through editEKeyInfo, which mirrors a successful reply into the local member row.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.adapter.MemberListAdapter;
import me.quavovio.smartlock.lib.Util.Constants;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.provider.SmartLockContract;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances should come from newInstance, because onCreate reads the lock id, group id and key
 * type only from the argument bundle. Without arguments all three stay null, and the loaders and
 * the server sync then run with null ids.
 */
public class SharedKeyMemberFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * These keys serve twice: as argument-bundle keys for newInstance, and as Intent extras when a
	 * row opens KeyShareApprovalActivity.
	 */
	public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";
	public static final String EXTRA_EKEY_GROUP_ID = "me.quavovio.smartlock.intent.extra.ekey_group_id";
	public static final String EXTRA_EKEY_TYPE = "me.quavovio.smartlock.intent.extra.ekey_type";

	/**
	 * Taken from the application in onCreateView. The background sync and editEKeyInfo both use
	 * it, so neither may run before the view has been created.
	 */
	DuCommunicator mDuComm;
	/**
	 * Static, so its value is shared by every instance of this fragment. onCreateView resets it to
	 * false and sets the toolbar label to match.
	 */
	static boolean mIsModify;

	View mBottomButtonLayout;
	Button mSendMessageButton;
	TextView mButtonModify;
	/**
	 * Application context used for every content resolver query, insert and update here, including
	 * those made from background threads.
	 */
	Context mContext;
	String mEKeyGroupName;
	/**
	 * Filled by fetchEKeyGroup from the group row. The send button's click handler reads it at
	 * click time, so it uses whatever value loader 0 delivered last.
	 */
	String mURLCode;
	String mOwnerAccountID;
	/**
	 * Set to the _id column of the most recently tapped row in either list. editEKeyInfo reads it
	 * only when the server replies, not when the dialog is confirmed.
	 */
	String mEKeyGroupMemberID;

	TextView mMemberCount;
	MemberListAdapter mAdapterMember;
	MemberListAdapter mAdapterOwner;
	MemberListAdapter mAdapterRequest;
	ListView mListViewOwner;
	ListView mListViewMember;
	ListView mListViewRequest;

	View mOwnerLayout;
	View mMemberLayout;

	UUID mSmartLockID;
	String mEKeyGroupID;
	String mEKeyType;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 *
	 * @param smartlockId
	 *            Parameter: SmartLockID.
	 * @param eKeyGroupId
	 *            Parameter: EKeyGroupID.
	 * @param eKeyType
	 *            Parameter: EKey type.
	 * @return A new instance of fragment SharedKeyMemberFragment.
	 */
	public static SharedKeyMemberFragment newInstance(UUID smartlockId, String eKeyGroupId, String eKeyType) {
		// Packs the three ids into the argument bundle, which the framework keeps when it
		// recreates the fragment; onCreate reads them back from there.
		SharedKeyMemberFragment fragment = new SharedKeyMemberFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_SMARTLOCK_ID, smartlockId);
		args.putString(EXTRA_EKEY_GROUP_ID, eKeyGroupId);
		args.putString(EXTRA_EKEY_TYPE, eKeyType);
		fragment.setArguments(args);
		return fragment;
	}

	public SharedKeyMemberFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fragment built with the empty constructor has no bundle, so the null check keeps
		// onCreate from failing and leaves the ids null.
		Bundle args = getArguments();
		if (args != null) {
			mSmartLockID = (UUID) args.getSerializable(EXTRA_SMARTLOCK_ID);
			mEKeyGroupID = args.getString(EXTRA_EKEY_GROUP_ID);
			mEKeyType = args.getString(EXTRA_EKEY_TYPE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host application to be SmartLockApp.
		mDuComm = ((SmartLockApp) this.getActivity().getApplication()).getDuCommunicator();
		mContext = getActivity().getApplicationContext();

		View rootView = inflater.inflate(R.layout.fragment_a3_member, container, false);

		mBottomButtonLayout = rootView.findViewById(R.id.layout_a3_buttons);
		mOwnerLayout = rootView.findViewById(R.id.layout_a3_owner);
		mMemberLayout = rootView.findViewById(R.id.layout_a3_member);

		// The modify button is looked up in the host activity's layout, not in rootView, so the
		// activity must contain that toolbar view. Its click listener is replaced each time this
		// view is created.
		mButtonModify = (TextView) getActivity().findViewById(R.id.toolbar_button_modify_a3);

		// The flag and its label are reset together so the button text and the adapter state start
		// out consistent.
		mIsModify = false;
		mButtonModify.setText(getString(R.string.string_456));

		mSendMessageButton = (Button) rootView.findViewById(R.id.button_message_a3_member);
		mSendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The message text is the API endpoint followed by "invitation?g=" and the group's
				// URL code. It is built inside the click handler so that it uses the code current
				// at the moment of the tap.
				Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.string_412))
						.putExtra(Intent.EXTRA_TEXT, Constants.getApiEndpoint() + "invitation?g=" + mURLCode);

				startActivity(Intent.createChooser(sendIntent, getString(R.string.string_524)));
			}
		});

		mMemberCount = (TextView) rootView.findViewById(R.id.text_invite_count_a3_member);

		mAdapterRequest = new MemberListAdapter(getActivity());
		mListViewRequest = (ListView) rootView.findViewById(R.id.listview_a3_request);
		mListViewRequest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Column indexes follow the shared projection of the member loaders: 0 is _id, 3
				// is EKeyStatus and 5 is EKeyDBID.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (cursor != null) {
					int eKeyStatus = cursor.getInt(3);

					mEKeyGroupMemberID = cursor.getString(0);

					// The request loader selects only status-2 rows, so every row shown here
					// passes this check and opens the approval screen with the lock, group and key
					// ids.
					if (eKeyStatus == 2) {
						String eKeyDBID = cursor.getString(5);

						Intent intent = new Intent(getActivity(), KeyShareApprovalActivity.class);
						intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
						intent.putExtra(EXTRA_EKEY_GROUP_ID, mEKeyGroupID);
						intent.putExtra("me.quavovio.smartlock.intent.extra.ekey_db_id", eKeyDBID);
						startActivity(intent);
					}
				}
			}
		});
		mListViewRequest.setAdapter(mAdapterRequest);

		mAdapterOwner = new MemberListAdapter(getActivity());
		mListViewOwner = (ListView) rootView.findViewById(R.id.listview_a3_owner);
		mListViewOwner.setAdapter(mAdapterOwner);

		mAdapterMember = new MemberListAdapter(getActivity());
		mListViewMember = (ListView) rootView.findViewById(R.id.listview_a3_member);
		mListViewMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Rows here come from loader 3, which selects EKeyStatus 1, so the approval branch
				// below opens nothing for them. The modify branch is the one that acts.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);

				if (cursor != null) {
					int eKeyStatus = cursor.getInt(3);

					mEKeyGroupMemberID = cursor.getString(0);

					// Declared final so the dialog's positive-button listener can capture it.
					final String eKeyDBID = cursor.getString(5);

					if (eKeyStatus == 2) {
						Intent intent = new Intent(getActivity(), KeyShareApprovalActivity.class);
						intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
						intent.putExtra(EXTRA_EKEY_GROUP_ID, mEKeyGroupID);
						intent.putExtra("me.quavovio.smartlock.intent.extra.ekey_db_id", eKeyDBID);
						startActivity(intent);
					}

					// A confirmation dialog appears only while modify mode is on. Confirming sends
					// status -1 for this key through editEKeyInfo; the negative button has no
					// listener and just closes the dialog.
					if (mIsModify) {
						(new AlertDialog.Builder(getActivity())).setTitle(null)
								.setMessage(R.string.string_469)
								.setPositiveButton(R.string.string_1, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										editEKeyInfo(eKeyDBID, -1);
									}
								})
								.setNegativeButton(R.string.string_2, null)
								.show();
					}
				}
			}
		});
		mListViewMember.setAdapter(mAdapterMember);

		mButtonModify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the shared flag and swaps the toolbar label between its two strings.
				if (mIsModify) {
					mIsModify = false;
					mButtonModify.setText(getString(R.string.string_456));
				} else {
					mIsModify = true;
					mButtonModify.setText(getString(R.string.string_458));
				}

				// This is the same adapter object as mAdapterMember. The flag is pushed to it and
				// the list redrawn only when it currently holds rows.
				MemberListAdapter adapter = (MemberListAdapter) mListViewMember.getAdapter();

				if (adapter != null && !adapter.isEmpty()) {
					adapter.setModifyRequest(mIsModify);
					mAdapterMember.notifyDataSetChanged();
				}
			}
		});

		// Loader ids match the switch cases in onCreateLoader, onLoadFinished and onLoaderReset: 0
		// group header, 1 requests, 2 owners, 3 members. initLoader reuses an existing loader with
		// the same id when the view is recreated.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
		getLoaderManager().initLoader(2, null, this);
		getLoaderManager().initLoader(3, null, this);

		// The sync runs off the main thread on AsyncTask's default executor. Its boolean result is
		// ignored, so a failed sync leaves the lists showing whatever is already stored locally.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				updateEKeys();
			}
		});

		return rootView;
	}

	/**
	 * Returns true when at least one Accounts row has this id. A null cursor counts as absent,
	 * which makes updateEKeys attempt an insert.
	 */
	boolean existsAccount(String accountId) {
		boolean exists = false;

		String[] projection = {
				"AccountName"
		};

		String selection = "AccountID = ?";
		String[] selectionArgs = {
				accountId
		};

		Cursor cursor = mContext.getContentResolver().query(SmartLockContract.Accounts.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null);

		if (cursor != null) {
			try {
				exists = cursor.moveToFirst();
			}
			finally {
				cursor.close();
			}
		}

		return exists;
	}

	/**
	 * Same pattern as existsAccount, but for the Devices table keyed by DeviceID.
	 */
	boolean existsDevice(String deviceId) {
		boolean exists = false;

		String[] projection = {
				"DeviceName"
		};

		String selection = "DeviceID = ?";
		String[] selectionArgs = {
				deviceId
		};

		Cursor cursor = mContext.getContentResolver().query(SmartLockContract.Devices.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null);

		if (cursor != null) {
			try {
				exists = cursor.moveToFirst();
			}
			finally {
				cursor.close();
			}
		}

		return exists;
	}

	/**
	 * Checks for a member row with this server key id, using the EKeyGroupMembers table.
	 */
	boolean existsEKey(String eKeyDBID) {
		boolean exists = false;

		String[] projection = {
				"EKeyStatus"
		};

		String selection = "EKeyDBID = ?";
		String[] selectionArgs = {
				eKeyDBID
		};

		Cursor cursor = mContext.getContentResolver().query(SmartLockContract.EKeyGroupMembers.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null);

		if (cursor != null) {
			try {
				exists = cursor.moveToFirst();
			}
			finally {
				cursor.close();
			}
		}

		return exists;
	}

	/**
	 * Removes the PEM header and footer lines, for example "-----BEGIN PUBLIC KEY-----" plus a
	 * newline, and Base64-decodes what is left. It returns null for null input or on any decode
	 * failure instead of throwing.
	 */
	static byte[] rsaPublicKeyToBytes(String rsaPk) {
		byte[] bytes = null;
		if (rsaPk != null) {
			try {
				rsaPk = rsaPk.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");
				bytes = Base64.decode(rsaPk, Base64.NO_WRAP);
			}
			catch (Exception e) {
				// Do nothing.
			}
		}

		return bytes;
	}

	/**
	 * Plain Base64 with no PEM stripping. Like the RSA variant, a decode failure yields null.
	 */
	static byte[] mqPublicKeyToBytes(String mqPk) {
		byte[] bytes = null;
		if (mqPk != null) {
			try {
				bytes = Base64.decode(mqPk, Base64.NO_WRAP);
			}
			catch (Exception e) {
				// Do nothing.
			}
		}

		return bytes;
	}

	/**
	 * Returns null only for null input. Decode errors from Base64 or EKey.decode are not caught
	 * here; they reach the catch in updateEKeys and end the whole sync with false.
	 */
	static EKey decodeEKey(String eKeyData) {
		EKey eKey;
		if (eKeyData != null) {
			eKey = EKey.decode(Base64.decode(eKeyData, Base64.NO_WRAP));
		} else {
			eKey = null;
		}

		return eKey;
	}

	/**
	 * Same contract as decodeEKey, for the secret part carried in the key entry's "ekey_aux"
	 * field.
	 */
	static EKeySecret decodeEKeySecret(String eKeyAuxData) {
		EKeySecret eKeySecret;
		if (eKeyAuxData != null) {
			eKeySecret = EKeySecret.decode(Base64.decode(eKeyAuxData, Base64.NO_WRAP));
		} else {
			eKeySecret = null;
		}

		return eKeySecret;
	}

	/**
	 * Returns epoch milliseconds, or null when the text is null or cannot be parsed. With the UTC
	 * formatter used by updateEKeys, "1970-01-01 00:00:10" gives 10000.
	 */
	static Long decodeTime(DateFormat df, String time) {
		Long millis = null;

		if (time != null) {
			try {
				millis = df.parse(time).getTime();
			}
			catch (Exception e) {
				// Ignore.
			}
		}

		return millis;
	}

	/**
	 * Walks the server's key list for this group and upserts each entry into four tables in order:
	 * account, device, key and member row. It returns true only if the whole list was processed.
	 * Any exception stops the loop at that entry; rows already written stay, and the result is
	 * false.
	 */
	boolean updateEKeys() {
		boolean retValue = false;

		try {
			JSONObject eKeyListObj = mDuComm.getEkeyList(mEKeyGroupID);
			// A missing status_code reads as -1, so only an explicit 0 counts as success.
			int eKeyListResCode = eKeyListObj.optInt("status_code", -1);
			if (eKeyListResCode != 0) {
				retValue = false;
			} else {
				JSONArray eKeyJsonArray = eKeyListObj.optJSONArray("ekey_list");

				// optJSONArray returns null when "ekey_list" is absent; the length call then
				// throws, which is caught below and gives false.
				for (int i = 0, n = eKeyJsonArray.length(); i < n; ++i) {
					JSONObject eKeyObject = eKeyJsonArray.optJSONObject(i);
					if (eKeyObject == null) {
						continue;
					}

					String accountId = eKeyObject.optString("account_id");
					String accountName;
					String mailAddress;
					String accountImageUrl;
					String facebookName;
					String facebookLink;
					int mailIsPublishing;
					int facebookIsPublishing;

					ContentValues accountValues = new ContentValues();

					// One account request per entry, made on this background thread.
					JSONObject accountObject = mDuComm.getAccountInfo(accountId);
					int resCode = accountObject.optInt("status_code", -1);
					// On success, the full account profile comes from the account response.
					// Otherwise only the name and image URL are taken from the key entry itself,
					// and on update the other account columns keep their stored values.
					if (resCode == 0) {
						accountName = accountObject.optString("account_name");
						// The isNull guard stores a real null, because optString on a JSON null
						// would return the text "null".
						mailAddress = accountObject.isNull("mail_address") ? null : accountObject.optString("mail_address");
						accountImageUrl = accountObject.isNull("account_image_url") ? null : accountObject.optString("account_image_url");
						facebookName    = accountObject.isNull("facebook_name") ? null : accountObject.optString("facebook_name");
						facebookLink    = accountObject.isNull("facebook_link") ? null : accountObject.optString("facebook_link");
						mailIsPublishing     = accountObject.optInt("mail_is_publishing");
						facebookIsPublishing = accountObject.optInt("facebook_is_publishing");

						accountValues.put("AccountName", accountName);
						accountValues.put("EmailAddress", mailAddress);
						accountValues.put("AccountImageURL", accountImageUrl);
						accountValues.put("FacebookName", facebookName);
						accountValues.put("FacebookLink", facebookLink);
						accountValues.put("MailPublishing", mailIsPublishing);
						accountValues.put("FacebookPublishing", facebookIsPublishing);
					} else {
						accountName = eKeyObject.optString("account_name");
						accountImageUrl = eKeyObject.isNull("account_image_url") ? null : eKeyObject.optString("account_image_url");
						accountValues.put("AccountName", accountName);
						accountValues.put("AccountImageURL", accountImageUrl);
					}

					// The image is downloaded only when isNeedGetAccountImageData says the stored
					// copy is missing or its URL changed. It is stored as PNG; the quality
					// argument does not affect lossless PNG.
					if (accountImageUrl != null) {
						if (isNeedGetAccountImageData(accountId, accountImageUrl)) {
							Bitmap image = mDuComm.getImage(accountImageUrl);
							if (image != null) {
								ByteArrayOutputStream imageBos = new ByteArrayOutputStream();
								image.compress(Bitmap.CompressFormat.PNG, 100, imageBos);
								byte[] accountImageData = imageBos.toByteArray();
								accountValues.put("AccountImageData", accountImageData);
							}
						}
					}

					// Upsert: insert with the id when the account is absent, otherwise update the
					// same values selected by AccountID.
					if (!existsAccount(accountId)) {
						accountValues.put("AccountID", accountId);
						mContext.getContentResolver().insert(SmartLockContract.Accounts.CONTENT_URI, accountValues);
					} else {
						String accountSelection = "AccountID = ?";
						String[] accountSelectionArgs = {
								accountId
						};

						mContext.getContentResolver().update(SmartLockContract.Accounts.CONTENT_URI, accountValues, accountSelection, accountSelectionArgs);
					}

					String deviceId = eKeyObject.optString("device_id");
					// A device row is written only the first time its id is seen. Keys sent later
					// for a known device are not stored.
					if (!existsDevice(deviceId)) {
						byte[] rsaPublicKey = rsaPublicKeyToBytes(eKeyObject.optString("rsa_pk"));
						byte[] mqPublicKey = mqPublicKeyToBytes(eKeyObject.optString("mq_pk"));
						// The OAEP key goes through the same PEM stripping as the RSA key.
						byte[] oaepPublicKey = rsaPublicKeyToBytes(eKeyObject.optString("oaep_pk"));
						ContentValues deviceValues = new ContentValues();
						deviceValues.put("DeviceID", deviceId);
						deviceValues.put("AccountID", accountId);
						deviceValues.put("RSAPublicKey", rsaPublicKey);
						deviceValues.put("MQPublicKey", mqPublicKey);
						deviceValues.put("OAEPPublicKey", oaepPublicKey);
						mContext.getContentResolver().insert(SmartLockContract.Devices.CONTENT_URI, deviceValues);
					}

					String eKeyData = eKeyObject.isNull("ekey") ? null : eKeyObject.optString("ekey");
					String eKeyAuxData = eKeyObject.isNull("ekey_aux") ? null : eKeyObject.optString("ekey_aux");

					EKey eKey = decodeEKey(eKeyData);
					EKeySecret eKeySecret = decodeEKeySecret(eKeyAuxData);

					// A key id is set only when both the key and its secret decode to non-null.
					// Otherwise no EKeys row is written, and the member row gets a null EKeyID.
					String eKeyId = null;
					if (eKey != null && eKeySecret != null) {
						eKeyId = eKey.getEKeyID().toString();
					}

					if (eKeyId != null) {
						ContentValues eKeyContentValues = new ContentValues();
						eKeyContentValues.put("EKeyID", eKeyId);
						eKeyContentValues.put("SmartLockID", eKey.getSmartLockID().toString());
						eKeyContentValues.put("OwnerDeviceID", eKey.getIssuerDeviceID().toString());
						eKeyContentValues.put("GuestDeviceID", eKey.getIssuedDeviceID().toString());
						eKeyContentValues.put("EKeyData", eKey.getEncoded());
						eKeyContentValues.put("GuestSecret", eKeySecret.getEncoded());
						// Inserted on every sync without an existence check, unlike the account,
						// device and member rows.
						mContext.getContentResolver().insert(SmartLockContract.EKeys.CONTENT_URI, eKeyContentValues);
					}

					String eKeyDBID = eKeyObject.optString("ekey_db_id");
					int eKeyStatus = eKeyObject.optInt("status");
					String requestTime = eKeyObject.isNull("create_date") ? null : eKeyObject.optString("create_date");
					String lockTime = eKeyObject.isNull("lock_date") ? null : eKeyObject.optString("lock_date");
					String unlockTime = eKeyObject.isNull("unlock_date") ? null : eKeyObject.optString("unlock_date");

					// Server dates are read as UTC in "yyyy-MM-dd HH:mm:ss" form. A formatter is
					// made per entry, and the three dates go through decodeTime, so any missing or
					// bad date is stored as null.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

					ContentValues eKeyGroupMemberValues = new ContentValues();
					eKeyGroupMemberValues.put("EKeyStatus", eKeyStatus);
					eKeyGroupMemberValues.put("RequestDate", decodeTime(sdf, requestTime));
					eKeyGroupMemberValues.put("LockDate", decodeTime(sdf, lockTime));
					eKeyGroupMemberValues.put("UnlockDate", decodeTime(sdf, unlockTime));

					// EKeyID is written on both insert and update, so an entry whose key fails to
					// decode clears a previously stored id.
					eKeyGroupMemberValues.put("EKeyID", eKeyId);

					// Group id, guest device and EKeyDBID are written only when the row is first
					// inserted. Updates change only status, dates and key id.
					if (!existsEKey(eKeyDBID)) {
						eKeyGroupMemberValues.put("EKeyDBID", eKeyDBID);
						eKeyGroupMemberValues.put("EKeyGroupID", mEKeyGroupID);
						eKeyGroupMemberValues.put("GuestDeviceID", deviceId);
						mContext.getContentResolver().insert(SmartLockContract.EKeyGroupMembers.CONTENT_URI, eKeyGroupMemberValues);
					} else {
						String eKeyGroupMemberSelection = "EKeyDBID = ?";
						String[] eKeyGroupMemberSelectionArgs = {
								eKeyDBID
						};

						mContext.getContentResolver().update(SmartLockContract.EKeyGroupMembers.CONTENT_URI,
								eKeyGroupMemberValues,
								eKeyGroupMemberSelection,
								eKeyGroupMemberSelectionArgs);
					}
				}

				retValue = true;
			}
		}
		catch (Exception e) {
			retValue = false;
		}

		return retValue;
	}

	/**
	 * The group header query; fetchEKeyGroup reads its columns by position 0 to 3 in this order.
	 */
	CursorLoader createEKeyGroupCursorLoader() {
		String[] projection = {
				"EKeyGroupName",
				"UrlCode",
				"OwnerAccountID",
				"EKeyGroupType"
		};

		String selection = "EKeyGroupID = ?";
		String[] selectionArgs = {
				mEKeyGroupID
		};

		return new CursorLoader(getActivity(), SmartLockContract.EKeyGroups.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	/**
	 * Reads only the first matching row; an empty cursor leaves every field and view unchanged.
	 * The bottom buttons show only when the signed-in account owns the group and the group type is
	 * 2. The modify button changes visibility only while the host pager is on page 2, and the cast
	 * requires the host to be EditSharedKeyActivity.
	 */
	void fetchEKeyGroup(Cursor cursor) {
		if (cursor.moveToFirst()) {
			mEKeyGroupName = cursor.getString(0);
			mURLCode = cursor.getString(1);
			String ownerAccountId = cursor.getString(2);
			int eKeyGroupType = cursor.getInt(3);

			String myAccountId = mDuComm.getAccountID();

			if (ownerAccountId.equals(myAccountId) && 2 == eKeyGroupType) {
				mBottomButtonLayout.setVisibility(View.VISIBLE);

				EditSharedKeyActivity parentActivity = (EditSharedKeyActivity)getActivity();
				if (parentActivity.mViewPager.getCurrentItem() == 2) {
					mButtonModify.setVisibility(View.VISIBLE);
				}
			} else {
				mBottomButtonLayout.setVisibility(View.GONE);

				EditSharedKeyActivity parentActivity = (EditSharedKeyActivity)getActivity();
				if (parentActivity.mViewPager.getCurrentItem() == 2) {
					mButtonModify.setVisibility(View.GONE);
				}
			}

			mSendMessageButton.setEnabled(true);
		}
	}

	/**
	 * Active members: status 1 rows of this group, with the owner's own row left out.
	 */
	CursorLoader createEKeyGroupMembersCursorLoader() {
		String[] projection = {
				"_id",
				"GuestAccountName",
				"GuestAccountImageData",
				"EKeyStatus",
				"RequestDate",
				"EKeyDBID",
				"GuestAccountID"
		};

		String selection = "EKeyGroupID = ? AND GuestAccountID != OwnerAccountID AND EKeyStatus = ?";
		String[] selectionArgs = {
				mEKeyGroupID,
				Integer.toString(1)
		};

		return new CursorLoader(getActivity(), SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	void fetchEKeyGroupMembers(Cursor cursor) {
		if (cursor != null) {
			mAdapterMember.swapCursor(cursor);
			// The format string receives the row count, and 20 as its second argument.
			mMemberCount.setText(getString(R.string.string_258, cursor.getCount(), 20));

			// Sets a fixed height that fits every row: the paddings, plus each row measured
			// unconstrained, plus one divider between each pair of rows. For example, paddings of
			// 8 and 8, three rows of 48 and a divider of 2 give 16 + 144 + 4 = 164.
			int totalHeight = mListViewMember.getPaddingTop()
					+ mListViewMember.getPaddingBottom();

			for (int i = 0; i < mAdapterMember.getCount(); i++) {
				View listItem = mAdapterMember.getView(i, null, mListViewMember);
				// Each row gets explicit wrap-content params before measuring, because a row
				// inflated just for this pass may have none.
				if (listItem instanceof ViewGroup) {
					listItem.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}

				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = mListViewMember.getLayoutParams();
			params.height = totalHeight
					+ (mListViewMember.getDividerHeight() * (mAdapterMember.getCount() - 1));
			mListViewMember.setLayoutParams(params);
		}
	}

	/**
	 * Drops the adapter's reference so the loader can close the old cursor.
	 */
	void resetEKeyGroupMembers() {
		mAdapterMember.swapCursor(null);
	}

	/**
	 * Owner rows are those where the guest account equals the owner account, with status 1.
	 */
	CursorLoader createEKeyGroupOwnerCursorLoader() {
		String[] projection = {
				"_id",
				"GuestAccountName",
				"GuestAccountImageData",
				"EKeyStatus",
				"RequestDate",
				"EKeyDBID",
				"GuestAccountID"
		};

		CursorLoader cursorLoader;

		// Type "1" lists the owners of the whole smart lock rather than of this group.
		if (mEKeyType != null && mEKeyType.equals("1")) {
			// With the GROUP BY placed at the end of the WHERE text, the rows collapse to one per
			// owner account across every group of this lock.
			String selection = "SmartLockID = ? AND GuestAccountID = OwnerAccountID AND EKeyStatus = ? GROUP BY OwnerAccountID";
			String[] selectionArgs = {
					mSmartLockID.toString(),
					Integer.toString(1)
			};

			cursorLoader = new CursorLoader(getActivity(), SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, null);
		}
		else {
			// Same owner query, limited to this group only.
			String selection = "EKeyGroupID = ? AND GuestAccountID = OwnerAccountID AND EKeyStatus = ? GROUP BY OwnerAccountID";
			String[] selectionArgs = {
					mEKeyGroupID,
					Integer.toString(1)
			};

			cursorLoader = new CursorLoader(getActivity(), SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, null);
		}

		return cursorLoader;
	}

	/**
	 * Same fit-to-content sizing as fetchEKeyGroupMembers, but with no count text.
	 */
	void fetchEKeyGroupOwner(Cursor cursor) {
		if (cursor != null) {
			mAdapterOwner.swapCursor(cursor);

			int totalHeight = mListViewOwner.getPaddingTop()
					+ mListViewOwner.getPaddingBottom();

			for (int i = 0; i < mAdapterOwner.getCount(); i++) {
				View listItem = mAdapterOwner.getView(i, null, mListViewOwner);
				if (listItem instanceof ViewGroup) {
					listItem.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}

				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = mListViewOwner.getLayoutParams();
			params.height = totalHeight
					+ (mListViewOwner.getDividerHeight() * (mAdapterOwner.getCount() - 1));
			mListViewOwner.setLayoutParams(params);
		}
	}

	void resetEKeyGroupOwner() {
		mAdapterOwner.swapCursor(null);
	}

	CursorLoader createEKeyGroupRequestCursorLoader() {
		String[] projection = {
				"_id",
				"GuestAccountName",
				"GuestAccountImageData",
				"EKeyStatus",
				"RequestDate",
				"EKeyDBID",
				"GuestAccountID"
		};

		// Pending requests: status 2 rows of this group, excluding the owner's own row.
		String selection = "EKeyGroupID = ? AND GuestAccountID != OwnerAccountID AND EKeyStatus = ?";
		String[] selectionArgs = {
				mEKeyGroupID,
				Integer.toString(2)
		};

		return new CursorLoader(getActivity(), SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	/**
	 * Sized like the other two lists so all pending requests show at once.
	 */
	void fetchEKeyGroupRequest(Cursor cursor) {
		if (cursor != null) {
			mAdapterRequest.swapCursor(cursor);
			mAdapterRequest.swapCursor(cursor);

			int totalHeight = mListViewRequest.getPaddingTop()
					+ mListViewRequest.getPaddingBottom();

			for (int i = 0; i < mAdapterRequest.getCount(); i++) {
				View listItem = mAdapterRequest.getView(i, null, mListViewRequest);
				if (listItem instanceof ViewGroup) {
					listItem.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}

				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = mListViewRequest.getLayoutParams();
			params.height = totalHeight
					+ (mListViewRequest.getDividerHeight() * (mAdapterRequest.getCount() - 1));
			mListViewRequest.setLayoutParams(params);
		}
	}

	void resetEKeyGroupRequest() {
		mAdapterRequest.swapCursor(null);
	}

	/**
	 * An id outside 0 to 3 yields null.
	 */
	@Override
	public CursorLoader onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		switch (id) {
			case 0:
				cursorLoader = createEKeyGroupCursorLoader();
				break;

			case 1:
				cursorLoader = createEKeyGroupRequestCursorLoader();
				break;

			case 2:
				cursorLoader = createEKeyGroupOwnerCursorLoader();
				break;

			case 3:
				cursorLoader = createEKeyGroupMembersCursorLoader();
				break;
		}

		return cursorLoader;
	}

	/**
	 * Sends each finished cursor to the handler for its loader id.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case 0:
				fetchEKeyGroup(data);
				break;

			case 1:
				fetchEKeyGroupRequest(data);
				break;

			case 2:
				fetchEKeyGroupOwner(data);
				break;

			case 3:
				fetchEKeyGroupMembers(data);
				break;
		}
	}

	/**
	 * There is no case 0, because fetchEKeyGroup copies its values into fields and no adapter
	 * keeps that cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case 1:
				resetEKeyGroupRequest();
				break;

			case 2:
				resetEKeyGroupOwner();
				break;

			case 3:
				resetEKeyGroupMembers();
				break;
		}
	}

	/**
	 * Sends the status change on a background thread. A thrown request ends the task silently. On
	 * status_code 0, only the local member row matching both the key id and the last-tapped _id
	 * gets the new status. With status -1 the row no longer matches the member loader's status-1
	 * selection, so it leaves the list on the next load.
	 */
	void editEKeyInfo(final String eKeyDBID, final int status) {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject resJson;
				int statusCode;

				try {
					resJson = mDuComm.editEkeyInfo(eKeyDBID, status);
				} catch (Exception e) {
					return;
				}

				statusCode = resJson.optInt("status_code", -1);

				if (statusCode == 0) {
					String eKeyGroupSelection = "EKeyDBID = ? AND _id = ?";
					String[] eKeyGroupSelectionArgs = {
							eKeyDBID, mEKeyGroupMemberID
					};

					ContentValues eKeyValues = new ContentValues();
					eKeyValues.put("EKeyStatus", status);

					mContext.getContentResolver().update(SmartLockContract.EKeyGroupMembers.CONTENT_URI,
							eKeyValues,
							eKeyGroupSelection,
							eKeyGroupSelectionArgs);
				}
			}
		});
	}

	/**
	 * Returns true, meaning download the image, when there is no cursor, no account row, no stored
	 * image, or a stored URL that differs from imageUrl. It returns false only when image data
	 * exists and the stored URL equals imageUrl.
	 */
	boolean isNeedGetAccountImageData(String accountId, String imageUrl) {
		boolean retValue = false;

		String[] projection = {
				"AccountImageURL",
				"AccountImageData"
		};

		String selection = "AccountID = ?";
		String[] selectionArgs = {
				accountId
		};

		Cursor cursor = mContext.getContentResolver().query(SmartLockContract.Accounts.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String lastImageUrl = cursor.getString(0);
					byte[] accountImageData = cursor.getBlob(1);
					// A stored row with a null URL counts as a changed URL.
					if (accountImageData != null && lastImageUrl != null && lastImageUrl.equals(imageUrl)) {
						retValue = false;
					}
					else {
						retValue = true;
					}
				}
				else {
					retValue = true;
				}
			}
			finally {
				cursor.close();
			}
		}
		else {
			retValue = true;
		}

		return retValue;
	}
}
