/*
 * Lists WidgetEKey entries as rows showing the lock name, the e-key group name and a lock image.
 * getView reuses each row's child views through a ViewHolder stored as the view's tag. It gets the
 * image from findLockImageData, which checks the AppUtil lock-image cache first. Only on a cache
 * miss does it query SmartLocks by lock ID, decode the stored bytes with ImageUtil and put the
 * result in the cache. When no image is found the row shows the ghost_lock drawable. Either
 * constructor passes resource id 0 to super because getView inflates its own layout.
 */
package me.quavovio.smartlock.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.json.WidgetEKey;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.ImageUtil;

public class WidgetLockListAdapter extends ArrayAdapter<WidgetEKey> {

    private LayoutInflater mLayoutInflater;
    private ContentResolver mContentResolver;

    public WidgetLockListAdapter(final Context context) {
        super(context, 0);
        mLayoutInflater = LayoutInflater.from(context);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Starts the adapter with keyList as its contents instead of an empty list.
     */
    public WidgetLockListAdapter(Context context, List<WidgetEKey> keyList) {
        super(context, 0, keyList);
        mLayoutInflater = LayoutInflater.from(context);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final WidgetEKey ekey = getItem(position);

        final ViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_widget_lock, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.lockNameTextView.setText(ekey.lockName);
        viewHolder.eKeyGroupNameTextView.setText(ekey.eKeyGroupName);

        // 鍵画像をヒストリー用のキャッシュ or DBから検索
        Bitmap lockImage = findLockImageData(ekey.lockId);
        // 該当するイメージ
        if (lockImage != null) {
            viewHolder.lockImageView.setImageBitmap(lockImage);
        } else {
            // ゴーストイメージ
            viewHolder.lockImageView.setImageResource(R.drawable.ghost_lock);
        }

        return view;
    }

    /**
     * Returns null when lockId is null, when no row matches, when the row has no image data, or
     * when ImageUtil.decodeBitmap yields null. A cache hit returns without touching the provider.
     */
    private Bitmap findLockImageData(String lockId) {
        Bitmap lockImage = null;
        if (lockId != null) {
            // まずヒストリーの画像キャッシュを検索
            lockImage = AppUtil.getLockImageCache(lockId);
            if (lockImage != null) {
                // 該当するイメージ
            } else {
                // The lock ID string goes in as a selection argument exactly as the item holds it.
                String selectionArgs[] = {lockId};
                String projection[] = {"LockImageData"};
                String selection = "SmartLockID = ?";
                Cursor cursor = mContentResolver.query(
                        SmartLockContract.SmartLocks.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // Looked up by name; with a single projected column this resolves to
                            // index 0.
                            int index = cursor.getColumnIndex("LockImageData");
                            byte blob[] = cursor.getBlob(index);
                            if (blob != null) {
                                // The cache is written only when image data exists, so a lock with
                                // no stored image is queried again on every bind of its row.
                                lockImage = ImageUtil.decodeBitmap(blob);
                                // ヒストリー用の画像キャッシュに登録
                                AppUtil.putLockImageCache(lockId, lockImage);
                            }
                        }
                    } finally {
                        // Closed on every path once the query returned a cursor, including the
                        // no-row case.
                        cursor.close();
                    }
                }
            }
        }
        return lockImage;
    }

    /**
     * Fields are private but the class is public static, so other code can create one but cannot
     * read the views through it.
     */
    public static class ViewHolder {
        private TextView lockNameTextView;
        private TextView eKeyGroupNameTextView;
        private ImageView lockImageView;
        public ViewHolder(View view) {
            this.lockNameTextView = (TextView) view.findViewById(R.id.text_lock_name);
            this.eKeyGroupNameTextView = (TextView) view.findViewById(R.id.text_ekey_group_name);
            this.lockImageView = (ImageView) view.findViewById(R.id.image_lock);
        }
    }
}
