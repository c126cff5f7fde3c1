/*
 * Shows SmartLockListItemA9 rows with the lock's name and picture read from the SmartLocks content
 * provider, its serial ID, and a check image when the item's pairing lock ID equals the base lock
 * ID given to the constructor. getView points the shared fields mPairingNameText and
 * mPairingPictureImage at the row being bound, then setPairingSmartLock fills them from a provider
 * query. Those fields therefore refer only to the most recently bound row. Each bind runs its
 * query on the calling thread.
 */
package me.quavovio.smartlock.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.adapter.item.SmartLockListItemA9;
import me.quavovio.smartlock.provider.SmartLockContract;

public class SmartLockListAdapterA9 extends ArrayAdapter<SmartLockListItemA9> {

    private LayoutInflater mInflater;
    private Context mContext;
    private TextView mPairingNameText;
    private ImageView mPairingPictureImage;
    private int mResourceId;
    /**
     * Null base ID means no row ever shows the check image.
     */
    private UUID mBaseSmartLockID;

    public SmartLockListAdapterA9(Context context, int resourceId, UUID baseSmartLockID) {
        super(context,resourceId);
        mContext = context;
        mResourceId = resourceId;
        mBaseSmartLockID = baseSmartLockID;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        } else {
            // With a null parent the layout's own root layout parameters are not applied; a
            // recycled view is used as it is.
            view = mInflater.inflate( mResourceId , null);
        }
        SmartLockListItemA9 item = getItem(position);

        // These fields point at the current row's views and setPairingSmartLock writes into them,
        // so they must be set first.
        mPairingPictureImage = (ImageView) view.findViewById(R.id.image_smartlock_item);
        mPairingNameText = (TextView) view.findViewById(R.id.text_smartlock_name_item);
        // Name and image are cleared first so a null lock ID or no matching provider row leaves
        // them empty rather than as the recycled row had them.
        mPairingNameText.setText(null);
        mPairingPictureImage.setImageDrawable(null);
        setPairingSmartLock(item.getSmartLockID());

        TextView serialIdText = (TextView) view.findViewById(R.id.text_smartlock_serialid_item);
        serialIdText.setText(item.getSerialID());
        ImageView checkImage = (ImageView) view.findViewById(R.id.image_smartlock_check_item);
        // Cleared first so a recycled row that had the check does not keep it when this item
        // doesn't match.
        checkImage.setImageDrawable(null);
        // The check appears only when both IDs are non-null and equal; testing the pairing ID for
        // null first keeps equals from being called on null.
        if (item.getPairingSmartLockID()!= null)
        if (mBaseSmartLockID != null ) {
            if (item.getPairingSmartLockID().equals(mBaseSmartLockID)) {
                checkImage.setImageResource(R.drawable.request_btn_yes);
            }
        }

        return view;
    }

    /**
     * Looks up the lock by its ID string and writes the first matching row's name and image into
     * the current row's views. A null ID, a null cursor or no matching row returns early and
     * leaves the views as getView cleared them.
     */
    private void setPairingSmartLock (UUID smartlockID) {
        if ( smartlockID == null){
            return;
        }
        String[] selectionArgs = { smartlockID.toString() };
        // The order here fixes the column indexes read below: 0 is the name and 1 is the image
        // data.
        String projection[] = { "LockName", "LockImageData" };
        String selection = "SmartLockID = ?";
        Cursor cursor = mContext.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
        if (cursor == null){
            return;
        }
        try {
            if (!cursor.moveToFirst()){
                return;
            }
            String lockname = cursor.getString(0);
            byte[] blob = cursor.getBlob(1);
            if (lockname != null) {
                mPairingNameText.setText(lockname);
            }
            // No stored image falls back to the ghost_lock drawable; bytes that BitmapFactory
            // cannot decode give a null bitmap, which leaves the image empty.
            if (blob == null) {
                mPairingPictureImage.setImageResource(R.drawable.ghost_lock);
            }
            else {
                mPairingPictureImage.setImageBitmap(BitmapFactory.decodeByteArray(blob, 0, blob.length));
            }
        }
        finally {
            // Runs on the early return for an empty cursor too, so the cursor is closed on every
            // path past the null check.
            cursor.close();
        }
    }
}
