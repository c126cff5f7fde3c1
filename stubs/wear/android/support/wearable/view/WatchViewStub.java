/*
 * Stands in for the Wearable support library's WatchViewStub (android.support.wearable.view),
 * which no registry serves here: a FrameLayout that inflates one of two layouts, app:rectLayout
 * on a rectangular screen and app:roundLayout on a round one, the first time it is measured, and
 * then tells its OnLayoutInflatedListener. The library's attributes are declared in the Wear app's
 * res/values/attrs.xml, so it reads them through the app's R.
 */
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import me.quavovio.smartlock.R;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int mRectLayout;
    private final int mRoundLayout;
    private boolean mInflated;
    private OnLayoutInflatedListener mListener;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WatchViewStub, defStyle, 0);
        mRectLayout = a.getResourceId(R.styleable.WatchViewStub_rectLayout, 0);
        mRoundLayout = a.getResourceId(R.styleable.WatchViewStub_roundLayout, 0);
        a.recycle();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mInflated) {
            mInflated = true;
            // This stub picks the layout from the configuration's isScreenRound when first
            // measured; the library decides from the window insets' isRound.
            boolean round = getResources().getConfiguration().isScreenRound();
            LayoutInflater.from(getContext()).inflate(round ? mRoundLayout : mRectLayout, this, true);
            if (mListener != null) {
                mListener.onLayoutInflated(this);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
