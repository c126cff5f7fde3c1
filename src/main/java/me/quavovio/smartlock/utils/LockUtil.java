/*
 * Locks and unlocks smart locks for this device and lists the locks it can operate, reading
 * everything from the app's content provider. lock and unlock get an eKey, either the one passed
 * in or one found through fetchEKeyGroup and fetchEKeyId, and decode it with fetchEKey. They build
 * a SmartLock from the stored Bluetooth address and pass both, with the DuCommunicator's private
 * keys, to SmartLockService. After the requested lock succeeds, the lock named in its
 * PairingSmartLockID column is handled the same way, and only then is the smart-entry row updated.
 * getActiveEKeys and getActiveLocks keep only locks for which fetchEKeyGroup finds a currently
 * valid key.
 */
package me.quavovio.smartlock.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.lib.Util.Constants;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockService;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.smartentry.SmartEntryContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockUtil {
	
	/**
	 * Holds a decoded eKey and its secret from one EKeys row; fetchEKey builds it only when both
	 * blobs are present, so a non-null instance always has both parts.
	 */
	private static class EKeyInfo {
		public EKey eKey;
		EKeySecret eKeySecret;
	}

	/**
	 * Returns one JSON object per stored lock with a usable eKey for this account and device,
	 * carrying ekey_id, ekey_group_name, lock_id and lock_name, or an empty array when no lock
	 * qualifies.
	 */
	public static JSONArray getActiveEKeys(Context context) {
		return fetchSmartLock(context);
	}
	
	/**
	 * Returns lock ID mapped to lock name, filtered by the same usable-eKey rule as
	 * getActiveEKeys.
	 */
	public static Map getActiveLocks(Context context) {
		return fetchSmartLockMap(context);
	}
	
	/**
	 * Returns true only if the requested lock closes and, when a paired lock is recorded, that one
	 * closes too. If the first close fails the paired lock is not tried. If the paired close
	 * fails, false is returned and no status is saved, even though the first close already went
	 * through.
	 */
	public static boolean lock(Context context, String eKeyId, String smartLockId) {
		if (lockInternal(context, eKeyId, smartLockId)) {
			// twin loackがあれば、twin lockをロックする。
			String twinLockId = getPairingSmartLockId(context, smartLockId);
			if (twinLockId == null) {
                saveSmartEntryStatus(context, smartLockId, SmartEntryContract.Status.AroundHome.getValue());
				return true;
			}
			
			// Passing null makes lockInternal find the paired lock's own eKey through
			// fetchEKeyGroup instead of reusing the caller's key.
			if (lockInternal(context, null, twinLockId)) {
				saveSmartEntryStatus(context, smartLockId, SmartEntryContract.Status.AroundHome.getValue());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Closes one lock and returns true once SmartLockService.close returns without throwing. A
	 * missing key, a missing Bluetooth address or any exception from close gives false.
	 * UUID.fromString in getSmartLock throws if smartLockId is not in UUID form, and that is not
	 * caught here.
	 */
	private static boolean lockInternal(Context context, String eKeyId, String smartLockId) {
        boolean result = false;
               
		DuCommunicator duComm = ((SmartLockApp)context.getApplicationContext()).getDuCommunicator();
		if (eKeyId == null) {
			Pair<String, String> eKeyInfo = fetchEKeyGroup(context, smartLockId);
			if (eKeyInfo == null || eKeyInfo.first == null) {
				return false;
			}
			eKeyId = eKeyInfo.first;
		}
		EKeyInfo eKeyInfo = fetchEKey(context, eKeyId);
        if (eKeyInfo == null) {
			result = false;
		} else {
			SmartLock smartLock = getSmartLock(context, smartLockId);
			if (smartLock == null) {
				result = false;
			} else {
				try {
					SmartLockService.close(context, smartLock, duComm.getRSAPrivateKey(), duComm.getMQPrivateKey(), duComm.getOAEPPrivateKey(), eKeyInfo.eKey, eKeyInfo.eKeySecret, false, 15 * 1000L, 4, 20 * 1000L, 2);
				} catch (Exception e) {
					return false;
				}
				// Runs only after a successful close; anything it throws is not caught here and
				// reaches the caller.
				LogReadUtil.executeReadLogFromRU(context, smartLock, eKeyInfo.eKey, eKeyInfo.eKeySecret);
						
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Same flow as lock but opening: the requested lock first, then any paired lock with its own
	 * key. The smart-entry status is saved only when every open attempted succeeded.
	 */
	public static boolean unlock(Context context, String eKeyId, String smartLockId) {
		if (unlockInternal(context, eKeyId, smartLockId)) {
			// twin loackがあれば、twin lockをあんロックする。
			String twinLockId = getPairingSmartLockId(context, smartLockId);
			if (twinLockId == null) {			
				saveSmartEntryStatus(context, smartLockId, SmartEntryContract.Status.AroundHome.getValue());
				return true;
			}
			
			if (unlockInternal(context, null, twinLockId)) {
				saveSmartEntryStatus(context, smartLockId, SmartEntryContract.Status.AroundHome.getValue());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Opens one lock following lockInternal, with one more gate: a key whose group has
	 * OfflinePermission 0 needs the API endpoint reachable. If it is not, false is returned before
	 * the lock is contacted.
	 */
	private static boolean unlockInternal(Context context, String eKeyId, String smartLockId){
        boolean result = false;
		DuCommunicator duComm = ((SmartLockApp)context.getApplicationContext()).getDuCommunicator();
		if (eKeyId == null) {
			Pair<String, String> eKeyInfo = fetchEKeyGroup(context, smartLockId);
			if (eKeyInfo == null || eKeyInfo.first == null) {
				return false;
			}
			eKeyId = eKeyInfo.first;
		}
		EKeyInfo eKeyInfo = fetchEKey(context, eKeyId);
        if (eKeyInfo == null) {
			result = false;
		} else {
			SmartLock smartLock = getSmartLock(context, smartLockId);
			if (smartLock == null) {
				result = false;
			} else {
				// Without offline permission the API host has to be reachable
				int offlinePermission = getEKeyGroupOfflinePermission(context, eKeyId);
				// getEKeyGroupOfflinePermission also returns 0 when the group row cannot be found,
				// so such a key is held to the reachability check.
				if (offlinePermission == 0) {
					boolean isConnectHost = duComm.isConnectionAvailable(Constants.getApiEndpoint());
					if (!isConnectHost) {
						return false;
					}
				}
				
				try {
					SmartLockService.open(context, smartLock, duComm.getRSAPrivateKey(), duComm.getMQPrivateKey(), duComm.getOAEPPrivateKey(), eKeyInfo.eKey, eKeyInfo.eKeySecret, false, 15 * 1000L, 4, 20 * 1000L, 2);
				} catch (Exception e) {
					return false;
				}
				LogReadUtil.executeReadLogFromRU(context, smartLock, eKeyInfo.eKey, eKeyInfo.eKeySecret);
				result = true;
			}
		}
		
		return result;
	}
	
    /**
     * Walks every stored lock and runs fetchEKeyGroup for each, which means several extra queries
     * per lock. A continue inside the do-while still goes on to moveToNext, so locks without a
     * usable key are skipped rather than ending the walk. A JSONException stops the walk and
     * returns the objects built so far.
     */
    private static JSONArray fetchSmartLock(Context context) {
        JSONArray eKeyList = new JSONArray();
        String projection[] = new String[] {
                "SmartLockID",
                "LockName",
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, null, null, null);
            if (cursor == null) {
                return eKeyList;
            }
            if (!cursor.moveToFirst()) {
                return eKeyList;
            }
            do {
                Pair<String, String> eKeyGroup = fetchEKeyGroup(context, cursor.getString(0));
                if (eKeyGroup == null || eKeyGroup.first == null) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ekey_id", eKeyGroup.first);
                jsonObject.put("ekey_group_name", eKeyGroup.second);
                jsonObject.put("lock_id", cursor.getString(0));
                jsonObject.put("lock_name", cursor.getString(1));
                eKeyList.put(jsonObject);
            } while (cursor.moveToNext());
        } catch (JSONException e) {
            return eKeyList;
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return eKeyList;
    }
    
    /**
     * Same walk as fetchSmartLock but collecting into a map, where a repeated SmartLockID
     * overwrites the earlier name.
     */
    private static Map fetchSmartLockMap(Context context) {
        Map<String, String> eKeyList = new HashMap<String, String>();
        String projection[] = new String[] {
                "SmartLockID",
                "LockName",
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, null, null, null);
            if (cursor == null) {
                return eKeyList;
            }
            if (!cursor.moveToFirst()) {
                return eKeyList;
            }
            do {
                Pair<String, String> eKeyGroup = fetchEKeyGroup(context, cursor.getString(0));
                if (eKeyGroup == null || eKeyGroup.first == null) {
                    continue;
                }
                eKeyList.put(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return eKeyList;
    }

	/**
	 * Picks the first key group on this lock, owned by the current account and passing the type
	 * and status filter, whose TermOfValidity blob is valid now and for which this device holds a
	 * member eKey. It returns (eKeyId, group name), or null. Example: with two matching groups
	 * where the first has expired, the second is checked and wins if fetchEKeyId finds a key for
	 * it.
	 */
	private static Pair<String, String> fetchEKeyGroup(Context context, String smartLockId) {
		Pair<String, String> ret = null;
		DuCommunicator duComm = ((SmartLockApp)context.getApplicationContext()).getDuCommunicator();
		String projection[] = new String[] {
			"EKeyGroupID",
			"TermOfValidity",
			"EKeyGroupName"
		};
		
		String selection = "SmartLockID = ?  AND OwnerAccountID = ?  AND EKeyGroupType = 1  AND EKeyGroupStatus = 1 ";

		String selectionArgs[] = new String[] {
            smartLockId,
            duComm.getAccountID()
        };
		String sortOrder = "EKeyGroupType ASC, EKeyGroupStatus DESC";
		Cursor cursor = context.getContentResolver().query(SmartLockContract.EKeyGroups.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		if (cursor == null) {
			return ret;
		}
		try {
			if (!cursor.moveToFirst()) {
				return ret;
			}
			do {
				// Groups with no stored validity term are skipped rather than decoded.
				byte[] blob = cursor.getBlob(1);
				if (blob == null) {
					continue;
				}
				EKeyTermOfValidity tov = EKeyTermOfValidity.decode(blob);
				if (tov.isValid(new Date())) {
					String eKeyId = fetchEKeyId(context, smartLockId, cursor.getString(0));
					if (eKeyId != null) {
						ret = new Pair<String, String>(eKeyId, cursor.getString(2));
						break;
					}
				}
			} while (cursor.moveToNext());
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the EKeyID of the first member row for this lock, group and device whose EKeyStatus
	 * is 1, or null when there is none or the query returns no cursor.
	 */
	private static String fetchEKeyId(Context context, String smartLockId, String eKeyGroupId) {
		String ret = null;
		DuCommunicator duComm = ((SmartLockApp)context.getApplicationContext()).getDuCommunicator();
		String projection[] = new String[] {
			"EKeyID"
			};
		String selection = "SmartLockID = ? AND EKeyGroupID = ? AND GuestDeviceID = ? AND EKeyStatus = ?";
		String selectionArgs[] = new String[] {
						smartLockId,
						eKeyGroupId,
						duComm.getDeviceID().toString(),
						Integer.toString(1)
					};
		
		Cursor cursor = context.getContentResolver().query(SmartLockContract.EKeyGroupMembers.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor == null) {
			return ret;
		}
		
		try {
			if (cursor.moveToFirst()) {
				ret = cursor.getString(0);
			}
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Decodes the key and secret for one EKeyID from the first matching row only, returning null
	 * when the row is missing or either blob is null.
	 */
	private static EKeyInfo fetchEKey(Context context, String eKeyId) {
		EKeyInfo ret = null;
		String projection[] = new String[] {
			"EKeyData",
			"GuestSecret"
		};
		String selection = "EKeyID = ?";
		String selectionArgs[] = new String[] {
						eKeyId
					};
		
		Cursor cursor = context.getContentResolver().query(SmartLockContract.EKeys.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor == null) {
			return ret;
		}
		
		try {
			if (cursor.moveToFirst()) {
				byte[] blob = cursor.getBlob(0);
				byte[] blob2 = cursor.getBlob(1);
				
				if (blob != null && blob2 != null) {
					ret = new EKeyInfo();
					ret.eKey = EKey.decode(blob);
					ret.eKeySecret = EKeySecret.decode(blob2);
				}
			}
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Builds a SmartLock from the stored Bluetooth address and the lock ID parsed as a UUID; null
	 * when the row or the address is missing.
	 */
	private static SmartLock getSmartLock(Context context, String smartLockId) {
		SmartLock ret = null;
		String projection[] = new String[] {
			"BluetoothAddress"
		};
		String selection = "SmartLockID = ?";

		String selectionArgs[] = new String[] {
					   smartLockId
					};
		
		Cursor cursor = context.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor == null) {
			return ret;
		}
		
		try {
			if (!cursor.moveToFirst()) {
				return ret;
			}
				String bluetoothAddress = cursor.getString(0);
				if (bluetoothAddress != null) {
					ret = new SmartLock(bluetoothAddress, 0, null, UUID.fromString(smartLockId), null);
				}
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the lock's PairingSmartLockID, or null when the row or value is missing; lock and
	 * unlock take null to mean there is no second lock to operate.
	 */
	private static String getPairingSmartLockId(Context context, String smartLockId) {
		String ret = null;
		String projection[] = new String[] {
			"PairingSmartLockID"
		};
		String selection = "SmartLockID = ?";

		String selectionArgs[] = new String[] {
					   smartLockId
					};
		
		Cursor cursor = context.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor == null) {
			return ret;
		}
		
		try {
			if (cursor.moveToFirst()) {
				ret = cursor.getString(0);
			}
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Finds the eKey's group through the first EKeyGroupMembers row, then reads that group's
	 * OfflinePermission. A null cursor, no member row, a null group ID or no group row each give
	 * 0. Nested finally blocks close both cursors, including on the early returns.
	 */
	private static int getEKeyGroupOfflinePermission(Context context, String eKeyID) {
		int ret = 0;
		
		String projectionEKeyGroupMembers[] = new String[] {
			"EKeyGroupID"
		};
		String selectionEKeyGroupMembers = "EKeyID = ?";

		String selectionArgsEKeyGroupMembers[] = new String[] {
					eKeyID
					};
		
		Cursor cursorEKeyGroupMembers = context.getContentResolver().query(SmartLockContract.EKeyGroupMembers.CONTENT_URI, projectionEKeyGroupMembers, selectionEKeyGroupMembers, selectionArgsEKeyGroupMembers, null);
		if (cursorEKeyGroupMembers == null) {
			return ret;
		}
		
		try {
			if (cursorEKeyGroupMembers.moveToFirst()) {
				String eKeyGroupID = cursorEKeyGroupMembers.getString(0);
				if (eKeyGroupID == null) {
					return 0;
				}
				
				String projectionEKeyGroup[] = new String[] {
					"OfflinePermission"
				};
				String selectionEKeyGroup = "EKeyGroupID = ?";

				String selectionArgsEKeyGroup[] = new String[] {
							eKeyGroupID
							};
				
				Cursor cursorEKeyGroup = context.getContentResolver().query(SmartLockContract.EKeyGroups.CONTENT_URI, projectionEKeyGroup, selectionEKeyGroup, selectionArgsEKeyGroup, null);
				if (cursorEKeyGroup == null) {
					return 0;
				}
				
				try {
					if (cursorEKeyGroup.moveToFirst()) {
						return cursorEKeyGroup.getInt(0);
					}
				} finally {
					if (!cursorEKeyGroup.isClosed()) {
						cursorEKeyGroup.close();
					}
				}
			}
		} finally {
			if (!cursorEKeyGroupMembers.isClosed()) {
				cursorEKeyGroupMembers.close();
			}
		}
		
		return ret;
	}
	
    /**
     * Sets Status and resets IsNeedToOpenPairingLock to 0 on the lock's SmartEntry rows. The
     * update count is ignored, so a missing row goes unnoticed.
     */
    private static void saveSmartEntryStatus(Context context, String lock_id, int status) {
        ContentValues values = new ContentValues();
        values.put("Status", Integer.valueOf(status));
        values.put("IsNeedToOpenPairingLock", Integer.valueOf(0));

        String where = "SmartLockID = ?";
        String[] selectionArgs = new String[]{lock_id};
        
        context.getContentResolver().update(SmartLockContract.SmartEntry.CONTENT_URI, values, where, selectionArgs);
    }
}
