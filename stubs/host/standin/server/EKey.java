/*
 * Part of the stand-in for the cloud server (see CloudServer): one device's electronic key in a
 * key group, as the app registers it (the key and its guest secret, both encoded by the app).
 */
package standin.server;

public final class EKey {

    /** status: the key may be used. */
    public static final int STATUS_VALID = 1;
    /** status: asked for by a guest (registerEkeyInfo type 2), waiting for an owner to issue it. */
    public static final int STATUS_REQUESTED = 2;
    /** status: turned down, left or taken back. */
    public static final int STATUS_DELETED = -1;

    /** ekey_db_id. */
    public final String dbId;
    public final String groupId;
    /** The device the key is for, upper case. */
    public final String deviceId;
    /** The EKey, encoded, or null while the key is only asked for. */
    public byte[] ekey;
    /** The guest secret (EKeySecret) that goes with the key, encoded, or null. */
    public byte[] ekeyAux;
    public int status;
    /** When the key was asked for or registered, and last changed (ms). */
    public final long createdAt = System.currentTimeMillis();
    public long updatedAt = createdAt;
    /** When the key last locked and last unlocked the lock (ms), as editEkeyInfo gives them, or null. */
    public Long lockDate;
    public Long unlockDate;

    public EKey(String dbId, String groupId, String deviceId) {
        this.dbId = dbId;
        this.groupId = groupId;
        this.deviceId = deviceId;
    }
}
