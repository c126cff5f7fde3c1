/*
 * Decodes a log entry type byte into a constant by scanning the codes.
 */
package me.quavovio.smartlock.lib.ru;

public enum SmartLockLogType {
	Unknown(0),
	ThumbturnOpen(1),
	ThumbturnClose(2),
	ManualThumbturnClose(3),
	ManualThumbturnOpen(4),
	ManualThumbturnTimeout(5),
	ThumbturnOpenFailure(6),
	ThumbturnCloseFailure(7),
	AutolockClose(9),
	AutolockFailure(10),
	OwnerRegistration(11),
	OwnerRemove(12),
	SettingsChange(13),
	Calibrate(14),
	BUThumbturnOpen(15),
	BUThumbturnClose(16),
	BUThumbturnOpenFailure(17),
	BUThumbturnCloseFailure(18);
	
	int mTypeCode;
	
	private SmartLockLogType(int typeCode) {
		mTypeCode = typeCode;
	}
	public int getTypeCode() {
		return mTypeCode;
	}
	
	public static SmartLockLogType valueOf(byte typeCode) {
		// Unsigned compare; byte 0, the unlisted code 8 and anything above 18 all return Unknown,
		// so Unknown is both a real code and the fallback.
		int testValue = typeCode & 0xFF;
		for (SmartLockLogType value: values()) {
			if (value.getTypeCode() == testValue) {
				return value;
			}
		}
		return Unknown;
	}
}
