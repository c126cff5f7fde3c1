/*
 * Lists every smart lock with the e-key groups attached to it, as one inflated card per lock
 * stacked in a scrolling layout. Loader 0 reads the locks. For each lock row it records a LockInfo
 * and starts loader n+1, which queries that lock's key groups, so the loader id minus one indexes
 * mLockInfos. When a key-group cursor arrives, the lock's card is built or rebuilt in place, its
 * list is sized to full height, and the cursor goes to a KeyListAdapter. The host activity must be
 * an AccountActivity, because onAttach casts to it.
 */
package me.quavovio.smartlock.activity.account;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.adapter.KeyListAdapter;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;

public class AccountLockAndKeyFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    DuCommunicator mDuComm;

    AccountActivity mActivity;
    LinearLayout mBaseLayout;
    ArrayList<LockInfo> mLockInfos = new ArrayList<LockInfo>();
    /**
     * Set once the lock list has been read. Later deliveries of the lock cursor are ignored, and
     * mLockInfos is never rebuilt.
     */
    boolean mIsLoadSmartLock = false;

    /**
     * Per-lock state: the lock's id, name and image from loader 0, the adapter for its key groups,
     * and the card currently shown in mBaseLayout, which lets a reload replace that card at the
     * same position.
     */
    class LockInfo {
        String smartLockId;
        String name;
        byte[] imageData;
        KeyListAdapter adapter;
        LinearLayout lockAndKeysLayout;
    }

    public static AccountLockAndKeyFragment newInstance() {
        AccountLockAndKeyFragment fragment = new AccountLockAndKeyFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (AccountActivity) activity;
        mDuComm = ((SmartLockApp) activity.getApplication()).getDuCommunicator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is a ScrollView holding the LinearLayout that receives one card per lock.
        View rootView = inflater.inflate(R.layout.fragment_a5_lock_and_key, container, false);
        mBaseLayout = (LinearLayout) ((ScrollView) rootView).findViewById(R.id.layout_a5_lock);

        // Because the loaders start here, each new view hierarchy gets the cached results
        // delivered again.
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    CursorLoader createSmartLockCursorLoader() {
        String[] projection = new String[] {
                "SmartLockID",
                "LockName",
                "LockImageData"};

        return new CursorLoader(getActivity(), SmartLockContract.SmartLocks.CONTENT_URI, projection, null, null, null);
    }

    void fetchSmartLock(Cursor cursor) {
        if (mIsLoadSmartLock) {
            return;
        }

        mIsLoadSmartLock = true;

        if (cursor.moveToFirst()) {
            // Index cnt gives both the LockInfo position and the loader id cnt + 1. For example,
            // three locks start loaders 1, 2 and 3 for mLockInfos entries 0, 1 and 2.
            for (int cnt = 0; cnt < cursor.getCount(); cnt++) {

                LockInfo lockInfo = new LockInfo();
                // Columns are read by position, matching the projection order SmartLockID,
                // LockName, LockImageData.
                lockInfo.smartLockId = cursor.getString(0);
                lockInfo.name = cursor.getString(1);
                lockInfo.imageData = cursor.getBlob(2);
                // Placeholder adapter so that onLoaderReset and onRefresh find one before the key
                // groups arrive; fetchEKeyGroup replaces it.
                lockInfo.adapter = new KeyListAdapter(getActivity());

                mLockInfos.add(lockInfo);

                // one e-key group loader per lock, id offset by 1 from the lock loader
                getLoaderManager().initLoader(cnt + 1, null, this);

                cursor.moveToNext();
            }
        }
    }

    CursorLoader createEKeyGroupCursorLoader(int id) {
        String[] projection = new String[] {
                "_id",
                "EKeyGroupID",
                "EKeyGroupName",
                "OwnerAccountName",
                "TermOfValidity",
                "EKeyGroupType",
                "EKeyGroupStatus"};

        // Excludes groups whose EKeyGroupStatus is -1 and keeps one row per EKeyGroupGroupingKey,
        // ordered by EKeyGroupType. The GROUP BY and ORDER BY clauses travel inside the selection
        // text, while the sortOrder argument is null.
        String selection =
                "SmartLockID = ? AND " +
                "EKeyGroupStatus <> ?  " +
                "GROUP BY EKeyGroupGroupingKey " +
                "ORDER BY EKeyGroupType";

        String[] selectionArgs = new String[] {
                mLockInfos.get(id - 1).smartLockId,
                Integer.toString(-1)};

        return new CursorLoader(getActivity(), SmartLockContract.EKeyGroups.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    void fetchEKeyGroup(Cursor cursor, int id) {
        LockInfo lockInfo = mLockInfos.get(id - 1);

        // A fresh card is inflated on every delivery, with a new adapter wrapping the cursor.
        LinearLayout lockAndKeysLayout = (LinearLayout) View.inflate(getActivity(), R.layout.layout_a5_lock_and_key, null);
        TextView lockName = (TextView) lockAndKeysLayout.findViewById(R.id.text_lock_name_a5_lock);
        ImageView lockImage = (ImageView) lockAndKeysLayout.findViewById(R.id.image_lock_picture_a5_lock);
        ListView keysList = (ListView) lockAndKeysLayout.findViewById(R.id.listview_a5_lock_and_key);

        lockInfo.adapter = new KeyListAdapter(getActivity());
        lockInfo.adapter.swapCursor(cursor);

        if (lockInfo.name != null) {
            lockName.setText(lockInfo.name);
        }

        if (lockInfo.imageData != null) {
            lockImage.setImageBitmap(BitmapFactory.decodeByteArray(lockInfo.imageData, 0, lockInfo.imageData.length));
        } else {
            lockImage.setImageResource(R.drawable.ghost_lock);
        }
        keysList.setAdapter(lockInfo.adapter);

        // If this lock's previous card is still in the layout, the new card takes its index, which
        // keeps the cards in lock order. Otherwise, on a first load or in a new view hierarchy,
        // the card is appended.
        int index = mBaseLayout.indexOfChild(lockInfo.lockAndKeysLayout);
        if (index != -1) {
            mBaseLayout.removeViewAt(index);
            mBaseLayout.addView(lockAndKeysLayout, index);
        } else {
            mBaseLayout.addView(lockAndKeysLayout);
        }

        lockInfo.lockAndKeysLayout = lockAndKeysLayout;

        // size the list to its full content height since it sits inside a ScrollView
        int totalHeight = keysList.getPaddingTop() + keysList.getPaddingBottom();
        // Each row is measured with no constraint. For example, padding of 8 + 8, three rows of 48
        // and a divider of 1 give 16 + 144 + 2 = 162. With no rows, count - 1 is -1, so one
        // divider height is subtracted from the padding.
        for(int position = 0; position < lockInfo.adapter.getCount(); position++) {
            View listItem = lockInfo.adapter.getView(position, null, keysList);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = keysList.getLayoutParams();
        params.height = totalHeight + (keysList.getDividerHeight() * (lockInfo.adapter.getCount() - 1));
        keysList.setLayoutParams(params);
        ImageView link = (ImageView) lockAndKeysLayout.findViewById(R.id.image_link_a5_lock);
        link.setVisibility(View.INVISIBLE);
        lockAndKeysLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.common_bg_color));
        keysList.setBackgroundColor(mActivity.getResources().getColor(R.color.common_bg_color));
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        switch (id) {
            case 0: {
                loader = createSmartLockCursorLoader();
                break;
            }
            default:
                loader = createEKeyGroupCursorLoader(id);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                fetchSmartLock(data);
                break;
            default:
                fetchEKeyGroup(data, loader.getId());
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        for (LockInfo items : mLockInfos) {
            items.adapter.swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        if (mLockInfos != null) {
            for (LockInfo items : mLockInfos) {
                if (items.adapter != null) {
                    items.adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
