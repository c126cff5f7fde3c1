/*
 * One welcome page showing a background image, a heading and a description, each given as a
 * resource id. newInstance stores the three ids in the argument bundle, onCreate reads them back
 * into fields, and onCreateView applies them to their views. Because the ids live in the
 * arguments, a fragment the framework recreates shows the same content.
 */
package me.quavovio.smartlock.activity.welcome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;

public class WelcomePageFragment extends AbstractBaseFragment {
    /**
     * These keys connect the bundle written by newInstance to the one read in onCreate; a key
     * changed on only one side reads back 0.
     */
    private static final String KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID = "key_bundle_background_image_resource_id";
    private static final String KEY_BUNDLE_HEADING_TEXT_RESOURCE_ID = "key_bundle_heading_text_resource_id";
    private static final String KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID = "key_bundle_description_text_resource_id";

    private ImageView mBackgroundImageView;
    private TextView mHeadingTextView;
    private TextView mDescriptionTextView;

    private int mBackgroundImageResourceId;
    private int mHeadingTextResourceId;
    private int mDescriptionTextResourceId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all three ids stay 0, and the views keep their layout defaults.
        if (getArguments() != null) {
            // A missing key reads as 0, which onCreateView treats as "not set".
            mBackgroundImageResourceId = getArguments().getInt(KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID, 0);
            mDescriptionTextResourceId = getArguments().getInt(KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID, 0);
            mHeadingTextResourceId = getArguments().getInt(KEY_BUNDLE_HEADING_TEXT_RESOURCE_ID, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_page, container, false);
        mBackgroundImageView = (ImageView) view.findViewById(R.id.welcome_page_background_imageview);
        mHeadingTextView = (TextView) view.findViewById(R.id.welcome_page_heading_textview);
        mDescriptionTextView = (TextView) view.findViewById(R.id.welcome_page_description_textview);

        // Each id is applied only when it is non-zero, so a page can leave out its image or either
        // text.
        if (mBackgroundImageResourceId != 0) {
            mBackgroundImageView.setImageResource(mBackgroundImageResourceId);
        }

        if (mHeadingTextResourceId != 0) {
            mHeadingTextView.setText(mHeadingTextResourceId);
        }

        if (mDescriptionTextResourceId != 0) {
            mDescriptionTextView.setText(mDescriptionTextResourceId);
        }

        return view;
    }

    /**
     * Create pages through this method rather than the constructor: a bare constructor sets no
     * arguments and produces a page with none of the three resources applied.
     */
    public static WelcomePageFragment newInstance(int backgroundImageResourceId, int headingTextResourceId,
                                                  int descriptionTextResourceId) {
        WelcomePageFragment fragment = new WelcomePageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID, backgroundImageResourceId);
        args.putInt(KEY_BUNDLE_HEADING_TEXT_RESOURCE_ID, headingTextResourceId);
        args.putInt(KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID, descriptionTextResourceId);
        fragment.setArguments(args);

        return fragment;
    }
}
