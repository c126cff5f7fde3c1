/*
 * Decodes an error byte from the lock into a constant; valueOf(byte) scans the codes and returns
 * Failed for anything unlisted, including 0.
 */
package me.quavovio.smartlock.lib.ru;

public enum SmartLockError {
	Failed(-1),
	ThumbturnDriveFailed(1),
	LotateDetectionFailed(2),
	NoBattery(3),
	DataWriteFailed(4),
	DataReadFailed(5),
	FirmwareUpdateNotCompleted(6),
	BadSequence(0x81),
	InvalidParameters(0x82),
	InvalidEKey(0x83),
	AuthenticationFailed(0x84),
    OperationFailed(0x85),
    KeyExchangeFailed(0x86);
	
	int mErrorCode;
	
	private SmartLockError(int errorCode) {
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public static SmartLockError valueOf(byte errorCode) {
		// The mask lets codes above 127 match: byte 0x81 is -127 signed but 129 here, giving
		// BadSequence.
		int testValue = errorCode & 0xFF;
		for (SmartLockError value: values()) {
			if (value.getErrorCode() == testValue) {
				return value;
			}
		}
		return Failed;
	}
}
