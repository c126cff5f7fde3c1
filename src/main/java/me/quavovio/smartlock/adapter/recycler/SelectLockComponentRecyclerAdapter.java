/*
 * Shows lock rows from a database cursor in a RecyclerView, each with an image, a name and a
 * selection overlay, and remembers at most one selected row. onBindViewHolder turns the cursor's
 * current row into an Entity through toEntity, then marks the overlay selected when that row's
 * cursor position equals the stored selection. setSelectPosition replaces the selection and
 * rebinds every row, and getEntity lets callers read any row by position in the same Entity form.
 */
package me.quavovio.smartlock.adapter.recycler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.view.RoundImageView;

public class SelectLockComponentRecyclerAdapter extends CursorRecyclerAdapter<SelectLockComponentRecyclerAdapter.ViewHolder> {

    /**
     * Stored selection meaning no row is chosen; it is also the starting value, and no row of data
     * sits at cursor position -1.
     */
    public final static int SELECT_POSITION_NONE = -1;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private View selectionLayerView;
        private RoundImageView ownerRoundImageView;
        private TextView lockNameTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            this.selectionLayerView = itemView.findViewById(R.id.select_lockcomponent_selection_layer);
            this.ownerRoundImageView = (RoundImageView) itemView.findViewById(R.id.select_lockcomponent_owner_roundimageview);
            this.lockNameTextView = (TextView) itemView.findViewById(R.id.select_lockcomponent_lock_name_textview);
        }
    }

    public static class Entity {
        public String smartLockId;
        public String lockName;
        public byte[] lockImageData;
    }

    private LayoutInflater mLayoutInflater;
    private int mSelectPosition;

    public SelectLockComponentRecyclerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mSelectPosition = SELECT_POSITION_NONE;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        final Entity entity = toEntity(cursor);
        // Rows without an image blob fall back to the bundled ghost_lock drawable instead of
        // decoding anything.
        if (entity.lockImageData != null) {
            viewHolder.ownerRoundImageView.setImageBitmap(
                    BitmapFactory.decodeByteArray(entity.lockImageData, 0, entity.lockImageData.length));
        } else {
            viewHolder.ownerRoundImageView.setImageResource(R.drawable.ghost_lock);
        }
        viewHolder.lockNameTextView.setText(entity.lockName);
        // The comparison uses the cursor's position, so the selection is counted in cursor rows:
        // after setSelectPosition(2) the third row shows as selected.
        viewHolder.selectionLayerView.setSelected(mSelectPosition == cursor.getPosition());
        viewHolder.selectionLayerView.invalidate();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; inflating with
        // true would add the view to parent twice.
        return new ViewHolder(mLayoutInflater.inflate(R.layout.list_item_select_lockcomponent, parent, false));
    }

    public void setSelectPosition(int selectPosition) {
        this.mSelectPosition = selectPosition;
        // A full refresh is needed so the previously selected row is rebound and cleared, not just
        // the newly selected one.
        notifyDataSetChanged();
    }

    public int getSelectPosition() {
        return this.mSelectPosition;
    }

    public Entity getEntity(int position) {
        final Cursor cursor = getItem(position);
        // Gives null, not an empty Entity, when the adapter has no cursor row for the position.
        return cursor!= null ? toEntity(cursor) : null;
    }

    /**
     * Reads the SmartLockID, LockName and LockImageData columns by name from the cursor's current
     * row; a null cursor yields an Entity whose fields are all null.
     */
    public Entity toEntity(Cursor cursor) {
        final Entity entity = new Entity();
        if (cursor != null) {
            entity.smartLockId = cursor.getString(cursor.getColumnIndex("SmartLockID"));
            entity.lockName = cursor.getString(cursor.getColumnIndex("LockName"));
            entity.lockImageData = cursor.getBlob(cursor.getColumnIndex("LockImageData"));
        }
        return entity;
    }
}
