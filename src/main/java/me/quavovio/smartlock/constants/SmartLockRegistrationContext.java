/*
 * Carries the state of one lock registration between screens as a Parcelable: the SmartLock,
 * device details (model number and firmware revision), the key code, owner and guest secrets, an
 * e-key, and two flags. Setters fill it in step by step. writeToParcel and the Parcel constructor
 * must handle the fields in the same order. getKeyCodeBytes turns the key code text into a fixed
 * 16-byte array.
 */
package me.quavovio.smartlock.constants;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockLibrary;

public class SmartLockRegistrationContext implements Parcelable {

    /**
     * Defaults are kept by the single-argument constructor: not a relocation, registration
     * enabled.
     */
    private boolean mIsRelocation = false;
    private boolean mIsRegisterEnabled = true;

    SmartLock mSmartLock;
    String mModelNumber;
    String mFirmwareRevision;
    String mKeyCode;

    EKeySecret mOwnerSecret;
    EKey mEKey;
    EKeySecret mGuestSecret;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on only one
     * side would read fields into the wrong members.
     */
    public SmartLockRegistrationContext(Parcel in) {
        mSmartLock = in.readParcelable(SmartLock.class.getClassLoader());
        mModelNumber = in.readString();
        mFirmwareRevision = in.readString();
        mKeyCode = in.readString();
        mOwnerSecret = (EKeySecret) in.readSerializable();
        mEKey = (EKey) in.readSerializable();
        mGuestSecret = (EKeySecret) in.readSerializable();
        // Each boolean travels as one byte, and any nonzero value reads back as true.
        mIsRelocation = in.readByte() != 0;
        mIsRegisterEnabled = in.readByte() != 0;
    }

    public SmartLockRegistrationContext(SmartLock smartLock) {
        mSmartLock = smartLock;
    }

    public SmartLockRegistrationContext(SmartLock smartLock, boolean isRelocation) {
        mSmartLock = smartLock;
        mIsRelocation = isRelocation;
        mIsRegisterEnabled = true;
    }

    public SmartLock getSmartLock() {
        return mSmartLock;
    }

    /**
     * Both delegate to the lock, so they need mSmartLock to be non-null.
     */
    public UUID getSmartLockID() {
        return mSmartLock.getSmartLockID();
    }

    public boolean isDummy() {
        return mSmartLock.isDummy();
    }

    public void setModelNumber(String modelNumber) {
        mModelNumber = modelNumber;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        mFirmwareRevision = firmwareRevision;
    }

    public String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    public void setKeyCode(String keyCode) {
        mKeyCode = keyCode;
    }

    public String getKeyCode() {
        return mKeyCode;
    }

    /**
     * Always returns 16 bytes, all zero when the key code is null or empty. Dashes are removed
     * before the code is decoded through SmartLockLibrary.Base35ToByteArray. A longer result keeps
     * its last 16 bytes. A shorter one is right-aligned with leading zeros: for example, 14
     * decoded bytes land at indexes 2 to 15, and indexes 0 and 1 stay 0.
     */
    public byte[] getKeyCodeBytes() {
        final byte[] keyCodeBytes = new byte[16];
        if (this.mKeyCode != null && !this.mKeyCode.isEmpty()) {
            final byte[] bytes
                    = SmartLockLibrary.Base35ToByteArray(
                    this.mKeyCode.replaceAll("-", ""));
            if (bytes.length >= 16) {
                System.arraycopy(bytes, bytes.length - 16, keyCodeBytes,
                        0, 16);
            } else {
                System.arraycopy(bytes, 0, keyCodeBytes,
                        16 - bytes.length, bytes.length);
            }
        }
        return keyCodeBytes;
    }

    public void setOwnerSecret(EKeySecret ownerSecret) {
        mOwnerSecret = ownerSecret;
    }

    public EKeySecret getOwnerSecret() {
        return mOwnerSecret;
    }

    public void setEKey(EKey eKey) {
        mEKey = eKey;
    }

    public EKey getEKey() {
        return mEKey;
    }

    public void setGuestSecret(EKeySecret guestSecret) {
        mGuestSecret = guestSecret;
    }

    public EKeySecret getGuestSecret() {
        return mGuestSecret;
    }

    /**
     * The Parcelable framework looks up this static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<SmartLockRegistrationContext> CREATOR = new Creator<SmartLockRegistrationContext>() {
        public SmartLockRegistrationContext createFromParcel(
                Parcel source) {
            return new SmartLockRegistrationContext(source);
        }

        public SmartLockRegistrationContext[] newArray(
                int size) {
            return new SmartLockRegistrationContext[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order sets the parcel layout that the Parcel constructor reads back.
        dest.writeParcelable(mSmartLock, flags);
        dest.writeString(mModelNumber);
        dest.writeString(mFirmwareRevision);
        dest.writeString(mKeyCode);
        // The secrets and the e-key go through Java serialization, so EKeySecret and EKey must
        // stay Serializable.
        dest.writeSerializable(mOwnerSecret);
        dest.writeSerializable(mEKey);
        dest.writeSerializable(mGuestSecret);
        dest.writeByte((byte) (mIsRelocation ? 1 : 0));
        dest.writeByte((byte) (mIsRegisterEnabled ? 1 : 0));
    }

    public boolean isRelocation() {
        return mIsRelocation;
    }

    public boolean isRegisterEnabled() {
        return mIsRegisterEnabled;
    }

    /**
     * Registration can be switched on and off later, while relocation is fixed when the object is
     * constructed.
     */
    public void setRegisterEnabled(boolean isRegisterEnabled) {
        mIsRegisterEnabled = isRegisterEnabled;
    }
}
