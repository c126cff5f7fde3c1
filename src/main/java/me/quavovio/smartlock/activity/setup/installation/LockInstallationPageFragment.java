/*
 * Shows one page of the lock installation walkthrough: an image, a description and an action
 * label, each passed in as a resource id through the arguments bundle. A factory method stores the
 * ids under private keys, onCreate reads them back into fields, and onCreateView applies each
 * non-zero id to its view. Tapping the action label sends this fragment and the action string id
 * to the host activity, but only when that activity implements FragmentListener, so the host
 * decides what a tap does.
 */
package me.quavovio.smartlock.activity.setup.installation;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.listener.FragmentListener;

public class LockInstallationPageFragment extends AbstractBaseFragment {
    private static final String KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID = "key_bundle_background_image_resource_id";
    private static final String KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID = "key_bundle_description_text_resource_id";
    private static final String KEY_BUNDLE_ACTION_TEXT_RESOURCE_ID = "key_bundle_action_text_resource_id";
    private int mBackgroundImageResourceId;
    private int mDescriptionTextResourceId;
    private int mActionTextResourceId;
    /**
     * Host activity captured in onCreate; it stays null when the activity is not a
     * FragmentListener, and action taps are then ignored.
     */
    private FragmentListener mFragmentListener;
    private ImageView mBackgroundImageView;
    private TextView mDescriptionTextView;
    private TextView mActionTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        // With no arguments all three ids keep the int default 0, which onCreateView treats as
        // leaving the inflated view unchanged.
        if (getArguments() != null) {
            // The default of 0 also covers an id missing from the bundle, as happens with the
            // action id when the two-argument newInstance is used.
            mBackgroundImageResourceId = getArguments().getInt(KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID, 0);
            mDescriptionTextResourceId = getArguments().getInt(KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID, 0);
            mActionTextResourceId = getArguments().getInt(KEY_BUNDLE_ACTION_TEXT_RESOURCE_ID, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_installation_page, container, false);
        mBackgroundImageView = (ImageView) view.findViewById(R.id.lock_installation_page_background_imageview);
        mDescriptionTextView = (TextView) view.findViewById(R.id.lock_installation_page_description_textview);
        mActionTextView = (TextView) view.findViewById(R.id.lock_installation_page_action_textview);
        if (mBackgroundImageResourceId != 0) {
            mBackgroundImageView.setImageResource(mBackgroundImageResourceId);
            // ImageViewにAnimationDrawableを設定した場合には別途スタートする必要があるので、ここで行う。
            if(mBackgroundImageResourceId == R.drawable.c7_2_2_animation) {
                AnimationDrawable animation = (AnimationDrawable) mBackgroundImageView.getDrawable();
                animation.start();
            }
        }
        if (mDescriptionTextResourceId != 0) {
            mDescriptionTextView.setText(mDescriptionTextResourceId);
        }
        if (mActionTextResourceId != 0) {
            mActionTextView.setText(mActionTextResourceId);
        }
        //ラムダ式
        mActionTextView.setOnClickListener(v -> {
                if (mFragmentListener != null) {
                    // The action's string id also serves as the action identifier, so the host can
                    // tell pages apart by their label id.
                    mFragmentListener.onAction(this, mActionTextResourceId);
                }
            });
        return view;
    }

    /**
     * Builds a page with all three ids; pass 0 for any part that should stay as the layout defines
     * it.
     */
    public static LockInstallationPageFragment newInstance(@DrawableRes int backgroundImageResourceId, @StringRes int descriptionTextResourceId, @StringRes int actionTextResourceId) {
        LockInstallationPageFragment fragment = new LockInstallationPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID, backgroundImageResourceId);
        arguments.putInt(KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID, descriptionTextResourceId);
        arguments.putInt(KEY_BUNDLE_ACTION_TEXT_RESOURCE_ID, actionTextResourceId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds a page without an action label id, so onCreateView leaves that text as laid out and a
     * tap on it reports 0.
     */
    public static LockInstallationPageFragment newInstance(@DrawableRes int backgroundImageResourceId, @StringRes int descriptionTextResourceId) {
        LockInstallationPageFragment fragment = new LockInstallationPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID, backgroundImageResourceId);
        arguments.putInt(KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID, descriptionTextResourceId);
        fragment.setArguments(arguments);
        return fragment;
    }
}
