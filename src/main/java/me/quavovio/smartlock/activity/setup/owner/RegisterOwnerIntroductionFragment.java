/*
 * Introduction step of owner registration: it sets the title, passes null as the subtitle, shows
 * the back button, and on its button tap moves to the preparation step. The host is cast only to
 * NormalActivity, so it attaches to any such activity, but the tap always targets
 * RegisterOwnerActivity's preparation id.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;

public class RegisterOwnerIntroductionFragment extends AbstractBaseFragment {
    private NormalActivity parent;

    public static RegisterOwnerIntroductionFragment newInstance() {
        RegisterOwnerIntroductionFragment f = new RegisterOwnerIntroductionFragment();
        return f;
    }

    public RegisterOwnerIntroductionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent.setTitle(getString(R.string.string_31));
        parent.setSubTitle(null);
        parent.showBackButton();

        View rootView = inflater.inflate(R.layout.fragment_e4_3, container, false);

        Button btn = (Button) rootView.findViewById(R.id.button_e4_3_d2);
        btn.setOnClickListener(v -> parent.move(RegisterOwnerActivity.class, RegisterOwnerActivity.FRAGMENT_PREPARATIONSEARCHFORLOCK));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that is not a NormalActivity throws ClassCastException here.
        parent = (NormalActivity) activity;
    }

}
