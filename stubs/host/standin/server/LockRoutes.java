/*
 * Part of the stand-in for the cloud server (see CloudServer): the routes of DuCommunicator for
 * locks, their owners, key groups and keys, as owner registration and lock set-up call them.
 *
 * The app derives two things from the lock's security code (key code): an owner token and the
 * lock's MQ key pair. registerLockInfo gives the token and the public key, with a signature over
 * the device id and the lock id made with the private key; the lock is kept with them and the
 * account becomes its first owner. registerOwner gives the token and a new signature, which must
 * match what the lock was registered with.
 */
package standin.server;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import standin.MQSignatures;

final class LockRoutes {

    /** registerLockInfo: the lock is registered already (the app then registers as owner). */
    static final int LOCK_REGISTERED = 200;
    /** registerOwner: no lock with the id is registered yet (the app goes on to set it up). */
    static final int LOCK_NOT_REGISTERED = 130;
    /** registerOwner: the account owns the lock already. */
    static final int ALREADY_OWNER = 210;
    /** registerLockInfo, registerOwner: the signature or the owner token is not the lock's. */
    static final int NOT_THE_LOCKS_KEY = 520;

    /** genSignedDataForLock's header, then the byte that names an MQ signature. */
    private static final byte[] LOCK_SIGNATURE_HEADER = {0x01, 0x01, 0x00, 0x01, 0x02};
    private static final int OWNER_TOKEN_LEN = 16;
    /** getEkeyGroupInfo's type: the group named by ekey_group_id. */
    private static final String GROUP_BY_ID = "1";
    /** getEkeyGroupInfo's type: the group named by its URL code (KeyRoutes). */
    private static final String GROUP_BY_URL_CODE = "2";
    /** registerEkeyInfo's type: a key with its data, registered by the group's maker. */
    private static final String EKEY_WITH_DATA = "1";
    /** registerEkeyInfo's type: a guest's request for a key, without data (KeyRoutes). */
    private static final String EKEY_REQUEST = "2";

    private LockRoutes() {
    }

    static void addTo(CloudServer server) {
        server.addAccountApi("api/registerLockInfo", LockRoutes::registerLockInfo);
        server.addAccountApi("api/registerOwner", LockRoutes::registerOwner);
        server.addAccountApi("api/registerOwnerSecret", LockRoutes::registerOwnerSecret);
        server.addAccountApi("api/getLockInfo", LockRoutes::getLockInfo);
        server.addAccountApi("api/editLockInfo", LockRoutes::editLockInfo);
        server.addAccountApi("api/getOwnerList", LockRoutes::getOwnerList);
        server.addAccountApi("api/registerEkeyGroup", LockRoutes::registerEkeyGroup);
        server.addAccountApi("api/getEkeyGroupInfo", LockRoutes::getEkeyGroupInfo);
        server.addAccountApi("api/registerEkeyInfo", LockRoutes::registerEkeyInfo);
    }

    /**
     * Registers a new lock with its MQ public key (mq_pk) and owner token, its name, model,
     * batteries, serial number, firmware version and picture; the account becomes its owner
     * through the device that signed. 200: the lock is registered already; 520: the signature
     * does not verify with mq_pk.
     */
    private static JsonObject registerLockInfo(ApiCall call, Account account) {
        State state = call.state();
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        String deviceId = AccountRoutes.uuid(call.text("device_id"));
        String name = call.text("lock_name");
        byte[] mqPublicKey = AccountRoutes.mqPublicKey(call.text("mq_pk"));
        byte[] signature = SessionRoutes.base64(call.text("signed_data_mq"));
        byte[] ownerToken = SessionRoutes.base64(call.text("owner_token"));
        Integer battery = AccountRoutes.number(call.text("battery"), 0);
        Integer batteryB = AccountRoutes.number(call.text("battery_b"), 0);
        if (lockId == null || deviceId == null || name == null || name.isEmpty() || mqPublicKey == null
                || signature == null || ownerToken == null || ownerToken.length != OWNER_TOKEN_LEN
                || battery == null || batteryB == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        if (state.locks.containsKey(lockId)) {
            return JsonObject.status(LOCK_REGISTERED);
        }
        if (!signedForLock(mqPublicKey, deviceId, lockId, signature)) {
            return JsonObject.status(NOT_THE_LOCKS_KEY);
        }

        Lock lock = new Lock(lockId, mqPublicKey, ownerToken);
        lock.name = name;
        lock.modelNumber = call.text("lock_model_number");
        lock.location = call.text("location");
        lock.battery = battery;
        lock.batteryB = batteryB;
        lock.serialNo = call.text("serial_no");
        lock.firmwareVersion = call.text("firmware_version");
        byte[] image = call.binary("lock_image");
        if (image != null && image.length > 0) {
            lock.imageName = state.putImage(image);
        }
        state.locks.put(lock.id, lock);
        addOwner(lock, account, deviceId);
        LogRoutes.addLog(state, lock.id, LogRoutes.OWNER_REGISTERED, account.id, deviceId, null);
        return JsonObject.status(ApiCall.OK);
    }

    /**
     * Makes the account an owner of a registered lock, through the device that signed. 130: no
     * such lock yet; 520: the owner token or the signature is not the lock's; 210: the account
     * owns the lock already (the device is still added).
     */
    private static JsonObject registerOwner(ApiCall call, Account account) {
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        String deviceId = AccountRoutes.uuid(call.text("device_id"));
        byte[] signature = SessionRoutes.base64(call.text("signed_data_mq"));
        byte[] ownerToken = SessionRoutes.base64(call.text("owner_token"));
        if (lockId == null || deviceId == null || signature == null || ownerToken == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Lock lock = call.state().locks.get(lockId);
        if (lock == null) {
            return JsonObject.status(LOCK_NOT_REGISTERED);
        }
        if (!MessageDigest.isEqual(lock.ownerToken, ownerToken)
                || !signedForLock(lock.mqPublicKey, deviceId, lockId, signature)) {
            return JsonObject.status(NOT_THE_LOCKS_KEY);
        }
        boolean owned = lock.owners.containsKey(account.id);
        addOwner(lock, account, deviceId);
        if (!owned) {
            LogRoutes.addLog(call.state(), lock.id, LogRoutes.OWNER_REGISTERED, account.id, deviceId, null);
        }
        return JsonObject.status(owned ? ALREADY_OWNER : ApiCall.OK);
    }

    /**
     * Keeps the owner secret that the session's device got from the lock. 200: no such lock of
     * the account's.
     */
    private static JsonObject registerOwnerSecret(ApiCall call, Account account) {
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        byte[] ownerSecret = SessionRoutes.base64(call.text("owner_secret"));
        if (lockId == null || ownerSecret == null || ownerSecret.length == 0) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Lock lock = call.state().locks.get(lockId);
        Owner owner = lock == null ? null : lock.owners.get(account.id);
        if (owner == null) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        owner.ownerSecrets.put(call.session().deviceId, ownerSecret);
        return JsonObject.status(ApiCall.OK);
    }

    /**
     * {lock_id, lock_name, lock_model_number, lock_image_url, location, battery, battery_b,
     * autolock_status, autolock_second, autolock_sound, serial_no, firmware_version}. 200: no
     * such lock.
     */
    private static JsonObject getLockInfo(ApiCall call, Account account) {
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        if (lockId == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Lock lock = call.state().locks.get(lockId);
        if (lock == null) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        return JsonObject.status(ApiCall.OK)
                .put("lock_id", lock.id)
                .put("lock_name", lock.name)
                .put("lock_model_number", lock.modelNumber)
                .put("lock_image_url", call.imageUrl(lock.imageName))
                .put("location", lock.location)
                .put("battery", lock.battery)
                .put("battery_b", lock.batteryB)
                .put("autolock_status", lock.autolockStatus)
                .put("autolock_second", lock.autolockSecond)
                .put("autolock_sound", lock.autolockSound)
                .put("serial_no", lock.serialNo)
                .put("firmware_version", lock.firmwareVersion);
    }

    /**
     * Changes the given fields of a lock that the account owns or holds a key of. 100: a field is
     * malformed; 200: no such lock of the account's.
     */
    private static JsonObject editLockInfo(ApiCall call, Account account) {
        State state = call.state();
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        String name = call.text("lock_name");
        Integer battery = AccountRoutes.number(call.text("battery"), Integer.MIN_VALUE);
        Integer batteryB = AccountRoutes.number(call.text("battery_b"), Integer.MIN_VALUE);
        Integer autolockStatus = AccountRoutes.flag(call.text("autolock_status"));
        Integer autolockSecond = AccountRoutes.number(call.text("autolock_second"), -1);
        Integer autolockSound = AccountRoutes.number(call.text("autolock_sound"), -1);
        if (lockId == null || (name != null && name.isEmpty()) || battery == null || batteryB == null
                || autolockStatus == null || autolockSecond == null || autolockSound == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Lock lock = state.locks.get(lockId);
        if (lock == null || !mayUse(state, lock, account)) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        if (name != null) {
            lock.name = name;
        }
        if (call.text("lock_model_number") != null) {
            lock.modelNumber = call.text("lock_model_number");
        }
        if (call.text("location") != null) {
            lock.location = call.text("location");
        }
        if (battery != Integer.MIN_VALUE) {
            lock.battery = battery;
        }
        if (batteryB != Integer.MIN_VALUE) {
            lock.batteryB = batteryB;
        }
        if (autolockStatus >= 0) {
            lock.autolockStatus = autolockStatus;
        }
        if (autolockSecond >= 0) {
            lock.autolockSecond = autolockSecond;
        }
        if (autolockSound >= 0) {
            lock.autolockSound = autolockSound;
        }
        if (call.text("serial_no") != null) {
            lock.serialNo = call.text("serial_no");
        }
        if (call.text("firmware_version") != null) {
            lock.firmwareVersion = call.text("firmware_version");
        }
        byte[] image = call.binary("lock_image");
        if (image != null && image.length > 0) {
            lock.imageName = state.putImage(image);
        }
        return JsonObject.status(ApiCall.OK);
    }

    /** {owner_list: [{account_id, account_name}]} of a lock that the account owns. 200: no such lock. */
    private static JsonObject getOwnerList(ApiCall call, Account account) {
        State state = call.state();
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        if (lockId == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Lock lock = state.locks.get(lockId);
        if (lock == null || !lock.owners.containsKey(account.id)) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        List<JsonObject> list = new ArrayList<>();
        for (Owner owner : lock.owners.values()) {
            Account ownerAccount = state.accounts.get(owner.accountId);
            if (ownerAccount != null) {
                list.add(new JsonObject()
                        .put("account_id", ownerAccount.id)
                        .put("account_name", ownerAccount.name));
            }
        }
        return JsonObject.status(ApiCall.OK)
                .put("owner_list", list);
    }

    /**
     * Makes a key group for a lock that the account owns: {ekey_group_id}, a number. Type 1 is the
     * owner's own group; type 2, a group shared by a link, gets its URL code. 200: no such lock
     * of the account's.
     */
    private static JsonObject registerEkeyGroup(ApiCall call, Account account) {
        State state = call.state();
        String lockId = AccountRoutes.uuid(call.text("lock_id"));
        String name = call.text("ekey_group_name");
        Integer type = AccountRoutes.number(call.text("ekey_group_type"), -1);
        byte[] termOfValidity = SessionRoutes.base64(call.text("term_of_validity"));
        Integer guestLockNotification = AccountRoutes.flag(call.text("guest_lock_notification"));
        Integer offlinePermission = AccountRoutes.flag(call.text("offline_permission"));
        Integer autoApproval = AccountRoutes.flag(call.text("auto_approval"));
        if (lockId == null || name == null || type == null
                || (type != EKeyGroup.TYPE_OWNER && type != EKeyGroup.TYPE_SHARED)
                || termOfValidity == null || guestLockNotification == null || guestLockNotification < 0
                || offlinePermission == null || offlinePermission < 0 || autoApproval == null || autoApproval < 0) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Lock lock = state.locks.get(lockId);
        if (lock == null || !lock.owners.containsKey(account.id)) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        EKeyGroup group = new EKeyGroup(state.newNumber(), lock.id, account.id, type);
        group.name = name;
        group.description = call.text("description");
        group.termOfValidity = termOfValidity;
        group.guestLockNotification = guestLockNotification;
        group.offlinePermission = offlinePermission;
        group.autoApproval = autoApproval;
        if (type == EKeyGroup.TYPE_SHARED) {
            group.urlCode = KeyRoutes.newUrlCode(state);
        }
        state.ekeyGroups.put(group.id, group);
        if (type == EKeyGroup.TYPE_SHARED) {
            LogRoutes.addLog(state, lock.id, LogRoutes.KEY_CREATED, account.id, call.session().deviceId, group.id);
        }
        return JsonObject.status(ApiCall.OK)
                .put("ekey_group_id", group.id);
    }

    /**
     * A key group of a lock that the account owns or holds a key of: {ekey_group_id, lock_id,
     * lock_name, lock_image_url, account_id, account_name, account_image_url, ekey_group_name,
     * description, term_of_validity, guest_lock_notification, offline_permission, auto_approval,
     * ekey_group_url_code, status, ekey_group_type}, by ekey_group_id (type 1), or by
     * ekey_group_url_code (type 2, for any account that has the link; KeyRoutes). 200: no such
     * group of the account's.
     */
    private static JsonObject getEkeyGroupInfo(ApiCall call, Account account) {
        State state = call.state();
        if (GROUP_BY_URL_CODE.equals(call.text("type"))) {
            return KeyRoutes.getEkeyGroupInfoByUrlCode(call, account);
        }
        String groupId = call.text("ekey_group_id");
        if (!GROUP_BY_ID.equals(call.text("type")) || groupId == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        EKeyGroup group = state.ekeyGroups.get(groupId);
        Lock lock = group == null ? null : state.locks.get(group.lockId);
        if (lock == null || !mayUse(state, lock, account)) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        return groupFields(call, group, JsonObject.status(ApiCall.OK));
    }

    /** Puts the fields of getEkeyGroupInfo's answer for the group into json. */
    static JsonObject groupFields(ApiCall call, EKeyGroup group, JsonObject json) {
        State state = call.state();
        Lock lock = state.locks.get(group.lockId);
        Account maker = state.accounts.get(group.accountId);
        return json
                .put("ekey_group_id", group.id)
                .put("lock_id", group.lockId)
                .put("lock_name", lock == null ? null : lock.name)
                .put("lock_image_url", lock == null ? null : call.imageUrl(lock.imageName))
                .put("account_id", group.accountId)
                .put("account_name", maker == null ? null : maker.name)
                .put("account_image_url", maker == null ? null : call.imageUrl(maker.imageName))
                .put("ekey_group_name", group.name)
                .put("description", group.description)
                .put("term_of_validity", base64(group.termOfValidity))
                .put("guest_lock_notification", group.guestLockNotification)
                .put("offline_permission", group.offlinePermission)
                .put("auto_approval", group.autoApproval)
                .put("ekey_group_url_code", group.urlCode)
                .put("status", group.status)
                .put("ekey_group_type", group.type);
    }

    /**
     * Registers a key (ekey, ekey_aux) for one of the account's devices in a group that the
     * account made (type 1), or a guest's request for a key (type 2; KeyRoutes): {ekey_db_id}.
     * 200: no such group or device of the account's; 220: the device has a key in the group
     * already.
     */
    private static JsonObject registerEkeyInfo(ApiCall call, Account account) {
        State state = call.state();
        if (EKEY_REQUEST.equals(call.text("type"))) {
            return KeyRoutes.requestEkey(call, account);
        }
        String groupId = call.text("ekey_group_id");
        String deviceId = AccountRoutes.uuid(call.text("device_id"));
        byte[] ekeyData = SessionRoutes.base64(call.text("ekey"));
        byte[] ekeyAux = SessionRoutes.base64(call.text("ekey_aux"));
        if (!EKEY_WITH_DATA.equals(call.text("type")) || groupId == null || deviceId == null
                || ekeyData == null || ekeyAux == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        EKeyGroup group = state.ekeyGroups.get(groupId);
        Device device = state.devices.get(deviceId);
        if (group == null || group.status != EKeyGroup.STATUS_ACTIVE || !account.id.equals(group.accountId)
                || device == null || !account.id.equals(device.accountId)) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        for (EKey other : state.ekeysOf(group)) {
            if (other.deviceId.equals(deviceId)) {
                return JsonObject.status(ApiCall.ALREADY_REGISTERED);
            }
        }
        EKey ekey = new EKey(state.newId(), group.id, deviceId);
        ekey.ekey = ekeyData;
        ekey.ekeyAux = ekeyAux;
        ekey.status = EKey.STATUS_VALID;
        state.ekeys.put(ekey.dbId, ekey);
        return JsonObject.status(ApiCall.OK)
                .put("ekey_db_id", ekey.dbId);
    }

    /** Adds the account (if new) to the lock's owners, with the device. */
    private static void addOwner(Lock lock, Account account, String deviceId) {
        Owner owner = lock.owners.computeIfAbsent(account.id, Owner::new);
        owner.deviceIds.add(deviceId);
    }

    /** Whether the account owns the lock, or one of its devices holds a valid key of the lock. */
    static boolean mayUse(State state, Lock lock, Account account) {
        if (lock.owners.containsKey(account.id)) {
            return true;
        }
        for (EKeyGroup group : state.ekeyGroups.values()) {
            if (!group.lockId.equals(lock.id) || group.status != EKeyGroup.STATUS_ACTIVE) {
                continue;
            }
            for (EKey ekey : state.ekeysOf(group)) {
                Device device = state.devices.get(ekey.deviceId);
                if (ekey.status == EKey.STATUS_VALID && device != null && account.id.equals(device.accountId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the signature is genSignedDataForLock's for the device and the lock: an MQ signature
     * over the header, the device id and the lock id, made with the lock's MQ private key.
     */
    private static boolean signedForLock(byte[] mqPublicKey, String deviceId, String lockId, byte[] signature) {
        ByteBuffer message = ByteBuffer.allocate(LOCK_SIGNATURE_HEADER.length + 16 + 16);
        message.put(LOCK_SIGNATURE_HEADER);
        for (String id : new String[]{deviceId, lockId}) {
            UUID uuid = UUID.fromString(id);
            message.putLong(uuid.getMostSignificantBits());
            message.putLong(uuid.getLeastSignificantBits());
        }
        return MQSignatures.verify(mqPublicKey, message.array(), signature);
    }

    static String base64(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }
}
