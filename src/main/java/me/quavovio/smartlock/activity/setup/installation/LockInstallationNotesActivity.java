/*
 * Shows one installation note. The caller builds an intent with newIntent carrying a title, an
 * image and a description resource id, and onCreate reads them back. The activity sets the toolbar
 * title itself and hands the image and description to a LockInstallationNotesFragment placed in
 * the container. Both the close button and the toolbar's up arrow end the screen through
 * onBackPressed.
 */
package me.quavovio.smartlock.activity.setup.installation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class LockInstallationNotesActivity extends AbstractBaseActivity {

    /**
     * These extra keys are shared only by newIntent and onCreate; changing one side alone makes
     * every lookup fall back to 0.
     */
    private static final String KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID = "key_bundle_description_text_resource_id";
    private static final String KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID = "key_bundle_background_image_resource_id";
    private static final String KEY_BUNDLE_TITLE_TEXT_RESOURCE_ID = "key_bundle_title_text_resource_id";

    private int mTitleTextResourceId;
    private int mDescriptionTextResourceId;
    private int mBackgroundImageResourceId;

    private Toolbar mToolbar;
    private Button mCloseButton;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_lock_installation_notes );

        // Extract input data
        if ( getIntent() != null ) {
            // Missing extras default to 0, which is never a valid Android resource id, so the
            // later checks treat 0 as "not supplied".
            mTitleTextResourceId = getIntent().getIntExtra( KEY_BUNDLE_TITLE_TEXT_RESOURCE_ID, 0 );

            mBackgroundImageResourceId = getIntent().getIntExtra( KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID, 0 );

            mDescriptionTextResourceId = getIntent().getIntExtra( KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID, 0 );
        }

        // Extract views
        mToolbar = ( Toolbar ) findViewById( R.id.lock_installation_notes_toolbar );
        mCloseButton = ( Button ) findViewById( R.id.lock_installation_notes_close_button );

        // Set toolbar title
        if ( mTitleTextResourceId != 0 ) {
            // Skipped when no title was passed, which leaves the toolbar's existing title in
            // place.
            mToolbar.setTitle( mTitleTextResourceId );
        }

        // Setup toolbar
        setSupportActionBar( mToolbar );

        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        }

        // Setup fragment
        if ( savedInstanceState == null ) {
            // The fragment is added only on first creation. After a configuration change the
            // FragmentManager restores it itself, and adding it again would put a second copy in
            // the container.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.lock_installation_notes_fragment_container,
                            LockInstallationNotesFragment.newInstance( mBackgroundImageResourceId, mDescriptionTextResourceId )
                    )
                    .commit();
        }

        // Setup listeners for UI elements

        mCloseButton.setOnClickListener( buttonView -> onBackPressed() );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean ret = false;

        // Only the up arrow is handled; every other item returns false without consulting the base
        // class.
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            ret = true;
        }

        return ret;
    }

    /**
     * Builds the only intent shape onCreate reads, putting the three ids under their matching keys
     * so the title, image and description reach the screen.
     */
    public static Intent newIntent( Context context, @StringRes int titleTextResourceId, @DrawableRes int backgroundImageResourceId, @StringRes int descriptionTextResourceId ) {
        return new Intent( context, LockInstallationNotesActivity.class )
                .putExtra( KEY_BUNDLE_TITLE_TEXT_RESOURCE_ID, titleTextResourceId )
                .putExtra( KEY_BUNDLE_BACKGROUND_IMAGE_RESOURCE_ID, backgroundImageResourceId )
                .putExtra( KEY_BUNDLE_DESCRIPTION_TEXT_RESOURCE_ID, descriptionTextResourceId );
    }
}
