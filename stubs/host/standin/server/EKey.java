/*
 * Part of the stand-in for the cloud server (see CloudServer): one device's electronic key in a
 * key group, as the app registers it (the key and its guest secret, both encoded by the app).
 */
package standin.server;

public final class EKey {

    /** status: the key may be used. */
    public static final int STATUS_VALID = 1;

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

    public EKey(String dbId, String groupId, String deviceId) {
        this.dbId = dbId;
        this.groupId = groupId;
        this.deviceId = deviceId;
    }
}
