/*
 * Part of the stand-in for the cloud server (see CloudServer): everything the server knows, in
 * memory only. The routes work on it while holding its lock.
 */
package standin.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class State {

    public final SecureRandom random = new SecureRandom();

    /** By account id. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** By device id (upper case). */
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** By PHPSESSID. */
    public final Map<String, Session> sessions = new HashMap<>();
    /** Pictures by name, served under images/. */
    public final Map<String, byte[]> images = new HashMap<>();
    /** The serial numbers of the locks that the partner service holds reserved. */
    public final Set<String> reservedSerials = new HashSet<>();
    /** The last pass code mailed to each address (lower case). */
    public final Map<String, String> lastPassCodes = new HashMap<>();
    /** When pass codes were mailed to each address (lower case), for the limit on mails. */
    public final Map<String, List<Long>> mailTimes = new HashMap<>();
    /** By lock id (upper case). */
    public final Map<String, Lock> locks = new LinkedHashMap<>();
    /** By ekey_group_id. */
    public final Map<String, EKeyGroup> ekeyGroups = new LinkedHashMap<>();
    /** By ekey_db_id. */
    public final Map<String, EKey> ekeys = new LinkedHashMap<>();
    /** The locks' histories, in the order the entries came. */
    public final List<LockLog> logs = new ArrayList<>();
    /** The Wi-Fi bridges' owner account ids, by bridge id (BridgeRoutes). */
    public final Map<String, Set<String>> bridgeOwners = new HashMap<>();
    /** The lock firmware that fw/qsl1/version.json offers (FirmwareRoutes). */
    public String lockFirmwareVersion = FirmwareRoutes.DEFAULT_VERSION;
    /** The binary of that firmware, or null for the one made from the version. */
    public byte[] lockFirmwareBinary;

    private long mLastNumber;

    public String newId() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    }

    /** A new id of digits only, for the ids that the app reads as numbers (ekey_group_id). */
    public String newNumber() {
        return Long.toString(++mLastNumber);
    }

    public Account accountByMail(String mailAddress) {
        for (Account account : accounts.values()) {
            if (account.mailAddress != null && account.mailAddress.equalsIgnoreCase(mailAddress)) {
                return account;
            }
        }
        return null;
    }

    public List<Device> devicesOf(String accountId) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (accountId.equals(device.accountId)) {
                list.add(device);
            }
        }
        return list;
    }

    /** The keys in the group. */
    public List<EKey> ekeysOf(EKeyGroup group) {
        List<EKey> list = new ArrayList<>();
        for (EKey ekey : ekeys.values()) {
            if (group.id.equals(ekey.groupId)) {
                list.add(ekey);
            }
        }
        return list;
    }

    /** The account's devices' keys in the group. */
    public List<EKey> ekeysOf(EKeyGroup group, String accountId) {
        List<EKey> list = new ArrayList<>();
        for (EKey ekey : ekeysOf(group)) {
            Device device = devices.get(ekey.deviceId);
            if (device != null && accountId.equals(device.accountId)) {
                list.add(ekey);
            }
        }
        return list;
    }

    /** The key group with the URL code, or null. */
    public EKeyGroup ekeyGroupByUrlCode(String urlCode) {
        for (EKeyGroup group : ekeyGroups.values()) {
            if (urlCode.equals(group.urlCode)) {
                return group;
            }
        }
        return null;
    }

    /** Forgets the device and ends its sessions. */
    public void removeDevice(Device device) {
        devices.remove(device.id);
        Iterator<Session> it = sessions.values().iterator();
        while (it.hasNext()) {
            if (device.id.equals(it.next().deviceId)) {
                it.remove();
            }
        }
    }

    /** @return the picture's name */
    public String putImage(byte[] data) {
        String name = UUID.randomUUID().toString().replace("-", "");
        images.put(name, data);
        return name;
    }
}
