/*
 * Walks the user through an eight-page lock installation guide in a ViewPager before registration.
 * The adapter's item table supplies each page's image, description and optional action label.
 * setAppearanceByCurrentPagePosition keeps the toolbar title and subtitle in step with the page,
 * and it runs on start, on swipe and on button navigation. The next button advances one page or,
 * on the last page, starts RegisterLockActivity with the registration context from the launch
 * intent; the up arrow steps back one page or leaves from the first. Fragment actions arrive
 * through onAction and can open a LockInstallationNotesActivity.
 */
package me.quavovio.smartlock.activity.setup.installation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.activity.setup.lock.RegisterLockActivity;
import me.quavovio.smartlock.constants.QueenPageConst;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.listener.FragmentListener;

public class LockInstallationPageActivity extends AbstractBaseActivity implements FragmentListener {

    /**
     * Extra key used both to receive the registration context and to forward it unchanged to
     * RegisterLockActivity.
     */
    public static final String EXTRA_SMARTLOCK = "me.quavovio.smartlock.intent.extra.smartlock";

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private Button mNextButton;

    private LockInstallationPagerAdapter mLockInstallationPagerAdapter;

    /**
     * Stays null when the launching intent lacks EXTRA_SMARTLOCK, and is then forwarded as a null
     * extra.
     */
    private SmartLockRegistrationContext mSmartLockRegistrationContext;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_lock_installation_page );

        if ( getIntent() != null && getIntent().hasExtra( EXTRA_SMARTLOCK ) ) {
            mSmartLockRegistrationContext = getIntent().getParcelableExtra( EXTRA_SMARTLOCK );
        }

        // extract views
        mToolbar = ( Toolbar ) findViewById( R.id.lock_installation_page_toolbar );
        mViewPager = ( ViewPager ) findViewById( R.id.lock_installation_page_viewpager );
        mNextButton = ( Button ) findViewById( R.id.lock_installation_page_next_button );

        // Setup appearance based on page position
        setAppearanceByCurrentPagePosition( 0 );

        // Setup toolbar
        setSupportActionBar( mToolbar );

        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        }

        // Setup ViewPager
        mLockInstallationPagerAdapter = new LockInstallationPagerAdapter( getSupportFragmentManager() );
        // FragmentPagerAdapter keeps created page fragments in the FragmentManager, so getItem
        // runs only for a position whose fragment does not exist yet.
        mViewPager.setAdapter( mLockInstallationPagerAdapter );

        // Viewpager listener
        mViewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
            }

            @Override
            public void onPageSelected( int position ) {
                // Keeps the toolbar in step when the user swipes instead of using the buttons.
                setAppearanceByCurrentPagePosition( position );
            }

            @Override
            public void onPageScrollStateChanged( int state ) {
            }
        } );

        // Setup listener for the next button
        mNextButton.setOnClickListener( buttonView -> {

            final int currentPosition = mViewPager.getCurrentItem();

            // With eight items, getCount() - 1 is 7: from position 6 the button moves to page 7,
            // and from page 7 it leaves the guide.
            final boolean hasNextPage = currentPosition < mLockInstallationPagerAdapter.getCount() - 1;

            if ( hasNextPage ) {
                final int nextPosition = currentPosition + 1;

                mViewPager.setCurrentItem( nextPosition );
                setAppearanceByCurrentPagePosition( nextPosition );

            } else {
                // The last page hands off to registration with a fragment id and the same
                // registration context this screen received. No finish() is called, so this
                // activity stays on the back stack.
                Intent intent = new Intent( this, RegisterLockActivity.class );
                intent.putExtra( NormalActivity.EXTRA_FRAGMENT_ID, QueenPageConst.C8 );
                intent.putExtra( EXTRA_SMARTLOCK, mSmartLockRegistrationContext );
                startActivity( intent );
            }
        } );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean ret;

        if ( item.getItemId() == android.R.id.home ) {
            // Up mirrors the next button: position 3 goes back to 2, while position 0 closes the
            // guide through onBackPressed. Either way the item counts as handled.
            final int currentPosition = mViewPager.getCurrentItem();
            final boolean hasPreviousPage = currentPosition > 0;

            if ( hasPreviousPage ) {
                mViewPager.setCurrentItem( currentPosition - 1 );
                setAppearanceByCurrentPagePosition( currentPosition - 1 );
            } else {
                onBackPressed();
            }

            ret = true;
        } else {
            ret = super.onOptionsItemSelected( item );
        }

        return ret;
    }

    /**
     * Set the appearance on the toolbar
     * @param position the position that will be shown up
     */
    private void setAppearanceByCurrentPagePosition( int position ) {
        // Cases 0 to 7 line up with the eight entries of the adapter's item table; any other
        // position clears both title and subtitle.
        switch ( position ) {

            case 0:
                mToolbar.setTitle( R.string.string_51 );
                mToolbar.setSubtitle( R.string.string_297 );
                break;

            case 1:
                mToolbar.setTitle( R.string.string_55 );
                mToolbar.setSubtitle( R.string.string_299 );
                break;

            case 2:
                mToolbar.setTitle( R.string.string_63 );
                mToolbar.setSubtitle( R.string.string_303 );
                break;

            case 3:
                mToolbar.setTitle( R.string.string_53 );
                mToolbar.setSubtitle( R.string.string_298 );
                break;

            case 4:
                mToolbar.setTitle( R.string.string_61 );
                mToolbar.setSubtitle( R.string.string_302 );
                break;

            case 5:
                mToolbar.setTitle(R.string.string_357);
                mToolbar.setSubtitle(R.string.string_304);
                break;

            case 6:
                mToolbar.setTitle(R.string.string_666);
                mToolbar.setSubtitle(R.string.string_305);
                break;

            case 7:
                mToolbar.setTitle(R.string.string_359);
                mToolbar.setSubtitle(R.string.string_306);
                break;

            default:
                mToolbar.setTitle( null );
                mToolbar.setSubtitle( null );
                break;
        }
    }

    @Override
    public void onAction( Fragment callerFragment, int actionId ) {
        // Only actions from the guide's page fragments are handled; actions from any other
        // fragment are ignored.
        if ( callerFragment instanceof LockInstallationPageFragment ) {
            // Action button was tapped

            switch ( actionId ) {

                // The case value is the same resource id the adapter gives the third page as its
                // action text. It opens a notes screen with a fixed title, image and description.
                case R.string.string_354:
                    startActivity( LockInstallationNotesActivity.newIntent(
                            this,
                            R.string.string_355,
                            R.drawable.c7_1,
                            R.string.string_356
                    ) );
                    break;

            }
        }
    }

    /**
     * The way to start the guide, since onCreate reads the registration context only from
     * EXTRA_SMARTLOCK.
     */
    public static Intent newIntent(Context context, SmartLockRegistrationContext smartLockRegistrationContext) {
        return new Intent( context, LockInstallationPageActivity.class )
                .putExtra(EXTRA_SMARTLOCK, smartLockRegistrationContext);
    }

    /**
     * Page source for the ViewPager. It is backed by a fixed table, so the page count and order
     * are set at compile time.
     */
    private static class LockInstallationPagerAdapter extends FragmentPagerAdapter {

        /**
         * One row of the table. The table gives 0 as the action text for every page except the
         * third.
         */
        private static class Item {
            public int backgroundImageResourceId;
            public int descriptionTextResourceId;
            public int actionTextResourceId;

            public Item( int backgroundImageResourceId, int descriptionTextResourceId, int actionTextResourceId ) {
                this.backgroundImageResourceId = backgroundImageResourceId;
                this.descriptionTextResourceId = descriptionTextResourceId;
                this.actionTextResourceId = actionTextResourceId;
            }

        }

        /**
         * Row order is page order. Reordering rows also requires reordering the toolbar cases in
         * setAppearanceByCurrentPagePosition, which match pages by position.
         */
        private final Item[] mItems = new Item[] {
                new Item( R.drawable.c1, R.string.string_52, 0 ),
                new Item( R.drawable.c3, R.string.string_56, 0 ),
                new Item( R.drawable.c7, R.string.string_64, R.string.string_354 ),
                new Item( R.drawable.c2, R.string.string_54, 0 ),
                new Item( R.drawable.c6, R.string.string_62, 0 ),
                new Item( R.drawable.c7_2, R.string.string_358, 0 ),
                new Item( R.drawable.c7_2_2_animation, R.string.string_667, 0 ),
                new Item( R.drawable.c7_3, R.string.string_360, 0 )
        };

        public LockInstallationPagerAdapter( FragmentManager fm ) {
            super( fm );
        }

        @Override
        public Fragment getItem( int position ) {
            // The ViewPager asks only for positions 0 up to getCount() - 1, so the array index
            // stays in bounds.
            final Item item = mItems[position];
            return LockInstallationPageFragment.newInstance(
                    item.backgroundImageResourceId, item.descriptionTextResourceId, item.actionTextResourceId
            );
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

    }


}
