/*
 * Part of the stand-in for the cloud server (see CloudServer): the partner host
 * (Constants.getSimelyApiEndpoint()), which holds locks reserved for its own customers. The app
 * asks it before owner registration and goes on only when the lock is not reserved.
 */
package standin.server;

final class PartnerRoutes {

    /** reserved_locks' status_code for a lock that is not reserved. */
    static final int NOT_RESERVED = 404;

    private PartnerRoutes() {
    }

    static void addTo(CloudServer server) {
        server.addApi("partner/api/bcu/reserved_locks", PartnerRoutes::reservedLocks);
    }

    /** 0 when the lock with the serial_no is reserved, 404 when it is not. */
    private static JsonObject reservedLocks(ApiCall call) {
        String serialNo = call.text("serial_no");
        if (serialNo == null || serialNo.isEmpty()) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        return JsonObject.status(call.state().reservedSerials.contains(serialNo) ? ApiCall.OK : NOT_RESERVED);
    }
}
