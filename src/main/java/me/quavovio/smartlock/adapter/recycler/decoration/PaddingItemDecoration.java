package me.quavovio.smartlock.adapter.recycler.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same padding on every side of each item, so neighbouring items are two paddings apart.
 */
public class PaddingItemDecoration extends RecyclerView.ItemDecoration {

    private static final float PADDING_DIPS = 4f;

    private final int mPadding;

    public PaddingItemDecoration(Context context) {
        // Converts dp to pixels, rounded to nearest: 4 dp at density 2.625 is 10.5 + 0.5, giving
        // 11 px.
        mPadding = (int) (PADDING_DIPS * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mPadding, mPadding, mPadding, mPadding);
    }
}
