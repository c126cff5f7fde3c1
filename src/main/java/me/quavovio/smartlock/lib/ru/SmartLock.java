/*
 * Holds one lock's Bluetooth address, signal strength, name, UUID and raw serial bytes, and
 * flattens them to an Android Parcel and back through CREATOR and writeToParcel.
 */
package me.quavovio.smartlock.lib.ru;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class SmartLock implements Parcelable {
    String mAddress;
    int mRssi;
    String mName;
    UUID mSmartLockID;
    byte[] mSerialID;

    public SmartLock(String address, int rssi, String name, UUID smartLockID, byte[] serialID){
        this.mAddress = address;
        this.mRssi = rssi;
        this.mName = name;
        this.mSmartLockID = smartLockID;
        this.mSerialID = serialID;
    }

    /**
     * Leaves the address null, which isDummy reports, and sets rssi to 0.
     */
    public SmartLock(String name, UUID smartLockID, byte[] serialID){
        this(null, 0, name, smartLockID, serialID);
    }

    public static final Parcelable.Creator<SmartLock> CREATOR = new Creator<SmartLock>() {
        @Override
        public SmartLock createFromParcel(Parcel source) {
            return new SmartLock(source);
        }


        @Override
        public SmartLock[] newArray(int size) {
            return new SmartLock[size];
        }
    };

    /**
     * Reads the fields in the exact order writeToParcel writes them; rssi is not in the Parcel, so
     * it comes back as 0.
     */
    SmartLock(Parcel source) {
        this.mAddress = source.readString();
        this.mName = source.readString();
        this.mSmartLockID = (UUID)source.readSerializable();
        // The length comes first so the array can be allocated at the exact size before
        // readByteArray fills it.
        int serialIDLength = source.readInt();
        this.mSerialID = new byte[serialIDLength];
        source.readByteArray(this.mSerialID);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mAddress);
        dest.writeString(this.mName);
        dest.writeSerializable(this.mSmartLockID);
        // Needs a non-null mSerialID.
        dest.writeInt(this.mSerialID.length);
        dest.writeByteArray(this.mSerialID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString(){
        return this.mName + ": " + this.getSerialID() + " (" + this.mRssi + "dB) " + this.mSmartLockID;
    }

    public String getBluetoothAddress() {
        return this.mAddress;
    }

    public boolean isDummy() {
        return this.mAddress == null;
    }

    public int getRssi() {
        return this.mRssi;
    }

    public String getName() {
        return this.mName;
    }

    public UUID getSmartLockID() {
        return this.mSmartLockID;
    }

    public String getSerialID() {
        // Needs at least four serial bytes. Negative bytes print as their unsigned hex value, and
        // the first byte prints as a single digit when below 16, so {1, 2, 0xAB, 0x0C} gives
        // S01-102AB0C.
        return String.format("S01-%01X%02X%02X%02X", this.mSerialID[0], this.mSerialID[1], this.mSerialID[2], this.mSerialID[3]);
    }

    public byte[] getSerialIDBytes() {
        return this.mSerialID;
    }

    /**
     * Replaces every field in place, including the address that decides isDummy.
     */
    public void update(String address, int rssi, String name, UUID smartLockID, byte[] serialID) {
        this.mAddress = address;
        this.mRssi = rssi;
        this.mName = name;
        this.mSmartLockID = smartLockID;
        this.mSerialID = serialID;
    }
}
