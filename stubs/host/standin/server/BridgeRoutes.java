/*
 * Part of the stand-in for the cloud server (see CloudServer): the Wi-Fi bridge's web APIs, which
 * BridgeApiManager (hub API, setting smartlock.bridge) and BridgeAuthApiManager (auth API, setting
 * smartlock.bridge_auth) call, and the bridge firmware's version file (constants.Constants
 * .getQbVersionEndpoint(), setting smartlock.qb_version).
 *
 *   bridge-auth/devices/{id}/access_token   GET with a JWT that the device signed (RS256) with the
 *                 RSA key it gave to registerDevice: {access_token}; 401 for a bad or late JWT
 *   bridge/       the hub API, each call with "Authorization: Bearer {access_token}" (401 without
 *                 a good one; the app then fetches a new token and tries once more):
 *                 GET bridges/{id}, POST bridges/{id}/owners?signature= (the bridge's signature
 *                 of the account id, 201; 500 when the account owns it already), DELETE
 *                 bridges/{id}/owners, POST bridges/{id}/locks?lock_id= (201), DELETE
 *                 bridges/{id}/locks/{lock_id}, POST bridges/{id}/commands?command_type=
 *                 bridge_update&params=VERSION (201), GET locks/{id} ({bridge} or bridge null),
 *                 POST locks/{id}/commands?command_type=open|close|read_status|change_settings
 *                 [&param1=] (201; 400 {error: "Bridge not found"} when no bridge on line has the
 *                 lock), GET commands/{id} ({status}: "doing", then the outcome)
 *   qb-version/version.json   {fwVersion, binaryUri, description: {jp, en}}, the binary beside it
 *
 * Bridges are known to the server from the factory: each bridge stand-in makes itself known with
 * its id, serial, firmware and public key (manufactured), and comes on line (online) once it has
 * joined a Wi-Fi network; the server carries a lock command out through the bridge on line that the lock is
 * joined to, which answers with the command's outcome. Bridges and their links live outside
 * State, in this class, as the bridges' own server does; their owners are in State, where the
 * locks' histories find who a bridge's entry was done for (LogRoutes).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BridgeRoutes {

    /** A bridge as the server knows it, and reaches it over the internet when it is on line (the bridge stand-in). */
    public interface Bridge {
        /** Verifies the bridge's signatures (SHA256withRSA). */
        PublicKey publicKey();

        String serialNo();

        String firmwareVersion();

        /**
         * Carries out a lock command on a lock in the bridge's reach (lock id upper case);
         * returns the outcome: "success", "success_ru_thumbturn_not_drive" or an "ng_" failure.
         */
        String lockCommand(String lockId, String commandType, String param1);

        /** Fetches the firmware binary from the URL and runs it as the version; returns the outcome. */
        String update(String version, String binaryUri);
    }

    /** The firmware version that a fresh bridge stand-in runs, and that version.json offers. */
    public static final String DEFAULT_FIRMWARE_VERSION = "1.0.0.4";

    /** How long a command takes from the server through the bridge to the lock and back. */
    static final long COMMAND_DELAY_MS = 1000;
    /** How long a JWT of the auth API may still run (its exp), at most. */
    private static final long JWT_LIFETIME_S = 15 * 60 + 60;

    /** The bridges made, by bridge id (upper case). */
    private static final Map<String, Bridge> sMade = new ConcurrentHashMap<>();
    /** The ids of the bridges on line (upper case). */
    private static final Set<String> sOnline = ConcurrentHashMap.newKeySet();

    /** The bridge firmware that qb-version/version.json offers. */
    private static volatile String sLatestFirmware = DEFAULT_FIRMWARE_VERSION;

    private final CloudServer mServer;
    private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "bridge hub");
        t.setDaemon(true);
        return t;
    });
    /** Device ids by access token. */
    private final Map<String, String> mTokens = new HashMap<>();
    /** Bridge ids by lock id. */
    private final Map<String, String> mLockBridges = new HashMap<>();
    /** Command statuses by command id. */
    private final Map<String, String> mCommands = new ConcurrentHashMap<>();

    private BridgeRoutes(CloudServer server) {
        mServer = server;
    }

    static void addTo(CloudServer server) {
        BridgeRoutes routes = new BridgeRoutes(server);
        server.addHandler("bridge-auth/", exchange -> routes.handle(exchange, true));
        server.addHandler("bridge/", exchange -> routes.handle(exchange, false));
        server.addGet("qb-version/", name -> {
            String version = sLatestFirmware;
            if (name.equals("version.json")) {
                JsonObject json = new JsonObject()
                        .put("fwVersion", version)
                        .put("binaryUri", server.baseUrl() + "/qb-version/" + binaryName(version))
                        .put("description", new JsonObject()
                                .put("jp", "ファームウェア " + version)
                                .put("en", "Firmware " + version));
                return new CloudServer.Body("application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (name.equals(binaryName(version))) {
                return new CloudServer.Body("application/octet-stream", binary(version));
            }
            return null;
        });
    }

    // ---- the bridges' side ----

    /** A bridge made: the server knows its id, serial, firmware and the key of its signatures. */
    public static void manufactured(String bridgeId, Bridge bridge) {
        sMade.put(bridgeId.toUpperCase(Locale.ROOT), bridge);
    }

    /** A bridge came on line (joined a Wi-Fi network), or went off line. */
    public static void online(String bridgeId, boolean online) {
        if (online) {
            sOnline.add(bridgeId.toUpperCase(Locale.ROOT));
        } else {
            sOnline.remove(bridgeId.toUpperCase(Locale.ROOT));
        }
    }

    /** The bridge firmware that version.json offers from now on. */
    public static void setLatestFirmware(String version) {
        sLatestFirmware = version;
    }

    static String binaryName(String version) {
        return "qb-" + version + ".bin";
    }

    /** The binary of a version: bytes derived from it. */
    public static byte[] binary(String version) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            ByteBuffer out = ByteBuffer.allocate(4096);
            byte[] block = digest.digest(version.getBytes(StandardCharsets.US_ASCII));
            while (out.hasRemaining()) {
                out.put(block, 0, Math.min(block.length, out.remaining()));
                block = digest.digest(block);
            }
            return out.array();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The account id as the bridge gets it to sign (QrioBridgeCommands.createSignCommand): 16
     * bytes, the id zero-padded, or its first 15 bytes when it is longer.
     */
    static byte[] signedAccountId(String accountId) {
        byte[] bytes = accountId.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 16) {
            bytes = Arrays.copyOfRange(bytes, 0, 15);
        }
        return Arrays.copyOf(bytes, 16);
    }

    // ---- HTTP ----

    /** An answer: status and JSON body (null for none). */
    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body == null ? null : body instanceof String ? (String) body : body.toString();
        }
    }

    private void handle(HttpExchange exchange, boolean auth) throws IOException {
        try {
            String prefix = exchange.getHttpContext().getPath();
            String path = exchange.getRequestURI().getPath().substring(prefix.length());
            Map<String, List<String>> query = CloudServer.queryValues(exchange.getRequestURI().getRawQuery());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : null;
            Reply reply;
            synchronized (mServer.state()) {
                reply = auth ? answerAuth(exchange.getRequestMethod(), path, bearer)
                        : answerHub(exchange.getRequestMethod(), path, query, bearer);
            }
            byte[] body = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static JsonObject error(String message) {
        return new JsonObject().put("error", message);
    }

    // ---- auth API ----

    private Reply answerAuth(String method, String path, String jwt) {
        String[] parts = path.split("/");
        if (!method.equals("GET") || parts.length != 3 || !parts[0].equals("devices") || !parts[2].equals("access_token")) {
            return new Reply(404, error("Not found"));
        }
        Device device = mServer.state().devices.get(parts[1].toUpperCase(Locale.ROOT));
        if (device == null || jwt == null || !verifyJwt(jwt, device)) {
            return new Reply(401, error("Unauthorized"));
        }
        byte[] token = new byte[24];
        mServer.state().random.nextBytes(token);
        String accessToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        mTokens.put(accessToken, device.id);
        return new Reply(200, new JsonObject().put("access_token", accessToken));
    }

    /** header.payload.signature, each Base64; RS256 by the device's RSA key, sub the device, exp to come. */
    private static boolean verifyJwt(String jwt, Device device) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length != 3) {
                return false;
            }
            Map<?, ?> header = (Map<?, ?>) JsonText.parse(new String(Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            Map<?, ?> payload = (Map<?, ?>) JsonText.parse(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (!"RS256".equals(header.get("alg")) || !device.id.equalsIgnoreCase(String.valueOf(payload.get("sub")))) {
                return false;
            }
            long exp = Long.parseLong(String.valueOf(payload.get("exp")));
            long now = System.currentTimeMillis() / 1000;
            if (exp < now || exp > now + JWT_LIFETIME_S) {
                return false;
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(device.rsaPublicKey);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(parts[2]));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- hub API ----

    private Reply answerHub(String method, String path, Map<String, List<String>> query, String token) {
        String deviceId = token != null ? mTokens.get(token) : null;
        Device device = deviceId != null ? mServer.state().devices.get(deviceId) : null;
        if (device == null || device.accountId == null) {
            return new Reply(401, error("Unauthorized"));
        }
        String accountId = device.accountId;
        String[] parts = path.split("/");
        String id = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : null;
        String route = method + " " + parts[0] + (parts.length > 2 ? "/" + parts[2] : "") + (parts.length > 3 ? "/" : "");
        switch (route) {
            case "GET bridges":
                return getBridge(id, accountId);
            case "POST bridges/owners":
                return postOwner(id, accountId, first(query, "signature"));
            case "DELETE bridges/owners":
                return deleteOwners(id, accountId);
            case "POST bridges/locks":
                return postLock(id, accountId, first(query, "lock_id"));
            case "DELETE bridges/locks/":
                return deleteLock(id, accountId, parts[3].toUpperCase(Locale.ROOT));
            case "POST bridges/commands":
                return postBridgeCommand(id, accountId, first(query, "command_type"), query.get("params"));
            case "GET locks":
                return getLock(id, accountId);
            case "POST locks/commands":
                return postLockCommand(id, accountId, first(query, "command_type"), first(query, "param1"));
            case "GET commands": {
                String status = id != null ? mCommands.get(id) : null;
                return status == null ? new Reply(404, error("Command not found"))
                        : new Reply(200, new JsonObject().put("command_id", id).put("status", status));
            }
            default:
                return new Reply(404, error("Not found"));
        }
    }

    private boolean owns(String bridgeId, String accountId) {
        Set<String> owners = mServer.state().bridgeOwners.get(bridgeId);
        return owners != null && owners.contains(accountId);
    }

    private JsonObject bridgeJson(String bridgeId) {
        Bridge bridge = sMade.get(bridgeId);
        return new JsonObject()
                .put("id", bridgeId)
                .put("serial_no", bridge != null ? bridge.serialNo() : null)
                .put("firmware_version", bridge != null ? bridge.firmwareVersion() : null);
    }

    private Reply getBridge(String bridgeId, String accountId) {
        if (bridgeId == null || !owns(bridgeId, accountId)) {
            return new Reply(404, error("Bridge not found"));
        }
        return new Reply(200, bridgeJson(bridgeId));
    }

    private Reply postOwner(String bridgeId, String accountId, String signature) {
        Bridge bridge = bridgeId != null ? sMade.get(bridgeId) : null;
        if (bridge == null) {
            return new Reply(404, error("Bridge not found"));
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(bridge.publicKey());
            verifier.update(signedAccountId(accountId));
            if (signature == null || !verifier.verify(Base64.getDecoder().decode(signature))) {
                return new Reply(400, error("invalid signature"));
            }
        } catch (Exception e) {
            return new Reply(400, error("invalid signature"));
        }
        Set<String> owners = mServer.state().bridgeOwners.computeIfAbsent(bridgeId, b -> new LinkedHashSet<>());
        if (!owners.add(accountId)) {
            return new Reply(500, error("already owner"));
        }
        Account account = mServer.state().accounts.get(accountId);
        return new Reply(201, new JsonObject().put("id", accountId).put("name", account != null ? account.name : null));
    }

    private Reply deleteOwners(String bridgeId, String accountId) {
        if (bridgeId == null || !owns(bridgeId, accountId)) {
            return new Reply(404, error("Bridge not found"));
        }
        mServer.state().bridgeOwners.remove(bridgeId);
        mLockBridges.values().removeIf(bridgeId::equals);
        return new Reply(204, null);
    }

    private Reply postLock(String bridgeId, String accountId, String lockId) {
        if (bridgeId == null || !owns(bridgeId, accountId)) {
            return new Reply(404, error("Bridge not found"));
        }
        Lock lock = lockId != null ? mServer.state().locks.get(lockId.toUpperCase(Locale.ROOT)) : null;
        if (lock == null || !lock.owners.containsKey(accountId)) {
            return new Reply(404, error("Lock not found"));
        }
        mLockBridges.put(lock.id, bridgeId);
        return new Reply(201, new JsonObject().put("id", lock.id).put("bridge", bridgeJson(bridgeId)));
    }

    private Reply deleteLock(String bridgeId, String accountId, String lockId) {
        if (bridgeId == null || !owns(bridgeId, accountId)) {
            return new Reply(404, error("Bridge not found"));
        }
        if (!bridgeId.equals(mLockBridges.get(lockId))) {
            return new Reply(404, error("Lock not found"));
        }
        mLockBridges.remove(lockId);
        return new Reply(204, null);
    }

    private Reply getLock(String lockId, String accountId) {
        Lock lock = lockId != null ? mServer.state().locks.get(lockId) : null;
        if (lock == null || !lock.owners.containsKey(accountId)) {
            return new Reply(404, error("Lock not found"));
        }
        String bridgeId = mLockBridges.get(lock.id);
        return new Reply(200, new JsonObject().put("id", lock.id).put("bridge", bridgeId != null ? bridgeJson(bridgeId) : null));
    }

    private Reply postBridgeCommand(String bridgeId, String accountId, String commandType, List<String> params) {
        if (bridgeId == null || !owns(bridgeId, accountId)) {
            return new Reply(404, error("Bridge not found"));
        }
        if (!"bridge_update".equals(commandType) || params == null || params.isEmpty()) {
            return new Reply(400, error("invalid command"));
        }
        String version = params.get(0);
        String binaryUri = mServer.baseUrl() + "/qb-version/" + binaryName(version);
        return new Reply(201, new JsonObject().put("command_id", start(bridgeId, bridge -> bridge.update(version, binaryUri))));
    }

    private Reply postLockCommand(String lockId, String accountId, String commandType, String param1) {
        Lock lock = lockId != null ? mServer.state().locks.get(lockId) : null;
        if (lock == null || !lock.owners.containsKey(accountId)) {
            return new Reply(404, error("Lock not found"));
        }
        if (!Arrays.asList("open", "close", "read_status", "change_settings").contains(commandType)) {
            return new Reply(400, error("invalid command"));
        }
        String bridgeId = mLockBridges.get(lock.id);
        if (bridgeId == null || !sOnline.contains(bridgeId)) {
            return new Reply(400, error("Bridge not found"));
        }
        return new Reply(201, new JsonObject().put("command_id",
                start(bridgeId, bridge -> bridge.lockCommand(lock.id, commandType, param1))));
    }

    private interface Work {
        String run(Bridge bridge);
    }

    /** A new command, "doing" until the bridge has carried it out. */
    private String start(String bridgeId, Work work) {
        String commandId = mServer.state().newId();
        mCommands.put(commandId, "doing");
        mWorker.schedule(() -> {
            Bridge bridge = sOnline.contains(bridgeId) ? sMade.get(bridgeId) : null;
            String outcome;
            try {
                outcome = bridge != null ? work.run(bridge) : "ng_bridge_offline";
            } catch (RuntimeException e) {
                e.printStackTrace();
                outcome = "ng_bridge_error";
            }
            mCommands.put(commandId, outcome);
        }, COMMAND_DELAY_MS, TimeUnit.MILLISECONDS);
        return commandId;
    }
}
