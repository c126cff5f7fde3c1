package me.quavovio.smartlock.activity.home;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.account.AccountActivity;
import me.quavovio.smartlock.adapter.item.HistoryAlart;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.FindKeyShareApprovalTargetTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ホーム画面
 *
 * One page per lock stored in the provider, each a LockFragment; with no lock, a single page that
 * leads to owner registration. The pages are rebuilt from the provider when the screen comes back
 * from another screen, so locks added, renamed or removed elsewhere show here.
 */
public class HomeActivity extends AbstractBaseActivity {

    /**
     * SmartLockID of the page to show first (optional).
     */
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    /**
     * Bundle key under which onSaveInstanceState keeps the SmartLockID of the page shown.
     */
    private static final String KEY_STATE_SMARTLOCK_ID = "state_smartlock_id";

    /**
     * Set when the pages must be rebuilt while a lock operation runs; rebuilding then would drop
     * the fragment that runs it, so LockSliderFragment clears this flag and calls refreshUi once
     * the operation has ended.
     */
    boolean mIsNeedLazyRefreshUi = false;

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private LockPagerAdapter mLockPagerAdapter;

    /**
     * SmartLockID of the page shown, kept across rebuilds of the pages; null shows the first page.
     */
    private UUID mSmartLockID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        mToolbar = (Toolbar) findViewById(R.id.home_toolbar);
        setSupportActionBar(mToolbar);

        // The extra only picks the first page; after recreation the page shown before is kept.
        Serializable smartLockID;
        if (savedInstanceState == null) {
            smartLockID = getIntent().getSerializableExtra(EXTRA_SMARTLOCK_ID);
        } else {
            smartLockID = savedInstanceState.getSerializable(KEY_STATE_SMARTLOCK_ID);
        }
        // A missing extra or a value of another type leaves mSmartLockID null, so refreshUi starts
        // on the first page.
        if (smartLockID instanceof UUID) {
            mSmartLockID = (UUID) smartLockID;
        }

        mViewPager = (ViewPager) findViewById(R.id.home_viewpager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // On the registration page this becomes null, because getSmartLockID returns null
                // for a position outside the lock list.
                mSmartLockID = mLockPagerAdapter.getSmartLockID(position);
            }
        });

        // Builds the pages before the fetches start, so replies that walk the fragments find
        // LockFragments to update.
        refreshUi();

        // The latest lock firmware is looked up on every start of the home screen; LockFragment
        // compares it with each lock's firmware to offer the update.
        fetchFirmwareVersionInfo();

        fetchRequestedEKeys();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart runs only when the activity returns from being stopped, not on its first
        // start; onCreate makes the same call for that case.
        fetchRequestedEKeys();

        // Back from another screen: locks may have been registered, edited or deleted there.
        if (isLockOperationExecuting()) {
            mIsNeedLazyRefreshUi = true;
        } else {
            refreshUi();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATE_SMARTLOCK_ID, mSmartLockID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.home_account: {
                Intent intent = new Intent(this, AccountActivity.class);
                startActivity(intent);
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

    /**
     * Rebuilds the pages from the locks in the provider and shows the page of mSmartLockID again,
     * or the first page when that lock is gone.
     */
    public void refreshUi() {
        // Cleared first, so a refresh that was put off is used up by any rebuild, whichever path
        // calls it.
        mIsNeedLazyRefreshUi = false;

        List<UUID> smartLockIDs = fetchSmartLockIDs();

        // A new adapter drops every page of the old one, so each LockFragment is made again and
        // reads its lock afresh.
        mLockPagerAdapter = new LockPagerAdapter(getSupportFragmentManager(), smartLockIDs);
        mViewPager.setAdapter(mLockPagerAdapter);

        // indexOf returns -1 for a null ID or a lock that is gone. The else branch then only
        // records page 0 and does not move the pager.
        int position = smartLockIDs.indexOf(mSmartLockID);
        if (position >= 0) {
            // false jumps straight to the page, with no scroll through the pages before it.
            mViewPager.setCurrentItem(position, false);
        } else {
            mSmartLockID = mLockPagerAdapter.getSmartLockID(0);
        }
    }

    /**
     * SmartLockIDs of the locks stored in the provider, in the order they were added.
     */
    private List<UUID> fetchSmartLockIDs() {
        List<UUID> smartLockIDs = new ArrayList<>();

        String[] projection = new String[] {
                "SmartLockID"
        };

        // Sorting by _id gives the pages the order in which the rows were inserted.
        String sortOrder = "_id ASC";
        Cursor cursor = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, null, null, sortOrder);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // A value that is not a UUID makes fromString throw, and the finally block
                        // still closes the cursor.
                        smartLockIDs.add(UUID.fromString(cursor.getString(0)));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return smartLockIDs;
    }

    /**
     * Fetches from the server the keys of the shared keys that this phone asked for (RequestStatus
     * 1): a key that an owner has issued since comes into the provider, and the pages are rebuilt
     * once this account's request no longer waits.
     */
    private void fetchRequestedEKeys() {
        // One task is started per waiting group; with no such row, nothing is sent.
        Cursor cursor = getContentResolver().query(SmartLockContract.EKeyGroups.CONTENT_URI,
                new String[] {"EKeyGroupID"}, "RequestStatus = ?", new String[] {"1"}, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                HistoryAlart request = new HistoryAlart();
                request.seteKeyGroupId(cursor.getString(0));
                request.setSourceAccountId(getDuCommunicator().getAccountID());
                // The task stores the group's keys, then gives this account's request if it
                // still waits.
                new FindKeyShareApprovalTargetTask(this, request, (statusCode, waiting) -> {
                    // Only a successful reply with no waiting request rebuilds the pages, and
                    // never while the activity is finishing.
                    if (statusCode == 0 && waiting == null && !isFinishing()) {
                        if (isLockOperationExecuting()) {
                            mIsNeedLazyRefreshUi = true;
                        } else {
                            refreshUi();
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether a lock or unlock is running on one of the pages.
     */
    private boolean isLockOperationExecuting() {
        // instanceof is false for null entries in the fragment list, so those are passed over.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LockFragment) {
                Fragment childFragment = ((LockFragment) fragment).mCurrentChildFragment;
                if (childFragment instanceof LockSliderFragment
                        && ((LockSliderFragment) childFragment).mIsExecuting) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the lock firmware's version file and saves the version, the binary URI and the
     * description in the device language, which LockFragment and FWUpdateActivity use.
     */
    private void fetchFirmwareVersionInfo() {
        getDuCommunicator().getFirmwareVersionJsonInfo((response, isValid) -> {
            // Without an answer the values saved last time stay.
            if (isValid && response != null) {
                try {
                    JSONArray devicesArray = response.getJSONArray("devices");
                    // Only the first entry of "devices" is read, and an empty array ends in the
                    // JSONException branch.
                    JSONObject productsJSONObject = devicesArray.getJSONObject(0);
                    String fwVersionData = productsJSONObject.getString("fwVersion");
                    String binaryUriData = productsJSONObject.getString("binaryUri");

                    String description = null;
                    JSONObject descriptionJsonObject = productsJSONObject.optJSONObject("description");
                    if (descriptionJsonObject != null) {
                        String deviceLanguage = getResources().getConfiguration().locale.getLanguage();
                        // The device language code is "ja", but the key in the file is "jp".
                        if (deviceLanguage.equals("ja")) {
                            // optString with a null default gives null when the key is absent;
                            // that null is saved as the description.
                            description = descriptionJsonObject.optString("jp", null);
                        } else {
                            description = descriptionJsonObject.optString("en", null);
                        }
                    }

                    AppUtil.saveFWVersionDU(getApplicationContext(), fwVersionData);
                    AppUtil.saveFWVersionBinaryUri(getApplicationContext(), binaryUriData);
                    AppUtil.saveFWVersionDescription(getApplicationContext(), description);

                    // Pages already shown read the saved values when they were made, so their
                    // message bar is checked again with the new ones.
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        // Pages without a view are skipped; they read the saved values when their
                        // view is made.
                        if (fragment instanceof LockFragment && fragment.isAdded() && fragment.getView() != null) {
                            ((LockFragment) fragment).showAlertMessageBar();
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.d("getFirmwareVersionJsonInfo JSONException: " + e);
                }
            }
        });
    }

    /**
     * One LockFragment per lock; with no lock, one LockRegisterFragment.
     */
    static class LockPagerAdapter extends FragmentStatePagerAdapter {
        private final List<UUID> mSmartLockIDs;

        LockPagerAdapter(FragmentManager fm, List<UUID> smartLockIDs) {
            super(fm);
            mSmartLockIDs = smartLockIDs;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // An empty list gives exactly one page, the registration page, as getCount reports.
            if (mSmartLockIDs.isEmpty()) {
                fragment = LockRegisterFragment.newInstance();
            } else {
                fragment = LockFragment.newInstance(mSmartLockIDs.get(position));
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mSmartLockIDs.isEmpty() ? 1 : mSmartLockIDs.size();
        }

        /**
         * SmartLockID of the page, or null for the registration page.
         */
        UUID getSmartLockID(int position) {
            if (position >= 0 && position < mSmartLockIDs.size()) {
                return mSmartLockIDs.get(position);
            }
            return null;
        }
    }
}
