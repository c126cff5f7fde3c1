/*
 * Part of the stand-in for the cloud server (see CloudServer): the locks' histories. registerLog
 * keeps the entries that the app read from a lock over BLE (utils/LogReadUtil), and the server
 * adds its own when keys and owners change (addLog); getLog gives the entries of the locks that
 * the account may use, with the names of the lock, the accounts and the key group joined, newest
 * first by default and in pages (task/GetLogAsyncTask, activity/log/LogHistoryFragment). The app
 * itself picks the entries of one lock or one account from what it stored.
 */
package standin.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class LogRoutes {

    /** registerLog: some of the entries were registered already (kept once; the app goes on). */
    static final int SOME_REGISTERED_ALREADY = 600;

    /** message_id of the entries the server makes, as adapter/LogHistoryCursorAdapter words them. */
    static final int KEY_REQUESTED = 3;
    static final int OWNER_REGISTERED = 4;
    static final int KEY_CREATED = 5;
    static final int KEY_CHANGED = 6;
    static final int KEY_DELETED = 7;
    static final int REQUEST_APPROVED = 19;
    static final int OWNER_REMOVED = 26;
    static final int REQUEST_TURNED_DOWN = 27;
    static final int KEY_LEFT = 40;

    /** getLog's log_sort_order: the newest first. */
    private static final int NEWEST_FIRST = 0;

    private LogRoutes() {
    }

    static void addTo(CloudServer server) {
        server.addAccountApi("api/registerLog", LogRoutes::registerLog);
        server.addAccountApi("api/getLog", LogRoutes::getLog);
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, as the app writes and reads dates. */
    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The date in the app's form, or null. */
    static String date(Long time) {
        return time == null ? null : dateFormat().format(time);
    }

    /** A date in the app's form as ms, or null when absent or malformed. */
    static Long parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return dateFormat().parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Adds an entry that the server makes now, done by the account through the device (either
     * may be null), about the key group (or null).
     */
    static LockLog addLog(State state, String lockId, int messageId, String sourceAccountId, String deviceId,
                          String ekeyGroupId) {
        // In whole seconds, as the app's dates have them, so that an end date of now includes it.
        long now = System.currentTimeMillis() / 1000 * 1000;
        LockLog log = new LockLog(state.newId(), lockId, messageId, now, null);
        log.sourceAccountId = sourceAccountId;
        log.deviceId = deviceId;
        log.deviceAccountId = accountOf(state, deviceId);
        log.ekeyGroupId = ekeyGroupId;
        state.logs.add(log);
        return log;
    }

    /**
     * Keeps the entries of log_list (JSON text {"log_list": [{log_date, message_id, lock_id,
     * lock_log_id, ekey_group_id, device_id, message_parameter}]}) for locks that the account may
     * use; an entry by a device (a phone, or a bridge) is the device's account's doing. {log_id_list: [{log_id,
     * lock_log_id}]}, one for each entry. 100: the list or an entry is malformed; 200: an entry's
     * lock is not the account's; 600: some entries (the same lock and lock_log_id) were
     * registered already, and are kept once.
     */
    private static JsonObject registerLog(ApiCall call, Account account) {
        State state = call.state();
        List<?> entries;
        try {
            Object json = JsonText.parse(String.valueOf(call.text("log_list")));
            entries = json instanceof Map && ((Map<?, ?>) json).get("log_list") instanceof List
                    ? (List<?>) ((Map<?, ?>) json).get("log_list") : null;
        } catch (IllegalArgumentException e) {
            entries = null;
        }
        if (entries == null || entries.isEmpty()) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }

        List<LockLog> logs = new ArrayList<>();
        for (Object item : entries) {
            Map<?, ?> entry = item instanceof Map ? (Map<?, ?>) item : null;
            String lockId = entry == null ? null : AccountRoutes.uuid(text(entry.get("lock_id")));
            Long date = entry == null ? null : parseDate(text(entry.get("log_date")));
            Long messageId = entry == null ? null : number(entry.get("message_id"));
            Object lockLogId = entry == null ? null : entry.get("lock_log_id");
            Object deviceId = entry == null ? null : entry.get("device_id");
            if (lockId == null || date == null || messageId == null
                    || (lockLogId != null && number(lockLogId) == null)
                    || (deviceId != null && AccountRoutes.uuid(text(deviceId)) == null)) {
                return JsonObject.status(ApiCall.INVALID_PARAMETER);
            }
            Lock lock = state.locks.get(lockId);
            if (lock == null || !LockRoutes.mayUse(state, lock, account)) {
                return JsonObject.status(ApiCall.NOT_FOUND);
            }
            LockLog log = new LockLog(state.newId(), lockId, messageId.intValue(), date,
                    lockLogId == null ? null : number(lockLogId).intValue());
            log.deviceId = deviceId == null ? null : AccountRoutes.uuid(text(deviceId));
            log.deviceAccountId = accountOf(state, log.deviceId);
            log.sourceAccountId = log.deviceAccountId;
            log.ekeyGroupId = text(entry.get("ekey_group_id"));
            log.messageParameter = text(entry.get("message_parameter"));
            logs.add(log);
        }

        boolean someRegistered = false;
        List<JsonObject> ids = new ArrayList<>();
        for (LockLog log : logs) {
            LockLog registered = log.lockLogId == null ? null : registered(state, log.lockId, log.lockLogId);
            if (registered != null) {
                someRegistered = true;
                log = registered;
            } else {
                state.logs.add(log);
            }
            ids.add(new JsonObject()
                    .put("log_id", log.id)
                    .put("lock_log_id", log.lockLogId));
        }
        return JsonObject.status(someRegistered ? SOME_REGISTERED_ALREADY : ApiCall.OK)
                .put("log_id_list", ids);
    }

    /**
     * The entries dated from start_log_create_date to end_log_create_date (both included) of the
     * locks that the account may use, and those that the account did: {log_count (all that
     * match), log_list: [{log_id, log_date, lock_id, lock_name, lock_image_url, device_id,
     * device_account_name, source_account_id, source_account_name, source_account_image_url,
     * message_id, lock_log_id, ekey_group_id, ekey_group_name, message_parameter}]}, sorted by
     * log_sort_order (0 the newest first, 1 the oldest first), log_limit of them from
     * log_offset. 100: a parameter is malformed.
     */
    private static JsonObject getLog(ApiCall call, Account account) {
        State state = call.state();
        Long start = parseDate(call.text("start_log_create_date"));
        Long end = parseDate(call.text("end_log_create_date"));
        Integer sortOrder = AccountRoutes.number(call.text("log_sort_order"), NEWEST_FIRST);
        Integer limit = AccountRoutes.number(call.text("log_limit"), Integer.MAX_VALUE);
        Integer offset = AccountRoutes.number(call.text("log_offset"), 0);
        if (start == null || end == null || sortOrder == null || limit == null || limit < 0
                || offset == null || offset < 0) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }

        List<LockLog> matching = new ArrayList<>();
        for (LockLog log : state.logs) {
            if (log.date < start || log.date > end) {
                continue;
            }
            Lock lock = state.locks.get(log.lockId);
            if (account.id.equals(log.sourceAccountId) || (lock != null && LockRoutes.mayUse(state, lock, account))) {
                matching.add(log);
            }
        }
        // By date, and by the order they came within the same second.
        matching.sort(Comparator.comparingLong(log -> log.date));
        if (sortOrder == NEWEST_FIRST) {
            Collections.reverse(matching);
        }

        List<JsonObject> list = new ArrayList<>();
        for (int i = offset; i < matching.size() && list.size() < limit; i++) {
            LockLog log = matching.get(i);
            Lock lock = state.locks.get(log.lockId);
            Account source = log.sourceAccountId == null ? null : state.accounts.get(log.sourceAccountId);
            Account deviceAccount = log.deviceAccountId == null ? null : state.accounts.get(log.deviceAccountId);
            EKeyGroup group = log.ekeyGroupId == null ? null : state.ekeyGroups.get(log.ekeyGroupId);
            // device_account_id is left out: the app reads it as a number, and account ids are not.
            list.add(new JsonObject()
                    .put("log_id", log.id)
                    .put("log_date", date(log.date))
                    .put("lock_id", log.lockId)
                    .put("lock_name", lock == null ? null : lock.name)
                    .put("lock_image_url", lock == null ? null : call.imageUrl(lock.imageName))
                    .put("device_id", log.deviceId)
                    .put("device_account_name", deviceAccount == null ? null : deviceAccount.name)
                    .put("source_account_id", log.sourceAccountId)
                    .put("source_account_name", source == null ? null : source.name)
                    .put("source_account_image_url", source == null ? null : call.imageUrl(source.imageName))
                    .put("message_id", log.messageId)
                    .put("lock_log_id", log.lockLogId)
                    .put("ekey_group_id", log.ekeyGroupId)
                    .put("ekey_group_name", group == null ? null : group.name)
                    .put("message_parameter", log.messageParameter));
        }
        return JsonObject.status(ApiCall.OK)
                .put("log_count", matching.size())
                .put("log_list", list);
    }

    /** The account of a device: a phone's own, or a Wi-Fi bridge's owner; null for none. */
    private static String accountOf(State state, String deviceId) {
        Device device = deviceId == null ? null : state.devices.get(deviceId);
        Set<String> owners = deviceId == null ? null : state.bridgeOwners.get(deviceId);
        return device != null ? device.accountId
                : owners != null && !owners.isEmpty() ? owners.iterator().next() : null;
    }

    /** The entry from the lock with the lock's own number, or null. */
    private static LockLog registered(State state, String lockId, int lockLogId) {
        for (LockLog log : state.logs) {
            if (log.lockId.equals(lockId) && log.lockLogId != null && log.lockLogId == lockLogId) {
                return log;
            }
        }
        return null;
    }

    /** A JSON value as text (numbers too), or null. */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /** A JSON number, or a text of digits, as a Long; null when it is neither. */
    private static Long number(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
