/*
 * Defines the keys and mode codes for repeating access terms, plus two value holders.
 * RepeatDayOfTheWeek converts between seven boolean flags and an EnumSet of
 * EKeyTermOfValidity.Weekday in both directions. RepeatDatetime keeps calendar fields and builds
 * Date values from them in the device's default time zone.
 */
package me.quavovio.smartlock.constants;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;

import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;

public class F1Setting {

    /**
     * Repeat mode {@link me.quavovio.smartlock.lib.ru.EKeyTermOfValidity}
     **/
    public static final String REPEAT_MODE = "repeat_mode";
    public static final String REPEAT_DAY_OF_THE_WEEK = "repeat_day_of_the_week";

    /**
     * Mode codes 1 to 3; all three are distinct, so a stored int identifies one mode.
     */
    public static final int REPEAT_MODE_DURATION = 1;
    public static final int REPEAT_MODE_DAILY = 2;
    public static final int REPEAT_MODE_WEEKLY = 3;

    /**
     * Field names and serialVersionUID fix the Java serialized form, so renaming a flag or
     * changing the ID stops earlier serialized data from reading back.
     */
    public static class RepeatDayOfTheWeek implements Serializable {

        private static final long serialVersionUID = -7193840487489415081L;

        public boolean sunday;
        public boolean monday;
        public boolean tuesday;
        public boolean wednesday;
        public boolean thursday;
        public boolean friday;
        public boolean saturday;

        public RepeatDayOfTheWeek() {
            this.sunday = false;
            this.monday = false;
            this.tuesday = false;
            this.wednesday = false;
            this.thursday = false;
            this.friday = false;
            this.saturday = false;
        }

        /**
         * The set must be non-null; each flag becomes true exactly when the set contains that day,
         * and the order of the assignments has no effect.
         */
        public RepeatDayOfTheWeek(EnumSet<EKeyTermOfValidity.Weekday> dayOfTheWeek) {
            this.thursday = dayOfTheWeek.contains(EKeyTermOfValidity.Weekday.Thursday);
            this.wednesday = dayOfTheWeek.contains(EKeyTermOfValidity.Weekday.Wednesday);
            this.tuesday = dayOfTheWeek.contains(EKeyTermOfValidity.Weekday.Tuesday);
            this.monday = dayOfTheWeek.contains(EKeyTermOfValidity.Weekday.Monday);
            this.sunday = dayOfTheWeek.contains(EKeyTermOfValidity.Weekday.Sunday);
            this.saturday = dayOfTheWeek.contains(EKeyTermOfValidity.Weekday.Saturday);
            this.friday = dayOfTheWeek.contains(EKeyTermOfValidity.Weekday.Friday);
        }

        /**
         * Builds a new set on each call, empty when no flag is set; EnumSet iterates in enum order
         * whatever order the days are added, so converting to flags and back returns an equal set.
         */
        public EnumSet<EKeyTermOfValidity.Weekday> getDayOfTheWeek() {
            final EnumSet<EKeyTermOfValidity.Weekday> dayOfTheWeek = EnumSet.noneOf(EKeyTermOfValidity.Weekday.class);
            if (this.thursday) {
                dayOfTheWeek.add(EKeyTermOfValidity.Weekday.Thursday);
            }
            if (this.wednesday) {
                dayOfTheWeek.add(EKeyTermOfValidity.Weekday.Wednesday);
            }
            if (this.tuesday) {
                dayOfTheWeek.add(EKeyTermOfValidity.Weekday.Tuesday);
            }
            if (this.monday) {
                dayOfTheWeek.add(EKeyTermOfValidity.Weekday.Monday);
            }
            if (this.sunday) {
                dayOfTheWeek.add(EKeyTermOfValidity.Weekday.Sunday);
            }
            if (this.saturday) {
                dayOfTheWeek.add(EKeyTermOfValidity.Weekday.Saturday);
            }
            if (this.friday) {
                dayOfTheWeek.add(EKeyTermOfValidity.Weekday.Friday);
            }
            return dayOfTheWeek;
        }
    }

    public static class RepeatDatetime {

        /**
         * These fields go straight into GregorianCalendar: Month is zero-based (0 is January) and
         * Hour is 0 to 23.
         */
        public int Year;
        public int Month;
        public int Day;
        public int Hour;
        public int Min;

        /**
         * Seconds and milliseconds come out as zero.
         */
        public Date getDateAndTime() {
            final GregorianCalendar calendar = new GregorianCalendar(this.Year, this.Month, this.Day, this.Hour, this.Min);
            return calendar.getTime();
        }

        /**
         * Midnight at the start of the stored day.
         */
        public Date getStartDate() {
            final GregorianCalendar calendar = new GregorianCalendar(this.Year, this.Month, this.Day);
            return calendar.getTime();
        }

        /**
         * Midnight at the start of the following day, so start and end bound the whole day; add
         * carries over months, so Day 31 of Month 0 gives day 1 of Month 1.
         */
        public Date getEndDate() {
            final GregorianCalendar calendar = new GregorianCalendar(this.Year, this.Month, this.Day);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            return calendar.getTime();
        }

        /**
         * Uses today's date from a fresh calendar with only the stored hour and minute applied;
         * Year, Month and Day are ignored here.
         */
        public Date getTime() {
            final GregorianCalendar calendar = new GregorianCalendar();

            calendar.set(Calendar.HOUR_OF_DAY, this.Hour);
            calendar.set(Calendar.MINUTE, this.Min);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar.getTime();
        }
    }
}
