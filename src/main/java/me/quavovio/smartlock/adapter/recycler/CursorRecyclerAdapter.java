package me.quavovio.smartlock.adapter.recycler;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor, one item per row. The cursor may be null (no items) and is
 * replaced through swapCursor; the row ids come from the cursor's _id column.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    private Cursor mCursor;
    private int mRowIdColumn;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        // -1 stands only while there is no cursor, and nothing reads the column then.
        mRowIdColumn = cursor != null ? cursor.getColumnIndexOrThrow("_id") : -1;
        // Stable ids need an _id column; getColumnIndexOrThrow throws IllegalArgumentException for
        // a cursor without one.
        setHasStableIds(true);
    }

    /**
     * Called with the cursor already moved to the row of the item being bound.
     */
    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // RecyclerView binds only positions below getItemCount, so mCursor is non-null here; a
        // failed move means the cursor no longer matches the list.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(viewHolder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Returns the cursor moved to the given position, or null when there is no such row.
     */
    public Cursor getItem(int position) {
        // The same cursor object is returned each time, so the next getItem, getItemId or bind
        // moves it away from this row.
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor;
        }
        return null;
    }

    /**
     * Puts in a new cursor and returns the old one without closing it, since a loader that
     * delivered it still owns it. Swapping in the same cursor does nothing and returns null.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        final Cursor oldCursor = mCursor;
        mCursor = newCursor;
        mRowIdColumn = newCursor != null ? newCursor.getColumnIndexOrThrow("_id") : -1;
        // The whole list is redrawn, since nothing tells which rows changed.
        notifyDataSetChanged();
        return oldCursor;
    }
}
