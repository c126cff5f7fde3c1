/*
 * Checked exception for smart lock operations; its constructors only pass a message and cause on
 * to Exception.
 */
package me.quavovio.smartlock.lib.ru;

public class SmartLockException extends Exception {
	private static final long serialVersionUID = -5058419245487708516L;

	public SmartLockException() {
	}

	public SmartLockException(String detailMessage) {
		super(detailMessage);
	}

	public SmartLockException(Throwable throwable) {
		super(throwable);
	}

	public SmartLockException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
