/*
 * Extends the bad-response exception with a fixed SmartLockError.OperationFailed code and a list
 * of owner device UUIDs captured when it is thrown; every constructor copies that list and
 * forwards any message and cause.
 */
package me.quavovio.smartlock.lib.ru;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SmartLockOwnerRegistrationException extends SmartLockBadResponseException {
    private static final long serialVersionUID = 5073217834746156730L;

    /**
     * Copied from the constructor argument, so later edits to the caller's list don't reach it.
     */
    ArrayList<UUID> mOwnerDeviceList;

    public SmartLockOwnerRegistrationException(List<UUID> ownerDeviceList) {
        super(SmartLockError.OperationFailed);
        mOwnerDeviceList = new ArrayList<UUID>(ownerDeviceList);
    }
    public SmartLockOwnerRegistrationException(List<UUID> ownerDeviceList, String detailMsg) {
        super(SmartLockError.OperationFailed, detailMsg);
        mOwnerDeviceList = new ArrayList<UUID>(ownerDeviceList);
    }
    public SmartLockOwnerRegistrationException(List<UUID> ownerDeviceList, Throwable t) {
        super(SmartLockError.OperationFailed, t);
        mOwnerDeviceList = new ArrayList<UUID>(ownerDeviceList);
    }
    public SmartLockOwnerRegistrationException(List<UUID> ownerDeviceList, String detailMsg, Throwable t) {
        super(SmartLockError.OperationFailed, detailMsg, t);
        mOwnerDeviceList = new ArrayList<UUID>(ownerDeviceList);
    }

    /**
     * Returns the stored copy itself, not a new one, so a caller's edits change what this
     * exception holds.
     */
    public List<UUID> getOwnerDeviceList() {
        return mOwnerDeviceList;
    }
}
