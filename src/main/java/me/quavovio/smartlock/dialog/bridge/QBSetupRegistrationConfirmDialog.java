/*
 * Shows a bridge serial ID and asks the user to confirm registering it, then reports the answer to
 * the target fragment through onActivityResult. newInstance stores the ID in the arguments,
 * onCreate copies it into mBridgeSerialID, and onCreateDialog puts it into the layout's text view.
 * The positive button gives RESULT_OK and the negative button RESULT_CANCELED, both with a null
 * intent. The caller must therefore remember which bridge it asked about.
 */
package me.quavovio.smartlock.dialog.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import me.quavovio.smartlock.R;

public class QBSetupRegistrationConfirmDialog extends DialogFragment {

    // TAG for log
    public static final String TAG = QBSetupRegistrationConfirmDialog.class.getName();
    // KEY for saving data to the bundle
    private static final String KEY_BUNDLE_BRIDGE_SERIAL_ID = "bridge_serial_id";

    /**
     * Null when the arguments lack the key; TextView.setText then shows an empty label.
     */
    private String mBridgeSerialID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read argument from bundle
        if ( null != getArguments() && getArguments().containsKey(KEY_BUNDLE_BRIDGE_SERIAL_ID) ) {
            mBridgeSerialID = getArguments().getString(KEY_BUNDLE_BRIDGE_SERIAL_ID);
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // get view of setup registration confirm dialog.
        View dialogView = View.inflate(getActivity(), R.layout.dialog_qb_setup_registration_confirm, null);

        // get TextView of BridgeID in setup registration confirm dialog.
        TextView bridgeIdTextView = (TextView) dialogView.findViewById(R.id.qb_setup_registration_confirm_bridge_id_textview);
        bridgeIdTextView.setText(mBridgeSerialID);

        // create alert dialog for registration confirm.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.string_qb_29)
                .setPositiveButton(R.string.string_1, (dialogInterface, i) -> {
                    Fragment targetFragment = getTargetFragment();
                    if (null != targetFragment) {
                        // No intent is sent, so the target can tell the two answers apart only by
                        // result code.
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                })
                .setNegativeButton(R.string.string_2, (dialogInterface, i) -> {
                    Fragment targetFragment = getTargetFragment();
                    if (null != targetFragment) {
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    }
                } )
                .setView(dialogView);
        // Back presses do not dismiss the dialog, so a result comes only from a button press, and
        // only if a target fragment is set.
        setCancelable(false);

        return builder.create();
    }


    public static QBSetupRegistrationConfirmDialog newInstance(String bridgeSerialId) {
        QBSetupRegistrationConfirmDialog instance = new QBSetupRegistrationConfirmDialog();

        // save arguments
        Bundle args = new Bundle();
        args.putString(KEY_BUNDLE_BRIDGE_SERIAL_ID, bridgeSerialId);
        instance.setArguments(args);

        return instance;
    }
}
