/*
 * Holds a device name, owner name and image resource ID for one list row, set in the constructor
 * and read through getters; the fields are package-visible, not final.
 */
package me.quavovio.smartlock.adapter.item;

public class DeviceListItem {

    String mDeviceName;
    String mOwnerName;
    int mImageId;

    public DeviceListItem (String deviceName, String ownerName, int imageId){
        mDeviceName = deviceName;
        mOwnerName = ownerName;
        mImageId = imageId;
    }

    public String getDeviceName (){
        return mDeviceName;
    }

    public String getOwnerName (){
        return mOwnerName;
    }

    public int getImageId (){
        return mImageId;
    }
}
