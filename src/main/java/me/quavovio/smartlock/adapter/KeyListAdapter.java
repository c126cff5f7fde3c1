/*
 * Binds rows of a key cursor into list items showing a key name, a disabled marker, an owner name
 * and a validity text. The adapter starts with no cursor, so rows appear only once one is supplied
 * from outside. For rows whose group column is "1", the owner name comes from a background query
 * of the key-groups provider using the account ID saved in shared preferences; other rows show the
 * owner column directly.
 */
package me.quavovio.smartlock.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.ViewUtil;

public class KeyListAdapter extends CursorAdapter {

	LayoutInflater mInflater;

	public KeyListAdapter(Context context) {
		super(context, null, 0);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.key_listitem, parent, false);		
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		// Columns are read by index, so the cursor's projection must put name, owner, validity
		// blob, group ID and valid flag at positions 2, 3, 4, 5 and 6.
		String keyName = cursor.getString(2);
		final String ownerName = cursor.getString(3);
		String groupId = cursor.getString(5);
		int isValid = cursor.getInt(6);
		
		byte[] msg = cursor.getBlob(4);
		EKeyTermOfValidity termOfValidity = EKeyTermOfValidity.decode(msg);

		final TextView keyNameText = (TextView) view.findViewById(R.id.text_key_name_item);
		keyNameText.setText(keyName);
		
		TextView isValidText = (TextView)view.findViewById(R.id.text_key_disabled);
		// A valid flag of 0 shows the disabled label; any other value, such as 1, hides it and
		// frees its space.
		if(isValid == 0){
			isValidText.setVisibility(View.VISIBLE);
		}else{
			isValidText.setVisibility(View.GONE);
		}

		final TextView ownerText = (TextView) view.findViewById(R.id.text_owner_item);
		// A fresh token is set on every bind, before either branch, and compared by identity, so
		// when a recycled view is rebound, even to a row that shows the owner column, a task from
		// the earlier bind finds a different tag and leaves the text alone.
		final Object bindToken = new Object();
		ownerText.setTag(bindToken);
		if(groupId.equals("1")){			
			// For group "1" the owner name is looked up off the UI thread. The view may be
			// recycled before the task ends, so a result is applied only if the view's tag still matches.
			ownerText.setText("");
			new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {

					String ret = null ;

					SharedPreferences pref = context.getSharedPreferences("preference",Context.MODE_PRIVATE);
					String accountId = pref.getString("account_id", null);

					String[] targetCol = {"OwnerAccountName"};
					String where = "OwnerAccountID = ? ";
					String[] whereValue = {accountId};

					ContentResolver cr = mContext.getContentResolver();
					Cursor cursor = cr.query(SmartLockContract.EKeyGroups.CONTENT_URI, targetCol, where, whereValue, null);

					if(cursor!=null){
						try{
							// Only the first matching group row is used; with no match the task
							// returns null.
							if(cursor.moveToNext()){
								ret = cursor.getString(0);
							}
						}finally{
							cursor.close();
						}
					}

					return ret;
				}

				@Override
				protected void onPostExecute(String name) {
					// A null name leaves the owner text empty.
					if(name != null && ownerText.getTag() == bindToken){
						ownerText.setText(name);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			ownerText.setText(ownerName);
		}
	
		TextView durationText = (TextView)view.findViewById(R.id.text_key_duration_item);
		String duration = ViewUtil.getTermOfValidityText(context, termOfValidity);
		durationText.setText(duration);
		
		ImageView linkImage = (ImageView) view.findViewById(R.id.image_link_item);
		ImageView watchImage = (ImageView)view.findViewById(R.id.image_notwatch_item);
		ImageView arrowImage = (ImageView)view.findViewById(R.id.image_arrow_item);
		
		// INVISIBLE hides the three icons but keeps their layout space, so the row's other content
		// stays in place.
		linkImage.setVisibility(View.INVISIBLE);
		watchImage.setVisibility(View.INVISIBLE);	
		arrowImage.setVisibility(View.INVISIBLE);

	}
}
