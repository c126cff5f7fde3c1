/*
 * Part of the stand-in for the cloud server (see CloudServer): the session routes that
 * DuCommunicator calls. getChallenge opens a session (PHPSESSID cookie) with 32 random bytes;
 * authenticate and authenticateWithCode carry the device's signatures over them, which are checked
 * with the keys that the device gave to registerDevice; authenticateWithCode also carries the pass
 * code that registerDevice mailed, and makes or joins the account.
 */
package standin.server;

import java.nio.ByteBuffer;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import standin.MQSignatures;

final class SessionRoutes {

    /** How long a mailed pass code is good for. */
    static final long PASS_CODE_LIFETIME_MS = 30 * 60 * 1000L;

    /** genSignedDataForAuthenticate's header, before the byte that names the signature (1 RSA, 2 MQ). */
    private static final byte[] AUTHENTICATE_HEADER = {0x01, 0x03, 0x00, 0x01};
    private static final byte SIGNATURE_RSA = 0x01;
    private static final byte SIGNATURE_MQ = 0x02;
    private static final int NONCE_LEN = 32;
    private static final int CHALLENGE_LEN = 32;

    private SessionRoutes() {
    }

    static void addTo(CloudServer server) {
        server.addApi("api/getChallenge", SessionRoutes::getChallenge);
        server.addApi("api/authenticate", SessionRoutes::authenticate);
        server.addApi("api/authenticateWithCode", SessionRoutes::authenticateWithCode);
    }

    /** A new session, and its challenge: {challenge: 32 bytes in Base64}. */
    private static JsonObject getChallenge(ApiCall call) {
        State state = call.state();
        byte[] id = new byte[16];
        state.random.nextBytes(id);
        byte[] challenge = new byte[CHALLENGE_LEN];
        state.random.nextBytes(challenge);

        Session session = new Session(hex(id), challenge);
        state.sessions.put(session.id, session);
        call.setCookie(session);
        return JsonObject.status(ApiCall.OK)
                .put("challenge", Base64.getEncoder().encodeToString(challenge));
    }

    /** Authenticates the session as a registered device (and its account, if it has one yet). */
    private static JsonObject authenticate(ApiCall call) {
        Session session = call.session();
        if (session == null || session.challenge == null) {
            return JsonObject.status(ApiCall.NO_SESSION);
        }
        Device device = verifiedDevice(call, session);
        if (device == null) {
            return JsonObject.status(ApiCall.AUTHENTICATION_FAILED);
        }
        session.deviceId = device.id;
        session.accountId = device.accountId;
        call.setCookie(session);
        return JsonObject.status(ApiCall.OK);
    }

    /**
     * Authenticates the session as a device that registered with a mail address, by the pass code
     * mailed to it; the device then belongs to the address's account, made now if there is none:
     * {account_id}.
     */
    private static JsonObject authenticateWithCode(ApiCall call) {
        State state = call.state();
        Session session = call.session();
        if (session == null || session.challenge == null) {
            return JsonObject.status(ApiCall.NO_SESSION);
        }
        Device device = verifiedDevice(call, session);
        if (device == null) {
            return JsonObject.status(ApiCall.AUTHENTICATION_FAILED);
        }
        Device.SignUp signUp = device.signUp;
        String code = call.text("authentication_code");
        if (signUp == null || code == null || !code.equals(signUp.passCode)
                || System.currentTimeMillis() - signUp.sentAt > PASS_CODE_LIFETIME_MS) {
            return JsonObject.status(ApiCall.WRONG_PASS_CODE);
        }

        Account account = state.accountByMail(signUp.mailAddress);
        if (account == null) {
            account = new Account(state.newId(), signUp.accountName, signUp.mailAddress);
            account.imageName = signUp.imageName;
            account.language = signUp.language;
            state.accounts.put(account.id, account);
        }
        device.accountId = account.id;
        device.signUp = null;

        session.deviceId = device.id;
        session.accountId = account.id;
        call.setCookie(session);
        return JsonObject.status(ApiCall.OK)
                .put("account_id", account.id);
    }

    /**
     * The registered device named by the call's device_id whose two signatures over the session's
     * challenge verify, or null. The challenge is used up either way.
     */
    private static Device verifiedDevice(ApiCall call, Session session) {
        byte[] challenge = session.challenge;
        session.challenge = null;

        String deviceId = call.text("device_id");
        Device device = deviceId == null ? null : call.state().devices.get(deviceId.toUpperCase(Locale.ROOT));
        byte[] nonce = base64(call.text("nonce_device"));
        byte[] rsaSignature = base64(call.text("signed_data_rsa"));
        byte[] mqSignature = base64(call.text("signed_data_mq"));
        if (device == null || nonce == null || nonce.length != NONCE_LEN
                || rsaSignature == null || mqSignature == null) {
            return null;
        }

        // nonce of the device, challenge, verifier id (16 zeros), device id
        ByteBuffer body = ByteBuffer.allocate(NONCE_LEN + CHALLENGE_LEN + 16 + 16);
        body.put(nonce);
        body.put(challenge);
        body.put(new byte[16]);
        UUID uuid = UUID.fromString(device.id);
        body.putLong(uuid.getMostSignificantBits());
        body.putLong(uuid.getLeastSignificantBits());

        try {
            Signature rsa = Signature.getInstance("SHA1withRSA");
            rsa.initVerify(device.rsaPublicKey);
            rsa.update(message(SIGNATURE_RSA, body.array()));
            if (!rsa.verify(rsaSignature)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        if (!MQSignatures.verify(device.mqPublicKey, message(SIGNATURE_MQ, body.array()), mqSignature)) {
            return null;
        }
        return device;
    }

    /** The bytes that the device signs: the header, the signature's kind, the body. */
    private static byte[] message(byte kind, byte[] body) {
        ByteBuffer message = ByteBuffer.allocate(AUTHENTICATE_HEADER.length + 1 + body.length);
        message.put(AUTHENTICATE_HEADER);
        message.put(kind);
        message.put(body);
        return message.array();
    }

    static byte[] base64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
