/*
 * Shows a static screen inside a NormalActivity host. On attach it keeps the host activity, and
 * when its view is created it sets the host's title, clears the subtitle and shows the back
 * button, then inflates its layout with no further logic.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;

public class ShareIntroductionFragment extends AbstractBaseFragment {

    private NormalActivity parent;

    public static ShareIntroductionFragment newInstance() {
        final ShareIntroductionFragment fragment = new ShareIntroductionFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // parent is already set here because the framework calls onAttach before onCreateView.
        parent.setTitle(getString(R.string.string_193));
        parent.setSubTitle(null);
        parent.showBackButton();

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        final View rootView = inflater.inflate(R.layout.fragment_e4_2, container, false);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity is not a NormalActivity.
        parent = (NormalActivity)activity;
    }
}
