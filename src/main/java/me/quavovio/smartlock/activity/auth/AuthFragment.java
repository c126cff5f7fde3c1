/*
 * Shows the start screen of authentication, with three actions: open the EULA, start mail
 * registration, or switch the host to another AuthActivity page. The hosting NormalActivity is
 * kept from onAttach and used to set the title and to move between pages. A checkbox toggles
 * whether the mail registration button can be pressed.
 */
package me.quavovio.smartlock.activity.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.activity.other.EulaActivity;
import me.quavovio.smartlock.constants.QueenPageConst;

public class AuthFragment extends AbstractBaseFragment {
    private NormalActivity parent;

    public static AuthFragment newInstance() {
        AuthFragment fragment = new AuthFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Depends on parent already being set; the fragment lifecycle calls onAttach before
        // onCreateView.
        parent.setTitle(getString(R.string.string_15));
        parent.setSubTitle("");

        View rootView = inflater.inflate(R.layout.fragment_b2, container, false);

        rootView.findViewById(R.id.button_b2_b3).setOnClickListener(v -> {
            Intent intent = new Intent(parent.getApplication(), EulaActivity.class);
            startActivity(intent);
        });

        rootView.findViewById(R.id.button_b2_e1).setOnClickListener(v -> {
            Intent intent = new Intent(parent.getApplication(), RegisterAccountActivity.class);
            startActivity(intent);
        });

        rootView.findViewById(R.id.button_b2_e2).setOnClickListener(v -> {
            // Unlike the two buttons above, this stays inside AuthActivity by asking the host to
            // show the E2 page.
            parent.move(AuthActivity.class, QueenPageConst.E2);
        });

        CheckBox chkbox = (CheckBox) rootView.findViewById(R.id.chk_b2);
        // The mail registration button is only enabled while the checkbox is checked
        chkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // This handler only runs when the checkbox changes, so the button's state before the
            // first toggle comes from the layout.
            Button btnMail = (Button) rootView.findViewById(R.id.button_b2_e1);
            if (chkbox.isChecked()) {
                btnMail.setEnabled(true);
            } else {
                btnMail.setEnabled(false);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity is not a NormalActivity.
        parent = (NormalActivity) activity;
    }
}
