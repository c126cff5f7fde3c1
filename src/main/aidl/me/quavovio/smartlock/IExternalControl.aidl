package me.quavovio.smartlock;

import me.quavovio.smartlock.IExternalControlCallback;

/** The service that other apps bind to, to list the locks and lock or unlock one. */
interface IExternalControl {
    void registerCallBack(IExternalControlCallback callback);
    void unregisterCallBack(IExternalControlCallback callback);
    /** Lock id to lock name, for the locks this device holds a key for. */
    Map getLockList();
    void lock(String smartLockId);
    void unlock(String smartLockId);
}
