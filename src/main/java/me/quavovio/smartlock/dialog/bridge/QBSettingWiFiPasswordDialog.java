/*
 * Shows a dialog that asks for the Wi-Fi password of one SSID and reports the outcome to the
 * target fragment by calling its onActivityResult directly. newInstance puts the SSID into the
 * arguments, onCreate copies it into mSsid, and onCreateDialog formats it into the confirmation
 * text. The positive button sends RESULT_OK with an intent holding the typed password under
 * KEY_BUNDLE_WIFI_PASSWORD. The negative button sends RESULT_CANCELED with no intent. If no target
 * fragment was set, neither button reports anything.
 */
package me.quavovio.smartlock.dialog.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.quavovio.smartlock.R;

public class QBSettingWiFiPasswordDialog extends DialogFragment {

    // TAG for log
    public static final String TAG = QBSettingWiFiPasswordDialog.class.getName();
    // KEY for saving data to the bundle
    public static final String KEY_BUNDLE_WIFI_PASSWORD = "wifi_password";
    /**
     * Private, so only newInstance writes this key and the SSID reaches the dialog only through
     * that factory.
     */
    private static final String KEY_BUNDLE_WIFI_SSID = "wifi_ssid";

    /**
     * Stays null when the arguments lack the SSID key, and is then passed as null into the
     * confirmation string.
     */
    private String mSsid;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read argument from bundle
        if ( null != getArguments() && getArguments().containsKey(KEY_BUNDLE_WIFI_SSID) ) {
            mSsid = getArguments().getString(KEY_BUNDLE_WIFI_SSID);
        }
    }


    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // get view of input wifi password dialog.
        View dialogView = View.inflate(getActivity(), R.layout.dialog_qb_setting_wifi_password, null);

        // get TextView in input wifi password dialog.
        TextView confirmTextView = (TextView) dialogView.findViewById(R.id.qb_setting_wifi_password_confitm_textview);
        confirmTextView.setText(getString(R.string.string_qb_38, mSsid));

        // get EditText for the password in input wifi password dialog.
        EditText passwordEditText = (EditText) dialogView.findViewById(R.id.qb_setting_wifi_password_password_edittext);

        // create alert dialog for inputting wifi password.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.string_qb_37)
                .setPositiveButton(R.string.string_1, (dialogInterface, i) -> {
                    Fragment targetFragment = getTargetFragment();
                    if (null != targetFragment) {
                        Intent intent = new Intent();

                        // The field is read when the button is pressed, so it holds what the user
                        // typed; an untouched field gives an empty string, never null.
                        intent.putExtra(KEY_BUNDLE_WIFI_PASSWORD, passwordEditText.getText().toString());
                        // The request code is the one the caller gave with setTargetFragment,
                        // letting the target tell this result apart from others.
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }

                })
                .setNegativeButton(R.string.string_2, (dialogInterface, i) -> {
                    Fragment targetFragment = getTargetFragment();
                    if (null != targetFragment) {
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    }
                } )
                .setView(dialogView);
        // Back presses do not dismiss the dialog, so the target hears back only through one of the
        // two buttons.
        setCancelable(false);

        return builder.create();
    }


    public static QBSettingWiFiPasswordDialog newInstance(String ssid) {
        QBSettingWiFiPasswordDialog instance = new QBSettingWiFiPasswordDialog();

        // save arguments
        Bundle args = new Bundle();
        args.putString(KEY_BUNDLE_WIFI_SSID, ssid);
        instance.setArguments(args);

        return instance;
    }
}
