package me.quavovio.smartlock.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Ring drawn around a lock or unlock button. While the button is held the ring fills from 0 to
 * the maximum (auto progress), and every progress change is reported to the listener; while the
 * command runs an arc spins around the ring.
 */
public class ProgressView extends View {

    public interface Listener {
        void onProgress(int progress);
    }

    private static final int MAX_PROGRESS = 100;
    /** Time the ring takes to fill while the button is held. */
    private static final long DURATION_AUTO_PROGRESS = 1000L;
    /** Time of one turn of the spinning arc. */
    private static final long DURATION_SPIN = 1000L;
    private static final float SPIN_SWEEP_ANGLE = 90f;
    /** The ring starts and fills from the top. */
    private static final float START_ANGLE = -90f;
    private static final float STROKE_WIDTH_DIPS = 4f;
    private static final int RING_COLOR = 0xFF3F51B5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingRect = new RectF();

    private Listener mListener;
    private int mProgress;
    private boolean mIsAutoProgress;
    private ValueAnimator mAutoProgressAnimator;
    private boolean mIsSpinning;
    private float mSpinAngle;
    private ValueAnimator mSpinAnimator;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Pixels, not rounded: 4 dp at density 3 is a 12 px stroke.
        mPaint.setStrokeWidth(STROKE_WIDTH_DIPS * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(RING_COLOR);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Fills the ring from empty over DURATION_AUTO_PROGRESS. The listener sees each step, the last
     * one at MAX_PROGRESS; auto progress stays on until stopAutoProgress.
     */
    public void startAutoProgress() {
        if (mAutoProgressAnimator != null) {
            // The old animator is cancelled so its updates stop reaching setProgress alongside the
            // new one.
            mAutoProgressAnimator.cancel();
        }
        mIsAutoProgress = true;
        mAutoProgressAnimator = ValueAnimator.ofInt(0, MAX_PROGRESS);
        mAutoProgressAnimator.setDuration(DURATION_AUTO_PROGRESS);
        mAutoProgressAnimator.setInterpolator(new LinearInterpolator());
        mAutoProgressAnimator.addUpdateListener(animation ->
                setProgress((Integer) animation.getAnimatedValue()));
        mAutoProgressAnimator.start();
    }

    /**
     * Stops filling and empties the ring. Safe to call when no auto progress runs.
     */
    public void stopAutoProgress() {
        mIsAutoProgress = false;
        if (mAutoProgressAnimator != null) {
            mAutoProgressAnimator.cancel();
            mAutoProgressAnimator = null;
        }
        // Emptying goes through setProgress, so the listener hears 0 unless the ring was already
        // empty.
        setProgress(0);
    }

    public boolean isAutoProgress() {
        return mIsAutoProgress;
    }

    public boolean isMaxProgress() {
        // True only once a fill has completed; stopAutoProgress puts it back to false.
        return mProgress >= MAX_PROGRESS;
    }

    /**
     * Starts the spinning arc; a call while it already spins keeps the running turn.
     */
    public void startSpinning() {
        // Without this guard a second animator would run unseen, since stopSpinning cancels only
        // the one held last.
        if (mIsSpinning) {
            return;
        }
        mIsSpinning = true;
        mSpinAnimator = ValueAnimator.ofFloat(0f, 360f);
        mSpinAnimator.setDuration(DURATION_SPIN);
        mSpinAnimator.setInterpolator(new LinearInterpolator());
        // The arc turns until stopSpinning.
        mSpinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mSpinAnimator.addUpdateListener(animation -> {
            mSpinAngle = (Float) animation.getAnimatedValue();
            invalidate();
        });
        mSpinAnimator.start();
    }

    public void stopSpinning() {
        mIsSpinning = false;
        if (mSpinAnimator != null) {
            mSpinAnimator.cancel();
            mSpinAnimator = null;
        }
        invalidate();
    }

    public boolean isSpinning() {
        return mIsSpinning;
    }

    /**
     * The listener is told only when the value changes.
     */
    private void setProgress(int progress) {
        // The animator can give the same value on successive frames; those repeats are dropped
        // here.
        if (mProgress == progress) {
            return;
        }
        mProgress = progress;
        invalidate();
        if (mListener != null) {
            mListener.onProgress(progress);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ring is the largest circle centred in the view, inset so the stroke stays inside.
        float inset = mPaint.getStrokeWidth() / 2f;
        // A 100 x 80 view with a 12 px stroke: inset 6, radius 34, ring rect (16, 6) to (84, 74).
        float radius = Math.min(w, h) / 2f - inset;
        mRingRect.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While spinning, the progress fill is not drawn even when it is above 0.
        if (mIsSpinning) {
            canvas.drawArc(mRingRect, START_ANGLE + mSpinAngle, SPIN_SWEEP_ANGLE, false, mPaint);
        } else if (mProgress > 0) {
            // Progress 25 sweeps 90 degrees, a quarter of the ring clockwise from the top.
            canvas.drawArc(mRingRect, START_ANGLE, 360f * mProgress / MAX_PROGRESS, false, mPaint);
        }
    }
}
