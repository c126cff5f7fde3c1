package me.quavovio.smartlock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the lock list: each shows a lock name with its key name under it.
 */
public class ListViewAdapter extends ArrayAdapter<ListViewAdapterResourceInfo> {
    private LayoutInflater mInflater;

    public ListViewAdapter(Context context, int resource, List<ListViewAdapterResourceInfo> objects) {
        super(context, resource, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A recycled row still holds the texts of the item it showed before, so both texts are set on
     * every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The resource id given to the constructor is not a layout, so rows use list_item_lock.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_lock, parent, false);
        }

        ListViewAdapterResourceInfo item = getItem(position);
        ((TextView) convertView.findViewById(R.id.textLockName)).setText(item.getLockName());
        ((TextView) convertView.findViewById(R.id.textKeyName)).setText(item.getKeyName());

        return convertView;
    }
}
