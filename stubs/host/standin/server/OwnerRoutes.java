/*
 * Part of the stand-in for the cloud server (see CloudServer): the routes of DuCommunicator for
 * a lock's owners after registration (deleteOwner, getOwnerSecret) and for the locks that an
 * account's devices hold keys for (getLockList).
 */
package standin.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class OwnerRoutes {

    private OwnerRoutes() {
    }

    static void addTo(CloudServer server) {
        server.addAccountApi("api/deleteOwner", OwnerRoutes::deleteOwner);
        server.addAccountApi("api/getOwnerSecret", OwnerRoutes::getOwnerSecret);
        server.addAccountApi("api/getLockList", OwnerRoutes::getLockList);
    }

    /**
     * Ends account_id's ownership of a lock that the caller owns (the caller's own, or another
     * owner's), with a history entry; the lock stays registered. 200: no such lock of the
     * caller's, or account_id does not own it.
     */
    private static JsonObject deleteOwner(ApiCall call, Account account) {
        State state = call.state();
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        String accountId = call.text("account_id");
        if (lockId == null || accountId == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Lock lock = state.locks.get(lockId);
        if (lock == null || !lock.owners.containsKey(account.id) || !lock.owners.containsKey(accountId)) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        lock.owners.remove(accountId);
        LockLog log = LogRoutes.addLog(state, lock.id, LogRoutes.OWNER_REMOVED, account.id, call.session().deviceId, null);
        log.deviceAccountId = accountId;
        return JsonObject.status(ApiCall.OK);
    }

    /**
     * {owner_secret}: the owner secret that device_id got from the lock when it registered the
     * caller as owner (registerOwnerSecret). 200: no such lock of the caller's, or no secret of
     * the device's.
     */
    private static JsonObject getOwnerSecret(ApiCall call, Account account) {
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        String deviceId = AccountRoutes.uuid(call.text("device_id"));
        if (lockId == null || deviceId == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Lock lock = call.state().locks.get(lockId);
        Owner owner = lock == null ? null : lock.owners.get(account.id);
        byte[] ownerSecret = owner == null ? null : owner.ownerSecrets.get(deviceId);
        if (ownerSecret == null) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        return JsonObject.status(ApiCall.OK)
                .put("owner_secret", Base64.getEncoder().encodeToString(ownerSecret));
    }

    /**
     * The locks for which one of the account's devices holds a valid key of a group in use:
     * {total_count, lock_list: [{lock_id, lock_name, lock_model_number, lock_image_url, location,
     * battery, battery_b, serial_no, firmware_version}]}, limit of them from offset.
     */
    private static JsonObject getLockList(ApiCall call, Account account) {
        State state = call.state();
        Integer limit = AccountRoutes.number(call.text("limit"), Integer.MAX_VALUE);
        Integer offset = AccountRoutes.number(call.text("offset"), 0);
        if (limit == null || limit < 0 || offset == null || offset < 0) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Set<String> lockIds = new LinkedHashSet<>();
        for (EKeyGroup group : state.ekeyGroups.values()) {
            if (group.status != EKeyGroup.STATUS_ACTIVE) {
                continue;
            }
            for (EKey ekey : state.ekeysOf(group, account.id)) {
                if (ekey.status == EKey.STATUS_VALID) {
                    lockIds.add(group.lockId);
                }
            }
        }
        List<Lock> locks = new ArrayList<>();
        for (String lockId : lockIds) {
            Lock lock = state.locks.get(lockId);
            if (lock != null) {
                locks.add(lock);
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (int i = offset; i < locks.size() && list.size() < limit; i++) {
            Lock lock = locks.get(i);
            list.add(new JsonObject()
                    .put("lock_id", lock.id)
                    .put("lock_name", lock.name)
                    .put("lock_model_number", lock.modelNumber)
                    .put("lock_image_url", call.imageUrl(lock.imageName))
                    .put("location", lock.location)
                    .put("battery", lock.battery)
                    .put("battery_b", lock.batteryB)
                    .put("serial_no", lock.serialNo)
                    .put("firmware_version", lock.firmwareVersion));
        }
        return JsonObject.status(ApiCall.OK)
                .put("total_count", locks.size())
                .put("lock_list", list);
    }
}
