/*
 * Part of the stand-in for the cloud server (see CloudServer): a group of electronic keys for
 * one lock, made by one of its owners with the settings that its keys share. Type 1 is the
 * owner's own group; type 2, a group shared with others, is found by its URL code.
 */
package standin.server;

public final class EKeyGroup {

    /** ekey_group_type: the owner's own keys. */
    public static final int TYPE_OWNER = 1;
    /** ekey_group_type: keys shared with other accounts by a link. */
    public static final int TYPE_SHARED = 2;
    /** status: in use. */
    public static final int STATUS_ACTIVE = 1;
    /** status: deleted. */
    public static final int STATUS_DELETED = -1;

    public final String id;
    public final String lockId;
    /** The account that made the group. */
    public final String accountId;
    public final int type;
    public String name;
    public String description;
    /** The EKeyTermOfValidity, encoded, as the app sends it. */
    public byte[] termOfValidity;
    public int guestLockNotification;
    public int offlinePermission;
    public int autoApproval;
    /** The code of the group's link, or null for a group not shared by link. */
    public String urlCode;
    public int status = STATUS_ACTIVE;

    public EKeyGroup(String id, String lockId, String accountId, int type) {
        this.id = id;
        this.lockId = lockId;
        this.accountId = accountId;
        this.type = type;
    }
}
