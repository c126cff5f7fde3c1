/*
 * Shows one shared key group of a smart lock in a two-page pager (info and members), with the
 * group name and lock name in the toolbar. onCreate reads the lock ID, key group ID, starting tab
 * and key type from the intent, builds the pager and starts two cursor loaders. Loader 0 queries
 * the key group row and loader 1 the lock row. onLoadFinished routes each cursor by loader ID to
 * fetchEKeyGroup or fetchSmartLock, which fill the toolbar text. onChangedTabPage is where the
 * modify button's visibility and the tab underlines are set, from mButtonModifyEnabled and the
 * current page.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.view.SlidingTabLayout;

public class EditSharedKeyActivity extends AbstractBaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The lock ID extra is read as a Serializable UUID, and together with the key group ID it is
     * passed to both page fragments and used in the loader queries.
     */
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";
    public static final String EXTRA_EKEY_GROUP_ID = "me.quavovio.smartlock.intent.extra.ekey_group_id";
    public static final String EXTRA_FIRST_TAB = "me.quavovio.smartlock.intent.extra.first_tab";
    public static final String EXTRA_EKEY_TYPE = "me.quavovio.smartlock.intent.extra.ekey_type";

    /**
     * These values are pager positions and also indexes into the underline array in
     * onChangedTabPage, so their order must match the cases in getItem.
     */
    public static final int TAB_INFO = 0;
    public static final int TAB_MEMBER = 1;

    DuCommunicator mDuComm;
    ViewPager mViewPager;
    TextView mButtonModify;
    /**
     * Stays false until the key group row has loaded, so the modify button is hidden before then.
     */
    boolean mButtonModifyEnabled;
    TextView mKeyName;
    TextView mLockName;
    UUID mSmartLockID;
    String mEKeyGroupID;
    String mEkeyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a3);

        mDuComm = ((SmartLockApp) getApplication()).getDuCommunicator();

        // Stays TAB_INFO when there is no intent or the extra is absent.
        int firstTab = 0;
        final Intent intent = getIntent();
        if (null != intent) {
            mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
            mEKeyGroupID = intent.getStringExtra(EXTRA_EKEY_GROUP_ID);
            firstTab = intent.getIntExtra(EXTRA_FIRST_TAB, TAB_INFO);
            mEkeyType = intent.getStringExtra(EXTRA_EKEY_TYPE);
        }

        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.first_8);

        // Set up the ViewPager with the adapter for the info and member tabs.
        mViewPager = (ViewPager) findViewById(R.id.account_viewpager);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onChangedTabPage(position);
            }
        });

        FrameLayout infoTabLayout = (FrameLayout) findViewById(R.id.button_info_tab_a3);
        infoTabLayout.setOnClickListener(v -> onClickedTab(TAB_INFO));
        FrameLayout memberTabLayout = (FrameLayout) findViewById(R.id.button_member_tab_a3);
        memberTabLayout.setOnClickListener(v -> onClickedTab(TAB_MEMBER));

        // Must be assigned before the onChangedTabPage call below, because that call sets this
        // view's visibility.
        mButtonModify = (TextView) findViewById(R.id.toolbar_button_modify_a3);
        mViewPager.setCurrentItem(firstTab);
        onChangedTabPage(firstTab); // Apply the tab state for the initial page explicitly.

        mKeyName = (TextView) findViewById(R.id.toolbar_title_a3);
        mLockName = (TextView) findViewById(R.id.toolbar_sub_title_a3);

        // Initialize the loaders for the key group and the SmartLock.
        getSupportLoaderManager().initLoader(0, null, this);
        // IDs 0 and 1 must match the cases in onCreateLoader and onLoadFinished; the toolbar text
        // views are looked up above, before any result can arrive to fill them.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * The order of PROJECTION fixes the column indexes read in fetchEKeyGroup: 0 is the name, 1
     * the owner, 2 the type.
     */
    CursorLoader createEKeyGroupCursorLoader() {
        final String[] PROJECTION = new String[] {
                "EKeyGroupName",
                "OwnerAccountID",
                "EKeyGroupType",
        };
        final String SELECTION = "EKeyGroupID = ?";
        final String[] SELECTION_ARGS = { mEKeyGroupID };

        return new CursorLoader(this, SmartLockContract.EKeyGroups.CONTENT_URI,
                PROJECTION, SELECTION, SELECTION_ARGS, null);
    }

    /**
     * Only the first row is read. On an empty cursor nothing changes, so the title keeps its
     * layout text and the button stays hidden; a null name also leaves the title unchanged.
     */
    void fetchEKeyGroup(Cursor cursor) {
        if (cursor.moveToFirst()) {
            final String keyName = cursor.getString(0);
            if (keyName != null) {
                mKeyName.setText(keyName);
            }

            final String ownerID = cursor.getString(1);
            final int eKeyType = cursor.getInt(2);
            // The modify button is enabled only when the current account owns the key group and
            // EKeyGroupType is 2. This flag is read only in onChangedTabPage, which is applied
            // again here so a later load updates the button for the current tab.
            mButtonModifyEnabled =
                    ownerID.equals(mDuComm.getAccountID()) &&
                    2 == eKeyType;
            onChangedTabPage(mViewPager.getCurrentItem());
        }
    }

    /**
     * The single projected column is read at index 0 in fetchSmartLock.
     */
    CursorLoader createSmartLockCursorLoader() {
        final String[] PROJECTION = new String[] {
                "LockName"
        };
        final String SELECTION = "SmartLockID = ?";
        final String[] SELECTION_ARGS = { mSmartLockID.toString() };

        return new CursorLoader(this, SmartLockContract.SmartLocks.CONTENT_URI,
                PROJECTION, SELECTION, SELECTION_ARGS, null);
    }

    /**
     * On an empty cursor or a null name, the subtitle keeps its existing text.
     */
    void fetchSmartLock(Cursor cursor) {
        if (cursor.moveToFirst()) {
            final String lockName = cursor.getString(0);
            if (lockName != null) {
                mLockName.setText(lockName);
            }
        }
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        // Any ID other than 0 or 1 returns null.
        CursorLoader loader = null;

        switch (id) {
        case 0:
            loader =  createEKeyGroupCursorLoader();
            break;
        case 1:
            loader =  createSmartLockCursorLoader();
            break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results from any loader ID other than 0 or 1 are ignored.
        switch (loader.getId()) {
        case 0:
            fetchEKeyGroup(data);
            break;
        case 1:
            fetchSmartLock(data);
            break;
        }
    }

    /**
     * Only strings read from the cursor were stored, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar's up arrow acts like the back key and closes this screen.
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentPagerAdapter calls getItem only when a page needs a fragment, so each fragment
     * receives the field values read from the intent in onCreate.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            AbstractBaseFragment fragment = null;

            // Pager position 0 gives case 1 (info) and position 1 gives case 2 (members). Any
            // other position would return null, but getCount limits the pager to these two.
            switch (position + 1) {
            case 1:
                fragment = SharedKeyInfoFragment.newInstance(mSmartLockID, mEKeyGroupID);
                break;
            case 2:
                fragment = SharedKeyMemberFragment.newInstance(mSmartLockID, mEKeyGroupID, mEkeyType);
                break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Example: at position 1 with the flag true, the button is shown, the member underline takes
     * the action color and the info underline turns transparent. At position 0, the button is
     * hidden whatever the flag.
     */
    private void onChangedTabPage(int position) {
        final View underline[] = {
            findViewById(R.id.underline_info_tab_a3),
            findViewById(R.id.underline_member_tab_a3),
        };

        if (mButtonModifyEnabled) {
            mButtonModify.setVisibility(position == TAB_MEMBER ? View.VISIBLE : View.GONE);
        } else {
            mButtonModify.setVisibility(View.GONE);
        }

        for (int i = 0; i < underline.length; ++i) {
            if (position == i) {
                underline[i].setBackgroundColor(
                        getResources().getColor(R.color.common_action_color));
            } else {
                underline[i].setBackgroundColor(
                        getResources().getColor(android.R.color.transparent));
            }
        }
    }

    /**
     * The tab state is not set here; it is updated through the page-change listener registered in
     * onCreate when the page changes.
     */
    private void onClickedTab(int position) {
        mViewPager.setCurrentItem(position);
    }
}
