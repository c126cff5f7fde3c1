/*
 * Renders the body of an installation note. newInstance packs a background image id and a
 * description text id into the fragment's arguments, and onCreate copies them into fields.
 * onCreateView then inflates the layout and applies whichever of the two ids is non-zero. Passing
 * the data through arguments rather than a constructor lets the framework rebuild the fragment
 * with the same values after recreation.
 */
package me.quavovio.smartlock.activity.setup.installation;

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

public class LockInstallationNotesFragment extends AbstractBaseFragment {

    /**
     * Keys for this fragment's own argument bundle. They match the activity's intent keys by
     * value, but the two bundles are separate.
     */
    private static final String KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID = "key_bundle_description_text_resource_id";
    private static final String KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID = "key_bundle_background_image_resource_id";

    private int mBackgroundImageResourceId;
    private int mDescriptionTextResourceId;

    private ImageView mBackgroundImageView;
    private TextView mDescriptionTextView;

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Extract extra inputs
        if ( getArguments() != null ) {
            // Absent keys read as 0, which onCreateView treats as "leave the layout default".
            mBackgroundImageResourceId = getArguments().getInt( KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID, 0 );

            mDescriptionTextResourceId = getArguments().getInt( KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID, 0 );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View ret = inflater.inflate( R.layout.fragment_lock_installation_notes, container, false );

        // Extract views
        mBackgroundImageView = ( ImageView ) ret.findViewById( R.id.lock_installation_notes_background_imageview );
        mDescriptionTextView = ( TextView ) ret.findViewById( R.id.lock_installation_notes_description_textview );

        // Setup UI elements with input data
        if ( mBackgroundImageResourceId != 0 ) {
            mBackgroundImageView.setImageResource( mBackgroundImageResourceId );
        }

        if ( mDescriptionTextResourceId != 0 ) {
            mDescriptionTextView.setText( mDescriptionTextResourceId );
        }

        return ret;
    }

    /**
     * Use this instead of the empty constructor; a fragment created without arguments keeps both
     * ids at 0 and shows the unmodified layout.
     */
    public static LockInstallationNotesFragment newInstance( @DrawableRes int backgroundImageResourceId, @StringRes int descriptionTextResourceId ) {
        final LockInstallationNotesFragment ret = new LockInstallationNotesFragment();

        final Bundle arguments = new Bundle();

        arguments.putInt( KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID, backgroundImageResourceId );
        arguments.putInt( KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID, descriptionTextResourceId );

        ret.setArguments( arguments );

        return ret;
    }

}
