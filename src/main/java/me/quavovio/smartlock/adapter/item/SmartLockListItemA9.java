/*
 * Carries a SmartLock, an image resource ID and the ID of the lock it is paired with. Unlike
 * SmartLockListItem, each getter that reads through to the lock returns null when there is no
 * lock, so a row can hold just a pairing ID.
 */
package me.quavovio.smartlock.adapter.item;

import java.util.UUID;

import me.quavovio.smartlock.lib.ru.SmartLock;

public class SmartLockListItemA9 {

    public SmartLock mSmartLock;
    public UUID mPairingSmartLockID;
    public int mImageId;

    public SmartLockListItemA9(SmartLock smartLock, int imageId, UUID pairingSmartLockID ) {
        mSmartLock = smartLock;
        mImageId = imageId;
        mPairingSmartLockID = pairingSmartLockID;
    }

    /**
     * A null result here makes SmartLockListAdapterA9 skip its provider query and leave the row's
     * name and image empty.
     */
    public UUID getSmartLockID() {
        if ( mSmartLock != null ) {
            return mSmartLock.getSmartLockID();
        } else {
            return null;
        }
    }

    public String getName(){
        if ( mSmartLock != null ) {
            return mSmartLock.getName();
        } else {
            return null;
        }
    }

    public String getSerialID(){
        if ( mSmartLock != null ) {
            return mSmartLock.getSerialID();
        } else {
            return null;
        }
    }

    public int getImageId() {
        return mImageId;
    }

    /**
     * SmartLockListAdapterA9 compares this with its base lock ID to decide whether to show the
     * check image; null never matches.
     */
    public UUID getPairingSmartLockID() {
        return mPairingSmartLockID;
    }
}
