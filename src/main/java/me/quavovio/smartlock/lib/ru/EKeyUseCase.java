/*
 * Lists the fourteen operations a key can be allowed, each tied to a bit index, and packs a set of
 * them into one 64-bit mask that is read or written as a single long in the buffer's byte order.
 */
package me.quavovio.smartlock.lib.ru;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public enum EKeyUseCase {
    Open(0x00),
    Close(0x01),
    RemoveRevocationList(0x02),
    ReadRevocationList(0x03),
    AddRevocationList(0x04),
    ReadLog(0x05),
    ReadStatus(0x06),
    RemoveOwnerList(0x07),
    ReadOwnerList(0x08),
    UpdateFirmware(0x09),
    ChangeSettings(0x0a),
    Calibrate(0x0b),
    AdjustTime(0x0c),
    RegisterMasterKey(0x0d);

    int mValue;

    EKeyUseCase(int value){
        this.mValue = value;
    }

    public int getValue(){
        return this.mValue;
    }

    /**
     * ReadLog has index 5, so its bit is 1L << 5 = 32.
     */
    public long getPermission(){
        return 1L << this.mValue;
    }

    /**
     * Matches the index, not the bit mask; unknown indexes throw IllegalArgumentException.
     */
    public static EKeyUseCase valueOf(long value) {
        for (EKeyUseCase permission : EKeyUseCase.values()) {
            if (permission.getValue() == value) {
                return permission;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Open and ReadLog together give 1 | 32 = 33; an empty set writes 0.
     */
    public static void encode(ByteBuffer buffer, EnumSet<EKeyUseCase> permission) {
        long encodedPermissions = 0;
        for(EKeyUseCase up : permission) {
            encodedPermissions |= up.getPermission();
        }
        buffer.putLong(encodedPermissions);
    }

    /**
     * Bits above 13 match no operation and are dropped.
     */
    public static EnumSet<EKeyUseCase> decode(ByteBuffer buffer) {
        EnumSet<EKeyUseCase> permission = EnumSet.noneOf(EKeyUseCase.class);
        long encodedPermission = buffer.getLong();
        for (EKeyUseCase uc : EKeyUseCase.values()) {
            if(((uc.getPermission()) & encodedPermission) != 0){
                permission.add(uc);
            }
        }
        return permission;
    }
}
