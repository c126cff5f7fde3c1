/*
 * Feeds a spinner or list with key/label pairs, showing each label in a single TextView row. Items
 * come from a caller's list or array, or from static generators that pair two resource arrays
 * element by element; findByKey and findByLabel map a key or shown label back to a position for
 * selection. Only appendItems calls notifyDataSetChanged, so after any addItem variant the caller
 * must notify for a bound view to refresh.
 */
package me.quavovio.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.quavovio.smartlock.R;

public class KeyValueSpinnerAdapter<Key> extends BaseAdapter {

	private final Context mContext;

	/**
	 * getItems returns this very list, so changes made through it alter the adapter's items
	 * directly.
	 */
	private List<AdapterDto<Key>> mItems;

	public KeyValueSpinnerAdapter(Context context) {
		this(context, new ArrayList<AdapterDto<Key>>());
	}

	/**
	 * A null list becomes an empty one; a non-null list is kept by reference, so later changes the
	 * caller makes to it change this adapter's items too.
	 */
	public KeyValueSpinnerAdapter(Context context, List<AdapterDto<Key>> items) {
		mContext = context;
		if (items == null) {
			mItems = new ArrayList<AdapterDto<Key>>();
		} else {
			mItems = items;
		}
	}

	public KeyValueSpinnerAdapter(Context context, AdapterDto<Key>[] items) {
		mContext = context;
		if (items == null) {
			mItems = new ArrayList<AdapterDto<Key>>();
		} else {
			// The array is copied into a growable list, so addItem(item), addItem(location, item) and
			// appendItems work after this constructor.
			mItems = new ArrayList<AdapterDto<Key>>(Arrays.asList(items));
		}
	}
	
	/**
	 * 文字列で管理する時に、keyリソースとvalueリソースの配列からリスト生成
	 */
	public static List<AdapterDto<String>> generateStringKeyItems(Context context, int keyResourceId, int valueResourceId){
		List<AdapterDto<String>> list = new ArrayList<KeyValueSpinnerAdapter.AdapterDto<String>>();
		
		String[] keys = context.getResources().getStringArray(keyResourceId);
		String[] values = context.getResources().getStringArray(valueResourceId);
		
		// Only as many pairs as the shorter array holds are built: with 3 keys and 2 values, the
		// third key is dropped and 2 items result.
		int max ;
		if(keys.length > values.length){
			max = values.length;
		}else{
			max = keys.length;
		}
		for(int i = 0;i < max;i ++ ){
			AdapterDto<String> dto = new AdapterDto<String>();
			dto.key = keys[i];
			dto.label = values[i];
			list.add(dto);
		}
		return list ;
	}
	public static List<AdapterDto<Integer>> generateIntegerKeyItems(Context context, int keyResourceId, int valueResourceId){
		List<AdapterDto<Integer>> list = new ArrayList<KeyValueSpinnerAdapter.AdapterDto<Integer>>();
		
		int[] keys = context.getResources().getIntArray(keyResourceId);
		String[] values = context.getResources().getStringArray(valueResourceId);
		
		int max ;
		if(keys.length > values.length){
			max = values.length;
		}else{
			max = keys.length;
		}
		for(int i = 0;i < max;i ++ ){
			AdapterDto<Integer> dto = new AdapterDto<Integer>();
			dto.key = keys[i];
			dto.label = values[i];
			list.add(dto);
		}
		return list ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		AdapterDto<Key> item = getItem(position);

		ViewHolder viewHolder = null;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.list_item_keyvalue, parent, false);

			viewHolder = new ViewHolder();

			// The inflated root itself is used as the label view, so list_item_keyvalue must have
			// a TextView as its root or this cast fails.
			viewHolder.labelTextView = (TextView) view;

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.labelTextView.setText(null);
		viewHolder.labelTextView.setText(item.label);

		return view;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public AdapterDto<Key> getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the position, so it shifts when items are inserted before a row.
		return position;
	}	
	/**
	 * Replaces, rather than extends, the items with a copy of the given list; null leaves them
	 * unchanged.
	 */
	public void addItem(final List<AdapterDto<Key>>  item) {
		if(item!=null){
			mItems = new ArrayList<KeyValueSpinnerAdapter.AdapterDto<Key>>(item);
		}
	}
	public void addItem(final AdapterDto<Key> item) {
		mItems.add(item);
	}
	public void addItem(int location,final AdapterDto<Key> item) {
		mItems.add(location,item);
	}
	
	public void appendItems(List<AdapterDto<Key>> items){
		if(items != null){
			mItems.addAll(items);
		}

		notifyDataSetChanged();
	}

	public List<AdapterDto<Key>> getItems() {
		return mItems;
	}
	/**
	 * Returns the index of the first item whose key is equal by equals(), or -1 for a null key or
	 * no match; for keys 5, 7, 7, asking for 7 gives 1.
	 */
	public int findByKey(Key key) {
		if( mItems != null && key!=null){
			for(int i = 0 ; i < mItems.size() ;i++){

				AdapterDto<Key> itm = mItems.get(i);
				if(key.equals(itm.key)){
					return i ;
				}
			}
		}
		return -1 ;
	}
	public int findByLabel(String label) {
		if( mItems != null && label!=null){
			for(int i = 0 ; i < mItems.size() ;i++){

				AdapterDto<Key> itm = mItems.get(i);
				if(label.equals(itm.label)){
					return i ;
				}
			}
		}
		return -1 ;
	}
		
	private static class ViewHolder {
		public TextView labelTextView;
	}
	
	public static class AdapterDto<Key> {
		
		public Key key ;
		public String label;
	}
}
