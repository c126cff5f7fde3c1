/*
 * Shows the preparation screen that comes before the lock search. It sets the parent's title and
 * subtitle, inflates its layout, and on the button tap asks the parent to move to the search step.
 * The parent reference comes from onAttach, which runs before onCreateView reads it.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;

public class PreparationSearchForLockFragment extends AbstractBaseFragment {
    RegisterOwnerActivity parent;
    Handler mHandler = new Handler();

    public static PreparationSearchForLockFragment newInstance() {
        PreparationSearchForLockFragment f = new PreparationSearchForLockFragment();
        return f;
    }

    public PreparationSearchForLockFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent.setTitle(getString(R.string.string_156));
        parent.setSubTitle(getString(R.string.string_311));

        View rootView = inflater.inflate(R.layout.fragment_d2, container, false);

        Button btn = (Button) rootView.findViewById(R.id.button_d2_d2_2);
        // No bundle is passed, so the search step starts without a registration context.
        btn.setOnClickListener(v -> parent.move(RegisterOwnerActivity.class, RegisterOwnerActivity.FRAGMENT_SEARCHFORLOCK));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (RegisterOwnerActivity) activity;
    }

}
