/*
 * Adds no state or behaviour to SmartLockException; each of its four constructors hands the
 * message, cause or both straight to the matching superclass constructor.
 */
package me.quavovio.smartlock.lib.ru;

public class SmartLockNoResponseException extends SmartLockException {
    private static final long serialVersionUID = 2621758207427914362L;
    public SmartLockNoResponseException() { super(); }
    public SmartLockNoResponseException(String detailMsg) { super(detailMsg); }
    public SmartLockNoResponseException(Throwable t) { super(t); }
    public SmartLockNoResponseException(String detailMsg, Throwable t) { super(detailMsg, t); }
}
