/*
 * Loads lock history entries from the Logs table, newest first, and keeps only those that have the
 * names their message needs. The public fetchers page backwards in time: each page holds at most
 * LOG_FETCH_LIMIT rows older than a cutoff, isDisplayable filters it, and the date of the page's
 * last row becomes the next cutoff. Paging stops once LOG_DISPLAY_LIMIT entries are kept or a page
 * comes back empty. Entries can be filtered by lock ID or by source account ID, and a null ID
 * drops that filter.
 */
package me.quavovio.smartlock.utils;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.quavovio.smartlock.adapter.item.HistoryAlart;
import me.quavovio.smartlock.constants.MessageIds;
import me.quavovio.smartlock.provider.SmartLockContract;

public class LogFetchUtil {
	/**
	 * Page size, appended as a SQL LIMIT to each query's sort order.
	 */
	public static final int LOG_FETCH_LIMIT = 30;
    /**
     * Most entries a public fetcher returns.
     */
    public static final int LOG_DISPLAY_LIMIT = 10;
    
    /**
     * Returns up to 10 displayable entries older than date, optionally for one lock. Example: the
     * first page of 30 rows holds 4 displayable entries, so the next query uses the 30th row's
     * date as its cutoff. If that page has 7 more, the sixth brings the count to 10 and the method
     * returns on reaching the seventh. A null date throws from getTime.
     */
    public static ArrayList<HistoryAlart> fetchLogByDate(String lockID, Date date, Context context) {
    	ArrayList<HistoryAlart> alerts = new ArrayList<HistoryAlart>();
    	
    	List<HistoryAlart> fetchedAlerts = fetchLogByDateWithoutFilter(lockID, date, context);
    	while (fetchedAlerts.size() > 0) {
    		for (HistoryAlart historyAlart: fetchedAlerts) {
    			if (isDisplayable(historyAlart)) {
                    // Checked before adding, so the list never grows past LOG_DISPLAY_LIMIT.
                    if (alerts.size() >= LOG_DISPLAY_LIMIT) {
                        return alerts;
                    }
                    alerts.add(historyAlart);
    			}
    		}
    		
            if (alerts.size() >= LOG_DISPLAY_LIMIT) {
                return alerts;
            }
    		
    		// The cutoff uses strict less-than and rows come newest first, so each new page holds
    		// only rows strictly older than the last row seen, and the same page is never fetched
    		// twice.
    		fetchedAlerts = fetchLogByDateWithoutFilter(lockID, fetchedAlerts.get(fetchedAlerts.size() - 1).getLogDate(), context);
    	}
    	
    	return alerts;
    }
    
    /**
     * Runs one page query for rows older than date: all columns, newest first, capped at
     * LOG_FETCH_LIMIT. The cutoff is written into the where text as a number, and only the lock ID
     * is bound as an argument. Each column read must exist, since getColumnIndexOrThrow throws
     * otherwise. A null cursor gives an empty list, which ends the caller's loop.
     */
    static ArrayList<HistoryAlart> fetchLogByDateWithoutFilter(String lockID, Date date, Context context) {
        ArrayList<HistoryAlart> historyAlarts = new ArrayList<HistoryAlart>();

        
        Long dateTime = date.getTime();

        // Do Select query by date
        String where;

        Cursor cursor = null;
        String[] projection = null;
        String[] selectionArgs;
        // A null lockID drops the lock filter, so the logs of every lock are paged together.
        if (lockID != null) {
            where = "LockID" + " = ? AND " + "LogDate" + " <  " + dateTime;
            String sortOrder = "LogDate" + " DESC" + " Limit " + LogFetchUtil.LOG_FETCH_LIMIT;
            selectionArgs = new String[]{lockID};
            cursor = context.getContentResolver().query(
                    SmartLockContract.Logs.CONTENT_URI,
                    projection,
                    where,
                    selectionArgs,
                    sortOrder);
        } else {
            where = "LogDate" + " <  " + dateTime;
            String sortOrder = "LogDate" + " DESC" + " Limit " + LogFetchUtil.LOG_FETCH_LIMIT;
            cursor = context.getContentResolver().query(
                    SmartLockContract.Logs.CONTENT_URI,
                    projection,
                    where,
                    null, // no where args
                    sortOrder);
        }

        try {
            // Build HistoryAlart list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    HistoryAlart historyAlart = new HistoryAlart();

                    int messageID = cursor.getInt(cursor.getColumnIndexOrThrow("MessageID"));

                    historyAlart.setLogID(cursor.getString(cursor.getColumnIndexOrThrow("LogID")));
                    historyAlart.setMessageID(messageID);
                    // LogDate is read as epoch milliseconds and later serves as the next page's
                    // cutoff through getLogDate.
                    historyAlart.setLogDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("LogDate"))));
                    historyAlart.setSourceAccountId(cursor.getString(cursor.getColumnIndexOrThrow("SourceAccountID")));
                    historyAlart.setSourceAccountName(cursor.getString(cursor.getColumnIndexOrThrow("SourceAccountName")));
                    historyAlart.setSourceAccountImageURL(cursor.getString(cursor.getColumnIndexOrThrow("SourceAccountImageURL")));
                    historyAlart.setLockId(cursor.getString(cursor.getColumnIndexOrThrow("LockID")));
                    historyAlart.setLockName(cursor.getString(cursor.getColumnIndexOrThrow("LockName")));
                    historyAlart.setLockImageURL(cursor.getString(cursor.getColumnIndexOrThrow("LockImageURL")));
                    historyAlart.seteKeyGroupId(cursor.getString(cursor.getColumnIndexOrThrow("EKeyGroupID")));
                    historyAlart.seteKeyGroupName(cursor.getString(cursor.getColumnIndexOrThrow("EKeyGroupName")));
                    historyAlart.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("DeviceID")));
                    historyAlart.setDeviceAccountId(cursor.getString(cursor.getColumnIndexOrThrow("DeviceAccountID")));
                    historyAlart.setDeviceAccountName(cursor.getString(cursor.getColumnIndexOrThrow("DeviceAccountName")));
                    historyAlart.setMessageParameter(cursor.getString(cursor.getColumnIndexOrThrow("MessageParameter")));
                    historyAlart.setSmartLockLogID(cursor.getInt(cursor.getColumnIndexOrThrow("SmartLockLogID")));

                    historyAlarts.add(historyAlart);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return historyAlarts;
    }

    /**
     * Same paging and limit as fetchLogByDate, but keyed on SourceAccountID; a null accountID
     * pages through every account's logs.
     */
    public static ArrayList<HistoryAlart> fetchLogByAccountID(String accountID, Date date, Context context) {
    	ArrayList<HistoryAlart> alerts = new ArrayList<HistoryAlart>();
    	
    	List<HistoryAlart> fetchedAlerts = fetchLogByAccountIDWithoutFilter(accountID, date, context);
    	while (fetchedAlerts.size() > 0) {
    		for (HistoryAlart historyAlart: fetchedAlerts) {
    			if (isDisplayable(historyAlart)) {
                    if (alerts.size() >= LOG_DISPLAY_LIMIT) {
                        return alerts;
                    }
                    alerts.add(historyAlart);
    			}
    		}
    		
            if (alerts.size() >= LOG_DISPLAY_LIMIT) {
                return alerts;
            }
    		
    		fetchedAlerts = fetchLogByAccountIDWithoutFilter(accountID, fetchedAlerts.get(fetchedAlerts.size() - 1).getLogDate(), context);
    	}
    	
    	return alerts;
    }
    
    /**
     * Page query like fetchLogByDateWithoutFilter, but with a fixed projection and the cutoff
     * bound as a selection argument. Fields outside the projection, such as LogID, DeviceID and
     * MessageParameter, stay unset on the returned entries. The projection holds every name
     * isDisplayable reads, so filtering works on these entries.
     */
    private static ArrayList<HistoryAlart> fetchLogByAccountIDWithoutFilter(String accountID, Date date, Context context){
        
        ArrayList<HistoryAlart> historyAlarts = new ArrayList<HistoryAlart>();

        Long dateTime = date.getTime();
        
        // Do Select query by date
        String projection[] = new String[]{
                "_id",
                "SmartLockLogID",
                "MessageID",
                "LogDate",
                "SourceAccountName",
                "SourceAccountImageURL",
                "LockName",
                "LockImageURL",
                "EKeyGroupName",
                "DeviceAccountName",
                "SourceAccountID",
                "LockID"
        };

        Cursor cursor = null;
        
        String[] selectionArgs;
        if (accountID != null) {
            String where = "SourceAccountID" + " = ? AND " + "LogDate" + " <  ?";
            String sortOrder = "LogDate" + " DESC" + " Limit " + LogFetchUtil.LOG_FETCH_LIMIT;
            selectionArgs = new String[]{accountID, String.valueOf(dateTime)};
            cursor = context.getContentResolver().query(
                    SmartLockContract.Logs.CONTENT_URI,
                    projection,
                    where,
                    selectionArgs,
                    sortOrder);
        } else {
            // Without an account filter, the cutoff is the only bound argument.
            String where = "LogDate" + " <  ?";
            String sortOrder = "LogDate" + " DESC" + " Limit " + LogFetchUtil.LOG_FETCH_LIMIT;
            selectionArgs = new String[]{String.valueOf(dateTime)};
            cursor = context.getContentResolver().query(
                    SmartLockContract.Logs.CONTENT_URI,
                    projection,
                    where,
                    selectionArgs,
                    sortOrder);
        }

        try {
            // Build HistoryAlart list
            if (cursor != null && cursor.moveToFirst()) {
                do {

                    Date logDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("LogDate")));
                    int messageID = cursor.getInt(cursor.getColumnIndexOrThrow("MessageID"));

                    HistoryAlart historyAlart = new HistoryAlart();

                    historyAlart.setMessageID(messageID);
                    historyAlart.setLogDate(logDate);
                    historyAlart.setSmartLockLogID(cursor.getInt(cursor.getColumnIndexOrThrow("SmartLockLogID")));
                    historyAlart.setSourceAccountName(cursor.getString(cursor.getColumnIndexOrThrow("SourceAccountName")));
                    historyAlart.setSourceAccountImageURL(cursor.getString(cursor.getColumnIndexOrThrow("SourceAccountImageURL")));
                    historyAlart.setLockName(cursor.getString(cursor.getColumnIndexOrThrow("LockName")));
                    historyAlart.seteKeyGroupName(cursor.getString(cursor.getColumnIndexOrThrow("EKeyGroupName")));
                    historyAlart.setDeviceAccountName(cursor.getString(cursor.getColumnIndexOrThrow("DeviceAccountName")));
                    historyAlart.setSourceAccountId(cursor.getString(cursor.getColumnIndexOrThrow("SourceAccountID")));
                    historyAlart.setLockId(cursor.getString(cursor.getColumnIndexOrThrow("LockID")));

                    historyAlarts.add(historyAlart);

                } while (cursor.moveToNext());

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return historyAlarts;
    }
    
    // A log is displayable only when the names its message needs are present
    private static boolean isDisplayable(HistoryAlart historyAlart) {
    	// Message IDs not listed here go to default and are kept. Example: an UNLOCKED_BY_GUEST
    	// entry with a null DeviceAccountName is dropped, while one that has both the device
    	// account name and the lock name is kept.
    	switch (historyAlart.getMessageID()) {
    	case MessageIds.E_KEY_REQUESTED:
    	case MessageIds.E_KEY_CREATED:
    	case MessageIds.E_KEY_TERM_UPDATED:
    	case MessageIds.E_KEY_UPDATED:
    	case MessageIds.INVITED_E_KEY_REQUESTED:
    	case MessageIds.E_KEY_DISABLED_BY_OWNER:
    	case MessageIds.E_KEY_ENABLED_BY_OWNER:
    	case MessageIds.E_KEY_GROUP_DELETED_BY_OWNER:
    		if (historyAlart.getSourceAccountName() == null 
    			|| historyAlart.geteKeyGroupName() == null) {
    			
    			return false;
    		}
    		break;
    		
    	case MessageIds.OWNER_ADDED:
    	case MessageIds.FIRSTUNLOCKED_BY_GUEST:
    	case MessageIds.OWNER_REMOVED_BY_OTHER_OWNER:
    	case MessageIds.SETTING_CHANGED:
    		if (historyAlart.getSourceAccountName() == null 
    			|| historyAlart.getLockName() == null) {
    			
    			return false;
    		}
    		break;
    		
    	case MessageIds.UNLOCKED_BY_GUEST:
    	case MessageIds.LOCKED_BY_GUEST:
    	case MessageIds.UNLOCK_FAILED_BY_GUEST:
    	case MessageIds.LOCK_FAILED_BY_GUEST:
    		if (historyAlart.getDeviceAccountName() == null 
    			|| historyAlart.getLockName() == null) {
    			return false;
    		}
    		break;

    	case MessageIds.RU_SETTINGS_UPDATED_BY_OWNER:
    	case MessageIds.BATTERY_EMPTIED:
    	case MessageIds.MANUAL_LOCKED_BY_GUEST:
    	case MessageIds.MANUAL_UNLOCKED_BY_GUEST:
    	case MessageIds.AUTO_LOCKED_BY_GUEST:
    	case MessageIds.AUTO_LOCK_FAILED_BY_GUEST:
    		if (historyAlart.getLockName() == null) {
    			return false;
    		}
    		break;
    		
    	// Approval messages need all three names: source account, device account and key group.
    	case MessageIds.E_KEY_APPROVED_BY_MYSELF:
    	case MessageIds.E_KEY_APPROVED_BY_OWNER:
    		if (historyAlart.getSourceAccountName() == null 
    			|| historyAlart.getDeviceAccountName() == null
    			|| historyAlart.geteKeyGroupName() == null) {
    			
    			return false;
    		}
    		break;
    		
    	case MessageIds.E_KEY_EXPIRED:
    		if (historyAlart.geteKeyGroupName() == null) {
    			return false;
    		}
    		break;
    		
    	default:
    		return true;
    	}
    	return true;
    }
}
