/*
 * Converts the lock's binary formats: UUIDs as 16 bytes with the low 64 bits first, dates as
 * seconds since TIMEBASE, times of day as UTC minutes, weekdays in local time, and base-35 strings
 * as big-endian bytes. getUUID and putUUID use the caller's buffer and its byte order, while the
 * array forms fix it to little-endian.
 */
package me.quavovio.smartlock.lib.ru;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity.Weekday;

public class SmartLockLibrary {

	public static UUID getUUID(ByteBuffer bb) {
		long mostSigBits = bb.getLong();
		long leastSigBits = bb.getLong();
		// The first long read fills the low 64 bits, matching putUUID, so UUIDToByteArray followed
		// by ByteArrayToUUID returns the same UUID.
		return new UUID(leastSigBits, mostSigBits);
	}

	public static ByteBuffer putUUID(ByteBuffer bb, UUID uuid) {
		long mostSigBits = uuid.getLeastSignificantBits();
		long leastSigBits = uuid.getMostSignificantBits();
		bb.putLong(mostSigBits);
		bb.putLong(leastSigBits);
		return bb;
	}
	
	public static UUID ByteArrayToUUID(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		return getUUID(bb);
	}

	public static byte[] UUIDToByteArray(UUID uuid) {
		final ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		putUUID(bb, uuid);
		bb.flip();
		byte[] buffer = new byte[bb.remaining()];
		bb.get(buffer);
		return buffer;
	}
	
	public static final long TIMEBASE = 1262304000000l;  // January 1, 2010
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public static Date getDateSinceTimeBase(int seconds) {
		Date date = null;
		// Zero means no date and maps to null; getSecondsSinceTimeBase maps null back to 0.
		if (seconds != 0) {
			date = new Date(TIMEBASE + ((long)seconds * 1000l));
		}
		return date;
	}
	
	public static int getSecondsSinceTimeBase(Date date) {
		int seconds = 0;
		if (date != null) {
			long milliseconds = date.getTime();
			// Integer division drops leftover milliseconds, e.g. TIMEBASE plus 90500 ms gives 90.
			seconds = (int)((milliseconds - TIMEBASE) / 1000l);
		}
		return seconds;
	}
	
	public static Date getTimeMinutesInDayUTC(short minutes) {
		Date date = null;
		if ((minutes >= 0) && (minutes < 1440)) {
			// The calendar starts at the current instant, so the result is that time on today's
			// UTC date; e.g. 90 gives 01:30:00.000 UTC, and values outside 0 to 1439 give null.
			GregorianCalendar cal = new GregorianCalendar(UTC);
			cal.set(Calendar.HOUR_OF_DAY, minutes / 60);
			cal.set(Calendar.MINUTE, minutes % 60);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			date = cal.getTime();
		}
		return date;
	}
	
	public static short getMinutesInDayUTC(Date date) {
		int minutes = 0;
		if (date != null) {
			GregorianCalendar cal = new GregorianCalendar(UTC);
			cal.setTime(date);
			// At most 23*60+59 = 1439, so the short cast cannot overflow.
			minutes = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
		}
		return (short)minutes;
	}

	public static Weekday getWeekdayLocalTime(Date date) {
		Weekday weekday;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			weekday = Weekday.Sunday;
			break;
		case Calendar.MONDAY:
			weekday = Weekday.Monday;
			break;
		case Calendar.TUESDAY:
			weekday = Weekday.Tuesday;
			break;
		case Calendar.WEDNESDAY:
			weekday = Weekday.Wednesday;
			break;
		case Calendar.THURSDAY:
			weekday = Weekday.Thursday;
			break;
		case Calendar.FRIDAY:
			weekday = Weekday.Friday;
			break;
		case Calendar.SATURDAY:
		default:
			weekday = Weekday.Saturday;
			break;
		}
		return weekday;
	}
	
	/**
	 * 35 symbols with no L, so L is rejected like any other unlisted character.
	 */
	static final String DIGITS = "0123456789ABCDEFGHIJKMNOPQRSTUVWXYZ";
	static final BigInteger THIRTY_FIVE = BigInteger.valueOf(35);

	public static byte[] Base35ToByteArray(String value) {
		BigInteger result = BigInteger.ZERO;
		int length = value.length();
		for (int i = 0; i < length; i++) {
			int d = DIGITS.indexOf(Character.toUpperCase(value.charAt(i)));
			if (d != -1) {
				// Horner's rule, case-insensitive: "3O" is 3*35+23 = 128, which toByteArray
				// returns as {0x00, 0x80} with a sign byte; an empty string gives {0x00}.
				result = result.multiply(THIRTY_FIVE).add(BigInteger.valueOf(d));
			} else {
				throw new NumberFormatException();
			}
		}
		return result.toByteArray();
	}
}
