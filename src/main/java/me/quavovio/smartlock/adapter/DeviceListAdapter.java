/*
 * Fills each list row from a DeviceListItem. getView reuses the recycled row when one is given, or
 * else inflates the layout passed to the constructor. It then sets the image, the device name and
 * the owner name from the item at that position.
 */
package me.quavovio.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.adapter.item.DeviceListItem;

/**
 * Adapter for registered device rows: device image, device name and owner name.
 */
public class DeviceListAdapter extends ArrayAdapter<DeviceListItem> {

    private LayoutInflater mInflater;
    private int mResourceId;

    public DeviceListAdapter(Context context, int resourceId) {
        // The same layout id is kept for getView, which inflates rows itself instead of using
        // ArrayAdapter's default binding.
        super(context, resourceId);
        mResourceId = resourceId;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            // attachToRoot is false because the list adds the row itself; the parent only supplies
            // layout params for the row's root.
            view = mInflater.inflate(mResourceId, parent, false);
        }
        DeviceListItem item = getItem(position);

        // Every view is set on each call so a recycled row never keeps another item's values.
        ImageView image = (ImageView) view.findViewById(R.id.image_device_item);
        image.setImageResource(item.getImageId());
        TextView deviceName = (TextView) view.findViewById(R.id.text_device_name_item);
        deviceName.setText(item.getDeviceName());
        TextView ownerName = (TextView) view.findViewById(R.id.text_owner_name_item);
        ownerName.setText(item.getOwnerName());

        return view;
    }
}
