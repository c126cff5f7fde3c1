/*
 * Defines the authority, URIs, MIME types and column names that callers use to address the smart
 * lock content provider. Each table has a column interface extending BaseColumns, so it also
 * inherits _ID and _COUNT. Each table also has a final class that adds the table's PATH, a
 * CONTENT_URI built from AUTHORITY_URI, and its dir and item MIME types. Some table classes
 * declare extra owner- or guest-prefixed names that no column interface has. Join.Builder combines
 * several table names into one path segment under a Join URI, separated by JOIN_TABLE_SEPARATOR.
 */
package me.quavovio.smartlock.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only constants and nested types and declares no instance state, so everything in it is
 * reached through static access.
 */
public final class SmartLockContract {

  /**
   * The content resolver routes requests by authority, so this must equal the authority the
   * provider is registered under. Every CONTENT_URI in this class is derived from it.
   */
  public final static String AUTHORITY = "me.quavovio.smartlock.providers.smartlock";
  public final static Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  /**
   * Columns for Account table
   */
  public interface AccountColumns extends BaseColumns {

    /**
     * String
     */
    public static final String ACCOUNT_ID = "AccountID";
    /**
     * String
     */
    public static final String ACCOUNT_NAME = "AccountName";
    /**
     * String
     */
    public static final String ACCOUNT_IMAGE_URL = "AccountImageURL";
    /**
     * Blob
     */
    public static final String ACCOUNT_IMAGE_DATA = "AccountImageData";
    /**
     * String
     */
    public static final String EMAIL_ADDRESS = "EmailAddress";
    /**
     * String
     */
    public static final String MAIL_PUBLISHING = "MailPublishing";
    /**
     * String
     */
    public static final String FACEBOOK_NAME = "FacebookName";
    /**
     * String
     */
    public static final String FACEBOOK_LINK = "FacebookLink";
    /**
     * String
     */
    public static final String FACEBOOK_PUBLISHING = "FacebookPublishing";
  }

  /**
   * Columns for Device table
   */
  public interface DeviceColumns extends BaseColumns {

    /**
     * String
     */
    public static final String DEVICE_ID = "DeviceID";
    /**
     * String
     */
    public static final String DEVICE_NAME = "DeviceName";
    /**
     * String
     */
    public static final String ACCOUNT_ID = "AccountID";
    /**
     * String
     */
    public static final String RSA_PUBLIC_KEY = "RSAPublicKey";
    /**
     * String
     */
    public static final String OAEP_PUBLIC_KEY = "OAEPPublicKey";
    /**
     * String
     */
    public static final String MQ_PUBLIC_KEY = "MQPublicKey";
  }

  /**
   * Columns for SmartLock table
   */
  public interface SmartLockColumns extends BaseColumns {

    /**
     * String
     */
    public static final String SMARTLOCK_ID = "SmartLockID";
    /**
     * String
     */
    public static final String SERIAL_ID = "SerialID";
    /**
     * String
     */
    public static final String LOCK_NAME = "LockName";
    /**
     * String
     */
    public static final String PAIRING_SMARTLOCK_ID = "PairingSmartLockID";
    /**
     * String
     */
    public static final String LOCATION = "Location";
    /**
     * String
     */
    public static final String LOCK_IMAGE_URL = "LockImageURL";
    /**
     * Blob
     */
    public static final String LOCK_IMAGE_DATA = "LockImageData";
    /**
     * String
     */
    public static final String OWNER_SECRET = "OwnerSecret";
    /**
     * String
     */
    public static final String MODEL_NUMBER = "ModelNumber";
    /**
     * String
     */
    public static final String BATTERY = "Battery";
    /**
     * Date
     */
    public static final String BATTERY_CHECK_DATE = "BatteryCheckDate";
    /**
     * String
     */
    public static final String BATTERY_SIDE_B = "BatterySideB";
    /**
     * Date
     */
    public static final String BATTERY_STATUS_SHOW_DATE = "BatteryStatusShowDate";
    /**
     * String
     */
    public static final String REMOTE_CONTROL = "RemoteControl";
    /**
     * String
     */
    public static final String AUTOLOCK_BUZZER = "AutoLockBuzzer";
    /**
     * String
     */
    public static final String AUTOLOCK_TIME = "AutoLockTime";
    /**
     * String
     */
    public static final String FIRMWARE_REVISION = "FirmwareRevision";
    /**
     * String
     */
    public static final String BLUETOOTH_ADDRESS = "BluetoothAddress";
    /**
     * String
     */
    public static final String VOLUME = "volume";
    /**
     * String
     */
    public static final String IS_ALREADY_SEND = "IsAlreadySend";
  }

  /**
   * Columns for SmartLockOwner table
   */
  public interface SmartLockOwnerColumns extends BaseColumns {

    /**
     * String
     */
    public static final String SMARTLOCK_ID = "SmartLockID";
    /**
     * String
     */
    public static final String OWNER_ACCOUNT_ID = "OwnerAccountID";
  }

  /**
   * Columns for EKey table
   */
  public interface EKeyColumns extends BaseColumns {

    /**
     * String
     */
    public static final String EKEY_ID = "EKeyID";
    /**
     * String
     */
    public static final String SMARTLOCK_ID = "SmartLockID";
    /**
     * String
     */
    public static final String GUEST_DEVICE_ID = "GuestDeviceID";
    /**
     * String
     */
    public static final String OWNER_DEVICE_ID = "OwnerDeviceID";
    /**
     * Blob
     */
    public static final String EKEY_DATA = "EKeyData";
    /**
     * String
     */
    public static final String GUEST_SECRET = "GuestSecret";
  }

  /**
   * Columns for EKeyGroup table
   */
  public interface EKeyGroupColumns extends BaseColumns {

    /**
     * String
     */
    public static final String EKEY_GROUP_ID = "EKeyGroupID";
    /**
     * String
     */
    public static final String EKEY_GROUP_NAME = "EKeyGroupName";
    /**
     * String
     */
    public static final String OWNER_ACCOUNT_ID = "OwnerAccountID";
    /**
     * String
     * <ul>
     * <li>0 - Waiting</li>
     * <li>1 - Accepted</li>
     * <li>2 - Rejected</li>
     * </ul>
     */
    public static final String EKEY_GROUP_STATUS = "EKeyGroupStatus";
    /**
     * String
     */
    public static final String DESCRIPTION = "Description";
    /**
     * String
     * <ul>
     * <li>0 - Invited</li>
     * <li>1 - Requested</li>
     * </ul>
     */
    public static final String EKEY_GROUP_TYPE = "EKeyGroupType";
    /**
     * String
     * <ul>
     * <li>0 - On</li>
     * <li>1 - Off</li>
     * </ul>
     */
    public static final String AUTO_APPROVAL = "AutoApproval";
    /**
     * String
     */
    public static final String REQUEST_STATUS = "RequestStatus";
    /**
     * String
     */
    public static final String TERM_OF_VALIDITY = "TermOfValidity";
    /**
     * String
     */
    public static final String OFFLINE_PERMISSION = "OfflinePermission";
    /**
     * String
     */
    public static final String GUEST_LOCK_NOTIFICATION = "GuestLockNotification";
    /**
     * String
     */
    public static final String URL_CODE = "UrlCode";
    /**
     * String
     */
    public static final String EKEY_GROUP_GROUPING_KEY = "EKeyGroupGroupingKey";

  }

  /**
   * Columns for EKeyGroupMember table
   */
  public interface EKeyGroupMemberColumns extends BaseColumns {

    /**
     * String
     */
    public static final String EKEY_GROUP_ID = "EKeyGroupID";
    /**
     * String
     * <ul>
     * <li>0 - Waiting</li>
     * <li>1 - Active</li>
     * <li>2 - Submitted</li>
     * </ul>
     */
    public static final String EKEY_STATUS = "EKeyStatus";
    /**
     * String
     */
    public static final String GUEST_DEVICE_ID = "GuestDeviceID";
    /**
     * String
     */
    public static final String EKEY_DB_ID = "EKeyDBID";
    /**
     * String
     */
    public static final String EKEY_ID = "EKeyID";
    /**
     * Date
     */
    public static final String REQUEST_DATE = "RequestDate";
    /**
     * Datetime
     */
    public static final String UNLOCK_DATE = "UnlockDate";
    /**
     * Datetime
     */
    public static final String LOCK_DATE = "LockDate";
  }

  /**
   * Columns for Log table
   */
  public interface LogColumns extends BaseColumns {

    /**
     * String
     */
    public static final String LOG_ID = "LogID";
    /**
     * String
     */
    public static final String SMART_LOCK_LOG_ID = "SmartLockLogID";
    /**
     * String
     */
    public static final String DEVICE_ID = "DeviceID";
    /**
     * String
     */
    public static final String EKEY_GROUP_ID = "EKeyGroupID";
    /**
     * String
     */
    public static final String SOURCE_ACCOUNT_ID = "SourceAccountID";
    /**
     * String
     */
    public static final String SOURCE_ACCOUNT_NAME = "SourceAccountName";
    /**
     * String
     */
    public static final String SOURCE_ACCOUNT_IMAGE_URL = "SourceAccountImageURL";
    /**
     * String
     */
    public static final String DEVICE_ACCOUNT_ID = "DeviceAccountID";
    /**
     * String
     */
    public static final String DEVICE_ACCOUNT_NAME = "DeviceAccountName";
    /**
     * String
     */
    public static final String LOCK_IMAGE_URL = "LockImageURL";
    /**
     * String
     */
    public static final String EKEY_GROUP_NAME = "EKeyGroupName";
    /**
     * String
     */
    public static final String MESSAGE_ID = "MessageID";
    /**
     * String
     */
    public static final String MESSAGE_PARAMETER = "MessageParameter";
    /**
     * String
     */
    public static final String LOCK_NAME = "LockName";
    /**
     * Datetime
     */
    public static final String CHECKED_DATE = "CheckedDate";
    /**
     * Date
     */
    public static final String LOG_DATE = "LogDate";
    /**
     * String
     */
    public static final String LOCK_ID = "LockID";

  }

  /**
   * Columns for SmartLockLog table
   */
  public interface SmartLockLogColumns extends BaseColumns {

    /**
     * String
     */
    public static final String SMARTLOCK_ID = "SmartLockID";
    /**
     * String
     */
    public static final String SMARTLOCK_LOG_ID = "SmartLockLogID";
    /**
     * String
     */
    public static final String UUID = "UUID";
    /**
     * Datetime
     */
    public static final String TIMESTAMP = "Timestamp";
    /**
     * String
     */
    public static final String TYPE = "Type";
    /**
     * String
     */
    public static final String LOG_ID = "LogID";
    /**
     * String
     */
    public static final String PARAM1 = "Param1";
    /**
     * String
     */
    public static final String PARAM2 = "Param2";
    /**
     * String
     */
    public static final String PARAM3 = "Param3";

  }

  /**
   * Columns for Bridge Table
   */
  public interface BridgeColumns extends BaseColumns {

    /**
     * String
     */
    public static final String BRIDGE_ID = "BridgeID";
    /**
     * String
     */
    public static final String SERIAL_ID = "SerialID";
    /**
     * String
     */
    public static final String WIFI_ADDRESS = "WifiAddress";
    /**
     * String
     */
    public static final String FIRMWARE_REVISION = "FirmwareRevision";
  }

  /**
   * Columns for the SmartEntry table. Extending BaseColumns, as every other column interface here
   * does, makes _ID usable in projections and selections for it too.
   */
  public interface SmartEntryColumns extends BaseColumns {

    /**
     * String
     */
    public static final String SMARTLOCK_ID = "SmartLockID";
    /**
     * String
     */
    public static final String ENABLED = "Enabled";
    /**
     * String
     */
    public static final String LATITUDE = "Latitude";
    /**
     * String
     */
    public static final String LONGITUDE = "Longitude";
    /**
     * String
     */
    public static final String BEACON_UUID = "BeaconUuid";
    /**
     * String
     */
    public static final String BEACON_ENABLED = "BeaconEnabled";
    /**
     * String
     * <ul>
     * <li>0: Lock</li>
     * <li>1: Unlock</li>
     * </ul>
     */
    public static final String STATUS = "Status";

    /**
     * String
     */
    public static final String IS_NEED_TO_OPEN_PAIRING_LOCK = "IsNeedToOpenPairingLock";
  }

  /**
   * Accounts Tables
   */
  public static final class Accounts implements AccountColumns {

    /**
     * Resolves to vnd.android.cursor.dir/vnd.accounts, the type for a result of many rows.
     * CONTENT_ITEM_TYPE below pairs the cursor item base type with the singular vnd.account for a
     * single row.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.accounts";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.account";
    /**
     * The segment that CONTENT_URI appends to AUTHORITY_URI, giving a URI that ends in /accounts.
     */
    public final static String PATH = "accounts";

    /**
     * Reading AUTHORITY_URI here initialises the outer class first, so the parsed authority URI
     * exists before this field is built.
     */
    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * Devices Table
   */
  public static final class Devices implements DeviceColumns {

    /**
     * Follows the same naming rule as Accounts: the plural vnd.devices for the dir type and the
     * singular vnd.device for the item type.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.devices";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.device";
    /**
     * Lower-case and plural, like every table path except Join. URI paths are matched by exact
     * string, so a change here changes every CONTENT_URI that callers hold for this table.
     */
    public final static String PATH = "devices";

    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * SmartLock Table
   */
  public static final class SmartLocks implements SmartLockColumns {

    /**
     * The dir type ends in vnd.smartlocks, and the item type on the next declaration ends in
     * vnd.smartlock. Callers tell the two apart by the base type prefix as well as by the suffix.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.smartlocks";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.smartlock";
    /**
     * Appended to the authority URI to address the SmartLock table, whose column names come from
     * SmartLockColumns.
     */
    public final static String PATH = "smartlocks";

    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * SmartLock Owner Table
   */
  public static final class SmartLockOwners implements SmartLockOwnerColumns {

    /**
     * The dir and item types follow the plural and singular pattern, here with smartlockowners and
     * smartlockowner.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.smartlockowners";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.smartlockowner";
    /**
     * Addresses the owner link rows, which carry SMARTLOCK_ID and OWNER_ACCOUNT_ID.
     */
    public final static String PATH = "smartlockowners";

    /**
     * These eight names are the AccountColumns fields with an Owner prefix. They belong to no
     * column interface, so they are reachable only through this class and through the identical
     * set declared in EKeyGroups.
     */
    public static final String OWNER_ACCOUNT_NAME = "OwnerAccountName";
    public static final String OWNER_ACCOUNT_IMAGE_URL = "OwnerAccountImageURL";
    public static final String OWNER_ACCOUNT_IMAGE_DATA = "OwnerAccountImageData";
    public static final String OWNER_EMAIL_ADDRESS = "OwnerEmailAddress";
    public static final String OWNER_MAIL_PUBLISHING = "OwnerMailPublishing";
    public static final String OWNER_FACEBOOK_NAME = "OwnerFacebookName";
    public static final String OWNER_FACEBOOK_LINK = "OwnerFacebookLink";
    public static final String OWNER_FACEBOOK_PUBLISHING = "OwnerFacebookPublishing";

    /**
     * Built the same way as every other table URI: AUTHORITY_URI plus PATH as one appended
     * segment.
     */
    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * EKey Table
   */
  public static final class EKeys implements EKeyColumns {

    /**
     * The dir and item types for EKey rows, vnd.ekeys and vnd.ekey under the two cursor base
     * types.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.ekeys";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.ekey";
    /**
     * The segment for the EKey table. Its columns include the EKEY_DATA blob as well as the guest
     * and owner device IDs.
     */
    public final static String PATH = "ekeys";

    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * EKeyGroup Table
   */
  public static final class EKeyGroups implements EKeyGroupColumns {

    /**
     * The dir and item types follow the plural and singular pattern with ekeygroups and ekeygroup.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.ekeygroups";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.ekeygroup";
    public final static String PATH = "ekeygroups";

    /**
     * The same eight owner-prefixed account names as in SmartLockOwners, with the same string
     * values. A projection written against either class therefore uses identical column names.
     */
    public static final String OWNER_ACCOUNT_NAME = "OwnerAccountName";
    public static final String OWNER_ACCOUNT_IMAGE_URL = "OwnerAccountImageURL";
    public static final String OWNER_ACCOUNT_IMAGE_DATA = "OwnerAccountImageData";
    public static final String OWNER_EMAIL_ADDRESS = "OwnerEmailAddress";
    public static final String OWNER_MAIL_PUBLISHING = "OwnerMailPublishing";
    public static final String OWNER_FACEBOOK_NAME = "OwnerFacebookName";
    public static final String OWNER_FACEBOOK_LINK = "OwnerFacebookLink";
    public static final String OWNER_FACEBOOK_PUBLISHING = "OwnerFacebookPublishing";

    /**
     * The URI for EKey group rows. The status, type and auto-approval codes are documented on
     * EKeyGroupColumns.
     */
    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * EKeyGroupMember Table
   */
  public static final class EKeyGroupMembers implements EKeyGroupMemberColumns {

    /**
     * The dir and item types for group members, vnd.ekeygroupmembers and vnd.ekeygroupmember.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.ekeygroupmembers";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.ekeygroupmember";
    public final static String PATH = "ekeygroupmembers";

    /**
     * Neither name is in EKeyGroupMemberColumns. They repeat OwnerAccountID from EKeyGroupColumns
     * and SmartLockID from SmartLockColumns with the same strings, so the column resolves to the
     * same name whichever class supplies it.
     */
    public static final String OWNER_ACCOUNT_ID = "OwnerAccountID";
    public static final String SMARTLOCK_ID = "SmartLockID";
    /**
     * Guest-prefixed counterparts of the AccountColumns and DeviceColumns fields, including the
     * three public-key names and the device name. Only this class declares them.
     */
    public static final String GUEST_ACCOUNT_ID = "GuestAccountID";
    public static final String GUEST_ACCOUNT_NAME = "GuestAccountName";
    public static final String GUEST_MQ_PUBLIC_KEY = "GuestMQPublicKey";
    public static final String GUEST_RSA_PUBLIC_KEY = "GuestRSAPublicKey";
    public static final String GUEST_OAEP_PUBLIC_KEY = "GuestOAEPPublicKey";
    public static final String GUEST_EMAIL_ADDRESS = "GuestEmailAddress";
    public static final String GUEST_MAIL_PUBLISHING = "GuestMailPublishing";
    public static final String GUEST_FACEBOOK_NAME = "GuestFacebookName";
    public static final String GUEST_FACEBOOK_LINK = "GuestFacebookLink";
    public static final String GUEST_FACEBOOK_PUBLISHING = "GuestFacebookPublishing";
    public static final String GUEST_ACCOUNT_IMAGE_URL = "GuestAccountImageURL";
    public static final String GUEST_ACCOUNT_IMAGE_DATA = "GuestAccountImageData";
    public static final String GUEST_DEVICE_NAME = "GuestDeviceName";

    /**
     * The URI for group member rows. The EKEY_STATUS codes 0 to 2 are listed on the column
     * interface.
     */
    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * Log Table
   */
  public static final class Logs implements LogColumns {

    /**
     * Log rows use vnd.logs for many rows and vnd.log for a single row.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.logs";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.log";
    /**
     * The segment for the Log table. Its rows hold names and image URLs of the source and device
     * accounts next to their IDs.
     */
    public final static String PATH = "logs";

    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * SmartLockLog Table
   */
  public static final class SmartLockLogs implements SmartLockLogColumns {

    /**
     * The dir and item types for SmartLockLog rows, ending in vnd.smartlocklogs and
     * vnd.smartlocklog.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.smartlocklogs";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.smartlocklog";
    /**
     * The segment for the SmartLockLog table. Its columns include the TIMESTAMP datetime and three
     * generic parameter columns.
     */
    public final static String PATH = "smartlocklogs";

    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * Bridge Table
   */
  public static final class Bridge implements BridgeColumns {

    /**
     * Unlike the tables above, the dir and item types here share the suffix vnd.bridge.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.bridge";
    /**
     * This type differs from CONTENT_TYPE only by the cursor item base type prefix, so a MIME type
     * check must compare the whole string, not just the suffix.
     */
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.bridge";
    /**
     * Singular, unlike the plural paths of most other tables. The URI ends in /bridge.
     */
    public final static String PATH = "bridge";

    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  public static final class SmartEntry implements SmartEntryColumns {

    /**
     * As with Bridge, the dir and item types share the vnd.smartentry suffix and differ only by
     * base type.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.smartentry";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.smartentry";
    /**
     * The segment for the SmartEntry table. Its STATUS column uses 0 for lock and 1 for unlock.
     */
    public final static String PATH = "smartentry";

    public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
  }

  /**
   * Create a JOIN query from some tables.
   */
  public static final class Join {

    /**
     * Only a dir type is declared, because a join URI always describes a set of rows. There is no
     * CONTENT_ITEM_TYPE for it.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.join";
    /**
     * Mixed-case, unlike the lower-case table paths. URI path comparison is case-sensitive, so
     * this exact casing is part of every join URI.
     */
    public final static String PATH = "Join";

    /**
     * Private, so callers cannot address the join root directly and obtain join URIs only from
     * Builder.build, which appends the table list to this value.
     */
    private final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

    /**
     * Separates table names inside the single path segment that Builder produces. A name
     * containing this character could not be told apart from two names.
     */
    public final static String JOIN_TABLE_SEPARATOR = "#";

    /**
     * Builder to build JOIN query.
     */
    public static final class Builder {

      /**
       * Table names in the order join was called. Duplicates and empty strings are kept as given.
       * Nothing removes entries, so repeated build calls on one instance include every name added
       * so far.
       */
      private List<String> mTables = new ArrayList<>();

      /**
       * Adds one name and returns the same builder so calls can chain, e.g. new
       * Builder().join("accounts").join("devices").build().
       */
      public Builder join(String table) {
        this.mTables.add(table);
        return this;
      }

      /**
       * Concatenates the collected names with JOIN_TABLE_SEPARATOR between them, then appends the
       * result as one segment to the private Join URI.
       */
      public Uri build() {
        StringBuilder pathSegment = new StringBuilder();
        for (String table : mTables) {
          // The length check puts the separator only between names. For accounts then devices, the
          // first pass writes accounts and the second writes #devices, giving accounts#devices. If
          // the first name is empty, the buffer stays empty, so the next name also gets no
          // separator.
          if (pathSegment.length() <= 0) {
            pathSegment.append(table);
          } else {
            pathSegment.append(JOIN_TABLE_SEPARATOR).append(table);
          }
        }
        // For the accounts and devices example, the result is the Join URI with a final segment of
        // accounts#devices. With no joined tables, the appended segment is an empty string.
        return Uri.withAppendedPath(CONTENT_URI, pathSegment.toString());
      }
    }
  }

}
