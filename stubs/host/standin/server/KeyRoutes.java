/*
 * Part of the stand-in for the cloud server (see CloudServer): the routes of DuCommunicator for
 * key groups and their keys, and the page of a shared key's link.
 *
 * A shared key (a type 2 group, made by an owner with registerEkeyGroup) has a URL code; the app
 * shares the link <api>invitation?g=CODE, whose page sends the browser on to
 * <api>app/join?code=CODE, the link that the app opens (LaunchSelectorActivity reads "code").
 * The guest looks the group up by the code (getEkeyGroupInfo type 2) and asks for a key
 * (registerEkeyInfo type 2: a key without data, status 2). An owner then issues the key, made on
 * the owner's phone from the guest device's public keys that getEkeyList gives, with
 * editEkeyInfo (ekey, ekey_aux, status 1), or turns the request down (status -1). The server
 * keeps the keys as uploaded and relays them; it cannot make or read them.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class KeyRoutes {

    /** getEkeyList's type: the keys of the group named by ekey_group_id. */
    private static final String EKEYS_OF_GROUP = "3";
    /** getEkeyGroupList's type: the groups of the lock named by lock_id. */
    private static final String GROUPS_OF_LOCK = "1";
    private static final String URL_CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int URL_CODE_LEN = 16;

    private KeyRoutes() {
    }

    static void addTo(CloudServer server) {
        server.addAccountApi("api/getEkeyList", KeyRoutes::getEkeyList);
        server.addAccountApi("api/editEkeyInfo", KeyRoutes::editEkeyInfo);
        server.addAccountApi("api/getEkeyGroupList", KeyRoutes::getEkeyGroupList);
        server.addAccountApi("api/editEkeyGroupInfo", KeyRoutes::editEkeyGroupInfo);
        server.addPage("api/invitation", query -> invitation(server, query));
    }

    /** A new URL code that no group has. */
    static String newUrlCode(State state) {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < URL_CODE_LEN; i++) {
                code.append(URL_CODE_CHARS.charAt(state.random.nextInt(URL_CODE_CHARS.length())));
            }
            if (state.ekeyGroupByUrlCode(code.toString()) == null) {
                return code.toString();
            }
        }
    }

    /**
     * The page of a shared key's link (GET invitation?g=CODE): a redirect to the link that the app
     * opens, <api>app/join?code=CODE; no page for a code that no group has.
     */
    private static CloudServer.Body invitation(CloudServer server, Map<String, String> query) {
        String code = query.get("g");
        synchronized (server.state()) {
            if (code == null || server.state().ekeyGroupByUrlCode(code) == null) {
                return null;
            }
        }
        return CloudServer.Body.redirect(server.baseUrl() + "/api/app/join?code=" + code);
    }

    /**
     * getEkeyGroupInfo type 2: the group with ekey_group_url_code, for any account that has the
     * link, with getEkeyGroupInfo's fields (a deleted group answers with status -1). 200: no
     * group has the code.
     */
    static JsonObject getEkeyGroupInfoByUrlCode(ApiCall call, Account account) {
        String code = call.text("ekey_group_url_code");
        if (code == null || code.isEmpty()) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        EKeyGroup group = call.state().ekeyGroupByUrlCode(code);
        if (group == null) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        return LockRoutes.groupFields(call, group, JsonObject.status(ApiCall.OK));
    }

    /**
     * registerEkeyInfo type 2: a guest's request for a key of the group for one of the account's
     * devices, a key without data in status 2 that the group's owners see (and a history entry):
     * {ekey_db_id}. 200: no such group in use, or no such device of the account's; 220: the
     * device has a key or a request in the group already.
     */
    static JsonObject requestEkey(ApiCall call, Account account) {
        State state = call.state();
        String groupId = call.text("ekey_group_id");
        String deviceId = AccountRoutes.uuid(call.text("device_id"));
        if (groupId == null || deviceId == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        EKeyGroup group = state.ekeyGroups.get(groupId);
        Device device = state.devices.get(deviceId);
        if (group == null || group.status != EKeyGroup.STATUS_ACTIVE || device == null
                || !account.id.equals(device.accountId)) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        for (EKey other : state.ekeysOf(group)) {
            if (other.deviceId.equals(deviceId) && other.status != EKey.STATUS_DELETED) {
                return JsonObject.status(ApiCall.ALREADY_REGISTERED);
            }
        }
        EKey ekey = new EKey(state.newId(), group.id, deviceId);
        ekey.status = EKey.STATUS_REQUESTED;
        state.ekeys.put(ekey.dbId, ekey);
        LogRoutes.addLog(state, group.lockId, LogRoutes.KEY_REQUESTED, account.id, deviceId, group.id);
        return JsonObject.status(ApiCall.OK)
                .put("ekey_db_id", ekey.dbId);
    }

    /**
     * The keys and requests of a group, for the owners of its lock and the accounts that hold
     * or asked for one of its keys: {total_count, ekey_list: [{ekey_db_id, ekey_group_id (a
     * number), device_id, account_id, account_name, account_image_url, rsa_pk, mq_pk, oaep_pk
     * (the device's public keys as it registered them), ekey, ekey_aux (as uploaded, null for a
     * request), status (1 valid, 2 asked for, -1 deleted), create_date, update_date, lock_date,
     * unlock_date}]}. 200: no such group of the account's.
     */
    private static JsonObject getEkeyList(ApiCall call, Account account) {
        State state = call.state();
        String groupId = call.text("ekey_group_id");
        if (!EKEYS_OF_GROUP.equals(call.text("type")) || groupId == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        EKeyGroup group = state.ekeyGroups.get(groupId);
        if (group == null || !(isOwner(state, group, account) || !state.ekeysOf(group, account.id).isEmpty())) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        List<JsonObject> list = new ArrayList<>();
        for (EKey ekey : state.ekeysOf(group)) {
            Device device = state.devices.get(ekey.deviceId);
            Account holder = device == null || device.accountId == null ? null : state.accounts.get(device.accountId);
            list.add(new JsonObject()
                    .put("ekey_db_id", ekey.dbId)
                    .put("ekey_group_id", Long.parseLong(group.id))
                    .put("device_id", ekey.deviceId)
                    .put("account_id", holder == null ? null : holder.id)
                    .put("account_name", holder == null ? null : holder.name)
                    .put("account_image_url", holder == null ? null : call.imageUrl(holder.imageName))
                    .put("rsa_pk", device == null ? null : pem(device.rsaPublicKey))
                    .put("mq_pk", device == null ? null : Base64.getEncoder().encodeToString(device.mqPublicKey))
                    .put("oaep_pk", device == null ? null : pem(device.oaepPublicKey))
                    .put("ekey", LockRoutes.base64(ekey.ekey))
                    .put("ekey_aux", LockRoutes.base64(ekey.ekeyAux))
                    .put("status", ekey.status)
                    .put("create_date", LogRoutes.date(ekey.createdAt))
                    .put("update_date", LogRoutes.date(ekey.updatedAt))
                    .put("lock_date", LogRoutes.date(ekey.lockDate))
                    .put("unlock_date", LogRoutes.date(ekey.unlockDate)));
        }
        return JsonObject.status(ApiCall.OK)
                .put("total_count", list.size())
                .put("ekey_list", list);
    }

    /**
     * Changes a key, as its group's lock's owners or the key's holder call it: the key's data
     * (ekey, ekey_aux: an owner issues the key asked for), its status (1 valid, -1 turned
     * down, taken back or left), and the last lock and unlock dates (lock_date, unlock_date).
     * Approving, turning down and leaving make history entries. 100: a field is malformed; 200:
     * no such key of the account's.
     */
    private static JsonObject editEkeyInfo(ApiCall call, Account account) {
        State state = call.state();
        String dbId = call.text("ekey_db_id");
        byte[] ekeyData = SessionRoutes.base64(call.text("ekey"));
        byte[] ekeyAux = SessionRoutes.base64(call.text("ekey_aux"));
        Integer status = AccountRoutes.number(call.text("status"), Integer.MIN_VALUE);
        Long lockDate = LogRoutes.parseDate(call.text("lock_date"));
        Long unlockDate = LogRoutes.parseDate(call.text("unlock_date"));
        if (dbId == null || (call.text("ekey") != null && ekeyData == null)
                || (call.text("ekey_aux") != null && ekeyAux == null) || status == null
                || (call.text("lock_date") != null && lockDate == null)
                || (call.text("unlock_date") != null && unlockDate == null)) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        EKey ekey = state.ekeys.get(dbId);
        EKeyGroup group = ekey == null ? null : state.ekeyGroups.get(ekey.groupId);
        if (group == null) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        Device device = state.devices.get(ekey.deviceId);
        boolean owner = isOwner(state, group, account);
        boolean holder = device != null && account.id.equals(device.accountId);
        if (!(owner || holder) || (!owner && (ekeyData != null || ekeyAux != null))) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }

        int oldStatus = ekey.status;
        if (ekeyData != null) {
            ekey.ekey = ekeyData;
        }
        if (ekeyAux != null) {
            ekey.ekeyAux = ekeyAux;
        }
        if (status != Integer.MIN_VALUE) {
            ekey.status = status;
        }
        if (lockDate != null) {
            ekey.lockDate = lockDate;
        }
        if (unlockDate != null) {
            ekey.unlockDate = unlockDate;
        }
        ekey.updatedAt = System.currentTimeMillis();

        String deviceId = call.session().deviceId;
        if (oldStatus == EKey.STATUS_REQUESTED && ekey.status == EKey.STATUS_VALID) {
            LogRoutes.addLog(state, group.lockId, LogRoutes.REQUEST_APPROVED, account.id, ekey.deviceId, group.id);
        } else if (oldStatus == EKey.STATUS_REQUESTED && ekey.status == EKey.STATUS_DELETED) {
            LogRoutes.addLog(state, group.lockId, LogRoutes.REQUEST_TURNED_DOWN, account.id, deviceId, group.id);
        } else if (oldStatus == EKey.STATUS_VALID && ekey.status == EKey.STATUS_DELETED && holder && !owner) {
            LogRoutes.addLog(state, group.lockId, LogRoutes.KEY_LEFT, account.id, deviceId, group.id);
        }
        return JsonObject.status(ApiCall.OK);
    }

    /**
     * The key groups of a lock (type 1, lock_id), deleted ones too: all of them for its owners,
     * the ones in which the account holds or asked for a key for others: {ekey_group_list:
     * [{getEkeyGroupInfo's fields}]}. 200: no such lock of the account's.
     */
    private static JsonObject getEkeyGroupList(ApiCall call, Account account) {
        State state = call.state();
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        if (!GROUPS_OF_LOCK.equals(call.text("type")) || lockId == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Lock lock = state.locks.get(lockId);
        if (lock == null) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        boolean owner = lock.owners.containsKey(account.id);
        List<JsonObject> list = new ArrayList<>();
        for (EKeyGroup group : state.ekeyGroups.values()) {
            if (group.lockId.equals(lock.id) && (owner || !state.ekeysOf(group, account.id).isEmpty())) {
                list.add(LockRoutes.groupFields(call, group, new JsonObject()));
            }
        }
        if (!owner && list.isEmpty()) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        return JsonObject.status(ApiCall.OK)
                .put("ekey_group_list", list);
    }

    /**
     * Changes a key group, as its maker or the owners of its lock call it: its status (-1
     * deletes it, and with it the use of its keys) and the given settings (ekey_group_name,
     * description, term_of_validity, guest_lock_notification, offline_permission,
     * auto_approval). Changing and deleting a shared key make history entries. 100: a field is
     * malformed; 200: no such group of the account's.
     */
    private static JsonObject editEkeyGroupInfo(ApiCall call, Account account) {
        State state = call.state();
        String groupId = call.text("ekey_group_id");
        Integer status = AccountRoutes.number(call.text("status"), Integer.MIN_VALUE);
        String name = call.text("ekey_group_name");
        byte[] termOfValidity = SessionRoutes.base64(call.text("term_of_validity"));
        Integer guestLockNotification = AccountRoutes.flag(call.text("guest_lock_notification"));
        Integer offlinePermission = AccountRoutes.flag(call.text("offline_permission"));
        Integer autoApproval = AccountRoutes.flag(call.text("auto_approval"));
        if (groupId == null || status == null || (name != null && name.isEmpty())
                || (call.text("term_of_validity") != null && termOfValidity == null)
                || guestLockNotification == null || offlinePermission == null || autoApproval == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        EKeyGroup group = state.ekeyGroups.get(groupId);
        if (group == null || !(account.id.equals(group.accountId) || isOwner(state, group, account))) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }

        int oldStatus = group.status;
        boolean changed = name != null || call.text("description") != null || termOfValidity != null
                || guestLockNotification >= 0 || offlinePermission >= 0 || autoApproval >= 0;
        if (status != Integer.MIN_VALUE) {
            group.status = status;
        }
        if (name != null) {
            group.name = name;
        }
        if (call.text("description") != null) {
            group.description = call.text("description");
        }
        if (termOfValidity != null) {
            group.termOfValidity = termOfValidity;
        }
        if (guestLockNotification >= 0) {
            group.guestLockNotification = guestLockNotification;
        }
        if (offlinePermission >= 0) {
            group.offlinePermission = offlinePermission;
        }
        if (autoApproval >= 0) {
            group.autoApproval = autoApproval;
        }

        if (group.type == EKeyGroup.TYPE_SHARED) {
            String deviceId = call.session().deviceId;
            if (oldStatus != EKeyGroup.STATUS_DELETED && group.status == EKeyGroup.STATUS_DELETED) {
                LogRoutes.addLog(state, group.lockId, LogRoutes.KEY_DELETED, account.id, deviceId, group.id);
            } else if (changed) {
                LogRoutes.addLog(state, group.lockId, LogRoutes.KEY_CHANGED, account.id, deviceId, group.id);
            }
        }
        return JsonObject.status(ApiCall.OK);
    }

    /** Whether the account owns the group's lock. */
    private static boolean isOwner(State state, EKeyGroup group, Account account) {
        Lock lock = state.locks.get(group.lockId);
        return lock != null && lock.owners.containsKey(account.id);
    }

    /** An RSA public key in PEM, as the app sends its own (Base64 in lines of 64, CRLF). */
    private static String pem(PublicKey key) {
        String base64 = Base64.getMimeEncoder(64, "\r\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(key.getEncoded());
        return "-----BEGIN PUBLIC KEY-----\r\n" + base64 + "\r\n-----END PUBLIC KEY-----";
    }
}
