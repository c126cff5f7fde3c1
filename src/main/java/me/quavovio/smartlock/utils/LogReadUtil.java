/*
 * Reads new lock log entries from a smart lock on a background thread and sends them to the server
 * through the app's DuCommunicator. A marker holding the highest log ID the server acknowledged is
 * kept per lock in shared preferences, so each read starts just after it. readLockLogFromRU reads
 * the marker and fetches entries with SmartLockService.readLog. registerSmartLockLog turns them
 * into a JSON array, and its server callback stores the new marker. Entries whose type has no
 * server message ID are dropped before sending.
 */
package me.quavovio.smartlock.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.constants.MessageIds;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockLogType;
import me.quavovio.smartlock.lib.ru.SmartLockService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogReadUtil {

    /**
     * Compared with each entry's Uuid string; entries carrying exactly this value are sent without
     * a device_id field.
     */
    public static final String nullDeviceId = "00000000-0000-0000-0000-000000000000";

    /**
     * The whole read and upload runs on a new thread, and any exception is caught and discarded,
     * including a failed cast of context to SmartLockApp, so callers get neither a result nor an
     * error.
     */
    public static void executeReadLogFromRU(final Context context, final SmartLock smartLock, final EKey eKey, final EKeySecret ekeySecret) {
        new Thread(() -> {
                try {
                    // read log from ru
                    readLockLogFromRU(context, smartLock, eKey, ekeySecret);
                } catch (Exception e) {
                    // do nothing
                }
            }).start();
    }

    private static List<SmartLockService.LogEntry> readLockLogFromRU(Context context, SmartLock smartLock, EKey eKey, EKeySecret ekeySecret) throws Exception {
        DuCommunicator duComm = ((SmartLockApp)context).getDuCommunicator();

        // Start one past the stored marker: with 41 saved the read begins at 42, and with nothing
        // saved getInt returns -1, so it begins at 0.
        int firstSmartLockLogId = LogReadUtil.getMaxSmartLockLogId(context, smartLock.getSmartLockID().toString()) + 1;
        List<SmartLockService.LogEntry> logs = SmartLockService.readLog(
                context,
                smartLock,
                duComm.getRSAPrivateKey(),
                duComm.getMQPrivateKey(),
                duComm.getOAEPPrivateKey(),
                eKey,
                ekeySecret,
                firstSmartLockLogId);
        // An empty read skips the upload and leaves the stored marker unchanged.
        if (!logs.isEmpty()) {
            registerSmartLockLog(context, smartLock.getSmartLockID().toString(), logs);
        }
        return logs;
    }

    /**
     * Builds one JSON object per sendable entry and posts the batch; the marker moves only from
     * the IDs the server returns in its reply.
     */
    private static void registerSmartLockLog(final Context context, final String smartLockId, final List<SmartLockService.LogEntry> logs) {
        final DuCommunicator duComm = ((SmartLockApp) context).getDuCommunicator();

        JSONArray logArrayList = new JSONArray();
        // Timestamps are formatted as yyyy-MM-dd HH:mm:ss in UTC, whatever the device's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        for(SmartLockService.LogEntry logEntry : logs) {
            JSONObject logList = new JSONObject();
            // A JSONException on one entry drops just that entry, and the loop goes on with the
            // rest.
            try {
                // Types that convertToDUMessageID maps to 0 are skipped and not sent.
                if (convertToDUMessageID(logEntry.Type) == 0) {
                    // DUのメッセージIDがないログは送らない
                    continue;
                }
                logList.put("log_date", sdf.format(logEntry.Timestamp));
                logList.put("message_id", convertToDUMessageID(logEntry.Type));
                logList.put("lock_id", smartLockId);
                logList.put("lock_log_id", logEntry.LogID);
                // In org.json, putting null removes the key, so these two fields are left out
                // rather than sent as JSON null.
                logList.put("ekey_group_id", null);
                logList.put("message_parameter", null);
                // device_id is added, upper-cased, only when the UUID differs from nullDeviceId
                // and the type is not one of the four BU thumb turn types.
                if (!logEntry.Uuid.toString().equals(LogReadUtil.nullDeviceId)) {
                    switch(logEntry.Type) {
                        case BUThumbturnOpen:
                        case BUThumbturnClose:
                        case BUThumbturnOpenFailure:
                        case BUThumbturnCloseFailure:
                            // BUサムターン系のログにはdevice_idを付けない
                            break;
                        default:
                            logList.put("device_id", logEntry.Uuid.toString().toUpperCase());
                            break;
                    }
                }
                logArrayList.put(logList);
            } catch (JSONException e) {
                // do nothing
            }
        }
        if (logArrayList.length() > 0) {
            duComm.registerLogs(logArrayList, (response, result) -> {
                    // A false result saves nothing, so the same entries are read again on the next
                    // call.
                    if (!result) {
                        return;
                    }

                    String statusCode = response.optString("status_code");
                    // Statuses 0 and 600 are both treated as accepted; any other status is logged
                    // and leaves the marker as it is.
                    if (statusCode.equals("0") || statusCode.equals("600")) {
                            JSONArray logList = response.optJSONArray("log_id_list");
                            // Takes the largest non-null lock_log_id in log_id_list; for example,
                            // IDs 12, null and 15 give 15, and if no ID is found the value stays
                            // -1.
                            int maxLockLogID = -1;
                            for(int i=0; i<logList.length(); i++){
                                JSONObject jObj = logList.optJSONObject(i);
                                try {
                                    int lock_log_id = jObj.isNull("lock_log_id") ? -1 : jObj.getInt("lock_log_id");
                                    if (lock_log_id > maxLockLogID) {
                                        maxLockLogID = lock_log_id;
                                    }
                                } catch (JSONException e) {
                                    // do nothing
                                }
                            }
                            // Saving 15 makes the next read start at 16; saving -1 makes it start
                            // at 0.
                            LogReadUtil.saveMaxSmartLockLogId(context, smartLockId, maxLockLogID);
                    } else {
                        LogUtil.d("サーバー接続エラー: " + statusCode);
                        return;
                    }

                });
        }
    }

    /**
     * Returns the server message ID for a log type, or 0 for any type not listed, which
     * registerSmartLockLog treats as not to be sent.
     */
    private static int convertToDUMessageID(SmartLockLogType logType) {
        int duMessageId = 0;
        switch (logType) {
            case BUThumbturnOpen:
                duMessageId = MessageIds.BU_THUMB_TURN_OPEN;
                break;
            case BUThumbturnClose:
                duMessageId = MessageIds.BU_THUMB_TURN_CLOSE;
                break;
            case BUThumbturnOpenFailure:
                duMessageId = MessageIds.BU_THUMB_TURN_OPEN_FAILURE;
                break;
            case BUThumbturnCloseFailure:
                duMessageId = MessageIds.BU_THUMB_TURN_CLOSE_FAILURE;
                break;
            case ThumbturnOpen:
                duMessageId = MessageIds.UNLOCKED_BY_GUEST;
                break;
            case ThumbturnClose:
                duMessageId = MessageIds.LOCKED_BY_GUEST;
                break;
            case ManualThumbturnClose:
                duMessageId = MessageIds.MANUAL_LOCKED_BY_GUEST;
                break;
            case ManualThumbturnOpen:
                duMessageId = MessageIds.MANUAL_UNLOCKED_BY_GUEST;
                break;
            case ThumbturnOpenFailure:
                duMessageId = MessageIds.UNLOCK_FAILED_BY_GUEST;
                break;
            case ThumbturnCloseFailure:
                duMessageId = MessageIds.LOCK_FAILED_BY_GUEST;
                break;
            case AutolockClose:
                duMessageId = MessageIds.AUTO_LOCKED_BY_GUEST;
                break;
            case AutolockFailure:
                duMessageId = MessageIds.AUTO_LOCK_FAILED_BY_GUEST;
                break;
            case SettingsChange:
                duMessageId = MessageIds.SETTING_CHANGED;
                break;
            default:
                break;
        }
        return duMessageId;
    }

    /**
     * The marker is stored with the bare lock ID string as its key in the shared preferences file;
     * commit writes synchronously on the calling thread.
     */
    private static void saveMaxSmartLockLogId(Context context, String smartLockID, int maxSmartLockLogID) {
        SharedPreferences p = context.getSharedPreferences(PreferencesDefine.PREFERENCES_NAME, Context.MODE_PRIVATE);
        p.edit().putInt(smartLockID, maxSmartLockLogID).commit();
    }

    private static int getMaxSmartLockLogId(Context context, String smartLockID) {
        return context.getSharedPreferences(PreferencesDefine.PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(smartLockID, -1);
    }
}
