package me.quavovio.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.adapter.item.SmartLockListItem;

/**
 * Adapter for the locks found by a BLE scan: image, name and serial ID of each lock.
 */
public class SmartLockListAdapter extends ArrayAdapter<SmartLockListItem> {

    private LayoutInflater mInflater;
    private int mResourceId;

    /**
     * The adapter starts with no items; the scanned locks are added to it afterwards.
     */
    public SmartLockListAdapter(Context context, int resourceId) {
        super(context, resourceId);
        mResourceId = resourceId;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row keeps its old views, so every field below is set on each call and nothing
        // from the row's previous lock stays visible.
        if (convertView != null) {
            view = convertView;
        } else {
            // The parent supplies layout params, and false leaves adding the row to the list
            // itself.
            view = mInflater.inflate(mResourceId, parent, false);
        }
        SmartLockListItem item = getItem(position);

        ImageView image = (ImageView) view.findViewById(R.id.image_smartlock_item);
        image.setImageResource(item.getImageId());
        TextView name = (TextView) view.findViewById(R.id.text_smartlock_name_item);
        name.setText(item.getName());
        TextView serialId = (TextView) view.findViewById(R.id.text_smartlock_serialid_item);
        serialId.setText(item.getSerialID());
        // A scanned lock has no pairing, so the check mark the row layout shares with the pairing
        // list is always left empty here.
        ImageView checkImage = (ImageView) view.findViewById(R.id.image_smartlock_check_item);
        checkImage.setImageDrawable(null);

        return view;
    }
}
