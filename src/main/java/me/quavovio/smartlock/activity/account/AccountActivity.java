/*
 * Account screen that shows the signed-in account's name, email and picture from the Accounts
 * content provider, with two tabs paged by a ViewPager below them: log history, and locks with
 * keys. A CursorLoader filtered by the account id from DuCommunicator queries the account row.
 * Every time the loader delivers, setAppearance fills the header and then asks both tab fragments
 * to refresh. The toolbar's up button finishes the activity, and a menu item opens
 * SettingAccountActivity for a result.
 */
package me.quavovio.smartlock.activity.account;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.ImageUtil;

public class AccountActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Request code for the account settings screen started from the menu.
     */
    private static final int REQUEST_CODE_G4 = 1;

    /**
     * Loader id that onCreateLoader and onLoadFinished dispatch on.
     */
    private static final int ACCOUNTS_LOADER_ID = 0;

    private DuCommunicator mDuCommunicator;

    private Toolbar mToolbar;
    private TextView mAccountNameTextView;
    private TextView mEmailAddressTextView;
    private ImageView mAccountImageView;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private AccountPagerAdapter mAccountPagerAdapter;
    TabLayout tabLayoutAlias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        // Fetched before initLoader below, because onCreateLoader reads the account id from it.
        mDuCommunicator = ((SmartLockApp)getApplication()).getDuCommunicator();

        mToolbar = (Toolbar)findViewById(R.id.account_toolbar);
        mAccountNameTextView = (TextView)findViewById(R.id.account_account_name_textview);
        mEmailAddressTextView = (TextView)findViewById(R.id.account_account_mail_address_textview);
        mAccountImageView = (ImageView)findViewById(R.id.account_account_imageview);
        mViewPager = (ViewPager)findViewById(R.id.account_viewpager);
        mTabLayout = (TabLayout)findViewById(R.id.account_tablayout);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Created before the loader starts so that setAppearance can reach it, though
        // setAppearance also checks for null.
        mAccountPagerAdapter = new AccountPagerAdapter(getSupportFragmentManager(), this);

        mViewPager.setAdapter(mAccountPagerAdapter);

        // setupWithViewPager builds one tab per page, each titled by getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(AccountPagerAdapter.TAB_LOG_HISTORY);

        // After a configuration change, initLoader reuses the existing loader and delivers its
        // last cursor again instead of querying anew.
        getSupportLoaderManager().initLoader(ACCOUNTS_LOADER_ID, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up closes the activity outright rather than walking back through a fragment back
                // stack.
                finish();
                result = true;
                break;
            }
            case R.id.account_account_setting: {
                Intent intent = new Intent(this, SettingAccountActivity.class);
                startActivityForResult(intent, REQUEST_CODE_G4);
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
        switch (id) {
            case ACCOUNTS_LOADER_ID: {
                String[] projection = new String[] {"AccountName", "EmailAddress", "AccountImageData"};
                String selection = "AccountID = ?";
                String[] selectionArgs = new String[] {mDuCommunicator.getAccountID()};
                cursorLoader = new CursorLoader(this, SmartLockContract.Accounts.CONTENT_URI, projection, selection, selectionArgs, null);
                break;
            }
            default: {
                cursorLoader = null;
                break;
            }
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case ACCOUNTS_LOADER_ID: {
                setAppearance(data);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Reads only the first row. With an empty cursor the header keeps its previous values, but the
     * tabs are still refreshed. A row with no image data shows the ghost_account_user placeholder.
     */
    private void setAppearance(Cursor data) {
        if (data.moveToFirst()) {
            String accountName = data.getString(data.getColumnIndex("AccountName"));
            String emailAddress = data.getString(data.getColumnIndex("EmailAddress"));
            byte[] imageData = data.getBlob(data.getColumnIndex("AccountImageData"));

            mAccountNameTextView.setText(accountName);
            mEmailAddressTextView.setText(emailAddress);
            if (imageData != null) {
                mAccountImageView.setImageBitmap(ImageUtil.decodeBitmap(imageData));
            } else {
                mAccountImageView.setImageResource(R.drawable.ghost_account_user);
            }
        }
        if(mAccountPagerAdapter!= null){
            mAccountPagerAdapter.refresh();
        }
    }

    /**
     * Two-page adapter that keeps its own reference to each tab fragment and creates each one on
     * first request, so refresh can forward to both.
     */
    public static class AccountPagerAdapter extends FragmentPagerAdapter {
        private static final int TAB_COUNT = 2;

        private static final int TAB_LOG_HISTORY = 0;
        private static final int TAB_LOCK_AND_KEY = 1;

        private Context mContext;
        private AccountLogHistoryFragment mAccountLogHistoryFragment;
        private AccountLockAndKeyFragment mAccountLockAndKeyFragment;

        public AccountPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            AbstractBaseFragment fragment;
            switch (position) {
                case TAB_LOG_HISTORY: {
                    if (mAccountLogHistoryFragment == null) {
                        mAccountLogHistoryFragment = AccountLogHistoryFragment.newInstance();
                    }
                    fragment = mAccountLogHistoryFragment;
                    break;
                }
                case TAB_LOCK_AND_KEY: {
                    if (mAccountLockAndKeyFragment == null) {
                        mAccountLockAndKeyFragment = AccountLockAndKeyFragment.newInstance();
                    }
                    fragment = mAccountLockAndKeyFragment;
                    break;
                }
                default: {
                    fragment = null;
                    break;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case TAB_LOG_HISTORY: {
                    title = mContext.getString(R.string.string_215);
                    break;
                }
                case TAB_LOCK_AND_KEY: {
                    title = mContext.getString(R.string.string_262);
                    break;
                }
                default: {
                    title = null;
                    break;
                }
            }
            return title;
        }

        /**
         * Forwards to onRefresh of whichever tab fragments have been created; tabs not yet created
         * are skipped.
         */
        public void refresh(){
            if(mAccountLogHistoryFragment != null){
                mAccountLogHistoryFragment.onRefresh();
            }
            if(mAccountLockAndKeyFragment != null){
                mAccountLockAndKeyFragment.onRefresh();
            }
        }
    }
}
