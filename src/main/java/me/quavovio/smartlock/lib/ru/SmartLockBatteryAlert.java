/*
 * Decodes a battery alert byte into a constant by scanning each constant's code, with Unknown as
 * the fallback.
 */
package me.quavovio.smartlock.lib.ru;

public enum SmartLockBatteryAlert {
	Unknown(-1),
	NoAlert(0),
	NoBattery(1);
	
	int mAlertCode;
	
	private SmartLockBatteryAlert(int alertCode) {
		mAlertCode = alertCode;
	}
	
	public int getAlertCode() {
		return mAlertCode;
	}
	
	public static SmartLockBatteryAlert valueOf(byte alertCode) {
		// Unsigned read: byte 0xFF becomes 255, never -1.
		int testValue = alertCode & 0xFF;
		for (SmartLockBatteryAlert value: values()) {
			if (value.getAlertCode() == testValue) {
				return value;
			}
		}
		return Unknown;
	}
}
