/*
 * Stand-in for the link between a Wi-Fi bridge and the locks it is joined to: the bridge
 * (standin.bridge.BridgeStandIn) is put beside the lock, so it reaches the lock even when the
 * phone does not (LockStandIn.stop()), and has the lock carry out the commands that come to it
 * from the server: open, close, read the status, change the settings. The lock logs them with
 * the bridge as the device, as it logs the phone's.
 */
package standin.lock;

import java.util.UUID;

public final class BridgeLink {

    private BridgeLink() {
    }

    /**
     * Has the lock with the ID carry out a command from its bridge; returns the outcome as the
     * bridge reports it to the server: "success", "success_ru_thumbturn_not_drive" when the
     * thumbturn could not turn (no battery), "ng_bd_address_failed" when no such lock is beside
     * the bridge, "ng_invalid_parameters" for settings it cannot read.
     *
     * @param param1 for change_settings: volume, auto-lock time and buzzer, two hex digits each
     */
    public static String command(UUID lockID, UUID bridgeID, String commandType, String param1) {
        LockStandIn lock = LockStandIn.sLocks.get(lockID);
        if (lock == null) {
            return "ng_bd_address_failed";
        }
        switch (commandType) {
            case "open":
            case "close":
                byte[] answer = lock.turn(commandType.equals("open"), bridgeID, false);
                return answer[0] == 0 ? "success" : "success_ru_thumbturn_not_drive";
            case "read_status":
                lock.status();
                return "success";
            case "change_settings":
                if (param1 == null || !param1.matches("[0-9A-Fa-f]{6}")) {
                    return "ng_invalid_parameters";
                }
                lock.changeSettings(Integer.parseInt(param1.substring(0, 2), 16),
                        Integer.parseInt(param1.substring(2, 4), 16),
                        Integer.parseInt(param1.substring(4, 6), 16), bridgeID);
                return "success";
            default:
                return "ng_invalid_command";
        }
    }
}
