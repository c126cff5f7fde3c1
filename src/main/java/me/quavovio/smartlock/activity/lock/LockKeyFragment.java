/*
 * Shows the shared keys of one smart lock as a list read from the EKeyGroups content provider, and
 * opens screens to invite a new key or edit a tapped one. The lock ID comes in through the
 * fragment arguments that newInstance builds, is read in onCreate, and is then used both in the
 * loader's query and as an extra for every launched activity. The loader starts in onCreateView,
 * and its cursor is handed to the adapter when loading finishes and taken away on reset.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.adapter.KeyListAdapter;
import me.quavovio.smartlock.provider.SmartLockContract;

public class LockKeyFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Serves as both the argument bundle key and the intent extra key, and has the same value as
     * the lock ID keys of the other lock fragments.
     */
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    KeyListAdapter mAdapter;
    ListView mListView;
    /**
     * Stays null when the fragment is built without arguments, yet onCreateLoader calls toString
     * on it, so the fragment must be created through newInstance.
     */
    UUID mSmartLockID;

    public static LockKeyFragment newInstance(UUID smartLockID) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SMARTLOCK_ID, smartLockID);
        LockKeyFragment fragment = new LockKeyFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_a2_key, container, false);

        Button btn = (Button) rootView.findViewById(R.id.button_invite);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateSharedKeyActivity.class);
                // The UUID is passed as a Serializable extra under the same key, so the launched
                // activity reads it back with getSerializableExtra.
                intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
                startActivity(intent);
            }
        });

        mAdapter = new KeyListAdapter(getActivity());
        mListView = (ListView) rootView.findViewById(R.id.listview_a2_key);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter returning its cursor, moved to the tapped row, as
                // the item.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                // Column indexes follow the projection order in onCreateLoader: 1 is EKeyGroupID
                // and 5 is EKeyGroupType, so reordering the projection shifts both reads.
                String eKeyGroupID = cursor.getString(1);
                String eKeyType = cursor.getString(5);

                Intent intent = new Intent(getActivity(), EditSharedKeyActivity.class);
                intent.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
                intent.putExtra("me.quavovio.smartlock.intent.extra.ekey_group_id", eKeyGroupID);
                intent.putExtra("me.quavovio.smartlock.intent.extra.ekey_type", eKeyType);
                startActivity(intent);
            }
        });

        // Loader ID 0 is the only loader here; initLoader reuses an existing loader with that ID
        // when the view is rebuilt instead of querying again.
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        String projection[] = new String[] {
                "_id",
                "EKeyGroupID",
                "EKeyGroupName",
                "OwnerAccountName",
                "TermOfValidity",
                "EKeyGroupType",
                "EKeyGroupStatus"};

        // GROUP BY and ORDER BY ride inside the selection text, so the query yields one row per
        // EKeyGroupGroupingKey ordered by type, and sortOrder is passed as null.
        String selection =
                "SmartLockID = ? AND " +
                "EKeyGroupStatus <> ?  GROUP BY " +
                "EKeyGroupGroupingKey ORDER BY EKeyGroupType";

        // The second argument fills the <> placeholder, so groups whose status is -1 are left out.
        String[] selectionArgs = new String[] {
                mSmartLockID.toString(),
                Integer.toString(-1)};

        return new CursorLoader(
                getActivity(),
                SmartLockContract.EKeyGroups.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
