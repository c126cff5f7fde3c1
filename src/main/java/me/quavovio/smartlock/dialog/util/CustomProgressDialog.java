/*
 * Shows a transparent, full-screen overlay with a spinner and a message, which can later be
 * swapped for a result text. Each factory stores either a literal message or a string resource ID
 * in the arguments. onCreateDialog resolves that into mMessage, and onCreateView inflates the
 * layout and shows the message. setText and showResult use the view fields set in onCreateView, so
 * they must only be called after the view exists. The dialog cannot be dismissed by the user, so
 * the caller must dismiss it.
 */
package me.quavovio.smartlock.dialog.util;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.quavovio.smartlock.R;

public class CustomProgressDialog extends DialogFragment {

    /**
     * Each factory writes exactly one of these two keys, so only one of the branches in
     * onCreateDialog applies.
     */
    private static final String KEY_BUNDLE_MESSAGE_STRING = "key_bundle_message_string";
    private static final String KEY_BUNDLE_MESSAGE_RESOURCE_ID = "key_bundle_message_resource_id";

    private TextView mTextViewResult;
    private TextView mTextViewProcessing;
    private ProgressBar mPBar;
    private String mMessage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The literal string is checked first; if neither key is present, mMessage stays null and
        // the processing text shows empty.
        if ( null != getArguments() && getArguments().containsKey(KEY_BUNDLE_MESSAGE_STRING) ) {
            mMessage = getArguments().getString(KEY_BUNDLE_MESSAGE_STRING);
        } else if ( null != getArguments() && getArguments().containsKey(KEY_BUNDLE_MESSAGE_RESOURCE_ID) ) {
            int resourceId = getArguments().getInt(KEY_BUNDLE_MESSAGE_RESOURCE_ID);
            // The resource ID is turned into text only here, which needs the fragment to be
            // attached to a context.
            mMessage = getString(resourceId);
        }

        // Dialog with transparent background.
        Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialogTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        dialog.setCanceledOnTouchOutside(false);
        // Together with the line above, this blocks dismissal by outside taps and by back presses.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.custom_progress_dialog, container);

        mPBar = (ProgressBar)v.findViewById(R.id.progressbar);

        mTextViewProcessing = (TextView)v.findViewById(R.id.textView_progress_processing);

        mTextViewResult = (TextView)v.findViewById(R.id.textView_progress_result);

        // The DialogFragment runs onCreateDialog before this method, so mMessage is already
        // resolved here.
        mTextViewProcessing.setText(mMessage);

        return v;
    }

    public void setText(String text) {
        mMessage = text;
        // Changes the shown message in place while the spinner keeps running.
        mTextViewProcessing.setText(mMessage);
    }

    public void showResult(String text) {
        // The switch is one-way: no method here makes the spinner or processing text visible
        // again.
        mPBar.setVisibility(View.INVISIBLE);
        mTextViewProcessing.setVisibility(View.INVISIBLE);
        mTextViewResult.setText(text);
        mTextViewResult.setVisibility(View.VISIBLE);
    }

    /** Creating progress dialog
     * @param message Message you want to set on progress dialog
     * @return CustomProgressDialog object
     */
    public static CustomProgressDialog newInstance(String message) {
        CustomProgressDialog instance = new CustomProgressDialog();

        // save arguments
        Bundle args = new Bundle();
        args.putString(KEY_BUNDLE_MESSAGE_STRING, message);
        instance.setArguments(args);

        return instance;
    }

    /**
     * The resource ID is kept as is and resolved later in onCreateDialog, so the factory needs no
     * context.
     */
    public static CustomProgressDialog newInstance(int messageId) {
        CustomProgressDialog instance = new CustomProgressDialog();

        // save arguments
        Bundle args = new Bundle();
        args.putInt(KEY_BUNDLE_MESSAGE_RESOURCE_ID, messageId);
        instance.setArguments(args);

        return instance;
    }
}
