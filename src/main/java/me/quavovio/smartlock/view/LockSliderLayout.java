/*
 * Drives a lock/unlock slider: the user drags a knob left to lock or right to unlock. The drag is
 * kept as mSliderValue, from -1 at the left edge to 1 at the right, and setAppearance redraws the
 * track color, knob position, icons and progress bar from it and the state flags. A release short
 * of either edge springs the knob back. A release at an edge fires Callback.onLockOrUnlock, after
 * which the caller reports success() or failure(); both end in a Callback call and reset().
 * Animations are stepped by hand on one Handler, re-posting every ANIMATION_DELAY ms until their
 * flag clears.
 */
package me.quavovio.smartlock.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.utils.AnalyticsUtil;

public class LockSliderLayout extends FrameLayout implements LockOperationWidget {
    private static final int MARGIN_DP = 4;
    private static final int ANIMATION_DELAY = 10;
    private static final int ANIMATION_RESET_DURATION = 300;
    private static final int ANIMATION_CANCEL_DRAG_DURATION = 300;
    private static final float ANIMATION_CANCEL_DRAG_INTERPOLATOR_TENSION = 2.0f;
    private static final int ANIMATION_SUCCESS_ICON_SCALE_DURATION = 500;
    private static final float ANIMATION_SUCCESS_ICON_SCALE_INTERPOLATOR_TENSION = 2.0f;
    private static final int ANIMATION_SUCCESS_ICON_SCALE_END_DELAY = 1500;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view; every animation step and delay runs there.
     */
    private Handler mHandler = new Handler();

    private Context mContext;
    private ImageView mSlider;
    private FrameLayout mKnobFrame;
    private ImageView mKnob;
    private ImageView mLockIconLeft;
    private ImageView mUnlockIconRight;
    private ImageView mIcon;
    private ProgressBar mProgressBar;

    private boolean mIsEnabled;
    private boolean mIsShowProgressBar;

    /**
     * Raw screen X of the ACTION_DOWN that began the drag; moves are measured from it.
     */
    private int mDownX;
    /**
     * Mostly within -1 (lock side) to 1 (unlock side), 0 at center; the cancel-drag overshoot
     * briefly carries it past 0 to the other side.
     */
    private float mSliderValue;
    /**
     * Set only when a drag reaches an edge; later used to choose the result icon and for the
     * success and failure callbacks.
     */
    private boolean mIsLock;

    private LockOperationWidget.Callback mCallback;
    private boolean mIsResetAnimating;
    private float mResetAnimationProgress;
    private long mResetAnimationStartTimeMillis;
    private boolean mIsCancelDragAnimating;
    private long mCancelDragAnimationStartTimeMillis;

    private boolean mIsSuccessAnimating;
    private boolean mIsFailureAnimating;

    private TextView mStatusText;

    public LockSliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(super.getContext(), R.layout.lock_slider, this);

        mContext = context;
        mSlider = (ImageView) super.findViewById(R.id.slider_a1_lock_slider);
        mKnobFrame = (FrameLayout) super.findViewById(R.id.knob_a1_lock_slider_frame);
        mKnob = (ImageView) super.findViewById(R.id.knob_a1_lock_slider);
        mLockIconLeft = (ImageView) super.findViewById(R.id.lock_icon_left_a1_lock_slider);
        mUnlockIconRight = (ImageView) super.findViewById(R.id.unlock_icon_right_a1_lock_slider);
        mIcon = (ImageView) super.findViewById(R.id.icon_a1_lock_slider);
        mProgressBar = (ProgressBar) super.findViewById(R.id.progress_bar_a1_lock_slider);
        mStatusText = (TextView) super.findViewById(R.id.status_text);

        // Any touch on the layout itself is consumed and keeps scrolling parents from taking the
        // gesture; the real drag handling sits on the knob frame.
        setOnTouchListener((view, motionEvent) -> disallowInterceptTouch(view, motionEvent));
        mKnobFrame.setOnTouchListener((view, motionEvent) -> handleSliderTouch(view, motionEvent));

        // Runs after the child views are looked up because setAppearance draws into them.
        setEnabled(true);
    }

    static boolean disallowInterceptTouch(final View view, final MotionEvent motionEvent) {
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /**
     * Turns knob touches into slider moves. While disabled, or while a cancel-drag spring-back
     * runs, it returns false and ignores the event.
     */
    boolean handleSliderTouch(final View view, final MotionEvent motionEvent) {
        boolean consumed = true;
        if (mIsEnabled && !mIsCancelDragAnimating) {
            final int x = (int) motionEvent.getRawX();

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mDownX = x;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The knob is placed relative to the track center, not where it was touched,
                    // so the drag is treated as starting from the middle.
                    mSliderValue = getSliderValue(getKnobPos(x));
                    setAppearance();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Exact comparison works because getKnobPos clamps to the inner edges, and
                    // those map to exactly -1 or 1 in getSliderValue.
                    if (Math.abs(mSliderValue) != 1.0f) {
                        cancelDrag();
                        AnalyticsUtil.sendEvent(mContext, "LOCK_UNLOCK_SLIDER", mIsLock ? "LOCK" : "UNLOCK", "CANCEL");
                    } else {
                        mIsLock = mSliderValue == -1f;
                        mCallback.onLockOrUnlock(mIsLock);
                        AnalyticsUtil.sendEvent(mContext, "LOCK_UNLOCK_SLIDER", mIsLock ? "LOCK" : "UNLOCK", "EXECUTED");
                    }
                    break;
                }
            }
            // Re-requested on every event so a parent cannot intercept partway through the drag.
            view.getParent().requestDisallowInterceptTouchEvent(true);

        } else {
            consumed = false;
        }

        return consumed;
    }

    @Override
    public void setCallback(final Callback callback) {
        mCallback = callback;
    }

    @Override
    public void setDisableKeyEnabled(final boolean enabled) {
        // A shown disabled-key message disables the slider, and hiding it re-enables it. The three
        // status setters share one TextView, so the last call decides the text.
        setEnabled(!enabled);
        mStatusText.setVisibility(!enabled ? View.INVISIBLE : View.VISIBLE);
        mStatusText.setText(enabled ? mContext.getString(R.string.string_590) : null);
    }

    @Override
    public boolean isDisableKeyEnabled() {
        // The status text is the only record of this state: this reports whether the TextView
        // currently shows that string.
        return mStatusText.getText().equals(mContext.getString(R.string.string_590));
    }

    @Override
    public void setExpireEnabled(final boolean enabled) {
        setEnabled(!enabled);
        mStatusText.setVisibility(!enabled ? View.INVISIBLE : View.VISIBLE);
        mStatusText.setText(enabled ? mContext.getString(R.string.string_522) : null);
    }

    @Override
    public boolean isExpireEnabled() {
        // Like isDisableKeyEnabled, this reads the state back from the status text alone.
        return mStatusText.getText().equals(mContext.getString(R.string.string_522));
    }

    @Override
    public void setNotConnectEnabled(final boolean enabled) {
        // The slider stays usable while the not-connected text is shown. Both the text's
        // visibility and its content change here.
        setEnabled(true);
        mStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mStatusText.setText(enabled ? mContext.getString(R.string.string_350) : null);
    }

    @Override
    public boolean isNotConnectEnabled() {
        // Like the other status checks, this reads the state back from the status text alone.
        return mStatusText.getText().equals(mContext.getString(R.string.string_350));
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Kept in mIsEnabled, which handleSliderTouch and setAppearance read, then redrawn.
        mIsEnabled = enabled;
        setAppearance();
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public void setProgress(final boolean isExecute) {
        mIsShowProgressBar = isExecute;
        setAppearance();
    }

    @Override
    public void success() {
        // The flag blocks a second success() while one is running. It also keeps mIcon visible and
        // the knob hidden in setAppearance.
        if (!mIsSuccessAnimating) {
            mIsSuccessAnimating = true;

            // Grows the result icon from nothing to full size around its own center; the overshoot
            // interpolator makes it swell slightly past full size before settling.
            final Animation animation = new ScaleAnimation(
                0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new OvershootInterpolator(ANIMATION_SUCCESS_ICON_SCALE_INTERPOLATOR_TENSION));
            animation.setDuration(ANIMATION_SUCCESS_ICON_SCALE_DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Keeps the result icon on screen for 1500 ms after the scale ends before
                    // reporting and resetting.
                    mHandler.postDelayed(() -> finishSuccess(), ANIMATION_SUCCESS_ICON_SCALE_END_DELAY);
                }

                void finishSuccess() {
                    mIsSuccessAnimating = false;
                    mCallback.onSuccess(mIsLock);
                    reset();
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });

            // mIsLock comes from the last completed drag, so the icon matches the action that was
            // run.
            mIcon.setImageResource(mIsLock ? R.drawable.locked : R.drawable.unlocked);
            setAppearance();
            mIcon.startAnimation(animation);
        }
    }

    @Override
    public void failure() {
        if (!mIsFailureAnimating) {
            mIsFailureAnimating = true;
            // Failure has no icon animation: the knob stays hidden for the same 1500 ms delay that
            // success uses, then finishFailure runs.
            mHandler.postDelayed(() -> finishFailure(), ANIMATION_SUCCESS_ICON_SCALE_END_DELAY);
            setAppearance();
        }
    }

    void finishFailure() {
        mIsFailureAnimating = false;
        // Callback first, then reset() starts returning the knob to center.
        mCallback.onFailure(mIsLock);
        reset();
    }

    /**
     * Springs the knob back to center from where it was released. Because handleSliderTouch
     * ignores touches while mIsCancelDragAnimating is set, a new drag cannot start midway.
     */
    private void cancelDrag() {
        if (!mIsCancelDragAnimating) {
            mIsCancelDragAnimating = true;
            mCancelDragAnimationStartTimeMillis = System.currentTimeMillis();

            final float fromValue = mSliderValue;
            final OvershootInterpolator interpolator = new OvershootInterpolator(ANIMATION_CANCEL_DRAG_INTERPOLATOR_TENSION);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsedTimeMillis = System.currentTimeMillis() - mCancelDragAnimationStartTimeMillis;
                    // Clamping makes the last step land exactly on 300 ms. For example, a step at
                    // 310 ms uses progress 1, clears the flag and is not re-posted.
                    if (elapsedTimeMillis > ANIMATION_CANCEL_DRAG_DURATION) {
                        elapsedTimeMillis = ANIMATION_CANCEL_DRAG_DURATION;
                        mIsCancelDragAnimating = false;
                    }
                    final float progress = (float) elapsedTimeMillis / ANIMATION_CANCEL_DRAG_DURATION;
                    // The overshoot curve passes 1 before ending at 1, so the value crosses 0
                    // briefly before settling there.
                    final float value = interpolator.getInterpolation(progress);

                    mSliderValue = getAnimationValue(fromValue, 0, value);

                    setAppearance();
                    if (mIsCancelDragAnimating) {
                        mHandler.postDelayed(this, ANIMATION_DELAY);
                    }
                }

                private float getAnimationValue(final float startValue, final float endValue, final float progress) {
                    return (endValue - startValue) * progress + startValue;
                }
            });
        }
    }

    /**
     * Track center plus the drag distance, clamped to the inner edges. With innerLeft 40,
     * innerRight 240, center 140, a drag of -200 gives -60, clamped to 40.
     */
    private int getKnobPos(final int x) {
        final int moveX = x - mDownX;

        int xx = getSliderInnerCenter() + moveX;

        if (xx < getSliderInnerLeft()) {
            xx = getSliderInnerLeft();
        }

        if (xx > getSliderInnerRight()) {
            xx = getSliderInnerRight();
        }

        return xx;
    }

    private void setAppearance() {
        // Tints the track by how far the knob is from center; see getAppearanceColor.
        mSlider.getDrawable().setColorFilter(getAppearanceColor(mSliderValue), PorterDuff.Mode.SRC);

        // During reset the knob is pinned at center regardless of mSliderValue and fades in as
        // progress rises.
        if (mIsResetAnimating) {
            final int screenX = mSlider.getLeft() + getSliderInnerCenter();
            mKnobFrame.layout(
                screenX - mKnobFrame.getWidth() / 2,
                mKnobFrame.getTop(),
                screenX + mKnobFrame.getWidth() / 2,
                mKnobFrame.getTop() + mKnobFrame.getHeight());
            mKnobFrame.setVisibility(View.VISIBLE);
            mKnob.getBackground().setAlpha((int) (255 * mResetAnimationProgress));
        } else {
            // Inner positions are relative to the track, hence adding mSlider.getLeft(). With
            // innerLeft 40 and innerRight 240, a value of 0.5 gives 140 + 100 × 0.5 = 190.
            final int sliderValueX = (int) (getSliderInnerCenter() + ((getSliderInnerRight() - getSliderInnerLeft()) / 2) * mSliderValue);
            final int screenX = mSlider.getLeft() + sliderValueX;
            mKnobFrame.layout(
                screenX - mKnobFrame.getWidth() / 2,
                mKnobFrame.getTop(),
                screenX + mKnobFrame.getWidth() / 2,
                mKnobFrame.getTop() + mKnobFrame.getHeight());
            // The knob is hidden while the progress bar shows and during either result delay.
            mKnobFrame.setVisibility(mIsShowProgressBar || mIsSuccessAnimating || mIsFailureAnimating ? View.GONE : View.VISIBLE);
        }
        mProgressBar.setVisibility(mIsShowProgressBar ? View.VISIBLE : View.GONE);

        mLockIconLeft.setImageResource(mIsEnabled ? R.drawable.lock_abled : R.drawable.lock_disabled);
        // The end icons fade as the knob leaves center, gone at either edge.
        mLockIconLeft.setImageAlpha((int) (255 - Math.abs(mSliderValue) * 255));
        mUnlockIconRight.setImageResource(mIsEnabled ? R.drawable.unlock_abled : R.drawable.unlock_disabled);
        mUnlockIconRight.setImageAlpha((int) (255 - Math.abs(mSliderValue) * 255));
        mIcon.setVisibility(mIsSuccessAnimating || mIsResetAnimating ? View.VISIBLE : View.GONE);

        if (mIcon.getVisibility() == View.VISIBLE) {
            if (mIsResetAnimating) {
                // The result icon fades out as the reset knob fades in.
                mIcon.setImageAlpha((int) (255 - mResetAnimationProgress * 255));
            } else {
                mIcon.setImageAlpha(255);
            }
        }
    }

    // Maps the knob position to a value from -1 (lock) to 1 (unlock).
    private float getSliderValue(final int knobX) {
        // With innerLeft 40 and innerRight 240, knobX 190 gives 150 / 200 × 2 − 1 = 0.5.
        return (float) (knobX - getSliderInnerLeft()) / (getSliderInnerRight() - getSliderInnerLeft()) * 2 - 1;
    }

    private int getSliderMargin() {
        // 4 dp in pixels, e.g. 8 px at density 2.0.
        return (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
    }

    private int getSliderInnerLeft() {
        // The knob center cannot get closer to an edge than the margin plus half the knob width.
        return getSliderMargin() + mKnob.getWidth() / 2;
    }

    private int getSliderInnerRight() {
        return mSlider.getWidth() - getSliderMargin() - mKnob.getWidth() / 2;
    }

    private int getSliderInnerCenter() {
        return getSliderInnerLeft() + ((getSliderInnerRight() - getSliderInnerLeft()) / 2);
    }

    /**
     * Blends linearly from the neutral color toward the lock color (negative values) or the unlock
     * color. At 0.5 on the unlock side, red is 227 + (63 − 227) × 0.5 = 145, green 211 and blue
     * 239.
     */
    private static int getAppearanceColor(final float sliderValue) {
        final int neutralColor = Color.rgb(227, 227, 227);
        final int destinationColor = sliderValue < 0 ? Color.rgb(225, 20, 107) : Color.rgb(63, 196, 251);

        int r = (int) (Color.red(neutralColor) + (Color.red(destinationColor) - Color.red(neutralColor)) * Math.abs(sliderValue));
        int g = (int) (Color.green(neutralColor) + (Color.green(destinationColor) - Color.green(neutralColor)) * Math.abs(sliderValue));
        int b = (int) (Color.blue(neutralColor) + (Color.blue(destinationColor) - Color.blue(neutralColor)) * Math.abs(sliderValue));

        return Color.rgb(r, g, b);
    }

    /**
     * Returns the slider to center after a result. The flag makes repeat calls while running do
     * nothing.
     */
    private void reset() {
        if (!mIsResetAnimating) {
            mIsResetAnimating = true;
            mResetAnimationStartTimeMillis = System.currentTimeMillis();
            mResetAnimationProgress = 0.0f;

            final float fromValue = mSliderValue;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsedTimeMillis = System.currentTimeMillis() - mResetAnimationStartTimeMillis;
                    if (elapsedTimeMillis > ANIMATION_RESET_DURATION) {
                        elapsedTimeMillis = ANIMATION_RESET_DURATION;
                        mIsResetAnimating = false;
                    }
                    final float progress = (float) elapsedTimeMillis / ANIMATION_RESET_DURATION;
                    // Unlike cancelDrag, progress here is linear, so the value goes straight to 0
                    // without overshoot.
                    mSliderValue = getAnimationValue(fromValue, 0, progress);
                    // setAppearance reads this to fade the knob in and the result icon out
                    // together.
                    mResetAnimationProgress = progress;

                    setAppearance();
                    if (mIsResetAnimating) {
                        mHandler.postDelayed(this, ANIMATION_DELAY);
                    }
                }

                private float getAnimationValue(final float startValue, final float endValue, final float progress) {
                    return (endValue - startValue) * progress + startValue;
                }
            });
        }
    }
}
