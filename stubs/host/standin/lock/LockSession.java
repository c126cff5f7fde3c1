/*
 * Stand-in for the lock's side of one connection's framed protocol (SmartLockConnection,
 * SmartLockService): it joins the 20-byte packets written to the data receivers into commands
 * (2-byte little-endian length, category, step, data), does each step for real, and answers
 * through LockStandIn.respond. Category 1 is owner registration with the security code, 2 an
 * eKey session (authentication, then the operation the key was used for), 3 Bluetooth Unlock.
 */
package standin.lock;

import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class LockSession {

    // result codes (SmartLockError)
    static final byte NO_BATTERY = 3;
    static final byte FIRMWARE_UPDATE_NOT_COMPLETED = 6;
    static final byte BAD_SEQUENCE = (byte) 0x81;
    static final byte INVALID_PARAMETERS = (byte) 0x82;
    static final byte INVALID_EKEY = (byte) 0x83;
    static final byte AUTHENTICATION_FAILED = (byte) 0x84;
    static final byte OPERATION_FAILED = (byte) 0x85;
    static final byte KEY_EXCHANGE_FAILED = (byte) 0x86;

    // use cases (EKeyUseCase)
    static final int OPEN = 0x00;
    static final int CLOSE = 0x01;
    static final int READ_LOG = 0x05;
    static final int READ_STATUS = 0x06;
    static final int REMOVE_OWNER = 0x07;
    static final int READ_OWNER_LIST = 0x08;
    static final int UPDATE_FIRMWARE = 0x09;
    static final int CHANGE_SETTINGS = 0x0a;
    static final int CALIBRATE = 0x0b;
    static final int REGISTER_MASTER_KEY = 0x0d;

    /** Auth header of registration: protocol 1, registration, no use case, security mode 0. */
    static final byte[] REGISTRATION_HEADER = {1, 1, 0, 0};
    /** Header over which an eKey body is certified. */
    static final byte[] EKEY_HEADER = {1, 0, 0, 1};

    final LockStandIn mLock;
    final GattLink mLink;
    final byte[] mLockID;

    // packet assembly
    final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
    int mTotalPackets;
    int mNextPacket;

    // owner registration
    int mRegistrationStep;
    byte[] mDeviceID;
    UUID mOldOwner;
    byte[] mEncKey;
    byte[] mHmacKey;
    byte[] mNonceEncKeyLock;
    byte[] mNonceHmacKeyLock;
    byte[] mNoncePKIDLock;
    RSAPublicKey mRSAPublicKey;
    byte[] mMQPublicKey;

    // eKey authentication
    int mAuthStep;
    LockStandIn.Owner mIssuer;
    UUID mIssued;
    byte[] mEKeyBody;
    int mRequestedUseCase;
    RSAPublicKey mKeyRSAPublicKey;
    byte[] mNonceLock;
    byte[] mParams;
    /** The use case this session was authenticated for, or -1. */
    int mUseCase = -1;
    UUID mDevice;

    // firmware transfer
    final ByteArrayOutputStream mFirmwareBlocks = new ByteArrayOutputStream();
    boolean mFirmwareBlocksEnded;
    final ByteArrayOutputStream mFirmwareImage = new ByteArrayOutputStream();
    boolean mFirmwareImageEnded;

    LockSession(LockStandIn lock, GattLink link) {
        mLock = lock;
        mLink = link;
        mLockID = LockStandIn.uuidBytes(lock.getLockID());
    }

    static byte[] ok() {
        return new byte[] {0};
    }

    /** One packet: a header (first: 0x80 | count, then the index) and up to 19 bytes. */
    void received(byte[] packet) {
        if (packet.length < 1) {
            return;
        }
        int header = packet[0] & 0xff;
        if ((header & 0x80) != 0) {
            mTotalPackets = header & 0x7f;
            mNextPacket = 0;
            mCommand.reset();
        } else if (header != mNextPacket || mTotalPackets == 0) {
            // out of sequence: the command is lost
            mTotalPackets = 0;
            return;
        }
        mCommand.write(packet, 1, Math.min(19, packet.length - 1));
        mNextPacket++;
        if (mNextPacket == mTotalPackets) {
            mTotalPackets = 0;
            byte[] data = mCommand.toByteArray();
            ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int length = in.getShort() & 0xffff;
            in.limit(Math.min(data.length, 2 + length));
            byte[] answer;
            try {
                answer = command(in);
            } catch (RuntimeException e) {
                answer = new byte[] {INVALID_PARAMETERS};
            } catch (Exception e) {
                answer = new byte[] {AUTHENTICATION_FAILED};
            }
            mLock.respond(mLink, answer);
        }
    }

    byte[] command(ByteBuffer in) throws Exception {
        int category = in.get();
        int step = in.get();
        switch (category) {
        case 1:
            return registration(step, in);
        case 2:
            if (step <= 3) {
                return authentication(step, in);
            }
            return operation(step, in);
        case 3:
            // Bluetooth Unlock query: 0x91 when enabled
            return new byte[] {mLock.isBluetoothUnlockEnabled() ? (byte) 0x91 : 0};
        default:
            return new byte[] {INVALID_PARAMETERS};
        }
    }

    // ---- owner registration ----

    byte[] registration(int step, ByteBuffer in) throws Exception {
        switch (step) {
        case 0: {
            // device ID and the two keys encrypted with the security code
            mDeviceID = bytes(in, 16);
            byte[] c0 = bytes(in, 16);
            byte[] c1 = bytes(in, 16);
            mOldOwner = in.remaining() >= 16 ? uuid(in) : null;
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mLock.mKeyCode, "AES"));
            mEncKey = aes.doFinal(c0);
            mHmacKey = aes.doFinal(c1);
            mNonceEncKeyLock = random(16);
            mNonceHmacKeyLock = random(16);
            mRegistrationStep = 1;
            return LockStandIn.concat(new byte[] {0, 0}, mNonceEncKeyLock, mNonceHmacKeyLock);
        }
        case 1: {
            if (mRegistrationStep != 1) {
                return new byte[] {BAD_SEQUENCE};
            }
            byte[] nonceEncKeyKey = bytes(in, 16);
            byte[] nonceHmacKeyKey = bytes(in, 16);
            byte[] tagEncKey = bytes(in, 32);
            byte[] tagHmacKey = bytes(in, 32);
            // the app's tags prove it knows the keys, which only the right security code gives
            if (!MessageDigest.isEqual(tagEncKey, hmac(mEncKey, REGISTRATION_HEADER, new byte[] {0}, nonceEncKeyKey, mNonceEncKeyLock, mLockID, mDeviceID))
                    || !MessageDigest.isEqual(tagHmacKey, hmac(mHmacKey, REGISTRATION_HEADER, new byte[] {0}, nonceHmacKeyKey, mNonceHmacKeyLock, mLockID, mDeviceID))) {
                mRegistrationStep = 0;
                return new byte[] {KEY_EXCHANGE_FAILED};
            }
            mRegistrationStep = 2;
            return LockStandIn.concat(ok(),
                    hmac(mEncKey, REGISTRATION_HEADER, new byte[] {0}, mNonceEncKeyLock, nonceEncKeyKey, mDeviceID, mLockID),
                    hmac(mHmacKey, REGISTRATION_HEADER, new byte[] {0}, mNonceHmacKeyLock, nonceHmacKeyKey, mDeviceID, mLockID));
        }
        case 2: {
            if (mRegistrationStep != 2) {
                return new byte[] {BAD_SEQUENCE};
            }
            // RSA modulus, MQ public key (16), HMAC tag (32)
            byte[] modulus = bytes(in, in.remaining() - 16 - 32);
            byte[] mqPublicKey = bytes(in, 16);
            byte[] tag = bytes(in, 32);
            if (!MessageDigest.isEqual(tag, hmac(mHmacKey, REGISTRATION_HEADER, new byte[] {0}, modulus, mqPublicKey))) {
                mRegistrationStep = 0;
                return new byte[] {AUTHENTICATION_FAILED};
            }
            mRSAPublicKey = rsaPublicKey(modulus);
            mMQPublicKey = mqPublicKey;
            mNoncePKIDLock = random(32);
            mRegistrationStep = 3;
            return LockStandIn.concat(ok(), mNoncePKIDLock);
        }
        case 3: {
            if (mRegistrationStep != 3) {
                return new byte[] {BAD_SEQUENCE};
            }
            byte[] noncePKIDKey = bytes(in, 32);
            byte[] signature = bytes(in, in.remaining());
            if (!verify(mRSAPublicKey, signature, REGISTRATION_HEADER, new byte[] {1}, noncePKIDKey, mNoncePKIDLock, mLockID, mDeviceID)) {
                mRegistrationStep = 0;
                return new byte[] {AUTHENTICATION_FAILED};
            }
            mRegistrationStep = 4;
            return ok();
        }
        case 5: {
            if (mRegistrationStep != 4) {
                return new byte[] {BAD_SEQUENCE};
            }
            mRegistrationStep = 0;
            return mLock.registerOwner(new LockStandIn.Owner(uuid(mDeviceID), mEncKey, mHmacKey, mRSAPublicKey, mMQPublicKey), mOldOwner);
        }
        default:
            return new byte[] {BAD_SEQUENCE};
        }
    }

    // ---- eKey authentication ----

    byte[] authentication(int step, ByteBuffer in) throws Exception {
        switch (step) {
        case 0: {
            // issuer (an owner) and the device the key was issued to
            UUID issuer = uuid(in);
            mIssued = uuid(in);
            mUseCase = -1;
            mIssuer = mLock.owner(issuer);
            if (mIssuer == null) {
                mAuthStep = 0;
                return new byte[] {INVALID_EKEY};
            }
            mAuthStep = 1;
            return new byte[] {0, 0};
        }
        case 1: {
            if (mAuthStep != 1) {
                return new byte[] {BAD_SEQUENCE};
            }
            // use case and eKey body, encrypted with the issued device's key derived from the owner's
            byte[] sub = LockStandIn.sha256(new byte[] {-1, -1, -1, -1, -1}, mIssuer.mEncKey, mIssuer.mHmacKey,
                    LockStandIn.uuidBytes(mIssued));
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sub, 16), "AES"));
            byte[] plain = aes.doFinal(bytes(in, in.remaining()));
            mRequestedUseCase = plain[0] & 0xff;
            mEKeyBody = Arrays.copyOfRange(plain, 1, plain.length);
            ByteBuffer body = ByteBuffer.wrap(mEKeyBody).order(ByteOrder.LITTLE_ENDIAN);
            body.get(); // version
            body.getInt(); // lock type
            uuid(body); // eKey ID
            UUID lockID = uuid(body);
            UUID issuer = uuid(body);
            UUID issued = uuid(body);
            long permission = body.getLong();
            EKeyTermOfValidity validity = EKeyTermOfValidity.decode(body);
            byte[] modulus = bytes(body, body.remaining() - 16);
            mAuthStep = 0;
            if (!lockID.equals(mLock.getLockID()) || !issuer.equals(mIssuer.mDeviceID) || !issued.equals(mIssued)
                    || (permission & (1L << mRequestedUseCase)) == 0 || !validity.isValid(mLock.now())) {
                return new byte[] {INVALID_EKEY};
            }
            mKeyRSAPublicKey = rsaPublicKey(modulus);
            mAuthStep = 2;
            return ok();
        }
        case 2: {
            if (mAuthStep != 2) {
                return new byte[] {BAD_SEQUENCE};
            }
            // the owner's certificates of the body: RSA signature, then HMAC tag
            byte[] rsaCertificate = bytes(in, (mIssuer.mRSAPublicKey.getModulus().bitLength() + 7) / 8);
            byte[] hmacCertificate = bytes(in, 32);
            in.getShort(); // the phone's time zone offset in minutes
            mParams = bytes(in, Math.min(2, in.remaining()));
            mAuthStep = 0;
            if (!MessageDigest.isEqual(hmacCertificate, hmac(mIssuer.mHmacKey, EKEY_HEADER, new byte[] {0}, mEKeyBody))
                    || !verify(mIssuer.mRSAPublicKey, rsaCertificate, EKEY_HEADER, new byte[] {1}, mEKeyBody)) {
                return new byte[] {INVALID_EKEY};
            }
            mNonceLock = random(32);
            mAuthStep = 3;
            return LockStandIn.concat(ok(), mNonceLock);
        }
        default: {
            if (mAuthStep != 3) {
                return new byte[] {BAD_SEQUENCE};
            }
            // the key holder's signature over both nonces
            byte[] nonceKey = bytes(in, 32);
            byte[] signature = bytes(in, in.remaining());
            mAuthStep = 0;
            byte[] header = {1, 2, (byte) mRequestedUseCase, 0};
            if (!verify(mKeyRSAPublicKey, signature, header, new byte[] {1}, nonceKey, mNonceLock, mLockID,
                    LockStandIn.uuidBytes(mIssued))) {
                return new byte[] {AUTHENTICATION_FAILED};
            }
            mUseCase = mRequestedUseCase;
            mDevice = mIssued;
            mFirmwareBlocks.reset();
            mFirmwareBlocksEnded = false;
            mFirmwareImage.reset();
            mFirmwareImageEnded = false;
            switch (mUseCase) {
            case READ_STATUS:
                return mLock.status();
            case READ_OWNER_LIST:
                return LockStandIn.concat(ok(), mLock.ownerSlots());
            default:
                return ok();
            }
        }
        }
    }

    // ---- the operation of an authenticated session ----

    byte[] operation(int step, ByteBuffer in) throws Exception {
        // calibration is the lock's mode, so its later steps may come on a new connection
        int useCase = mUseCase < 0 && mLock.isCalibrating() ? CALIBRATE : mUseCase;
        if (useCase == UPDATE_FIRMWARE) {
            return firmware(step, in);
        }
        if (step != 5) {
            return new byte[] {BAD_SEQUENCE};
        }
        switch (useCase) {
        case OPEN:
        case CLOSE: {
            boolean alertBattery = in.get() != 0;
            mLock.setClock(in.getShort(), in.get(), in.get(), in.get(), in.get(), in.get());
            return mLock.turn(useCase == OPEN, mDevice, alertBattery);
        }
        case REMOVE_OWNER:
            return mLock.removeOwner(uuid(in));
        case CALIBRATE:
            return mLock.calibrate(in.get(), mDevice);
        case READ_LOG:
            return mLock.readLog(in.getInt(), in.get() & 0xff);
        case CHANGE_SETTINGS:
            return mLock.changeSettings(in.get(), in.get(), in.get(), mDevice);
        case REGISTER_MASTER_KEY: {
            int request = in.get();
            if (request == 2) {
                return mLock.setBluetoothUnlock(in.get() != 0);
            }
            UUID deviceID = uuid(in);
            byte pn = in.get();
            return mLock.registerMasterKey(deviceID, pn, request == 0 ? bytes(in, 16) : null);
        }
        default:
            return new byte[] {BAD_SEQUENCE};
        }
    }

    /**
     * Firmware transfer, in either of the app's forms: blocks in step 5 ended by an empty one,
     * then the SHA-256 of the image in step 6; or the 4-byte firmware information in step 5, the
     * image in step 6 blocks ended by an empty one, then the 128-byte signature in step 7.
     */
    byte[] firmware(int step, ByteBuffer in) throws Exception {
        byte[] data = bytes(in, in.remaining());
        switch (step) {
        case 5:
            if (data.length == 0) {
                mFirmwareBlocksEnded = true;
            } else {
                mFirmwareBlocks.write(data);
            }
            return ok();
        case 6:
            if (mFirmwareBlocksEnded) {
                byte[] image = mFirmwareBlocks.toByteArray();
                if (!MessageDigest.isEqual(data, LockStandIn.sha256(image))) {
                    return new byte[] {FIRMWARE_UPDATE_NOT_COMPLETED};
                }
                mLock.firmwareReceived(null, image, null);
                return ok();
            }
            if (data.length == 0) {
                mFirmwareImageEnded = true;
            } else {
                mFirmwareImage.write(data);
            }
            return ok();
        case 7:
            if (!mFirmwareImageEnded) {
                return new byte[] {BAD_SEQUENCE};
            }
            mLock.firmwareReceived(mFirmwareBlocks.toByteArray(), mFirmwareImage.toByteArray(), data);
            return ok();
        default:
            return new byte[] {BAD_SEQUENCE};
        }
    }

    // ---- helpers ----

    static byte[] bytes(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    static UUID uuid(ByteBuffer in) {
        long least = in.getLong();
        long most = in.getLong();
        return new UUID(most, least);
    }

    static UUID uuid(byte[] bytes) {
        return uuid(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        LockStandIn.RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }

    static boolean verify(RSAPublicKey key, byte[] signature, byte[]... parts) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        for (byte[] part : parts) {
            verifier.update(part);
        }
        return verifier.verify(signature);
    }

    /** The app sends only the modulus (BigInteger bytes); the exponent is 65537, as EKey assumes. */
    static RSAPublicKey rsaPublicKey(byte[] modulus) throws Exception {
        return (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(new BigInteger(modulus), BigInteger.valueOf(65537)));
    }
}
