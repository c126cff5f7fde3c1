/*
 * Part of the stand-in for the cloud server (see CloudServer): one entry of a lock's history, as
 * the app uploads it from the lock (registerLog) or as the server makes it when keys and owners
 * change. getLog joins the names of the lock, the accounts and the key group when it answers.
 */
package standin.server;

public final class LockLog {

    /** log_id. */
    public final String id;
    /** The lock id, upper case. */
    public final String lockId;
    public final int messageId;
    /** When it happened (ms). */
    public final long date;
    /** The lock's own number of the entry (lock_log_id), or null for an entry the server made. */
    public final Integer lockLogId;
    /** The device that did it, upper case, or null. */
    public String deviceId;
    public String ekeyGroupId;
    /** The account that did it, or null. */
    public String sourceAccountId;
    /** The account of the device, or the account the entry is about (e.g. the guest approved). */
    public String deviceAccountId;
    public String messageParameter;

    public LockLog(String id, String lockId, int messageId, long date, Integer lockLogId) {
        this.id = id;
        this.lockId = lockId;
        this.messageId = messageId;
        this.date = date;
        this.lockLogId = lockLogId;
    }
}
