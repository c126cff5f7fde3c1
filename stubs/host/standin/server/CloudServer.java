/*
 * Stand-in for the cloud server of the app: the web API that DuCommunicator calls, the partner
 * host, and the file with the latest app version that the launcher reads. One small program on
 * 127.0.0.1 that keeps all its state in memory (State). The mails that the real server sends are
 * printed on System.out, where the person running it reads the pass codes.
 *
 * All of it answers on one port, under the prefixes that settings() names:
 *   api/          DuCommunicator's routes (Constants.getApiEndpoint(), setting smartlock.api):
 *                 multipart POSTs answered with JSON that holds status_code, 0 for success; the
 *                 session is the PHPSESSID cookie
 *   partner/      the partner host (Constants.getSimelyApiEndpoint(), setting smartlock.partner)
 *   cu-version/   cu_android_version.json (constants.Constants.getCuVersionEndpoint(), setting
 *                 smartlock.cu_version)
 *   images/       the pictures that the app uploads for accounts and locks
 *   api/invitation?g=CODE  the page of a shared key's link, which sends the browser on to
 *                 api/app/join?code=CODE, the link that the app opens (KeyRoutes)
 *   api/fw/qsl1/  the lock firmware's version.json and binary (FirmwareRoutes)
 *   bridge/, bridge-auth/, qb-version/  the Wi-Fi bridge's hub and auth APIs (settings
 *                 smartlock.bridge, smartlock.bridge_auth) and its firmware's version file
 *                 (smartlock.qb_version) (BridgeRoutes, with a handler of its own: addHandler)
 * Routes are added by name (addApi, addAccountApi, addGet, addPage); AccountRoutes,
 * SessionRoutes, LockRoutes, KeyRoutes, OwnerRoutes, LogRoutes, FirmwareRoutes, PartnerRoutes
 * and BridgeRoutes add theirs.
 * failNext(path, status[, count]) makes the next request(s) to a path fail on purpose, for tests
 * of the app's error paths.
 *
 * Run it alone: java standin.server.CloudServer [port] [--app-version X.Y.Z] [--force-update]
 * (port 0, the default, takes any free port), or in-process with start(port).
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer {

    /** Answers one API call with its JSON reply. */
    public interface ApiRoute {
        JsonObject answer(ApiCall call) throws Exception;
    }

    /** Answers one API call made in the session of an authenticated account. */
    public interface AccountRoute {
        JsonObject answer(ApiCall call, Account account) throws Exception;
    }

    /** Answers a GET of a name under a prefix, or null when there is no such file. */
    public interface GetRoute {
        Body get(String name);
    }

    /** Answers a GET of a path with its query parameters, or null when there is no such page. */
    public interface PageRoute {
        Body get(Map<String, String> query);
    }

    /** The body of a GET's answer. */
    public static final class Body {
        final String contentType;
        final byte[] data;
        /** Where a redirect sends the client, or null for a plain answer. */
        final String location;

        public Body(String contentType, byte[] data) {
            this(contentType, data, null);
        }

        private Body(String contentType, byte[] data, String location) {
            this.contentType = contentType;
            this.data = data;
            this.location = location;
        }

        /** A redirect (302 Found) to location. */
        public static Body redirect(String location) {
            return new Body("text/plain; charset=UTF-8", location.getBytes(StandardCharsets.UTF_8), location);
        }
    }

    /** The app's versionName (src/main/AndroidManifest.xml), so the launcher goes on by default. */
    public static final String DEFAULT_APP_VERSION = "1.0.0";

    private final State mState = new State();
    /** By path under the base URL, e.g. "api/registerDevice". */
    private final Map<String, ApiRoute> mApiRoutes = new HashMap<>();
    /** By prefix under the base URL, e.g. "images/". */
    private final Map<String, GetRoute> mGetRoutes = new HashMap<>();
    /** By path under the base URL, e.g. "api/invitation". */
    private final Map<String, PageRoute> mPageRoutes = new HashMap<>();
    /** By path under the base URL: the HTTP status that the next requests there get (failNext). */
    private final Map<String, Integer> mFailStatus = new HashMap<>();
    /** By path under the base URL: how many of the next requests there fail (failNext). */
    private final Map<String, Integer> mFailCount = new HashMap<>();
    /** By prefix under the base URL: handlers of their own (addHandler). */
    private final Map<String, HttpHandler> mHandlers = new HashMap<>();

    private HttpServer mHttpServer;
    private ExecutorService mExecutor;
    private volatile String mAppVersion = DEFAULT_APP_VERSION;
    private volatile boolean mForceUpdate;

    private CloudServer() {
        SessionRoutes.addTo(this);
        AccountRoutes.addTo(this);
        LockRoutes.addTo(this);
        KeyRoutes.addTo(this);
        OwnerRoutes.addTo(this);
        LogRoutes.addTo(this);
        FirmwareRoutes.addTo(this);
        PartnerRoutes.addTo(this);
        BridgeRoutes.addTo(this);

        addGet("cu-version/", name -> {
            if (!name.equals("cu_android_version.json")) {
                return null;
            }
            JsonObject json = new JsonObject()
                    .put("appVersion", mAppVersion)
                    .put("isForceUpdate", mForceUpdate ? 1 : 0);
            return new Body("application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        });
        addGet("images/", name -> {
            byte[] data;
            synchronized (mState) {
                data = mState.images.get(name);
            }
            // Not an image/* type: the JVM's URL.getContent(), which DuCommunicator.getImage uses,
            // gives a stream only for types that it has no handler for.
            return data == null ? null : new Body("application/octet-stream", data);
        });
    }

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port the port, or 0 for any free port
     */
    public static CloudServer start(int port) throws IOException {
        CloudServer server = new CloudServer();
        server.mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.mHttpServer.createContext("/", server::handle);
        server.mHandlers.forEach((prefix, handler) -> server.mHttpServer.createContext("/" + prefix, handler));
        server.mExecutor = Executors.newCachedThreadPool();
        server.mHttpServer.setExecutor(server.mExecutor);
        server.mHttpServer.start();
        return server;
    }

    public int port() {
        return mHttpServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The settings (system properties) that point the app at this server, with their values. */
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("smartlock.api", baseUrl() + "/api/");
        settings.put("smartlock.partner", baseUrl() + "/partner/");
        settings.put("smartlock.cu_version", baseUrl() + "/cu-version");
        settings.put("smartlock.bridge", baseUrl() + "/bridge/");
        settings.put("smartlock.bridge_auth", baseUrl() + "/bridge-auth/");
        settings.put("smartlock.qb_version", baseUrl() + "/qb-version");
        return settings;
    }

    /** The latest app version that cu_android_version.json gives, and whether updating is a must. */
    public void setAppVersion(String appVersion, boolean forceUpdate) {
        mAppVersion = appVersion;
        mForceUpdate = forceUpdate;
    }

    /**
     * The lock firmware that fw/qsl1/version.json offers, with a binary made from the version
     * (FirmwareRoutes.DEFAULT_VERSION, what a fresh lock stand-in runs, offers no update).
     */
    public void setLockFirmware(String version) {
        setLockFirmware(version, null);
    }

    /** The lock firmware that fw/qsl1/version.json offers, and its binary (null: made from the version). */
    public void setLockFirmware(String version, byte[] binary) {
        synchronized (mState) {
            mState.lockFirmwareVersion = version;
            mState.lockFirmwareBinary = binary;
        }
    }

    /** The last pass code mailed to the address, or null. */
    public String lastPassCode(String mailAddress) {
        synchronized (mState) {
            return mState.lastPassCodes.get(mailAddress.toLowerCase(Locale.ROOT));
        }
    }

    public State state() {
        return mState;
    }

    /**
     * Makes the next request to path (under the base URL, e.g. "api/editAccountInfo") fail with
     * the HTTP status statusCode (e.g. 500) before its route sees it: the state stays as it was.
     * Later requests are answered as before.
     */
    public void failNext(String path, int statusCode) {
        failNext(path, statusCode, 1);
    }

    /** As failNext(path, statusCode), for the next count requests to path (a client that retries). */
    public void failNext(String path, int statusCode, int count) {
        synchronized (mFailStatus) {
            mFailStatus.put(path, statusCode);
            mFailCount.put(path, count);
        }
    }

    /** Adds a route that answers multipart POSTs to path (under the base URL). */
    public void addApi(String path, ApiRoute route) {
        mApiRoutes.put(path, route);
    }

    /** Adds a route that needs an account's session; without one it answers 910. */
    public void addAccountApi(String path, AccountRoute route) {
        addApi(path, call -> {
            Account account = call.account();
            if (account == null) {
                return JsonObject.status(ApiCall.NO_SESSION);
            }
            return route.answer(call, account);
        });
    }

    /** Adds a route that answers GETs of the names under prefix (under the base URL). */
    public void addGet(String prefix, GetRoute route) {
        mGetRoutes.put(prefix, route);
    }

    /** Adds a handler of its own for all requests under prefix (under the base URL), e.g. a REST API. */
    public void addHandler(String prefix, HttpHandler handler) {
        mHandlers.put(prefix, handler);
    }

    /** Adds a route that answers GETs of path (under the base URL) by their query parameters. */
    public void addPage(String path, PageRoute route) {
        mPageRoutes.put(path, route);
    }

    /** Sends a mail: here it is printed. */
    void mail(String mailAddress, String text) {
        System.out.println("[cloud server] mail to " + mailAddress + ": " + text);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestMethod();
            Integer failure = null;
            synchronized (mFailStatus) {
                Integer count = mFailCount.get(path);
                if (count != null && count > 0) {
                    failure = mFailStatus.get(path);
                    mFailCount.put(path, count - 1);
                }
            }
            if (failure != null) {
                send(exchange, failure, "text/plain; charset=UTF-8", "Failed on purpose".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ApiRoute apiRoute = mApiRoutes.get(path);
            if (apiRoute != null && method.equals("POST")) {
                answerApi(exchange, apiRoute);
                return;
            }
            PageRoute pageRoute = mPageRoutes.get(path);
            if (pageRoute != null && method.equals("GET")) {
                Body page = pageRoute.get(query(exchange.getRequestURI().getRawQuery()));
                if (page != null) {
                    if (page.location != null) {
                        exchange.getResponseHeaders().set("Location", page.location);
                        send(exchange, 302, page.contentType, page.data);
                    } else {
                        send(exchange, 200, page.contentType, page.data);
                    }
                    return;
                }
            }
            if (method.equals("GET")) {
                for (Map.Entry<String, GetRoute> entry : mGetRoutes.entrySet()) {
                    if (path.startsWith(entry.getKey())) {
                        Body file = entry.getValue().get(path.substring(entry.getKey().length()));
                        if (file != null) {
                            send(exchange, 200, file.contentType, file.data);
                            return;
                        }
                    }
                }
            }
            send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void answerApi(HttpExchange exchange, ApiRoute route) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        Multipart form = Multipart.parse(headers.getFirst("Content-Type"), readAll(exchange.getRequestBody()));
        JsonObject answer;
        ApiCall call;
        synchronized (mState) {
            call = new ApiCall(this, form, mState.sessions.get(sessionId(headers)));
            answer = route.answer(call);
        }
        if (call.cookieToSet() != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + call.cookieToSet().id + "; path=/");
        }
        send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The parameters of a URL's raw query, decoded; the first of a name counts. */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        queryValues(rawQuery).forEach((name, values) -> query.put(name, values.get(0)));
        return query;
    }

    /** The parameters of a URL's raw query, decoded: each name with all its values, in order. */
    static Map<String, List<String>> queryValues(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
        return query;
    }

    /** The PHPSESSID from the Cookie header, which the app sends back as the whole Set-Cookie value. */
    private static String sessionId(Headers headers) {
        List<String> cookies = headers.get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies) {
            for (String piece : cookie.split(";")) {
                piece = piece.trim();
                if (piece.startsWith("PHPSESSID=")) {
                    return piece.substring("PHPSESSID=".length());
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        String appVersion = DEFAULT_APP_VERSION;
        boolean forceUpdate = false;
        List<String> rest = new ArrayList<>(List.of(args));
        while (!rest.isEmpty()) {
            String arg = rest.remove(0);
            if (arg.equals("--app-version") && !rest.isEmpty()) {
                appVersion = rest.remove(0);
            } else if (arg.equals("--force-update")) {
                forceUpdate = true;
            } else if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            } else {
                System.err.println("usage: CloudServer [port] [--app-version X.Y.Z] [--force-update]");
                System.exit(2);
            }
        }
        CloudServer server = start(port);
        server.setAppVersion(appVersion, forceUpdate);
        System.out.println("[cloud server] listening at " + server.baseUrl() + ", app version " + appVersion
                + (forceUpdate ? " (update forced)" : "") + "; point the app at it with:");
        for (Map.Entry<String, String> setting : server.settings().entrySet()) {
            System.out.println("  -D" + setting.getKey() + "=" + setting.getValue());
        }
    }
}
