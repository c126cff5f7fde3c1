/*
 * Stores each lock's battery readings and battery-notice date in the SmartLocks content provider,
 * and turns raw readings into display states. mappingToSmartLockBatteryStatus turns a raw byte
 * into a status, using the revision that getFirmwareVersion reads. updateBatteryInfo saves the two
 * per-side codes locally, and also sends them to the server when it is reachable.
 * shouldShowBatteryStatus reads the codes back and combines them through
 * mappingToBatteryStatusType. It then compares the current time with BatteryStatusShowDate, which
 * updateBatteryStatusShowDate sets. Every query and update selects rows by the SmartLockID column.
 */
package me.quavovio.smartlock.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import java.util.Calendar;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.lib.Util.Constants;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.SmartLockBatteryStatus;
import me.quavovio.smartlock.provider.SmartLockContract;

public class BatteryStatusCheck {

	private final static int ALERT_BATTERY_TIMING_MILLS = 1000 * 60 * 60 * 24 * 7;

	public enum BatteryStatusType {
		
		FULL(0),
		EMPTY_ON_ONE_SIDE_A(1),
		EMPTY_ON_ONE_SIDE_B(2),
		WP_ON_BOTH_SIDE(3),
		EMPTY_ON_BOTH_SIDE(4),
		WP_ON_SIDE_A_EMPTY_ON_SIDE_B(5),
		WP_ON_SIDE_B_EMPTY_ON_SIDE_A(6);
		
		private final int id;
		
		BatteryStatusType(int id) { 
	        this.id = id;
	    }
	    public int getValue() { return id; }
	}

	/**
	 * Returns true only if both steps finish without throwing; any exception yields false. The
	 * server edit runs first, so if it throws, the local update is skipped as well.
	 */
	public static boolean updateBatteryInfo(Context context, DuCommunicator duComm, UUID smartLockID,
			int batterySideA, int batterySideB) {

		boolean isUpdated = false;

		try {
			boolean isConnectHost = duComm.isConnectionAvailable(Constants.getApiEndpoint());

			if (isConnectHost) {
				duComm.editLockInfo(smartLockID, null, null, null, batterySideA,
						null, -1, -1, -1, null, null, batterySideB);
			}

			ContentValues smartLockValues = new ContentValues();

			// Side A goes to the Battery column and side B to BatterySideB, the same columns
			// shouldShowBatteryStatus reads back.
			smartLockValues.put("Battery",
					batterySideA);
			smartLockValues.put("BatterySideB",
					batterySideB);

			String selection = "SmartLockID" + " = ?";
			String[] selectionArgs = { smartLockID.toString() };
			context.getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, smartLockValues, selection, selectionArgs);

	        isUpdated = true;

		} catch (Exception e) {}
		
		return isUpdated;
	}
	
	/**
	 * Returns whether a battery notice should be shown and for which combined state. If no row
	 * matches, the date and both codes stay 0 and are mapped like stored values.
	 */
	public static Pair<Boolean, BatteryStatusType> shouldShowBatteryStatus(Context context, String smartLockID) {

		long date = 0;
		int batterySideA = 0;
		int batterySideB = 0;

		BatteryStatusType batteryStatusType;
		
		Cursor cursor = null;
		try {
			String[] projection = {
					"BatteryStatusShowDate",
					"Battery",
					"BatterySideB"
			};

			String selection = "SmartLockID" + " = ?";
			String[] selectionArgs = {smartLockID};

			cursor = context.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				date = cursor.getLong(0);
				batterySideA = cursor.getInt(1);
				batterySideB = cursor.getInt(2);
			}
		} finally {
			if (cursor != null) cursor.close(); 
		}

		batteryStatusType = mappingToBatteryStatusType(batterySideA, batterySideB);

		// FULL is the only constant that reaches the default branch, which returns false with a
		// null state.
		switch (batteryStatusType) {

			case EMPTY_ON_ONE_SIDE_A:
			case EMPTY_ON_ONE_SIDE_B:
			case WP_ON_BOTH_SIDE: {

				// These states show only once the current time has passed the stored show date, so
				// storing a future date postpones them. For example, a stored date of 0 is already
				// past, so the notice shows.
				long baseMillis = Calendar.getInstance().getTimeInMillis();
				if (baseMillis > date) {
					return Pair.create(true, batteryStatusType);
				} else {
					return Pair.create(false, batteryStatusType);
				}
			}
			case WP_ON_SIDE_A_EMPTY_ON_SIDE_B:
			case WP_ON_SIDE_B_EMPTY_ON_SIDE_A:
			case EMPTY_ON_BOTH_SIDE: {

				// When a side is empty and the other is warning or also empty, the notice is
				// reported every time, whatever the show date.
				return Pair.create(true, batteryStatusType);
			}
			default: {
				return Pair.create(false, null);
			}
		}
	}
	
	/**
	 * Side A picks the branch and side B refines it. EP and Empty count alike, as do OK_6V and
	 * OK_Thumbturn. Any pairing not listed stays FULL, for example both sides OK, an unmatched
	 * code, or WP on side A with OK on side B.
	 */
	public static BatteryStatusType mappingToBatteryStatusType(int batterySideA, int batterySideB) {
		
		BatteryStatusType batteryStatusType = BatteryStatusType.FULL;
		
		if (batterySideA == SmartLockBatteryStatus.OK_6V.getStatusCode() || batterySideA == SmartLockBatteryStatus.OK_Thumbturn.getStatusCode()) {
			if (batterySideB == SmartLockBatteryStatus.EP.getStatusCode() ||
					batterySideB == SmartLockBatteryStatus.Empty.getStatusCode()) {
				batteryStatusType = BatteryStatusType.EMPTY_ON_ONE_SIDE_B;
			}

		}
		else if (batterySideA == SmartLockBatteryStatus.WP.getStatusCode()) {

			if (batterySideB == SmartLockBatteryStatus.WP.getStatusCode()) {
				batteryStatusType = BatteryStatusType.WP_ON_BOTH_SIDE;
			} else if (batterySideB == SmartLockBatteryStatus.EP.getStatusCode() ||
					batterySideB == SmartLockBatteryStatus.Empty.getStatusCode()) {
				batteryStatusType = BatteryStatusType.WP_ON_SIDE_A_EMPTY_ON_SIDE_B;
			}

		} else if (batterySideA == SmartLockBatteryStatus.EP.getStatusCode() ||
				batterySideA == SmartLockBatteryStatus.Empty.getStatusCode()) {

			if (batterySideB == SmartLockBatteryStatus.OK_6V.getStatusCode() || batterySideB == SmartLockBatteryStatus.OK_Thumbturn.getStatusCode()) {
				batteryStatusType = BatteryStatusType.EMPTY_ON_ONE_SIDE_A;
			}
			else if (batterySideB == SmartLockBatteryStatus.EP.getStatusCode() ||
							batterySideB == SmartLockBatteryStatus.Empty.getStatusCode()) {
				batteryStatusType = BatteryStatusType.EMPTY_ON_BOTH_SIDE;
			}
			else if (batterySideB == SmartLockBatteryStatus.WP.getStatusCode()) {
				batteryStatusType = BatteryStatusType.WP_ON_SIDE_B_EMPTY_ON_SIDE_A;
			}

		}

		return batteryStatusType;
	}
	
	/**
	 * Sets the time before which shouldShowBatteryStatus holds back the one-side-empty and
	 * both-warning notices. Exceptions are swallowed.
	 */
	public static void updateBatteryStatusShowDate(Context context, String smartLockID, long date) {

		try {
			ContentValues smartLockValues = new ContentValues();
	
			smartLockValues.put("BatteryStatusShowDate", date);
			String selection = "SmartLockID" + " = ?";
			String[] selectionArgs = {smartLockID};
			context.getContentResolver().update(SmartLockContract.SmartLocks.CONTENT_URI, smartLockValues, selection, selectionArgs);
		} catch (Exception e){}
	}

	/**
	 * Returns -1 when no row matches; shouldShowBatteryStatus instead falls back to 0.
	 */
	public static long getBatteryStatusShowDate(Context context, String smartLockID) {
		long date = -1;
		Cursor cursor = null;

		try {
			String[] projection = {
					"BatteryStatusShowDate"
			};

			String selection = "SmartLockID" + " = ?";
			String[] selectionArgs = {smartLockID};
			cursor = context.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}

		} finally {
			if (cursor != null) cursor.close();
		}
		
		return date;
	}

	/**
	 * The scale used depends on the firmware revision. A null or empty revision returns OK_6V
	 * without reading the byte. A revision that is not digits and dots throws
	 * NumberFormatException from parseInt.
	 */
	public static SmartLockBatteryStatus mappingToSmartLockBatteryStatus(byte battery, String firmwareVersion) {
		SmartLockBatteryStatus batteryStatus = SmartLockBatteryStatus.OK_6V;

		if (firmwareVersion == null || firmwareVersion.equals("")) {
			return batteryStatus;
		}

		// Masking reads the signed byte as 0 to 255; for example, byte -100 becomes 156.
		int iBattery = 0xff & battery;

		if (Integer.parseInt(firmwareVersion.replace(".",""))  > 1001) {
			if (iBattery >= 0 && iBattery <= 128) {
				batteryStatus = SmartLockBatteryStatus.EP;
			} else if (iBattery >= 129 && iBattery <= 159) {
				batteryStatus = SmartLockBatteryStatus.WP;
			} else if (iBattery >= 160 && iBattery <= 207) {
				batteryStatus = SmartLockBatteryStatus.OK_Thumbturn;
			} else if (iBattery >= 208 && iBattery <= 255) {
				batteryStatus = SmartLockBatteryStatus.OK_6V;
			} else {
				batteryStatus = SmartLockBatteryStatus.Unknown;
			}
		} else {

			// This scale tells only zero, which maps to EP, from any non-zero value, which maps to
			// OK_6V.
			if (iBattery == 0) {
				batteryStatus = SmartLockBatteryStatus.EP;
			} else if (iBattery >= 1 && iBattery <= 255) {
				batteryStatus = SmartLockBatteryStatus.OK_6V;
			} else {
				batteryStatus = SmartLockBatteryStatus.Unknown;
			}

		}

		return batteryStatus;
	}


	/**
	 * Decodes 0 to 4 in the order OK_6V, OK_Thumbturn, WP, EP, Empty; any other value yields
	 * Empty.
	 */
	public static SmartLockBatteryStatus getSmartLockBatteryStatus(int batteryStatusValue) {

		SmartLockBatteryStatus smartLockBatteryStatus = SmartLockBatteryStatus.Empty;

		switch (batteryStatusValue) {
			case 0:
				smartLockBatteryStatus = SmartLockBatteryStatus.OK_6V;
				break;
			case 1:
				smartLockBatteryStatus = SmartLockBatteryStatus.OK_Thumbturn;
				break;
			case 2:
				smartLockBatteryStatus = SmartLockBatteryStatus.WP;
				break;
			case 3:
				smartLockBatteryStatus = SmartLockBatteryStatus.EP;
				break;
			case 4:
				smartLockBatteryStatus = SmartLockBatteryStatus.Empty;
				break;
		}

		return smartLockBatteryStatus;
	}

	/**
	 * Returns -1 for null and for any status not listed below, such as Unknown.
	 */
	public static int getBatteryImageResourceId(SmartLockBatteryStatus battery) {
		
		int resourceId = -1;
		
		if (battery == null) {
        	return resourceId;
        }

		if (battery == SmartLockBatteryStatus.OK_6V || battery == SmartLockBatteryStatus.OK_Thumbturn) {
			resourceId = R.drawable.battery_full;
		}
		else if (battery == SmartLockBatteryStatus.WP) {
			resourceId = R.drawable.battery_warning;
		}
		else if (battery == SmartLockBatteryStatus.EP || battery == SmartLockBatteryStatus.Empty) {
			resourceId = R.drawable.battery_dying;
		}

		
		return resourceId;
	}

	/**
	 * Returns null when no row matches or the column is null; mappingToSmartLockBatteryStatus then
	 * falls back to OK_6V.
	 */
	public static String getFirmwareVersion (Context context, String smartLockID) {

		String firmwareVersion = null;
		Cursor cursor = null;
		try {
			String[] projection = {
					"FirmwareRevision"
			};

			String selection = "SmartLockID" + " = ?";
			String[] selectionArgs = {smartLockID};

			cursor = context.getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				firmwareVersion = cursor.getString(0);
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return firmwareVersion;
	}


}
