/*
 * Decodes an extended error byte into a constant by scanning the codes; unmatched bytes give
 * Unknown, and the unsigned mask keeps -1 unreachable.
 */
package me.quavovio.smartlock.lib.ru;

public enum SmartLockExtError {
	Unknown(-1),
	None(0),
	NotDrive(1);
	
	int mExtErrorCode;
	
	private SmartLockExtError(int extErrorCode) {
		mExtErrorCode = extErrorCode;
	}
	
	public int getExtErrorCode() {
		return mExtErrorCode;
	}
	
	public static SmartLockExtError valueOf(byte errorCode) {
		int testValue = errorCode & 0xFF;
		for (SmartLockExtError value: values()) {
			if (value.getExtErrorCode() == testValue) {
				return value;
			}
		}
		return Unknown;
	}
}
