/*
 * A footer view that shows a progress bar, a tappable error text, or neither, and records which
 * one in a status code. The constructor inflates the layout, starts in the progress state and
 * sends taps on the error text to an optional listener. Each of the three switch methods sets the
 * visibility of both child views and stores the matching status, which getStatus returns.
 */
package me.quavovio.smartlock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.quavovio.smartlock.R;

/**
 * フッターのプログレス&エラーメッセージ表示
 */
public class FooterProgressView extends FrameLayout {

    /**
     * Status codes stored in mStatus and returned by getStatus; each switch method sets exactly
     * one of them.
     */
    public static class Status {
        public static int PROGRESS   = 1;
        public static int ERROR      = 2;
        public static int REFRESHING = 3;
    }

    public interface Listener {
        void onClickErrorText();
    }

    private ProgressBar mProgressBar;
    private TextView    mErrorTextView;
    private int         mStatus;
    private Listener    mListener;

    public FooterProgressView(Context context) {
        this(context, null);
    }

    public FooterProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FooterProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_footer_progress, this);

        mProgressBar    = (ProgressBar) findViewById(R.id.footer_progress_progressbar);
        mErrorTextView  = (TextView) findViewById(R.id.footer_progress_error_textview);

        // Starting in the progress state means getStatus returns PROGRESS before any switch method
        // is called.
        switchProgress();

        // The listener is read when the tap happens, so setListener can be called after
        // construction; taps do nothing while it is null.
        mErrorTextView.setOnClickListener((v) -> {
            if (mListener != null) {
                mListener.onClickErrorText();
            }
        });
    }

    public void switchProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        mErrorTextView.setVisibility(View.INVISIBLE);
        mStatus = Status.PROGRESS;
    }

    public void switchError() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorTextView.setVisibility(View.VISIBLE);
        mStatus = Status.ERROR;
    }

    /**
     * Hides both children; INVISIBLE rather than GONE keeps their layout space, so the footer does
     * not change size.
     */
    public void switchRefreshing() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorTextView.setVisibility(View.INVISIBLE);
        mStatus = Status.REFRESHING;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
