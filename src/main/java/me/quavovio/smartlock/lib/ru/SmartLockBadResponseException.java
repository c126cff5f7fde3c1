/*
 * Carries a SmartLockError value, which each of the four constructors stores next to the optional
 * message and cause passed to SmartLockException, and which getError returns.
 */
package me.quavovio.smartlock.lib.ru;

public class SmartLockBadResponseException extends SmartLockException {
    private static final long serialVersionUID = 2525555098864730676L;

    SmartLockError mError;

    public SmartLockBadResponseException(SmartLockError error) {
        super();
        this.mError = error;
    }

    public SmartLockBadResponseException(SmartLockError error, String detailMessage) {
        super(detailMessage);
        this.mError = error;
    }

    public SmartLockBadResponseException(SmartLockError error, Throwable throwable) {
        super(throwable);
        this.mError = error;
    }

    public SmartLockBadResponseException(SmartLockError error, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.mError = error;
    }

    public SmartLockError getError() {
        return this.mError;
    }
}
