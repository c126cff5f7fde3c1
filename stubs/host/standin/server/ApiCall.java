/*
 * Part of the stand-in for the cloud server (see CloudServer): one call of the app's web API, a
 * multipart POST, with its text and binary parts and the session that its PHPSESSID cookie names.
 */
package standin.server;

public final class ApiCall {

    /** status_code values, as the app's callers read them. */
    public static final int OK = 0;
    /** A parameter is missing or malformed, e.g. the mail address. */
    public static final int INVALID_PARAMETER = 100;
    /** The account or device named is not known (to the caller). */
    public static final int NOT_FOUND = 200;
    /** The device is already registered. */
    public static final int ALREADY_REGISTERED = 220;
    /** Too many pass-code mails to the address in a short time. */
    public static final int TOO_MANY_REQUESTS = 270;
    /** The signatures over the challenge do not verify with the device's keys. */
    public static final int AUTHENTICATION_FAILED = 300;
    /** The pass code is wrong or has expired. */
    public static final int WRONG_PASS_CODE = 310;
    /** No authenticated session: the app authenticates and calls again. */
    public static final int NO_SESSION = 910;

    private final CloudServer mServer;
    private final Multipart mForm;
    private final Session mSession;
    private Session mCookieToSet;

    ApiCall(CloudServer server, Multipart form, Session session) {
        mServer = server;
        mForm = form;
        mSession = session;
    }

    public State state() {
        return mServer.state();
    }

    public CloudServer server() {
        return mServer;
    }

    /** A text part, or null. */
    public String text(String name) {
        return mForm.text.get(name);
    }

    /** A binary part, or null. */
    public byte[] binary(String name) {
        return mForm.binary.get(name);
    }

    /** The session that the call's cookie names, or null. */
    public Session session() {
        return mSession;
    }

    /** The account of the call's session, or null when the session is not authenticated as one. */
    public Account account() {
        if (mSession == null || mSession.accountId == null) {
            return null;
        }
        return state().accounts.get(mSession.accountId);
    }

    /** Answers with a Set-Cookie header that names the session. */
    public void setCookie(Session session) {
        mCookieToSet = session;
    }

    Session cookieToSet() {
        return mCookieToSet;
    }

    /** The URL of one of the server's pictures, or null for no picture. */
    public String imageUrl(String imageName) {
        return imageName == null ? null : mServer.baseUrl() + "/images/" + imageName;
    }
}
