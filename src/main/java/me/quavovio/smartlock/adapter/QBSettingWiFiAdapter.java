/*
 * Binds Wi-Fi access points from a GetWiFiListResponse to list rows that show the SSID, a
 * connected marker, a four-step signal icon and a lock icon for secured networks. getView inflates
 * a row only when no recycled view is offered and keeps that row's child views in a ViewHolder
 * stored as the view's tag, so a recycled row skips the findViewById lookups. Items are added
 * through the inherited ArrayAdapter methods; super gets resource id 0 because getView inflates
 * its own layout.
 */
package me.quavovio.smartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.bridge.lib.ble.entity.GetWiFiListResponse;
import me.quavovio.smartlock.R;

public class QBSettingWiFiAdapter extends ArrayAdapter<GetWiFiListResponse.WiFiAp> {

    private final LayoutInflater mLayoutInflater;

    public QBSettingWiFiAdapter(final Context context) {
        super(context, 0);

        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final GetWiFiListResponse.WiFiAp wifi = getItem(position);

        final ViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_select_wifi_list, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A null item leaves every child view as it was, so a recycled row keeps showing the
        // previous access point's values.
        if (wifi != null) {
            // Only connection state 1 shows the marker; any other value uses INVISIBLE, so the
            // marker's space stays reserved and the row layout does not shift.
            switch (wifi.getConnectionState()) {
                case 1:
                    viewHolder.connectedImageView.setVisibility( View.VISIBLE );
                    break;
                default:
                    viewHolder.connectedImageView.setVisibility( View.INVISIBLE );
                    break;
            }
            viewHolder.ssidTextView.setText(wifi.getSSID());

            // Lower RSSI values get more bars here: 60 gives wifi_power3, 70 gives wifi_power2, 80
            // gives wifi_power1 and 90 gives wifi_power0, since each bound is inclusive and is
            // checked from the lowest up.
            if ( wifi.getRSSI() <= 60 ) {
                viewHolder.powerImageView.setImageResource( R.drawable.wifi_power3 );
            } else if ( wifi.getRSSI() <= 73 ) {
                viewHolder.powerImageView.setImageResource( R.drawable.wifi_power2 );
            } else if ( wifi.getRSSI() <= 85 ) {
                viewHolder.powerImageView.setImageResource( R.drawable.wifi_power1 );
            } else {
                viewHolder.powerImageView.setImageResource( R.drawable.wifi_power0 );
            }

            // Security type 0 hides the lock icon with GONE, which frees its space; any other
            // value shows it.
            switch (wifi.getSecurityType()) {
                case 0:
                    viewHolder.securityImageView.setVisibility(View.GONE);
                    break;
                default:
                    viewHolder.securityImageView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        return view;
    }

    /**
     * Found once for each inflated row and reused for every later bind of that view.
     */
    private static class ViewHolder {
        private final TextView ssidTextView;
        private final ImageView securityImageView;
        private final ImageView powerImageView;
        private final ImageView connectedImageView;

        ViewHolder(final View view) {
            this.powerImageView = (ImageView) view.findViewById(R.id.select_wifi_list_power_imageview);
            this.connectedImageView = (ImageView) view.findViewById(R.id.wifi_list_connected_imageview);
            this.ssidTextView = (TextView) view.findViewById(R.id.select_wifi_list_ssid_textview);
            this.securityImageView = (ImageView)view.findViewById( R.id.select_wifi_list_security );
        }
    }
}
