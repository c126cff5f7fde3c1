/*
 * Decodes a battery status byte (0 to 4) into a constant by scanning the codes; any other byte
 * gives Unknown.
 */
package me.quavovio.smartlock.lib.ru;

public enum SmartLockBatteryStatus {
	Unknown(-1),
	OK_6V(0),
	OK_Thumbturn(1),
	WP(2),
	EP(3),
	Empty(4);
	
	int mStatusCode;
	
	private SmartLockBatteryStatus(int statusCode) {
		mStatusCode = statusCode;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	public static SmartLockBatteryStatus valueOf(byte statusCode) {
		// The mask makes the compare unsigned, so Unknown's -1 never matches.
		int testValue = statusCode & 0xFF;
		for (SmartLockBatteryStatus value: values()) {
			if (value.getStatusCode() == testValue) {
				return value;
			}
		}
		return Unknown;
	}
}
