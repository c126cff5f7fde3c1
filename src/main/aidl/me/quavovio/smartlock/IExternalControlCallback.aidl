package me.quavovio.smartlock;

/** Hears how a lock or unlock asked through IExternalControl ended. */
interface IExternalControlCallback {
    void onLockSuccess();
    void onLockFailure();
    void onUnlockSuccess();
    void onUnlockFailure();
}
