/*
 * Lock and unlock buttons that act on a long press. Holding a button runs auto progress on its
 * ProgressView, and reaching maximum reports the action to the callback. Releasing early stops the
 * progress and flashes a hint message. The host then calls setProgress to show a spinner while the
 * action runs, and success or failure to finish; success scales in a lock or unlock icon and
 * notifies the callback after a delay. setAppearance rebuilds every visual from the flags, and a
 * static map lets a press on any attached instance cancel the hint animations of all of them.
 */
package me.quavovio.smartlock.view;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.utils.AnalyticsUtil;

/**
 * 解錠・施錠ボタン
 */
public class LockButtonGroupLayout extends FrameLayout implements LockOperationWidget {

    /**
     * The success icon scales from 0 to full size over 500 ms with an overshoot of tension 2.0,
     * then stays visible for 1500 ms before the callback runs.
     */
    private static final float ANIMATION_SUCCESS_ICON_SCALE_INTERPOLATOR_TENSION = 2.0f;
    private static final int ANIMATION_SUCCESS_ICON_SCALE_DURATION = 500;
    private static final int ANIMATION_SUCCESS_ICON_SCALE_END_DELAY = 1500;

    /**
     * Hint timing: fade in over 200 ms; the fade-out starts 5400 ms after the set begins and lasts
     * 200 ms, so the hint is gone about 5600 ms after release.
     */
    private static final long DURATION_LONG_PRESS_FADE_IN = 200;
    private static final long DURATION_LONG_PRESS_FADE_OUT = 200;
    private static final long START_OFFSET_LONG_PRESS_FADE_OUT = 5400L;
    /**
     * Static, shared by all instances and keyed by hashCode. Entries are added on attach and
     * removed on detach, so a press cancels only the hint animations of attached instances.
     */
    private static Map<Integer, AnimationSet> sAnimationCache = new HashMap<>();

    private Context mContext;
    private me.quavovio.smartlock.view.LockOperationWidget.Callback mCallback;
    private Vibrator mVibrator;

    /**
     * True between setProgress(true) and setProgress(false). While true, both buttons are disabled
     * and the progress view for the side in mIsLock spins.
     */
    private boolean mIsExecuteLockOrUnlock;
    /**
     * The last requested action, true for lock. It is set when a progress view reaches maximum,
     * and success, failure and setAppearance read it to pick the icon, the callback argument and
     * which view spins.
     */
    private boolean mIsLock;
    private boolean mIsEnabled;

    private ViewGroup mButtonGroupContainerViewGroup;
    private ImageView mLockImageView;
    private ProgressView mLockProgressView;
    private ImageView mUnlockImageView;
    private ProgressView mUnlockProgressView;
    private TextView mStatusText;
    private ImageView mIconImageView;
    private Handler mHandler = new Handler();

    /**
     * True from success() until the delayed end runnable. While true, the buttons are hidden, the
     * icon is shown and further success calls do nothing.
     */
    private boolean mIsSuccessAnimating;
    private AnimationSet mFadeInOutAnimationSet;

    public LockButtonGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.lock_button_group, this);

        mContext = context;

        // Skipped in the layout editor preview, so the vibrator is fetched only at run time;
        // setProgress checks it for null before vibrating.
        if (!isInEditMode()) {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // AnimationSet(true) makes both alpha animations share one interpolator; the fade-out runs
        // later in the same set because of its start offset.
        mFadeInOutAnimationSet = new AnimationSet(true);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(DURATION_LONG_PRESS_FADE_IN);
        mFadeInOutAnimationSet.addAnimation(fadeInAnimation);
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setStartOffset(START_OFFSET_LONG_PRESS_FADE_OUT);
        fadeOutAnimation.setDuration(DURATION_LONG_PRESS_FADE_OUT);
        mFadeInOutAnimationSet.addAnimation(fadeOutAnimation);

        mButtonGroupContainerViewGroup      = (ViewGroup) super.findViewById(R.id.lock_button_group_button_container);
        mLockImageView                      = (ImageView) super.findViewById(R.id.lock_button_group_lock_imagebutton);
        mLockProgressView                   = (ProgressView) super.findViewById(R.id.lock_button_group_lock_progressview);
        mUnlockImageView                    = (ImageView) super.findViewById(R.id.lock_button_group_unlock_imagebutton);
        mUnlockProgressView                 = (ProgressView) super.findViewById(R.id.lock_button_group_unlock_progressview);
        mStatusText                         = (TextView) super.findViewById(R.id.lock_button_group_status_text);
        mIconImageView                      = (ImageView) super.findViewById(R.id.lock_button_group_icon_imageview);

        mLockImageView.setOnTouchListener( (v, event) -> {
            boolean result = false;

            switch (event.getAction()) {
            // A press starts auto progress only while the other button is neither spinning nor
            // auto progressing, so only one action can build at a time. It also cancels every
            // cached hint animation. The event is consumed either way, so this view still receives
            // UP and CANCEL.
            case MotionEvent.ACTION_DOWN:
                if (!mUnlockProgressView.isSpinning() && !mUnlockProgressView.isAutoProgress()) {
                    for (Map.Entry<Integer, AnimationSet> entry : sAnimationCache.entrySet()) {
                        entry.getValue().cancel();
                    }

                    mLockProgressView.startAutoProgress();
                }

                result = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // If auto progress is still running, the button was released before reaching
                // maximum, so the press is abandoned and the hint is shown. After a completed
                // press the progress listener has already stopped auto progress, so this branch is
                // skipped.
                if (mLockProgressView.isAutoProgress()) {
                    mLockProgressView.stopAutoProgress();
                    showLongPressAttention();
                    AnalyticsUtil.sendEvent(mContext, "LOCK_UNLOCK_BUTTON", "LOCK", "CANCEL");
                }

                result = true;
                break;
            }

            return result;
        });

        mUnlockImageView.setOnTouchListener( (v, event) -> {
            boolean result = false;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mLockProgressView.isSpinning() && !mLockProgressView.isAutoProgress()) {
                    for (Map.Entry<Integer, AnimationSet> entry : sAnimationCache.entrySet()) {
                        entry.getValue().cancel();
                    }
                    mUnlockProgressView.startAutoProgress();
                }

                result = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mUnlockProgressView.isAutoProgress()) {
                    mUnlockProgressView.stopAutoProgress();
                    showLongPressAttention();
                    AnalyticsUtil.sendEvent(mContext, "LOCK_UNLOCK_BUTTON", "UNLOCK", "CANCEL");
                }
                result = true;
                break;
            }

            return result;
        });

        mLockProgressView.setListener( (progress) -> {
            // Runs on every progress change; only an auto-progressing view at maximum counts as a
            // completed long press. Auto progress is stopped first so that the later ACTION_UP
            // sees a finished press, not a cancelled one.
            if (mLockProgressView.isAutoProgress() && mLockProgressView.isMaxProgress()) {
                mLockProgressView.stopAutoProgress();
                mIsLock = true;
                mCallback.onLockOrUnlock(true);
                AnalyticsUtil.sendEvent(mContext, "LOCK_UNLOCK_BUTTON", "LOCK", "EXECUTED");
            }
        });

        // Same as the lock listener, but with mIsLock false and the unlock action reported.
        mUnlockProgressView.setListener( (progress) -> {
            if (mUnlockProgressView.isAutoProgress() && mUnlockProgressView.isMaxProgress()) {
                mUnlockProgressView.stopAutoProgress();
                mIsLock = false;
                mCallback.onLockOrUnlock(false);
                AnalyticsUtil.sendEvent(mContext, "LOCK_UNLOCK_BUTTON", "UNLOCK", "EXECUTED");
            }
        });

        mFadeInOutAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the text at the end of the fade only if it still holds the hint, so a
                // status message set in the meantime by the status setters is kept.
                if (mContext.getString(R.string.string_644).equals(mStatusText.getText())) {
                    mStatusText.setText(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Sets mIsEnabled and applies the first appearance once all child views are bound.
        setEnabled(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registering on attach lets presses on any attached instance cancel this instance's hint;
        // removing the entry on detach drops the static reference.
        if (sAnimationCache != null && mFadeInOutAnimationSet != null) {
            sAnimationCache.put(hashCode(), mFadeInOutAnimationSet);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (sAnimationCache != null) {
            sAnimationCache.remove(hashCode());
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void setCallback(me.quavovio.smartlock.view.LockOperationWidget.Callback callback) {
        mCallback = callback;
    }

    @Override
    public void setDisableKeyEnabled(boolean enabled) {
        // Turning the flag on disables the buttons and shows its message. Turning it off enables
        // them again and empties the text, which also removes any other status message that was
        // showing.
        setEnabled(!enabled);
        mStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mStatusText.setText(enabled ? mContext.getString(R.string.string_590) : null);
    }

    @Override
    public boolean isDisableKeyEnabled() {
        // Status flags are not stored separately: each getter compares the current status text
        // with its message. A hint shown over the message therefore makes the getter return false.
        return mStatusText.getText().equals(mContext.getString(R.string.string_590));
    }

    @Override
    public void setExpireEnabled(boolean enabled) {
        setEnabled(!enabled);
        mStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mStatusText.setText(enabled ? mContext.getString(R.string.string_522) : null);
    }

    @Override
    public boolean isExpireEnabled() {
        return mStatusText.getText().equals(mContext.getString(R.string.string_522));
    }

    /**
     * The buttons stay enabled; setting this flag shows its message and clearing it empties the text.
     */
    @Override
    public void setNotConnectEnabled(boolean enabled) {
        // Unlike the other status setters, this one leaves the buttons enabled whatever the flag
        // is.
        setEnabled(true);
        mStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mStatusText.setText(enabled ? mContext.getString(R.string.string_350) : null);
    }

    @Override
    public boolean isNotConnectEnabled() {
        return mStatusText.getText().equals(mContext.getString(R.string.string_350));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Overrides the view's enabled state with a field of its own; the buttons are enabled only
        // when this field is true and no action is running.
        mIsEnabled = enabled;
        setAppearance();
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public void setProgress(boolean isExecute) {
        // Vibrates for 100 ms when execution starts. setAppearance then greys the buttons and
        // starts a spinner, or, on false, clears the tints and stops both progress views.
        mIsExecuteLockOrUnlock = isExecute;

        if (mIsExecuteLockOrUnlock) {
            if (mVibrator != null) {
                mVibrator.vibrate(100);
            }
        }

        setAppearance();
    }

    @Override
    public void success() {
        // Calls made while the icon is already animating are ignored.
        if (!mIsSuccessAnimating) {
            mIsSuccessAnimating = true;


            // Scales from zero to full size around the view's centre.
            ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new OvershootInterpolator(ANIMATION_SUCCESS_ICON_SCALE_INTERPOLATOR_TENSION));
            animation.setDuration(ANIMATION_SUCCESS_ICON_SCALE_DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the scale ends, waits 1500 ms, then clears the flag, reports the
                    // action that was performed and shows the buttons again.
                    mHandler.postDelayed( () -> {
                        mIsSuccessAnimating = false;
                        mCallback.onSuccess(mIsLock);
                        setAppearance();
                    }, ANIMATION_SUCCESS_ICON_SCALE_END_DELAY);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The icon matches the action. Calling setAppearance before the animation starts shows
            // the icon view and hides the buttons.
            mIconImageView.setImageResource(mIsLock ? R.drawable.lock : R.drawable.unlock);
            setAppearance();
            mIconImageView.startAnimation(animation);
        }
    }

    @Override
    public void failure() {
        // No animation on failure; setAppearance shows whatever execution state the host has set.
        mCallback.onFailure(mIsLock);
        setAppearance();
    }

    /**
     * Derives all visuals from the flags. For example, with mIsExecuteLockOrUnlock true and
     * mIsLock false, both buttons are disabled and greyed and only the unlock view spins. When it
     * is false, the tints are cleared and both views stop auto progress and spinning.
     */
    private void setAppearance() {
        mButtonGroupContainerViewGroup.setVisibility(mIsSuccessAnimating ? View.INVISIBLE : View.VISIBLE);
        mIconImageView.setVisibility(mIsSuccessAnimating ? View.VISIBLE : View.GONE);

        mLockImageView.setEnabled(!mIsExecuteLockOrUnlock && mIsEnabled);
        mUnlockImageView.setEnabled(!mIsExecuteLockOrUnlock && mIsEnabled);

        if (mIsExecuteLockOrUnlock) {
            // Multiplying each colour channel by 0xCC/0xFF (about 80%) and adding nothing darkens
            // the buttons while an action runs.
            mLockImageView.setColorFilter(new LightingColorFilter(0xFFCCCCCC, 0x00000000));
            mUnlockImageView.setColorFilter(new LightingColorFilter(0xFFCCCCCC, 0x00000000));
            if (mIsLock) {
                mLockProgressView.startSpinning();
            } else {
                mUnlockProgressView.startSpinning();
            }

        } else {
            mLockImageView.clearColorFilter();
            mUnlockImageView.clearColorFilter();

            mLockProgressView.stopAutoProgress();
            mLockProgressView.stopSpinning();

            mUnlockProgressView.stopAutoProgress();
            mUnlockProgressView.stopSpinning();
        }
    }

    private synchronized void showLongPressAttention() {
        // Restarts the fade on every cancelled press and shows the hint; the set's onAnimationEnd
        // clears it afterwards.
        mStatusText.startAnimation(mFadeInOutAnimationSet);
        mStatusText.setText(R.string.string_644);
    }
}
