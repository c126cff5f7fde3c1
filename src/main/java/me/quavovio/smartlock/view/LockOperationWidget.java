/*
 * Contract between a lock and unlock control and its host. The control reports a completed press
 * through onLockOrUnlock; the host then drives setProgress, success and failure, which answer
 * through onSuccess or onFailure.
 */
package me.quavovio.smartlock.view;

/**
 * 解錠・施錠ボタン操作
 */
public interface LockOperationWidget {

    public interface Callback {
        void onLockOrUnlock(boolean isLock);
        void onSuccess(boolean isLock);
        void onFailure(boolean isLock);
    }

    void setCallback(Callback callback);
    void setDisableKeyEnabled(boolean enabled);
    boolean isDisableKeyEnabled();
    void setExpireEnabled(boolean enabled);
    boolean isExpireEnabled();
    void setNotConnectEnabled(boolean enabled);
    boolean isNotConnectEnabled();

    void setEnabled(boolean enabled);
    boolean isEnabled();

    void setProgress(boolean isExecute);
    void success();
    void failure();
}
