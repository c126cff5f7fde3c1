package me.quavovio.smartlock.activity.lock.setting;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.adapter.SmartLockListAdapterA9;
import me.quavovio.smartlock.adapter.item.SmartLockListItemA9;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.provider.SmartLockContract;

/**
 * Picks the twin of a lock: the lock that is locked and unlocked together with it. The list holds
 * the other locks of this phone, and the one already paired with this lock carries the check mark.
 * A pair is always stored on both rows; picking another lock first takes both locks out of the
 * pairs they were in, and picking the checked lock again only undoes the pair.
 */
public class PairLockActivity extends AbstractBaseActivity {
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    private Toolbar mToolbar;
    private ListView mListView;
    private SmartLockListAdapterA9 mAdapter;

    private UUID mSmartLockID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_lock);

        Intent intent = getIntent();
        if (intent != null) {
            mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
        }
        // The list, the check mark and every update depend on this lock's ID, so without one the
        // screen closes.
        if (mSmartLockID == null) {
            finish();
            return;
        }

        mToolbar = (Toolbar) findViewById(R.id.pair_lock_toolbar);
        mListView = (ListView) findViewById(R.id.pair_lock_listview);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The adapter marks the row whose pairing ID is this lock, so this lock is its base.
        mAdapter = new SmartLockListAdapterA9(this, R.layout.smartlock_listitem, mSmartLockID);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(R.id.pair_lock_empty_textview));
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            SmartLockListItemA9 item = mAdapter.getItem(position);
            if (item != null) {
                pairSmartLock(item);
            }
        });

        // Loaded once, in onCreate. Picking a lock finishes the screen, so the list never needs
        // reloading.
        fetchSmartLocks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Lists every other lock that can be operated over BLE: a row needs its Bluetooth address
     * (LockSliderFragment and ReturnHomeCheckService open the twin by it) and its serial ID (the
     * row shows it).
     */
    private void fetchSmartLocks() {
        // Emptied first so a reload never lists a lock twice.
        mAdapter.clear();

        final String[] projection = new String[5];
        projection[0] = "SmartLockID";
        projection[1] = "LockName";
        projection[2] = "BluetoothAddress";
        projection[3] = "SerialID";
        projection[4] = "PairingSmartLockID";
        // This lock is left out, so it can never be picked as its own twin.
        String where = "SmartLockID <> ? AND BluetoothAddress IS NOT NULL AND SerialID IS NOT NULL";
        String[] whereArgs = new String[1];
        whereArgs[0] = mSmartLockID.toString();
        Cursor c = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, where, whereArgs, "LockName ASC");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        // UUID.fromString throws on a malformed ID, so every stored SmartLockID
                        // must be a valid UUID string.
                        UUID smartLockID = UUID.fromString(c.getString(0));
                        String lockName = c.getString(1);
                        String bluetoothAddress = c.getString(2);
                        byte[] serialID = c.getBlob(3);
                        String pairingSmartLockID = c.getString(4);

                        SmartLock smartLock = new SmartLock(bluetoothAddress, 0, lockName, smartLockID, serialID);
                        // A null PairingSmartLockID stays null and marks an unpaired lock.
                        mAdapter.add(new SmartLockListItemA9(smartLock, R.drawable.ghost_lock,
                                pairingSmartLockID == null ? null : UUID.fromString(pairingSmartLockID)));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }

    private void pairSmartLock(SmartLockListItemA9 item) {
        UUID pickedSmartLockID = item.getSmartLockID();
        UUID pickedPairingSmartLockID = item.getPairingSmartLockID();

        // An unpaired lock has a null pairing ID. equals(null) is false, so an unpaired lock goes
        // to the else branch.
        if (mSmartLockID.equals(pickedPairingSmartLockID)) {
            // The checked lock was picked again: the two locks are no longer twins.
            clearPairingSmartLockID(mSmartLockID, pickedSmartLockID);
        } else {
            // A lock has one twin at most, so both locks leave the pairs they were in first.
            UUID currentPairingSmartLockID = getPairingSmartLockID(mSmartLockID);
            if (currentPairingSmartLockID != null) {
                clearPairingSmartLockID(mSmartLockID, currentPairingSmartLockID);
            }
            if (pickedPairingSmartLockID != null) {
                clearPairingSmartLockID(pickedSmartLockID, pickedPairingSmartLockID);
            }
            // Both rows are written so each lock names the other, matching the rule
            // clearPairingSmartLockID relies on.
            updatePairingSmartLockID(mSmartLockID, pickedSmartLockID);
            updatePairingSmartLockID(pickedSmartLockID, mSmartLockID);
        }

        // SettingLockActivity reads this lock's PairingSmartLockID again on RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void updatePairingSmartLockID(UUID smartLockID, UUID pairingSmartLockID) {
        ContentValues values = new ContentValues();
        // Stored as a string and read back with UUID.fromString in fetchSmartLocks and
        // getPairingSmartLockID.
        values.put("PairingSmartLockID", pairingSmartLockID.toString());
        String where = "SmartLockID = ?";
        String[] whereArgs = {smartLockID.toString()};
        getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Un-pairs both locks in one update, the way OwnerRegistrationDeleteActivity does.
     */
    private void clearPairingSmartLockID(UUID smartLockID, UUID pairingSmartLockID) {
        ContentValues values = new ContentValues();
        // The cast picks the put(String, String) overload. A bare null would match several put
        // overloads and not compile.
        values.put("PairingSmartLockID", (String) null);
        String where = "SmartLockID = ? or SmartLockID = ?";
        String[] whereArgs = {smartLockID.toString(), pairingSmartLockID.toString()};
        getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Returns null when the lock has no row or no twin.
     */
    private UUID getPairingSmartLockID(UUID smartLockID) {
        UUID pairingSmartLockID = null;
        String[] projection = {"PairingSmartLockID"};
        String where = "SmartLockID = ?";
        String[] whereArgs = {smartLockID.toString()};
        Cursor c = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, where, whereArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String id = c.getString(0);
                    if (id != null) {
                        pairingSmartLockID = UUID.fromString(id);
                    }
                }
            } finally {
                c.close();
            }
        }
        return pairingSmartLockID;
    }
}
