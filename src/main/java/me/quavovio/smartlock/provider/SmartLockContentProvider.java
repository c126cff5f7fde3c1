/*
 * Exposes the app's SQLite database to other components through content URIs, mapping each URI to
 * a table, a read-only view or a list of joined tables. A static UriMatcher turns each incoming
 * URI into an integer code. The public insert, query, update and delete methods switch on that
 * code and pass a table name to private helpers of the same name, which do the database work and
 * signal observers through the ContentResolver. The SQLiteOpenHelper built in onCreate owns the
 * schema: it creates the version-8 layout on a fresh install and brings older files up to date
 * step by step. Collection URIs take caller-supplied WHERE clauses, item URIs select by the
 * numeric _id at the end of the path, and the Join URI cross-joins whitelisted tables named in its
 * last segment.
 */
package me.quavovio.smartlock.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * SmartLockの各種DBにアクセスするためのインターフェースを定義するContentProvider。
 */
public class SmartLockContentProvider extends ContentProvider {
    /**
     * Maps incoming URIs to the integer codes below. It is built once in the static initializer
     * and shared by all provider instances, and its match result drives the switch in getType,
     * insert, query, update and delete.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Codes are grouped by tens per table: the collection URI takes the multiple of ten and the
     * single-row URI adds one, so devices is 10 and devices/5 is 11. Code 0 belongs to accounts
     * and must not be confused with UriMatcher.NO_MATCH, which is -1.
     */
    private static final int URI_ACCOUNTS = 0;
    private static final int URI_ACCOUNTS_ID = 1;
    private static final int URI_DEVICES = 10;
    private static final int URI_DEVICES_ID = 11;
    private static final int URI_SMARTLOCKS = 20;
    private static final int URI_SMARTLOCKS_ID = 21;
    private static final int URI_SMARTLOCK_OWNERS = 30;
    private static final int URI_SMARTLOCK_OWNERS_ID = 31;
    private static final int URI_EKEYS = 40;
    private static final int URI_EKEYS_ID = 41;
    private static final int URI_EKEY_GROUPS = 50;
    private static final int URI_EKEY_GROUPS_ID = 51;
    private static final int URI_EKEY_GROUP_MEMBERS = 60;
    private static final int URI_EKEY_GROUP_MEMBERS_ID = 61;
    private static final int URI_LOGS = 70;
    private static final int URI_LOGS_ID = 71;
    private static final int URI_SMARTLOCK_LOGS = 80;
    private static final int URI_SMARTLOCK_LOGS_ID = 81;
    /**
     * Code for the Join URI. It sits outside the tens grouping used by the per-table codes.
     */
    private static final int URI_JOIN = 999;
    /**
     * SmartEntry and Bridge continue the tens grouping at 100 and 110.
     */
    private static final int URI_SMARTENTRY = 100;
    private static final int URI_SMARTENTRY_ID = 101;
    private static final int URI_BRIDGE = 110;
    private static final int URI_BRIDGE_ID = 111;

    /**
     * Schema versions checked by onUpgrade. DB_VERSION8 is the version handed to the helper, so a
     * schema change means raising that target together with adding a matching upgrade block and
     * the same change in the helper's onCreate.
     */
    private static final int DB_VERSION1 = 1;
    private static final int DB_VERSION2 = 2;
    private static final int DB_VERSION3 = 3;
    private static final int DB_VERSION4 = 4;
    private static final int DB_VERSION5 = 5;
    private static final int DB_VERSION6 = 6;
    private static final int DB_VERSION7 = 7;
    private static final int DB_VERSION8 = 8;

    /**
     * Join URIで結合可能なテーブルおよびビュー
     */
    private static final Set<String> JOINABLE_TABLES = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Whitelist checked by join(). The set compares names case-insensitively, so 'smartlocks'
        // and 'SMARTLOCKS' both pass, and the three views can be joined like tables. A name absent
        // from this list makes a Join URI fail with 'unknown join table.' even if the table exists
        // in the database.
        JOINABLE_TABLES.addAll(Arrays.asList(
                "Accounts", "Devices", "SmartLocks", "SmartLockOwners", "EKeyGroups", "EKeys",
                "EKeyGroupMembers", "Logs", "SmartLockLogs", "SmartEntry", "Bridge",
                "View_SmartLockOwners", "View_EKeyGroups", "View_EKeyGroupMembers"));
    }

    static {
        // URIs that match no pattern make match() return NO_MATCH. The switches send that to their
        // default branch: getType returns null, and the other methods throw.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each table gets two patterns under the same authority: the bare name for the whole
        // table, and name/# for one row. In UriMatcher, '#' matches only a numeric segment, so
        // accounts/42 yields URI_ACCOUNTS_ID while accounts/abc matches nothing.
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "accounts", URI_ACCOUNTS);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "accounts/#", URI_ACCOUNTS_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "devices", URI_DEVICES);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "devices/#", URI_DEVICES_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "smartlocks", URI_SMARTLOCKS);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "smartlocks/#", URI_SMARTLOCKS_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "smartlockowners", URI_SMARTLOCK_OWNERS);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "smartlockowners/#", URI_SMARTLOCK_OWNERS_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "ekeys", URI_EKEYS);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "ekeys/#", URI_EKEYS_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "ekeygroups", URI_EKEY_GROUPS);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "ekeygroups/#", URI_EKEY_GROUPS_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "ekeygroupmembers", URI_EKEY_GROUP_MEMBERS);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "ekeygroupmembers/#", URI_EKEY_GROUP_MEMBERS_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "logs", URI_LOGS);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "logs/#", URI_LOGS_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "smartlocklogs", URI_SMARTLOCK_LOGS);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "smartlocklogs/#", URI_SMARTLOCK_LOGS_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "smartentry", URI_SMARTENTRY);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "smartentry/#", URI_SMARTENTRY_ID);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "bridge", URI_BRIDGE);
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "bridge/#", URI_BRIDGE_ID);

        // '*' accepts any text in one segment, so the table list of a Join URI is checked later in
        // join(), not here. Path text is compared as written, so the segment must be spelled
        // 'Join' with a capital J, unlike the lowercase table paths.
        sUriMatcher.addURI("me.quavovio.smartlock.providers.smartlock", "Join/*", URI_JOIN);
    }

    /**
     * SQLite Databaseを制御するSQLiteOpenHelper
     */
    private SQLiteOpenHelper mSQLiteOpenHelper;

    /**
     * ContentProviderが初期化されたときに呼び出される
     *
     * @return 常にtrueを返す
     */
    @Override
    public boolean onCreate() {
        // The helper only records the file name and target version here. SQLite opens the file
        // lazily on the first getReadableDatabase or getWritableDatabase call in one of the
        // private helpers, and that first call runs onCreate or onUpgrade below. As a result, this
        // method returns true even if a later open fails.
        mSQLiteOpenHelper = new SQLiteOpenHelper(getContext(), "smartlock.db", null, DB_VERSION8) {
            // Runs only on a fresh database and builds the full version-8 schema in one pass.
            // Every column that onUpgrade adds must also appear here, so that new and upgraded
            // files end up with the same tables and views.
            @Override
            public void onCreate(SQLiteDatabase db) {
                // テーブル作成
                db.execSQL("CREATE TABLE Accounts(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "AccountID TEXT NOT NULL UNIQUE COLLATE NOCASE, " +
                           "AccountName TEXT NOT NULL, " +
                           "EmailAddress TEXT, " +
                           "AccountImageURL TEXT, " +
                           "FacebookName TEXT, " +
                           "FacebookLink TEXT, " +
                           "MailPublishing INTEGER NOT NULL DEFAULT 0, " +
                           "FacebookPublishing INTEGER NOT NULL DEFAULT 0, " +
                           "AccountImageData BLOB)");
                // Accounts, created just above, keys rows by a unique, case-insensitive AccountID,
                // so inserting 'abc' after 'ABC' is a conflict. Devices likewise has a unique
                // DeviceID but a non-unique AccountID, so one account can own several devices. The
                // views join these tables on the text IDs, not on _id.
                db.execSQL("CREATE TABLE Devices(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "DeviceID TEXT NOT NULL UNIQUE COLLATE NOCASE, " +
                           "AccountID TEXT NOT NULL COLLATE NOCASE, " +
                           "DeviceName TEXT, " +
                           "RSAPublicKey BLOB, " +
                           "MQPublicKey BLOB, " +
                           "OAEPPublicKey BLOB)");
                // SmartLockID is the only unique column besides _id, so it decides which row a
                // CONFLICT_REPLACE insert overwrites. Columns declared NOT NULL with a DEFAULT may
                // be left out of an insert's ContentValues, but LockName has no default and must
                // be supplied.
                db.execSQL("CREATE TABLE SmartLocks(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "SmartLockID TEXT NOT NULL UNIQUE COLLATE NOCASE, " +
                           "LockName TEXT NOT NULL, " +
                           "ModelNumber TEXT, " +
                           "FirmwareRevision TEXT, " +
                           "LockImageURL TEXT, " +
                           "Location TEXT, " +
                           "Battery INTEGER NOT NULL DEFAULT 0, " +
                           "AutoLockTime INTEGER NOT NULL DEFAULT 0, " +
                           "AutoLockBuzzer INTEGER NOT NULL DEFAULT 0, " +
                           "OwnerSecret BLOB, " +
                           "BatteryCheckDate INTEGER DEFAULT 0, " +
                           "PairingSmartLockID TEXT, " +
                           "volume INTEGER NOT NULL DEFAULT 0, " +
                           "IsAlreadySend INTEGER NOT NULL DEFAULT 1, " +
                           "BluetoothAddress TEXT, " +
                           "SerialID BLOB, " +
                           "LockImageData BLOB, " +
                           "BatteryStatusShowDate INTEGER DEFAULT 0, " +
                           "BatterySideB INTEGER NOT NULL DEFAULT 0, " +
                           "RemoteControl INTEGER NOT NULL DEFAULT -1)");
                // One row per lock-owner pair. The composite UNIQUE constraint, together with
                // CONFLICT_IGNORE in insert(), turns a repeated pair into a no-op rather than a
                // replacement.
                db.execSQL("CREATE TABLE SmartLockOwners(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "SmartLockID TEXT NOT NULL COLLATE NOCASE, " +
                           "OwnerAccountID TEXT NOT NULL COLLATE NOCASE, " +
                           "UNIQUE(SmartLockID, OwnerAccountID))");
                // Every column except Description and RequestStatus is NOT NULL without a default,
                // so an insert must supply all of them. Only RequestStatus falls back to 0.
                db.execSQL("CREATE TABLE EKeyGroups(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "EKeyGroupID TEXT NOT NULL UNIQUE COLLATE NOCASE, " +
                           "SmartLockID TEXT NOT NULL COLLATE NOCASE, " +
                           "OwnerAccountID TEXT NOT NULL COLLATE NOCASE, " +
                           "EKeyGroupName TEXT NOT NULL, " +
                           "Description TEXT, " +
                           "TermOfValidity BLOB NOT NULL, " +
                           "GuestLockNotification INTEGER NOT NULL, " +
                           "OfflinePermission INTEGER NOT NULL, " +
                           "AutoApproval INTEGER NOT NULL, " +
                           "UrlCode TEXT NOT NULL, " +
                           "EKeyGroupStatus INTEGER NOT NULL, " +
                           "EKeyGroupType INTEGER NOT NULL, " +
                           "RequestStatus INTEGER NOT NULL DEFAULT 0)");
                // EKeyID is unique. SmartLockID, OwnerDeviceID and GuestDeviceID are required but
                // not unique, so one lock or device can appear in many key rows.
                db.execSQL("CREATE TABLE EKeys(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "EKeyID TEXT NOT NULL UNIQUE COLLATE NOCASE, " +
                           "SmartLockID TEXT NOT NULL COLLATE NOCASE, " +
                           "OwnerDeviceID TEXT NOT NULL COLLATE NOCASE, " +
                           "GuestDeviceID TEXT NOT NULL COLLATE NOCASE, " +
                           "EKeyData BLOB, " +
                           "GuestSecret BLOB)");
                // Uniqueness sits on EKeyDBID, not on the group-device pair, so the same guest
                // device can appear in a group more than once under different EKeyDBID values.
                // EKeyID may be null here.
                db.execSQL("CREATE TABLE EKeyGroupMembers(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "EKeyDBID TEXT NOT NULL UNIQUE COLLATE NOCASE, " +
                           "EKeyGroupID TEXT NOT NULL COLLATE NOCASE, " +
                           "GuestDeviceID TEXT NOT NULL COLLATE NOCASE, " +
                           "EKeyStatus INTEGER NOT NULL, " +
                           "RequestDate INTEGER, " +
                           "LockDate INTEGER, " +
                           "UnlockDate INTEGER, " +
                           "EKeyID TEXT COLLATE NOCASE)");
                // Logs has no unique column besides _id, so CONFLICT_REPLACE in insert() replaces
                // a row only when the caller supplies an existing _id. Only MessageID and LogDate
                // are required.
                db.execSQL("CREATE TABLE Logs(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "LogID TEXT, " +
                           "MessageID INTEGER NOT NULL, " +
                           "LogDate INTEGER NOT NULL, " +
                           "CheckedDate INTEGER, " +
                           "SourceAccountID TEXT COLLATE NOCASE, " +
                           "SourceAccountName TEXT, " +
                           "SourceAccountImageURL TEXT, " +
                           "LockID TEXT COLLATE NOCASE, " +
                           "LockName TEXT, " +
                           "LockImageURL TEXT, " +
                           "EKeyGroupID TEXT COLLATE NOCASE, " +
                           "EKeyGroupName TEXT, " +
                           "DeviceID TEXT COLLATE NOCASE, " +
                           "DeviceAccountID TEXT COLLATE NOCASE, " +
                           "DeviceAccountName TEXT, " +
                           "MessageParameter TEXT," +
                           "SmartLockLogID INTEGER)");
                // Rows are unique per (SmartLockID, SmartLockLogID). Combined with CONFLICT_IGNORE
                // in insert(), the first copy of an entry is kept, and later inserts of the same
                // pair yield a null Uri.
                db.execSQL("CREATE TABLE SmartLockLogs(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "SmartLockID TEXT NOT NULL COLLATE NOCASE, " +
                           "SmartLockLogID INTEGER NOT NULL, " +
                           "Type INTEGER NOT NULL, " +
                           "Param1 INTEGER NOT NULL DEFAULT 0, " +
                           "Param2 INTEGER NOT NULL DEFAULT 0, " +
                           "Param3 INTEGER NOT NULL DEFAULT 0, " +
                           "Timestamp INTEGER NOT NULL, " +
                           "UUID TEXT COLLATE NOCASE, " +
                           "LogID TEXT COLLATE NOCASE, " +
                           "UNIQUE(SmartLockID, SmartLockLogID))");
                // Read model for the smartlockowners URIs: each ownership row is widened with the
                // owner's account fields under Owner-prefixed names. Because this is an INNER
                // JOIN, an ownership whose OwnerAccountID has no Accounts row does not appear in
                // queries. It still exists, though, and update and delete reach it through the
                // base table.
                db.execSQL("CREATE VIEW View_SmartLockOwners AS" +
                           " SELECT SmartLockOwners._id AS _id," +
                           " SmartLockOwners.SmartLockID AS SmartLockID," +
                           " SmartLockOwners.OwnerAccountID AS OwnerAccountID," +
                           " Accounts.AccountName AS OwnerAccountName," +
                           " Accounts.EmailAddress AS OwnerEmailAddress," +
                           " Accounts.AccountImageURL AS OwnerAccountImageURL," +
                           " Accounts.FacebookName AS OwnerFacebookName," +
                           " Accounts.FacebookLink AS OwnerFacebookLink," +
                           " Accounts.MailPublishing AS OwnerMailPublishing," +
                           " Accounts.FacebookPublishing AS OwnerFacebookPublishing," +
                           " Accounts.AccountImageData AS OwnerAccountImageData" +
                           " FROM SmartLockOwners" +
                           " INNER JOIN Accounts ON Accounts.AccountID = SmartLockOwners.OwnerAccountID");
                // Adds EKeyGroupGroupingKey: every group of type 1 gets the key '1', while any
                // other group's key is its own EKeyGroupID. Grouping by this column therefore
                // merges all type-1 groups into one bucket and keeps the rest separate. The
                // literal '1' is compared against an INTEGER column, and SQLite applies the
                // column's numeric affinity to it, so a stored 1 matches.
                db.execSQL("CREATE VIEW View_EKeyGroups AS" +
                           " SELECT EKeyGroups._id AS _id," +
                           " EKeyGroups.EKeyGroupID AS EKeyGroupID," +
                           " EKeyGroups.SmartLockID AS SmartLockID," +
                           " EKeyGroups.OwnerAccountID AS OwnerAccountID," +
                           " EKeyGroups.EKeyGroupName AS EKeyGroupName," +
                           " EKeyGroups.Description AS Description," +
                           " EKeyGroups.TermOfValidity AS TermOfValidity," +
                           " EKeyGroups.GuestLockNotification AS GuestLockNotification," +
                           " EKeyGroups.OfflinePermission AS OfflinePermission," +
                           " EKeyGroups.AutoApproval AS AutoApproval," +
                           " EKeyGroups.UrlCode AS UrlCode," +
                           " EKeyGroups.EKeyGroupStatus AS EKeyGroupStatus," +
                           " EKeyGroups.EKeyGroupType AS EKeyGroupType," +
                           " EKeyGroups.RequestStatus AS RequestStatus," +
                           " case when EKeyGroups.EKeyGroupType ='1' then '1' else EKeyGroups.EKeyGroupID end AS EKeyGroupGroupingKey," +
                           " Accounts.AccountName AS OwnerAccountName," +
                           " Accounts.EmailAddress AS OwnerEmailAddress," +
                           " Accounts.AccountImageURL AS OwnerAccountImageURL," +
                           " Accounts.FacebookName AS OwnerFacebookName," +
                           " Accounts.FacebookLink AS OwnerFacebookLink," +
                           " Accounts.MailPublishing AS OwnerMailPublishing," +
                           " Accounts.FacebookPublishing AS OwnerFacebookPublishing," +
                           " Accounts.AccountImageData AS OwnerAccountImageData" +
                           " FROM EKeyGroups" +
                           " INNER JOIN Accounts ON Accounts.AccountID = EKeyGroups.OwnerAccountID");
                // Chains three INNER JOINs: the member to its group for SmartLockID and
                // OwnerAccountID, the member's GuestDeviceID to Devices, and that device's
                // AccountID to Accounts for the guest's profile. A member row appears only when
                // all three lookups succeed, so a member inserted before its group, device or
                // account stays out of query results.
                db.execSQL("CREATE VIEW View_EKeyGroupMembers AS" +
                           " SELECT EKeyGroupMembers._id AS _id," +
                           " EKeyGroupMembers.EKeyDBID AS EKeyDBID," +
                           " EKeyGroupMembers.EKeyGroupID AS EKeyGroupID," +
                           " EKeyGroupMembers.GuestDeviceID AS GuestDeviceID," +
                           " EKeyGroupMembers.EKeyStatus AS EKeyStatus," +
                           " EKeyGroupMembers.RequestDate AS RequestDate," +
                           " EKeyGroupMembers.LockDate AS LockDate," +
                           " EKeyGroupMembers.UnlockDate AS UnlockDate," +
                           " EKeyGroupMembers.EKeyID AS EKeyID," +
                           " EKeyGroups.SmartLockID AS SmartLockID," +
                           " EKeyGroups.OwnerAccountID AS OwnerAccountID," +
                           " Devices.AccountID AS GuestAccountID," +
                           " Devices.DeviceName AS GuestDeviceName," +
                           " Devices.RSAPublicKey AS GuestRSAPublicKey," +
                           " Devices.MQPublicKey AS GuestMQPublicKey," +
                           " Devices.OAEPPublicKey AS GuestOAEPPublicKey," +
                           " Accounts.AccountName AS GuestAccountName," +
                           " Accounts.EmailAddress AS GuestEmailAddress," +
                           " Accounts.AccountImageURL AS GuestAccountImageURL," +
                           " Accounts.FacebookName AS GuestFacebookName," +
                           " Accounts.FacebookLink AS GuestFacebookLink," +
                           " Accounts.MailPublishing AS GuestMailPublishing," +
                           " Accounts.FacebookPublishing AS GuestFacebookPublishing," +
                           " Accounts.AccountImageData AS GuestAccountImageData" +
                           " FROM EKeyGroupMembers" +
                           " INNER JOIN EKeyGroups ON EKeyGroups.EKeyGroupID = EKeyGroupMembers.EKeyGroupID" +
                           " INNER JOIN Devices ON Devices.DeviceID = EKeyGroupMembers.GuestDeviceID" +
                           " INNER JOIN Accounts ON Accounts.AccountID = Devices.AccountID");
                // Fresh-install shape of SmartEntry. It already includes IsNeedToOpenPairingLock,
                // BeaconEnabled and BeaconUuid, which upgraded files gain in the version 5 and 6
                // steps. No column besides _id is unique.
                db.execSQL("create table SmartEntry (" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           "SmartLockID TEXT NOT NULL COLLATE NOCASE," +
                           "Enabled INTEGER NOT NULL DEFAULT 0," +
                           "Latitude TEXT," +
                           "Longitude TEXT," +
                           "Status INTEGER," +
                           "IsNeedToOpenPairingLock INTEGER NOT NULL DEFAULT 0," +
                           "BeaconEnabled INTEGER NOT NULL DEFAULT 0," +
                           "BeaconUuid TEXT);");
                // Same definition as the table added by the version 8 upgrade step. BridgeID is
                // required but not unique, so repeated inserts of one bridge add separate rows.
                db.execSQL("create table Bridge (" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                           "BridgeID TEXT NOT NULL COLLATE NOCASE," +
                           "FirmwareRevision TEXT," +
                           "SerialID TEXT," +
                           "WifiAddress TEXT);");
            }

            // Each block is guarded by 'old version below N and target at least N', so the blocks
            // run in ascending order and an old file goes through every later step once. For
            // example, an upgrade from 5 to 8 skips the first four blocks and runs the version 6,
            // 7 and 8 steps. A new version needs a new block at the end plus the same change in
            // onCreate.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                //version2のテーブルを追加
                if (oldVersion == DB_VERSION1 && newVersion >= DB_VERSION2) {
                    //SmartEntryテーブルの追加
                    db.execSQL("create table SmartEntry (" +
                               "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                               "SmartLockID TEXT NOT NULL COLLATE NOCASE," +
                               "Enabled INTEGER NOT NULL DEFAULT 0," +
                               "Latitude TEXT," +
                               "Longitude TEXT," +
                               "Status INTEGER);");
                    // The SmartEntry table created just above lacks IsNeedToOpenPairingLock,
                    // BeaconEnabled and BeaconUuid. The version 5 and 6 blocks add them, so a file
                    // starting at version 1 reaches the onCreate shape only by running every later
                    // block as well.
                    db.execSQL("alter table SmartLocks add column BluetoothAddress TEXT;");
                    db.execSQL("alter table SmartLocks add column SerialID BLOB;");
                }

                // version3のテーブルを追加
                if (oldVersion <= DB_VERSION2 && newVersion >= DB_VERSION3) {
                    // The recreated views below select Accounts.AccountImageData, so these ALTER
                    // statements run before the views are rebuilt.
                    db.execSQL("alter table Accounts add column AccountImageData BLOB;");
                    db.execSQL("alter table SmartLocks add column LockImageData BLOB;");

                    // View_SmartLockOwners
                    db.execSQL("drop view View_SmartLockOwners;");
                    // Same definition as in onCreate, written on one line. The two texts must be
                    // kept identical so that new and upgraded files expose the same columns.
                    db.execSQL("CREATE VIEW View_SmartLockOwners AS SELECT SmartLockOwners._id AS _id, SmartLockOwners.SmartLockID AS SmartLockID, SmartLockOwners.OwnerAccountID AS OwnerAccountID, Accounts.AccountName AS OwnerAccountName, Accounts.EmailAddress AS OwnerEmailAddress, Accounts.AccountImageURL AS OwnerAccountImageURL, Accounts.FacebookName AS OwnerFacebookName, Accounts.FacebookLink AS OwnerFacebookLink, Accounts.MailPublishing AS OwnerMailPublishing, Accounts.FacebookPublishing AS OwnerFacebookPublishing, Accounts.AccountImageData AS OwnerAccountImageData FROM SmartLockOwners INNER JOIN Accounts ON Accounts.AccountID = SmartLockOwners.OwnerAccountID");

                    // View_EKeyGroups
                    db.execSQL("drop view View_EKeyGroups;");
                    // Must match the onCreate text of View_EKeyGroups, including the
                    // EKeyGroupGroupingKey expression.
                    db.execSQL("CREATE VIEW View_EKeyGroups AS SELECT EKeyGroups._id AS _id, EKeyGroups.EKeyGroupID AS EKeyGroupID, EKeyGroups.SmartLockID AS SmartLockID, EKeyGroups.OwnerAccountID AS OwnerAccountID, EKeyGroups.EKeyGroupName AS EKeyGroupName, EKeyGroups.Description AS Description, EKeyGroups.TermOfValidity AS TermOfValidity, EKeyGroups.GuestLockNotification AS GuestLockNotification, EKeyGroups.OfflinePermission AS OfflinePermission, EKeyGroups.AutoApproval AS AutoApproval, EKeyGroups.UrlCode AS UrlCode, EKeyGroups.EKeyGroupStatus AS EKeyGroupStatus, EKeyGroups.EKeyGroupType AS EKeyGroupType, EKeyGroups.RequestStatus AS RequestStatus,case when EKeyGroups.EKeyGroupType ='1' then '1' else EKeyGroups.EKeyGroupID end as EKeyGroupGroupingKey, Accounts.AccountName AS OwnerAccountName, Accounts.EmailAddress AS OwnerEmailAddress, Accounts.AccountImageURL AS OwnerAccountImageURL, Accounts.FacebookName AS OwnerFacebookName, Accounts.FacebookLink AS OwnerFacebookLink, Accounts.MailPublishing AS OwnerMailPublishing, Accounts.FacebookPublishing AS OwnerFacebookPublishing, Accounts.AccountImageData AS OwnerAccountImageData FROM EKeyGroups INNER JOIN Accounts ON Accounts.AccountID = EKeyGroups.OwnerAccountID");

                    // View_EKeyGroupMembers
                    db.execSQL("drop view View_EKeyGroupMembers;");
                    // The guest image column, GuestAccountImageData, becomes visible only through
                    // this recreated view.
                    db.execSQL("CREATE VIEW View_EKeyGroupMembers AS SELECT EKeyGroupMembers._id AS _id, EKeyGroupMembers.EKeyDBID AS EKeyDBID, EKeyGroupMembers.EKeyGroupID AS EKeyGroupID, EKeyGroupMembers.GuestDeviceID AS GuestDeviceID, EKeyGroupMembers.EKeyStatus AS EKeyStatus, EKeyGroupMembers.RequestDate AS RequestDate, EKeyGroupMembers.LockDate AS LockDate, EKeyGroupMembers.UnlockDate AS UnlockDate, EKeyGroupMembers.EKeyID AS EKeyID, EKeyGroups.SmartLockID AS SmartLockID, EKeyGroups.OwnerAccountID AS OwnerAccountID, Devices.AccountID AS GuestAccountID, Devices.DeviceName AS GuestDeviceName, Devices.RSAPublicKey AS GuestRSAPublicKey, Devices.MQPublicKey AS GuestMQPublicKey, Devices.OAEPPublicKey AS GuestOAEPPublicKey, Accounts.AccountName AS GuestAccountName, Accounts.EmailAddress AS GuestEmailAddress, Accounts.AccountImageURL AS GuestAccountImageURL, Accounts.FacebookName AS GuestFacebookName, Accounts.FacebookLink AS GuestFacebookLink, Accounts.MailPublishing AS GuestMailPublishing, Accounts.FacebookPublishing AS GuestFacebookPublishing, Accounts.AccountImageData AS GuestAccountImageData FROM EKeyGroupMembers INNER JOIN EKeyGroups ON EKeyGroups.EKeyGroupID = EKeyGroupMembers.EKeyGroupID INNER JOIN Devices ON Devices.DeviceID = EKeyGroupMembers.GuestDeviceID INNER JOIN Accounts ON Accounts.AccountID = Devices.AccountID");

                    // View_Friends
                    db.execSQL("drop view View_Friends;");
                    // Lists accounts that own at least one device appearing as a guest in a member
                    // row with a non-null EKeyID. The version 4 block drops this view again,
                    // onCreate never creates it, and JOINABLE_TABLES does not include it.
                    db.execSQL("CREATE VIEW View_Friends AS SELECT Accounts._id AS _id, Accounts.AccountID AS AccountID, Accounts.AccountName AS AccountName, Accounts.EmailAddress AS EmailAddress, Accounts.AccountImageURL AS AccountImageURL, Accounts.FacebookName AS FacebookName, Accounts.FacebookLink AS FacebookLink, Accounts.MailPublishing AS MailPublishing, Accounts.FacebookPublishing AS FacebookPublishing, Accounts.AccountImageData AS AccountImageData FROM Accounts WHERE EXISTS(SELECT * FROM Devices INNER JOIN EKeyGroupMembers ON EKeyGroupMembers.GuestDeviceID = Devices.DeviceID WHERE Devices.AccountID = Accounts.AccountID AND EKeyGroupMembers.EKeyID NOTNULL)");
                }

                // version4のテーブルを追加
                if (oldVersion <= DB_VERSION3 && newVersion >= DB_VERSION4) {

                    // Columns for battery display state. BatterySideB is NOT NULL, which ALTER
                    // TABLE ADD COLUMN accepts only because the column carries a non-null default
                    // that fills existing rows.
                    db.execSQL("alter table SmartLocks add column BatteryStatusShowDate INTEGER DEFAULT 0;");
                    db.execSQL("alter table SmartLocks add column BatterySideB INTEGER NOT NULL DEFAULT 0;");

                    // View_Friends
                    db.execSQL("drop view View_Friends;");
                }

                // version5のテーブルを追加
                if (oldVersion <= DB_VERSION4 && newVersion >= DB_VERSION5) {

                    // SmartEntryテーブルに列を追加
                    db.execSQL("alter table SmartEntry add column IsNeedToOpenPairingLock INTEGER DEFAULT 0;");
                }

                // version6のテーブルを追加
                if (oldVersion <= DB_VERSION5 && newVersion >= DB_VERSION6) {
                    // SmartEntryテーブルに列を追加
                    db.execSQL("alter table SmartEntry add column BeaconEnabled INTEGER NOT NULL DEFAULT 0;");
                    // BeaconEnabled, added just above, relies on its default 0 to satisfy NOT NULL
                    // for existing rows. BeaconUuid stays null until it is written.
                    db.execSQL("alter table SmartEntry add column BeaconUuid TEXT;");
                }

                // version7のテーブルを追加
                if (oldVersion <= DB_VERSION6 && newVersion >= DB_VERSION7) {
                    // SmartLocksテーブルに列を追加
                    db.execSQL("alter table SmartLocks add column RemoteControl INTEGER NOT NULL DEFAULT -1;");
                }

                // version8のテーブルを追加
                if (oldVersion <= DB_VERSION7 && newVersion >= DB_VERSION8) {
                    // Bridgeテーブルの追加
                    db.execSQL("create table Bridge (" +
                               "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                               "BridgeID TEXT NOT NULL COLLATE NOCASE," +
                               "FirmwareRevision TEXT," +
                               "SerialID TEXT," +
                               "WifiAddress TEXT);");
                }
            }
        };
        // Returning true tells the system the provider loaded. The database itself has not been
        // opened at this point.
        return true;
    }

    /**
     * Uriに静的リンクされているcontent typeを返す
     *
     * @param uri 取得したいcontent typeに関連するUri
     * @return テーブルに関係するcontent typeを表す文字列。Uriが一致しない場合は、nullを返す
     */
    @Override
    public String getType(@NonNull Uri uri) {
        // Starts as null, so a URI matching no case falls through the default branch and null is
        // returned.
        String type = null;

        // 引数で渡されたuriのタイプに対応するタイプを返す
        switch (sUriMatcher.match(uri)) {
        // Collection URIs report a vnd.android.cursor.dir type and single-row URIs a
        // vnd.android.cursor.item type. The subtype is plural for collections and singular for
        // items, except smartentry and bridge, which use the same word for both.
        case URI_ACCOUNTS:
            type = "vnd.android.cursor.dir/vnd.accounts";
            break;
        case URI_ACCOUNTS_ID:
            type = "vnd.android.cursor.item/vnd.account";
            break;
        case URI_DEVICES:
            type = "vnd.android.cursor.dir/vnd.devices";
            break;
        case URI_DEVICES_ID:
            type = "vnd.android.cursor.item/vnd.device";
            break;
        case URI_SMARTLOCKS:
            type = "vnd.android.cursor.dir/vnd.smartlocks";
            break;
        case URI_SMARTLOCKS_ID:
            type = "vnd.android.cursor.item/vnd.smartlock";
            break;
        case URI_SMARTLOCK_OWNERS:
            type = "vnd.android.cursor.dir/vnd.smartlockowners";
            break;
        case URI_SMARTLOCK_OWNERS_ID:
            type = "vnd.android.cursor.item/vnd.smartlockowner";
            break;
        case URI_EKEYS:
            type = "vnd.android.cursor.dir/vnd.ekeys";
            break;
        case URI_EKEYS_ID:
            type = "vnd.android.cursor.item/vnd.ekey";
            break;
        case URI_EKEY_GROUPS:
            type = "vnd.android.cursor.dir/vnd.ekeygroups";
            break;
        case URI_EKEY_GROUPS_ID:
            type = "vnd.android.cursor.item/vnd.ekeygroup";
            break;
        case URI_EKEY_GROUP_MEMBERS:
            type = "vnd.android.cursor.dir/vnd.ekeygroupmembers";
            break;
        case URI_EKEY_GROUP_MEMBERS_ID:
            type = "vnd.android.cursor.item/vnd.ekeygroupmember";
            break;
        case URI_LOGS:
            type = "vnd.android.cursor.dir/vnd.logs";
            break;
        case URI_LOGS_ID:
            type = "vnd.android.cursor.item/vnd.log";
            break;
        case URI_SMARTLOCK_LOGS:
            type = "vnd.android.cursor.dir/vnd.smartlocklogs";
            break;
        case URI_SMARTLOCK_LOGS_ID:
            type = "vnd.android.cursor.item/vnd.smartlocklog";
            break;

        // The Join URI reports a directory type whatever tables its segment names.
        case URI_JOIN:
            type = "vnd.android.cursor.dir/vnd.join";
            break;

        case URI_SMARTENTRY:
            type = "vnd.android.cursor.dir/vnd.smartentry";
            break;
        case URI_SMARTENTRY_ID:
            type = "vnd.android.cursor.item/vnd.smartentry";
            break;

        case URI_BRIDGE:
            type = "vnd.android.cursor.dir/vnd.bridge";
            break;
        case URI_BRIDGE_ID:
            type = "vnd.android.cursor.item/vnd.bridge";
            break;
        default:
            break;
        }

        return type;
    }

    /**
     * 新しいレコードを挿入する
     *
     * @param uri    追加するタプルのタイプを指定するUri
     * @param values 追加する新しいレコード用のContentValues
     * @return 追加したレコードに対応するUri
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {

        // Only collection URIs are accepted. An item URI such as accounts/3 has no case here and
        // throws.
        Uri resultUri = null;
        // 引数で渡されたuriのタイプ毎の登録処理
        switch (sUriMatcher.match(uri)) {
        // CONFLICT_REPLACE means an insert that hits an existing unique value deletes that row and
        // stores the new one. The new row gets a fresh _id unless values supply one. Because of
        // NOCASE, inserting AccountID 'abc' while 'ABC' exists replaces the 'ABC' row.
        case URI_ACCOUNTS:
            resultUri = insert("Accounts", uri, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        case URI_DEVICES:
            resultUri = insert("Devices", uri, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        case URI_SMARTLOCKS:
            resultUri = insert("SmartLocks", uri, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        case URI_SMARTLOCK_OWNERS:
            // Ownership pairs and lock log entries use CONFLICT_IGNORE instead. A duplicate leaves
            // the stored row untouched, and the helper returns a null Uri.
            resultUri = insert("SmartLockOwners", uri, values, SQLiteDatabase.CONFLICT_IGNORE);
            break;
        case URI_EKEYS:
            resultUri = insert("EKeys", uri, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        case URI_EKEY_GROUPS:
            resultUri = insert("EKeyGroups", uri, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        case URI_EKEY_GROUP_MEMBERS:
            resultUri = insert("EKeyGroupMembers", uri, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        case URI_LOGS:
            resultUri = insert("Logs", uri, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        case URI_SMARTLOCK_LOGS:
            resultUri = insert("SmartLockLogs", uri, values, SQLiteDatabase.CONFLICT_IGNORE);
            break;
        case URI_SMARTENTRY:
            resultUri = insert("SmartEntry", uri, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        case URI_BRIDGE:
            resultUri = insert("Bridge", uri, values, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        default:
            // SQLiteException is unchecked, so the caller of ContentResolver.insert receives it as
            // a runtime failure. This applies to any URI not listed above, including item URIs and
            // the Join URI.
            throw new SQLiteException("insert This uri does not support.\nuri:=" + uri.toString());
        }
        return resultUri;
    }

    /**
     * ContentResolverのquery関数が呼び出されたときに呼び出される
     *
     * @param uri           取得対象のデータが含まれるテーブルを特定するUri
     * @param projection    どのカラムを取得するかを指定する文字列の配列
     * @param selection     WHERE句
     * @param selectionArgs WHERE句の引数
     * @param sortOrder     ソート順の指定
     * @return 取得結果のカーソル
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Collection and single-row URIs share a table but use different helpers. The _ID cases
        // ignore selection, selectionArgs and sortOrder and filter only by the numeric id from the
        // path.
        Cursor cursor;
        switch (sUriMatcher.match(uri)) {
        case URI_ACCOUNTS:
            cursor = query("Accounts", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_ACCOUNTS_ID:
            cursor = query("Accounts", uri, projection);
            break;
        case URI_DEVICES:
            cursor = query("Devices", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_DEVICES_ID:
            cursor = query("Devices", uri, projection);
            break;
        case URI_SMARTLOCKS:
            cursor = query("SmartLocks", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_SMARTLOCKS_ID:
            cursor = query("SmartLocks", uri, projection);
            break;
        case URI_SMARTLOCK_OWNERS:
            // Reads for owners, key groups and group members go to the views, while update and
            // delete below write the base tables. Rows that lack their joined account or device
            // can therefore be changed but are not returned here.
            cursor = query("View_SmartLockOwners", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_SMARTLOCK_OWNERS_ID:
            cursor = query("View_SmartLockOwners", uri, projection);
            break;
        case URI_EKEYS:
            cursor = query("EKeys", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_EKEYS_ID:
            cursor = query("EKeys", uri, projection);
            break;
        case URI_EKEY_GROUPS:
            cursor = query("View_EKeyGroups", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_EKEY_GROUPS_ID:
            cursor = query("View_EKeyGroups", uri, projection);
            break;
        case URI_EKEY_GROUP_MEMBERS:
            cursor = query("View_EKeyGroupMembers", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_EKEY_GROUP_MEMBERS_ID:
            cursor = query("View_EKeyGroupMembers", uri, projection);
            break;
        case URI_LOGS:
            cursor = query("Logs", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_LOGS_ID:
            cursor = query("Logs", uri, projection);
            break;
        case URI_SMARTLOCK_LOGS:
            cursor = query("SmartLockLogs", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_SMARTLOCK_LOGS_ID:
            cursor = query("SmartLockLogs", uri, projection);
            break;
        case URI_SMARTENTRY:
            cursor = query("SmartEntry", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_SMARTENTRY_ID:
            cursor = query("SmartEntry", uri, projection);
            break;
        case URI_BRIDGE:
            cursor = query("Bridge", uri, projection, selection, selectionArgs, sortOrder);
            break;
        case URI_BRIDGE_ID:
            cursor = query("Bridge", uri, projection);
            break;

        // The Join case exists only for reads. insert, update and delete have no URI_JOIN case and
        // throw for it.
        case URI_JOIN:
            cursor = join(uri, projection, selection, selectionArgs, sortOrder);
            break;
        default:
            throw new SQLiteException("query This uri does not support.\nuri:=" + uri.toString());
        }
        return cursor;
    }

    /**
     * 既存のレコードを更新する
     *
     * @param uri           更新対象が含まれるテーブルを特定するUri
     * @param values        テーブルの各カラムに設定する値
     * @param selection     WHERE句
     * @param selectionArgs WHERE句の引数
     * @return 実際に行われた更新操作の数
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes go to base tables for every entity, including the three whose reads use views.
        // View-only column names such as OwnerAccountName are therefore not valid in values or
        // selection here.
        int result = 0;
        switch (sUriMatcher.match(uri)) {
        case URI_ACCOUNTS:
            result = update("Accounts", uri, values, selection, selectionArgs);
            break;
        case URI_ACCOUNTS_ID:
            result = update("Accounts", uri, values);
            break;
        case URI_DEVICES:
            result = update("Devices", uri, values, selection, selectionArgs);
            break;
        case URI_DEVICES_ID:
            result = update("Devices", uri, values);
            break;
        case URI_SMARTLOCKS:
            result = update("SmartLocks", uri, values, selection, selectionArgs);
            break;
        case URI_SMARTLOCKS_ID:
            result = update("SmartLocks", uri, values);
            break;
        case URI_SMARTLOCK_OWNERS:
            result = update("SmartLockOwners", uri, values, selection, selectionArgs);
            break;
        case URI_SMARTLOCK_OWNERS_ID:
            result = update("SmartLockOwners", uri, values);
            break;
        case URI_EKEYS:
            result = update("EKeys", uri, values, selection, selectionArgs);
            break;
        case URI_EKEYS_ID:
            result = update("EKeys", uri, values);
            break;
        case URI_EKEY_GROUPS:
            result = update("EKeyGroups", uri, values, selection, selectionArgs);
            break;
        case URI_EKEY_GROUPS_ID:
            result = update("EKeyGroups", uri, values);
            break;
        case URI_EKEY_GROUP_MEMBERS:
            result = update("EKeyGroupMembers", uri, values, selection, selectionArgs);
            break;
        case URI_EKEY_GROUP_MEMBERS_ID:
            result = update("EKeyGroupMembers", uri, values);
            break;
        case URI_LOGS:
            result = update("Logs", uri, values, selection, selectionArgs);
            break;
        case URI_LOGS_ID:
            result = update("Logs", uri, values);
            break;
        case URI_SMARTLOCK_LOGS:
            result = update("SmartLockLogs", uri, values, selection, selectionArgs);
            break;
        case URI_SMARTLOCK_LOGS_ID:
            result = update("SmartLockLogs", uri, values);
            break;
        case URI_SMARTENTRY:
            result = update("SmartEntry", uri, values, selection, selectionArgs);
            break;
        case URI_SMARTENTRY_ID:
            result = update("SmartEntry", uri, values);
            break;
        case URI_BRIDGE:
            result = update("Bridge", uri, values, selection, selectionArgs);
            break;
        case URI_BRIDGE_ID:
            result = update("Bridge", uri, values);
            break;
        default:
            throw new SQLiteException("update This uri does not support.\nuri:=" + uri.toString());
        }
        return result;
    }

    /**
     * 既存のレコードを削除する
     *
     * @param uri           削除対象が含まれるテーブルを特定するUri
     * @param selection     WHERE句
     * @param selectionArgs WHERE句の引数
     * @return 削除したレコード数
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        // Like update, every case targets a base table. No foreign keys are declared, so deleting
        // an Accounts or Devices row leaves dependent rows in place; they only drop out of the
        // views' INNER JOINs.
        int result = 0;
        switch (sUriMatcher.match(uri)) {
        case URI_ACCOUNTS:
            result = delete("Accounts", uri, selection, selectionArgs);
            break;
        case URI_ACCOUNTS_ID:
            result = delete("Accounts", uri);
            break;
        case URI_DEVICES:
            result = delete("Devices", uri, selection, selectionArgs);
            break;
        case URI_DEVICES_ID:
            result = delete("Devices", uri);
            break;
        case URI_SMARTLOCKS:
            result = delete("SmartLocks", uri, selection, selectionArgs);
            break;
        case URI_SMARTLOCKS_ID:
            result = delete("SmartLocks", uri);
            break;
        case URI_SMARTLOCK_OWNERS:
            result = delete("SmartLockOwners", uri, selection, selectionArgs);
            break;
        case URI_SMARTLOCK_OWNERS_ID:
            result = delete("SmartLockOwners", uri);
            break;
        case URI_EKEYS:
            result = delete("EKeys", uri, selection, selectionArgs);
            break;
        case URI_EKEYS_ID:
            result = delete("EKeys", uri);
            break;
        case URI_EKEY_GROUPS:
            result = delete("EKeyGroups", uri, selection, selectionArgs);
            break;
        case URI_EKEY_GROUPS_ID:
            result = delete("EKeyGroups", uri);
            break;
        case URI_EKEY_GROUP_MEMBERS:
            result = delete("EKeyGroupMembers", uri, selection, selectionArgs);
            break;
        case URI_EKEY_GROUP_MEMBERS_ID:
            result = delete("EKeyGroupMembers", uri);
            break;
        case URI_LOGS:
            result = delete("Logs", uri, selection, selectionArgs);
            break;
        case URI_LOGS_ID:
            result = delete("Logs", uri);
            break;
        case URI_SMARTLOCK_LOGS:
            result = delete("SmartLockLogs", uri, selection, selectionArgs);
            break;
        case URI_SMARTLOCK_LOGS_ID:
            result = delete("SmartLockLogs", uri);
            break;
        case URI_SMARTENTRY:
            result = delete("SmartEntry", uri, selection, selectionArgs);
            break;
        case URI_SMARTENTRY_ID:
            result = delete("SmartEntry", uri);
            break;
        case URI_BRIDGE:
            result = delete("Bridge", uri, selection, selectionArgs);
            break;
        case URI_BRIDGE_ID:
            result = delete("Bridge", uri);
            break;
        default:
            throw new SQLiteException("delete This uri does not support.\nuri:=" + uri.toString());
        }
        return result;
    }

    /**
     * Shared by every insert case. On the first call, getWritableDatabase opens the file, which
     * triggers the helper's onCreate or onUpgrade.
     */
    private Uri insert(String table, Uri uri, ContentValues values, int conflictAlgorithm) {
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // nullColumnHack is null, so values must contain at least one column. SQLite fills the
        // columns not given with their defaults.
        long rowId = db.insertWithOnConflict(table, null, values, conflictAlgorithm);
        Uri resultUri;

        // -1 marks a row that was not inserted, such as a duplicate under CONFLICT_IGNORE. No
        // change is announced in that case.
        if (rowId == -1) {
            resultUri = null;
        } else {
            // The result is the request Uri with the new id appended; for rowId 17, .../accounts
            // becomes .../accounts/17. The matcher routes that Uri to the single-row cases of
            // query, update and delete.
            resultUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
        }
        return resultUri;
    }

    /**
     * Passes the caller's projection, selection and sort order straight to SQLite, with no GROUP
     * BY or HAVING. A null projection returns all columns.
     */
    private Cursor query(String table, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Binds the cursor to the request URI, so observers of the cursor can react when a write
        // helper's notifyChange reaches that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private Cursor query(String table, Uri uri, String[] projection) {
        // The id is bound as a query argument rather than concatenated into the SQL. UriMatcher's
        // '#' has already ensured the segment is digits, so 'smartlocks/42' selects _id = 42.
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{uri.getLastPathSegment()};
        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Uriの最後のセグメントを"#"で区切ったテーブル群を結合して検索する
     */
    private Cursor join(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
            throws SQLiteException {
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null) throw new SQLiteException("not found join tables.");

        // Table names are separated by '#'. An unescaped '#' in a URI starts the fragment, so
        // callers must encode it as %23 in the path. getLastPathSegment returns the decoded text,
        // turning 'SmartLocks%23SmartEntry' into 'SmartLocks#SmartEntry'.
        String[] tables = lastPathSegment.split("#");
        // At least two names are required. 'SmartLocks' alone fails, and so does 'SmartLocks#',
        // because split drops trailing empty strings and leaves one element.
        if (tables == null || tables.length <= 1) throw new SQLiteException("not found join tables.");

        StringBuilder sbTables = new StringBuilder();
        for (String rawTable : tables) {
            // Whitespace around each name is removed before the whitelist check, so 'SmartLocks#
            // SmartEntry' works. An empty name, as produced by a leading '#', is not in the set
            // and fails.
            String table = rawTable.trim();
            if (!JOINABLE_TABLES.contains(table)) throw new SQLiteException("unknown join table.");
            // Names are joined with commas into a FROM list, which SQLite treats as a cross join.
            // 'SmartLocks#SmartEntry' becomes 'SmartLocks, SmartEntry'. The caller's selection
            // must supply the join condition, for example SmartLocks.SmartLockID =
            // SmartEntry.SmartLockID, or every pairing of rows is returned.
            if (sbTables.length() <= 0) sbTables.append(table);
            else {
                sbTables.append(", ");
                sbTables.append(table);
            }
        }

        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        // The comma list is passed where db.query expects a table name and ends up after FROM.
        // Columns present in several tables, such as _id, must be qualified in the projection and
        // selection.
        Cursor cursor = db.query(sbTables.toString(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Notifies only when at least one row changed, so a selection that matches nothing does not
     * disturb observers. The notification goes to the request URI, which for collection updates is
     * the table URI rather than each row's URI.
     */
    private int update(String table, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result;
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        result = db.update(table, values, selection, selectionArgs);
        if (result > 0) getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    private int update(String table, Uri uri, ContentValues values) {
        int result;

        // Uses the same id-from-path selection as the single-row query. Any selection passed to
        // update() was already dropped by the switch in the caller.
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{uri.getLastPathSegment()};
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        result = db.update(table, values, selection, selectionArgs);
        if (result > 0) getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Returns SQLite's count of removed rows. Observers of the request URI are notified only when
     * the count is positive.
     */
    private int delete(String table, Uri uri, String selection, String[] selectionArgs) {

        int result;
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        result = db.delete(table, selection, selectionArgs);
        if (result > 0) getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    private int delete(String table, Uri uri) {
        int result;
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

        // Removes at most one row, since _id is the primary key. An id that no longer exists
        // returns 0 and triggers no notification.
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{uri.getLastPathSegment()};
        result = db.delete(table, selection, selectionArgs);
        if (result > 0) getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }
}
