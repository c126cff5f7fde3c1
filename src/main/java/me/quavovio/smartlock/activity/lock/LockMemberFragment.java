/*
 * Shows who holds keys for one lock in two lists, the owner and the other members, both read from
 * EKeyGroupMembers. Loader 0 feeds the member list and loader 1 the owner list; onCreateLoader,
 * onLoadFinished and onLoaderReset each dispatch by ID to a matching create, finished or reset
 * method. The lock ID from the fragment arguments filters both queries, and a key counts only when
 * EKeyStatus is 1.
 */
package me.quavovio.smartlock.activity.lock;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.adapter.MemberListAdapter;
import me.quavovio.smartlock.provider.SmartLockContract;

public class LockMemberFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    MemberListAdapter mAdapterOwner;
    MemberListAdapter mAdapterMember;
    ListView mListViewOwner;
    ListView mListViewMember;
    /**
     * Must be set through newInstance, because both query builders call toString on it.
     */
    UUID mSmartLockID;

    public static LockMemberFragment newInstance(UUID smartLockID) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SMARTLOCK_ID, smartLockID);
        LockMemberFragment fragment = new LockMemberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mSmartLockID = (UUID) args.getSerializable(EXTRA_SMARTLOCK_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_a2_member, container, false);

        mAdapterOwner = new MemberListAdapter(getActivity());
        mListViewOwner = (ListView) rootView.findViewById(R.id.listview_a2_owner);
        mListViewOwner.setAdapter(mAdapterOwner);

        mAdapterMember = new MemberListAdapter(getActivity());
        mListViewMember = (ListView) rootView.findViewById(R.id.listview_a2_member);
        mListViewMember.setAdapter(mAdapterMember);

        // IDs 0 and 1 must keep the same meaning in all three dispatch switches: 0 is members, 1
        // is owner.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);

        return rootView;
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
        switch (id) {
            case 0:
                cursorLoader = createMemberLoader();
                break;
            case 1:
                cursorLoader = createOwnerLoader();
                break;
            default:
                cursorLoader = null;
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                loadMemberFinished(data);
                break;
            case 1:
                loadOwnerFinished(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 0:
                loaderMemberReset();
                break;
            case 1:
                loaderOwnerReset();
                break;
        }
    }

    public CursorLoader createMemberLoader() {
        String projection[] = new String[] {
                "_id",
                "GuestAccountName",
                "GuestAccountImageData",
                "EKeyStatus",
                "RequestDate",
                "EKeyDBID",
                "GuestAccountID"};

        // Rows where the guest is not the owner, grouped so each guest appears once even if they
        // hold keys in several groups.
        String selection =
                "SmartLockID = ? AND " +
                "GuestAccountID != OwnerAccountID AND " +
                "EKeyStatus = ? " +
                "GROUP BY GuestAccountID";

        // The second argument fills the EKeyStatus placeholder with 1.
        String[] selectionArgs = new String[] {
                mSmartLockID.toString(),
                Integer.toString(1)};

        return new CursorLoader(
                getActivity(),
                SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
    }

    public void loadMemberFinished(Cursor data) {
        // Old cursors are left to the loader to close; swapCursor only exchanges them.
        mAdapterMember.swapCursor(data);
    }

    public void loaderMemberReset() {
        mAdapterMember.swapCursor(null);
    }

    public CursorLoader createOwnerLoader() {
        // The same columns as the member query, since both lists use MemberListAdapter.
        String projection[] = new String[] {
                "_id",
                "GuestAccountName",
                "GuestAccountImageData",
                "EKeyStatus",
                "RequestDate",
                "EKeyDBID",
                "GuestAccountID"};

        // A row whose guest equals its owner stands for the owner's own key; grouping by
        // OwnerAccountID leaves one row per owner.
        String selection =
                "SmartLockID = ? AND " +
                "GuestAccountID = OwnerAccountID AND " +
                "EKeyStatus = ? " +
                "GROUP BY OwnerAccountID";

        String[] selectionArgs = new String[] {
                mSmartLockID.toString(),
                Integer.toString(1)};

        return new CursorLoader(
                getActivity(),
                SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
    }

    public void loadOwnerFinished(Cursor data) {
        // The owner list gets the cursor from loader 1, never from loader 0.
        mAdapterOwner.swapCursor(data);
    }

    public void loaderOwnerReset() {
        // Clearing the cursor on reset stops the owner list from using a cursor the loader is
        // about to close.
        mAdapterOwner.swapCursor(null);
    }
}
