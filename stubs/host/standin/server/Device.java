/*
 * Part of the stand-in for the cloud server (see CloudServer): a device (a phone running the app)
 * with the keys it registered, and its sign-up while the pass code is not yet given.
 */
package standin.server;

import java.security.PublicKey;

public final class Device {

    /** The device id as the app sends it, upper case. */
    public final String id;
    public final String name;
    /** Verifies the device's SHA1withRSA signatures. */
    public final PublicKey rsaPublicKey;
    /** The device's 16-byte MQ public key. */
    public final byte[] mqPublicKey;
    /** The key (RSA-OAEP) with which the server encrypts for the device. */
    public final PublicKey oaepPublicKey;
    /** The account the device belongs to; null until its pass code is given. */
    public String accountId;
    /** The sign-up waiting for its pass code; null once the device belongs to an account. */
    public SignUp signUp;
    /** The push token from registerPushDevice, or null. */
    public String pushToken;

    public Device(String id, String name, PublicKey rsaPublicKey, byte[] mqPublicKey, PublicKey oaepPublicKey) {
        this.id = id;
        this.name = name;
        this.rsaPublicKey = rsaPublicKey;
        this.mqPublicKey = mqPublicKey;
        this.oaepPublicKey = oaepPublicKey;
    }

    /** What registerDevice asked for: the account to make or join once the pass code is given. */
    public static final class SignUp {
        public final String mailAddress;
        /** The new account's name. */
        public final String accountName;
        /** The new account's picture among the server's images, or null. */
        public final String imageName;
        public final int language;
        /** The pass code sent by mail. */
        public final String passCode;
        public final long sentAt;

        public SignUp(String mailAddress, String accountName, String imageName, int language, String passCode, long sentAt) {
            this.mailAddress = mailAddress;
            this.accountName = accountName;
            this.imageName = imageName;
            this.language = language;
            this.passCode = passCode;
            this.sentAt = sentAt;
        }
    }
}
