/*
 * Models when an electronic key may be used and converts that rule to and from a fixed binary
 * record. Each concrete subtype combines up to three checks held in the base class: a half-open
 * date range, a minutes-of-day window that may wrap past midnight, and a set of weekdays.
 * isExpired reports only whether an end date has passed. Every record is one type byte followed by
 * a 16-byte payload laid out by putComponents, written little-endian by getEncoded and read the
 * same way by the byte[] decode. decode reads the type byte and hands the rest to the matching
 * subtype, keeping unrecognised types as Unknown.
 */
package me.quavovio.smartlock.lib.ru;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EnumSet;

public abstract class EKeyTermOfValidity implements Serializable {
    private static final long serialVersionUID = -2580227643397897366L;
    /**
     * The base flags combine into the subtype codes: Daily|Duration gives 0x03 (DailyInDuration),
     * Weekly|Duration gives 0x05, Weekly|Daily gives 0x06, and all three give 0x07
     * (WeeklyAndDailyInDuration).
     */
    static final byte TYPE_ALWAYS = 0x00;
    static final byte TYPE_DURATION = 0x01;
    static final byte TYPE_DAILY = 0x02;
    static final byte TYPE_WEEKLY = 0x04;

    /**
     * Shared instance that Always.decode returns instead of building a new object.
     */
    public static final Always ALWAYS = new Always();

    public abstract byte getType();

    public abstract boolean isValid(Date datetime);

    /**
     * Subtypes with an end date return true only once that date has strictly passed, those without
     * one return false, and Unknown returns true.
     */
    public abstract boolean isExpired(Date datetime);

    /**
     * Builds the record in a 32-byte little-endian scratch buffer, then flips it so only the bytes
     * written are copied out. That is 17 bytes for the built-in subtypes (1 type byte plus 16
     * payload bytes), or 1 plus the data length for Unknown, where more than 31 data bytes would
     * throw BufferOverflowException.
     */
    public byte[] getEncoded() {
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        this.encode(buffer);
        ((Buffer) buffer).flip();
        byte[] encoded = new byte[buffer.remaining()];
        buffer.get(encoded);
        return encoded;
    }

    /**
     * Implementations write their type byte and then their payload at the buffer's current
     * position, so the buffer's byte order decides how multi-byte fields land.
     */
    public abstract void encode(ByteBuffer buffer);

    /**
     * Payload layout, 16 bytes: begin date as seconds from the library time base (int, offset 0),
     * end date (int, offset 4), begin and end time as minutes of the UTC day (short, offsets 8 and
     * 10), weekday bit mask (byte, offset 12), then three zero bytes (offsets 13 to 15). Subtypes
     * pass null for the fields they do not use.
     */
    static ByteBuffer putComponents(ByteBuffer buffer, Date beginDate, Date endDate, Date beginTime, Date endTime, EnumSet<Weekday> validDaysOfWeek) {
        buffer.putInt(SmartLockLibrary.getSecondsSinceTimeBase(beginDate));
        buffer.putInt(SmartLockLibrary.getSecondsSinceTimeBase(endDate));
        buffer.putShort(SmartLockLibrary.getMinutesInDayUTC(beginTime));
        buffer.putShort(SmartLockLibrary.getMinutesInDayUTC(endTime));
        Weekday.encode(buffer, validDaysOfWeek);
        // Zero padding keeps the payload at 16 bytes, which Always.decode and Unknown.decode rely
        // on when they skip or copy it without parsing.
        buffer.put(new byte[3]);
        return buffer;
    }

    /**
     * Mirrors putComponents and expects the type byte to be consumed already. It consumes exactly
     * 16 bytes and converts every field back, leaving each subtype's decode to keep only the
     * fields it uses.
     */
    static ValidityComponents getComponents(ByteBuffer buffer) {
        Date beginDate = SmartLockLibrary.getDateSinceTimeBase(buffer.getInt());
        Date endDate = SmartLockLibrary.getDateSinceTimeBase(buffer.getInt());
        Date beginTime = SmartLockLibrary.getTimeMinutesInDayUTC(buffer.getShort());
        Date endTime = SmartLockLibrary.getTimeMinutesInDayUTC(buffer.getShort());
        EnumSet<Weekday> validDaysOfWeek = Weekday.decode(buffer);
        ((Buffer) buffer).position(buffer.position() + 3);

        return new ValidityComponents(beginDate, endDate, beginTime, endTime, validDaysOfWeek);
    }

    /**
     * Half-open range: valid from beginDate inclusive up to endDate exclusive.
     */
    static boolean isValidDateRange(Date datetime, Date beginDate, Date endDate) {
        return (beginDate.compareTo(datetime) <= 0 &&
                datetime.compareTo(endDate) < 0);
    }

    /**
     * Strictly after endDate, so at exactly endDate a term is neither valid nor expired.
     */
    static boolean isExpiredDateRange(Date datetime, Date endDate) {
        return (datetime.compareTo(endDate) > 0);
    }

    /**
     * Compares only minutes within the UTC day and ignores the date. When begin is greater than
     * end the window wraps midnight: with begin at 1320 minutes and end at 360, the values 1380
     * and 359 pass and 720 fails.
     */
    static boolean isValidTimeRange(Date datetime, Date beginTime, Date endTime) {
        short beginTimeMinutes = SmartLockLibrary.getMinutesInDayUTC(beginTime);
        short endTimeMinutes = SmartLockLibrary.getMinutesInDayUTC(endTime);
        short datetimeMinutes = SmartLockLibrary.getMinutesInDayUTC(datetime);

        // Equal begin and end fall in this branch and make the window empty, since no minute can
        // be both at least and below the same value.
        if (beginTimeMinutes <= endTimeMinutes) {
            return (beginTimeMinutes <= datetimeMinutes && datetimeMinutes < endTimeMinutes);
        } else {
            return (beginTimeMinutes <= datetimeMinutes || datetimeMinutes < endTimeMinutes);
        }
    }

    /**
     * True only when the weekday that SmartLockLibrary.getWeekdayLocalTime gives for datetime is
     * in the set; an empty set never matches.
     */
    static boolean isValidDaysOfWeek(Date datetime, EnumSet<Weekday> validDaysOfWeek) {
        return validDaysOfWeek.contains(SmartLockLibrary.getWeekdayLocalTime(datetime));
    }

    /**
     * The buffer must sit on a type byte and already be little-endian for records written by
     * getEncoded. On return it sits 17 bytes further on, just past the record, whatever the type.
     */
    public static EKeyTermOfValidity decode(ByteBuffer buffer) {
        EKeyTermOfValidity term;

        // Reading the type here means every subtype decoder starts at the payload.
        byte type = buffer.get();
        switch (type) {
            case Always.TYPE:
                term = Always.decode(buffer);
                break;
            case Duration.TYPE:
                term = Duration.decode(buffer);
                break;
            case Daily.TYPE:
                term = Daily.decode(buffer);
                break;
            case DailyInDuration.TYPE:
                term = DailyInDuration.decode(buffer);
                break;
            case Weekly.TYPE:
                term = Weekly.decode(buffer);
                break;
            case WeeklyInDuration.TYPE:
                term = WeeklyInDuration.decode(buffer);
                break;
            case WeeklyAndDaily.TYPE:
                term = WeeklyAndDaily.decode(buffer);
                break;
            case WeeklyAndDailyInDuration.TYPE:
                term = WeeklyAndDailyInDuration.decode(buffer);
                break;
            default:
                // 型が未知の場合は Unknown として保持する
                term = Unknown.decode(buffer, type);
                break;
        }
        return term;
    }

    /**
     * Sets little-endian order to match getEncoded and reads from index 0; bytes after the first
     * 17 are left unread.
     */
    public static EKeyTermOfValidity decode(byte[] encoded) {
        ByteBuffer buffer = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
        return decode(buffer);
    }

    /**
     * Holds a record whose type byte matched no known subtype, keeping the type and the raw
     * 16-byte payload so it can be written back unchanged; it never grants use.
     */
    public static class Unknown extends EKeyTermOfValidity {
        private static final long serialVersionUID = 2512121984285768366L;
        byte mType;
        byte[] mUnknownData;

        public Unknown(byte type, byte[] unknownData) {
            this.mType = type;
            this.mUnknownData = unknownData;
        }

        @Override
        public byte getType() {
            return this.mType;
        }

        @Override
        public boolean isValid(Date datetime) {
            return false;
        }

        @Override
        public boolean isExpired(Date datetime) {
            return true;
        }

        @Override
        public void encode(ByteBuffer buffer) {
            buffer.put(this.mType);
            // Writes the kept bytes verbatim with no padding, so the record is one byte longer
            // than mUnknownData.
            buffer.put(this.mUnknownData);
        }

        public static Unknown decode(ByteBuffer buffer, byte type) {
            // Copies exactly 16 bytes, the fixed payload size; if fewer bytes remain,
            // BufferUnderflowException is thrown.
            byte[] unknownData = new byte[16];
            buffer.get(unknownData);
            return new Unknown(type, unknownData);
        }
    }

    /**
     * Usable only when the date range, the daily window and the weekday set all accept the moment;
     * expires once the end date has passed.
     */
    public static class WeeklyAndDailyInDuration extends EKeyTermOfValidity {
        private static final long serialVersionUID = 5667779313643376265L;
        public static final byte TYPE = 0x07;

        Date mBeginDate;
        Date mEndDate;
        Date mBeginTime;
        Date mEndTime;
        EnumSet<Weekday> mValidDaysOfWeek;

        public WeeklyAndDailyInDuration(Date beginDate, Date endDate, Date beginTime, Date endTime, EnumSet<Weekday> validDaysOfWeek){
            this.mBeginDate = beginDate;
            this.mEndDate = endDate;
            this.mBeginTime = beginTime;
            this.mEndTime = endTime;
            this.mValidDaysOfWeek = validDaysOfWeek;
        }

        public Date getBeginDate() {
            return mBeginDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public Date getBeginTime() {
            return mBeginTime;
        }

        public Date getEndTime() {
            return mEndTime;
        }

        public EnumSet<Weekday> getValidDaysOfWeek() {
            return mValidDaysOfWeek;
        }

        @Override
        public byte getType() {
            return TYPE;
        }

        @Override
        public boolean isValid(Date datetime) {
            return (isValidDateRange(datetime, mBeginDate, mEndDate) &&
                    isValidTimeRange(datetime, mBeginTime, mEndTime) &&
                    isValidDaysOfWeek(datetime, mValidDaysOfWeek));
        }

        @Override
        public boolean isExpired(Date datetime) {
            return isExpiredDateRange(datetime, mEndDate);
        }

        @Override
        public void encode(ByteBuffer buffer) {
            buffer.put(TYPE);
            putComponents(buffer, mBeginDate, mEndDate, mBeginTime, mEndTime, mValidDaysOfWeek);
        }

        /**
         * Keeps all five decoded fields, the only subtype that uses the whole payload.
         */
        public static WeeklyAndDailyInDuration decode(ByteBuffer buffer) {
            EKeyTermOfValidity.ValidityComponents components = EKeyTermOfValidity.getComponents(buffer);
            return new WeeklyAndDailyInDuration(
                components.BeginDate, components.EndDate, components.BeginTime, components.EndTime, components.ValidDaysOfWeek
            );
        }
    }

    /**
     * Recurring daily window limited to chosen weekdays, with no date bounds, so it never expires.
     */
    public static class WeeklyAndDaily extends EKeyTermOfValidity {
        private static final long serialVersionUID = 6634347268468829514L;
        public static final byte TYPE = 0x06;

        Date mBeginTime;
        Date mEndTime;
        EnumSet<Weekday> mValidDaysOfWeek;

        public WeeklyAndDaily(Date beginTime, Date endTime, EnumSet<Weekday> validDaysOfWeek){
            this.mBeginTime = beginTime;
            this.mEndTime = endTime;
            this.mValidDaysOfWeek = validDaysOfWeek;
        }

        public Date getBeginTime() {
            return mBeginTime;
        }

        public Date getEndTime() {
            return mEndTime;
        }

        public EnumSet<Weekday> getValidDaysOfWeek() {
            return mValidDaysOfWeek;
        }

        @Override
        public byte getType() {
            return TYPE;
        }

        @Override
        public boolean isValid(Date datetime) {
            return (isValidTimeRange(datetime, mBeginTime, mEndTime) &&
                    isValidDaysOfWeek(datetime, mValidDaysOfWeek));
        }

        @Override
        public boolean isExpired(Date datetime) {
            return false;
        }

        @Override
        public void encode(ByteBuffer buffer) {
            buffer.put(TYPE);
            // Null date slots keep the fixed layout; decode discards whatever comes back for them.
            putComponents(buffer, null, null, mBeginTime, mEndTime, mValidDaysOfWeek);
        }

        public static WeeklyAndDaily decode(ByteBuffer buffer) {
            EKeyTermOfValidity.ValidityComponents components = EKeyTermOfValidity.getComponents(buffer);
            return new WeeklyAndDaily(
                components.BeginTime, components.EndTime, components.ValidDaysOfWeek
            );
        }
    }

    /**
     * Date range limited to chosen weekdays, at any time of day.
     */
    public static class WeeklyInDuration extends EKeyTermOfValidity {
        private static final long serialVersionUID = 3176235212560245540L;
        public static final byte TYPE = 0x05;

        Date mBeginDate;
        Date mEndDate;
        EnumSet<Weekday> mValidDaysOfWeek;

        public WeeklyInDuration(Date beginDate, Date endDate, EnumSet<Weekday> validDaysOfWeek){
            this.mBeginDate = beginDate;
            this.mEndDate = endDate;
            this.mValidDaysOfWeek = validDaysOfWeek;
        }

        public Date getBeginDate() {
            return mBeginDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public EnumSet<Weekday> getValidDaysOfWeek() {
            return mValidDaysOfWeek;
        }

        @Override
        public byte getType() {
            return TYPE;
        }

        @Override
        public boolean isValid(Date datetime) {
            return (isValidDateRange(datetime, mBeginDate, mEndDate) &&
                    isValidDaysOfWeek(datetime, mValidDaysOfWeek));
        }

        @Override
        public boolean isExpired(Date datetime) {
            return isExpiredDateRange(datetime, mEndDate);
        }

        @Override
        public void encode(ByteBuffer buffer) {
            buffer.put(TYPE);
            putComponents(buffer, mBeginDate, mEndDate, null, null, mValidDaysOfWeek);
        }

        public static WeeklyInDuration decode(ByteBuffer buffer) {
            EKeyTermOfValidity.ValidityComponents components = EKeyTermOfValidity.getComponents(buffer);
            return new WeeklyInDuration(
                    components.BeginDate, components.EndDate, components.ValidDaysOfWeek
            );
        }
    }

    /**
     * Any time on the chosen weekdays; with no end date it never expires.
     */
    public static class Weekly extends EKeyTermOfValidity {
        private static final long serialVersionUID = -8856497659714604782L;
        public static final byte TYPE = 0x04;

        EnumSet<Weekday> mValidDaysOfWeek;

        public Weekly(EnumSet<Weekday> validDaysOfWeek){
            this.mValidDaysOfWeek = validDaysOfWeek;
        }

        public EnumSet<Weekday> getValidDaysOfWeek() {
            return mValidDaysOfWeek;
        }

        @Override
        public byte getType() {
            return TYPE;
        }

        @Override
        public boolean isValid(Date datetime) {
            return isValidDaysOfWeek(datetime, mValidDaysOfWeek);
        }

        @Override
        public boolean isExpired(Date datetime) {
            return false;
        }

        @Override
        public void encode(ByteBuffer buffer) {
            buffer.put(TYPE);
            putComponents(buffer, null, null, null, null, mValidDaysOfWeek);
        }

        public static Weekly decode(ByteBuffer buffer) {
            EKeyTermOfValidity.ValidityComponents components = EKeyTermOfValidity.getComponents(buffer);
            return new Weekly(
                components.ValidDaysOfWeek
            );
        }
    }

    /**
     * Daily window applied only inside the date range.
     */
    public static class DailyInDuration extends EKeyTermOfValidity {
        private static final long serialVersionUID = -4631970926305285234L;
        public static final byte TYPE = 0x03;

        Date mBeginDate;
        Date mEndDate;
        Date mBeginTime;
        Date mEndTime;

        public DailyInDuration(Date beginDate, Date endDate, Date beginTime, Date endTime){
            this.mBeginDate = beginDate;
            this.mEndDate = endDate;
            this.mBeginTime = beginTime;
            this.mEndTime = endTime;
        }

        public Date getBeginDate() {
            return mBeginDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public Date getBeginTime() {
            return mBeginTime;
        }

        public Date getEndTime() {
            return mEndTime;
        }

        @Override
        public byte getType() {
            return TYPE;
        }

        @Override
        public boolean isValid(Date datetime) {
            return (isValidDateRange(datetime, mBeginDate, mEndDate) &&
                    isValidTimeRange(datetime, mBeginTime, mEndTime));
        }

        @Override
        public boolean isExpired(Date datetime) {
            return isExpiredDateRange(datetime, mEndDate);
        }

        @Override
        public void encode(ByteBuffer buffer) {
            buffer.put(TYPE);
            // An empty EnumSet writes a zero weekday mask, which decode ignores for this type.
            putComponents(buffer, mBeginDate, mEndDate, mBeginTime, mEndTime, EnumSet.noneOf(Weekday.class));
        }

        public static DailyInDuration decode(ByteBuffer buffer) {
            ValidityComponents components = getComponents(buffer);
            return new DailyInDuration(
                components.BeginDate, components.EndDate, components.BeginTime, components.EndTime
            );
        }
    }

    /**
     * Recurring daily window with no date bounds or weekday limit.
     */
    public static class Daily extends EKeyTermOfValidity {
        private static final long serialVersionUID = 4263463155978392258L;
        public static final byte TYPE = 0x02;

        Date mBeginTime;
        Date mEndTime;

        public Daily(Date beginTime, Date endTime){
            this.mBeginTime = beginTime;
            this.mEndTime = endTime;
        }

        public Date getBeginTime() {
            return mBeginTime;
        }

        public Date getEndTime() {
            return mEndTime;
        }

        @Override
        public byte getType() {
            return TYPE;
        }

        @Override
        public boolean isValid(Date datetime) {
            return isValidTimeRange(datetime, mBeginTime, mEndTime);
        }

        @Override
        public boolean isExpired(Date datetime) {
            return false;
        }

        @Override
        public void encode(ByteBuffer buffer) {
            buffer.put(TYPE);
            putComponents(buffer, null, null, mBeginTime, mEndTime, EnumSet.noneOf(Weekday.class));
        }

        public static Daily decode(ByteBuffer buffer) {
            ValidityComponents components = getComponents(buffer);
            return new Daily(
                    components.BeginTime, components.EndTime
            );
        }
    }

    /**
     * Plain date range, at any hour on any day.
     */
    public static class Duration extends EKeyTermOfValidity {
        private static final long serialVersionUID = 6810581878645376310L;
        public static final byte TYPE = 0x01;

        Date mBeginDate;
        Date mEndDate;

        public Duration(Date beginDate, Date endDate){
            this.mBeginDate = beginDate;
            this.mEndDate = endDate;
        }

        public Date getBeginDate() {
            return mBeginDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        @Override
        public byte getType() {
            return TYPE;
        }

        @Override
        public boolean isValid(Date datetime) {
            return isValidDateRange(datetime, mBeginDate, mEndDate);
        }

        @Override
        public boolean isExpired(Date datetime) {
            return isExpiredDateRange(datetime, mEndDate);
        }

        @Override
        public void encode(ByteBuffer buffer) {
            buffer.put(TYPE);
            putComponents(buffer, mBeginDate, mEndDate, null, null, EnumSet.noneOf(Weekday.class));
        }

        public static Duration decode(ByteBuffer buffer) {
            ValidityComponents components = getComponents(buffer);
            return new Duration(
                components.BeginDate, components.EndDate
            );
        }
    }

    /**
     * Term with no limits: always valid and never expired. It is encoded as the type byte plus a
     * payload built from nulls and an empty weekday set.
     */
    public static class Always extends EKeyTermOfValidity {
        private static final long serialVersionUID = -2806404205069443334L;
        public static final byte TYPE = 0x00;

        /**
         * Package-private, so outside code uses ALWAYS, which decode also returns.
         */
        Always() {}

        @Override
        public byte getType() {
            return TYPE;
        }

        @Override
        public boolean isValid(Date datetime) {
            return true;
        }

        @Override
        public boolean isExpired(Date datetime) {
            return false;
        }

        @Override
        public void encode(ByteBuffer buffer) {
            buffer.put(TYPE);
            putComponents(buffer, null, null, null, null, EnumSet.noneOf(Weekday.class));
        }

        public static Always decode(ByteBuffer buffer) {
            ((Buffer) buffer).position(buffer.position() + 16);
            return ALWAYS;
        }
    }

    /**
     * Bit positions start at Friday: Friday uses bit 0 (0x01) and Thursday uses bit 6 (0x40).
     */
    public enum Weekday {
        Friday(0),
        Saturday(1),
        Sunday(2),
        Monday(3),
        Tuesday(4),
        Wednesday(5),
        Thursday(6),
        ;

        int mValue;

        Weekday(int value){
            this.mValue = value;
        }

        public int getValue(){
            return this.mValue;
        }

        public int getEncoded(){
            return 1 << this.mValue;
        }

        /**
         * Looks up by bit index, not by name; any value outside 0 to 6 throws
         * IllegalArgumentException.
         */
        public static Weekday valueOf(int value) {
            for (Weekday weekday : Weekday.values()) {
                if (weekday.getValue() == value) {
                    return weekday;
                }
            }
            throw new IllegalArgumentException();
        }

        /**
         * ORs each day's bit into one byte. For example, Monday and Wednesday give 8 | 32 = 40
         * (0x28), and an empty set gives 0.
         */
        public static void encode(ByteBuffer buffer, EnumSet<Weekday> daysOfWeek) {
            int encodedDaysOfWeek = 0;
            for(Weekday weekday : daysOfWeek) {
                encodedDaysOfWeek |= weekday.getEncoded();
            }
            // The highest bit used is 6, so the narrowing cast loses nothing.
            buffer.put((byte)encodedDaysOfWeek);
        }

        public static EnumSet<Weekday> decode(ByteBuffer buffer) {
            EnumSet<Weekday> daysOfWeek = EnumSet.noneOf(Weekday.class);
            // Masking with 0xff reads the byte as 0 to 255; bit 7 maps to no day and is dropped.
            int encodedDaysOfWeek = (buffer.get() & 0xff);
            for (Weekday weekday : Weekday.values()) {
                if((weekday.getEncoded() & encodedDaysOfWeek) != 0){
                    daysOfWeek.add(weekday);
                }
            }
            return daysOfWeek;
        }
    }

    /**
     * Carrier for all five payload fields, passed from getComponents to the subtype decoders.
     */
    static class ValidityComponents {
        public Date BeginDate;
        public Date EndDate;
        public Date BeginTime;
        public Date EndTime;
        public EnumSet<Weekday> ValidDaysOfWeek;

        public ValidityComponents(Date beginDate, Date endDate, Date beginTime, Date endTime, EnumSet<Weekday> validDaysOfWeek) {
            this.BeginDate = beginDate;
            this.EndDate = endDate;
            this.BeginTime = beginTime;
            this.EndTime = endTime;
            this.ValidDaysOfWeek = validDaysOfWeek;
        }
    }
}
