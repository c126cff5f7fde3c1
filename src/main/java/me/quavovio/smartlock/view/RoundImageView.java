/*
 * Clips the drawn image to a rounded rectangle the size of the whole view. The corner radius is
 * fixed in dips when the view is built, and the clip path is rebuilt on every size change. Each
 * draw clips the canvas to that path before ImageView draws.
 */
package me.quavovio.smartlock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to a rectangle with rounded corners.
 */
public class RoundImageView extends ImageView {

    private static final float CORNER_RADIUS_DIPS = 8f;

    private final Path mClipPath = new Path();
    private final RectF mClipRect = new RectF();
    private float mCornerRadius;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converts dips to pixels; at density 2.0 the radius is 8 × 2.0 = 16 px.
        mCornerRadius = CORNER_RADIUS_DIPS * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path has to follow the current size, or the corners would be cut at the old bounds.
        mClipRect.set(0, 0, w, h);
        mClipPath.reset();
        mClipPath.addRoundRect(mClipRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping the canvas works for any drawable, including those that Picasso sets.
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // Restoring to saveCount removes the clip, so later drawing on this canvas is not cut.
        canvas.restoreToCount(saveCount);
    }
}
