/*
 * Pairs a SmartLock with an image resource ID for one list row; getSerialID and getName read
 * through to the lock, so the lock must be non-null when they are called.
 */
package me.quavovio.smartlock.adapter.item;

import me.quavovio.smartlock.lib.ru.SmartLock;

public class SmartLockListItem{

    public SmartLock mSmartLock;
    public int mImageId;

    public SmartLockListItem(SmartLock smartLock, int imageId) {
        mSmartLock = smartLock;
        mImageId = imageId;
    }

    public SmartLock getSmartLock() {
        return mSmartLock;
    }

    public int getImageId() {
        return mImageId;
    }

    public String getSerialID() {
        return mSmartLock.getSerialID();
    }

    public String getName(){
        return mSmartLock.getName();
    }
}
