/*
 * Holds seven byte-valued settings and readings as public mutable fields, set in one step by the
 * constructor in the order of its parameters. It is Serializable with a fixed serialVersionUID, so
 * whole instances can be written out and read back.
 */
package me.quavovio.smartlock.lib.ru;

import java.io.Serializable;

public class SmartLockStatus implements Serializable {
    private static final long serialVersionUID = 3086660055051033533L;

    public byte Volume;
    public byte AutoCloseTime;
    public byte AutoCloseBuzzer;
    public byte BatteryPowerA;
    public byte BatteryPowerB;
    public byte ActiveBattery;
    public byte BuSupport;

    public SmartLockStatus(byte volume, byte autoCloseTime, byte autoCloseBuzzer,
                           byte batteryPowerA, byte batteryPowerB, byte activeBattery, byte buSupport) {
        Volume = volume;
        AutoCloseTime = autoCloseTime;
        AutoCloseBuzzer = autoCloseBuzzer;
        BatteryPowerA = batteryPowerA;
        BatteryPowerB = batteryPowerB;
        ActiveBattery = activeBattery;
        BuSupport = buSupport;
    }
}
