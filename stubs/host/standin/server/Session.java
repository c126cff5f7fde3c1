/*
 * Part of the stand-in for the cloud server (see CloudServer): a session, named by the PHPSESSID
 * cookie. getChallenge opens it with a challenge; authentication ties it to a device, and so to
 * the device's account.
 */
package standin.server;

public final class Session {

    public final String id;
    /** The 32 random bytes that the next authentication signs; null once used. */
    public byte[] challenge;
    /** The authenticated device, or null. */
    public String deviceId;
    /** The authenticated device's account, or null. */
    public String accountId;

    public Session(String id, byte[] challenge) {
        this.id = id;
        this.challenge = challenge;
    }
}
