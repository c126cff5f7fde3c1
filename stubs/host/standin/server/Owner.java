/*
 * Part of the stand-in for the cloud server (see CloudServer): an account that owns a lock, with
 * the devices through which it registered as owner and the owner secrets that they gave.
 */
package standin.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Owner {

    public final String accountId;
    /** The ids (upper case) of the devices that registered the account as owner. */
    public final Set<String> deviceIds = new LinkedHashSet<>();
    /** The owner secret (EKeySecret, encoded) that each device got from the lock, by device id. */
    public final Map<String, byte[]> ownerSecrets = new LinkedHashMap<>();

    public Owner(String accountId) {
        this.accountId = accountId;
    }
}
