/*
 * Part of the stand-in for the cloud server (see CloudServer): a lock, as registerLockInfo
 * registers it and editLockInfo changes it, with its owners. The lock's MQ public key and the
 * owner token come from the lock's security code (key code), which only those who read it from
 * the lock know; registerOwner proves the same knowledge against them.
 */
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Lock {

    /** The lock id as the app sends it, upper case. */
    public final String id;
    /** The lock's 16-byte MQ public key, which verifies the signatures made for the lock. */
    public final byte[] mqPublicKey;
    /** The 16-byte owner token that registerLockInfo gave; registerOwner must give the same. */
    public final byte[] ownerToken;
    public String name;
    public String modelNumber;
    public String location;
    /** SmartLockBatteryStatus codes of the two battery sides, as the app sends them. */
    public int battery;
    public int batteryB;
    public String serialNo;
    public String firmwareVersion;
    /** The name of the lock's picture among the server's images, or null. */
    public String imageName;
    /** 1 when the lock locks by itself, autolockSecond seconds after it was opened. */
    public int autolockStatus;
    public int autolockSecond;
    /** 1 when the lock sounds as it locks by itself. */
    public int autolockSound;
    /** By account id, in the order the owners came. */
    public final Map<String, Owner> owners = new LinkedHashMap<>();

    public Lock(String id, byte[] mqPublicKey, byte[] ownerToken) {
        this.id = id;
        this.mqPublicKey = mqPublicKey;
        this.ownerToken = ownerToken;
    }
}
