/*
 * Holds smart-entry settings: keys for location update modes, the integer codes for location
 * operations and entry status, and distances and intervals. The distances and intervals are public
 * non-final fields on one shared instance, which getInstance creates on first call and returns on
 * every later call.
 */
package me.quavovio.smartlock.smartentry;

public class SmartEntryContract {
    public final static String HIGH_ACCURACY_LOCATION_UPDATE = "HighAccuracyLocationUpdate";
    public final static String LOW_ACCURACY_LOCATION_UPDATE = "LowAccuracyLocationUpdate";
    public final static String HIGH_FREQUENCY_LOCATION_UPDATE = "HighFrequencyLocationUpdate";
    public final static int LOCATION_SET_TIMES = 9;
    public final static int LOCATION_SERVICES_SWITCH_DISTANCE = 2000;

    /**
     * These are instance fields rather than constants, so any caller holding the shared instance
     * can change them, and later readers see the new value.
     */
    public int ABSENT_FROM_HOME_DISTANCE = 200;
    public int UPDATE_INTERVAL = 10 * 1000;       /* 10 secs */
    public int FASTEST_INTERVAL = 5 * 1000;    /* 5 secs */
    public int DISPLACEMENT = 10;
    public int ACCURACY_PRIORITY = 100;
    public int RETURN_HOME_DISTANCE = 50;

    public enum LocationOperator {
        None(0),
        SetLocation(1),
        StartHighAccuracyLocationUpdate(2),
        StartLowAccuracyLocationUpdate(3),
        StopLocationUpdate(4),
        StartHighFrequencyLocationUpdate(5);

        private int value;

        private LocationOperator(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * The getValue codes are what ReturnHomeCheckService stores in and matches against the
     * SmartEntry Status column; for example, AroundHome is 1 and ReturnHome is 3.
     */
    public enum Status {
        Unknown(0),
        AroundHome(1),
        AbsentFromHome(2),
        ReturnHome(3);

        private int value;

        private Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    private static SmartEntryContract instance = null;

    public static SmartEntryContract getInstance() {
        if (instance == null) {
            instance = new SmartEntryContract();
        }
        return instance;
    }

}
