/*
 * Holds the fields of an electronic key for a smart lock and converts them to and from a
 * little-endian byte layout. The layout is a body (version, lock type, four UUIDs, permission set,
 * validity, RSA modulus, MQ public key) followed by a certificate section (RSA certificate, then
 * HMAC certificate). getEncodedBody and getEncodedCertificate produce each section alone, and
 * encode writes both into one buffer. decode reads the whole layout back and rebuilds the RSA key
 * from the modulus with a fixed exponent.
 */
package me.quavovio.smartlock.lib.ru;

import com.draratro.mq.MQPublicKey;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.EnumSet;
import java.util.UUID;

public class EKey implements Serializable {
    private static final long serialVersionUID = 1614507190764312987L;
    byte mEKeyVersion;
    int mSmartLockType;
    UUID mEKeyID;
    UUID mIssuerDeviceID;
    UUID mIssuedDeviceID;
    UUID mSmartLockID;
    /**
     * Cloned on construction, so later changes to the caller's set do not alter this key's
     * permissions.
     */
    EnumSet<EKeyUseCase> mPermission;
    EKeyTermOfValidity mValidity;
    RSAPublicKey mRSAPublicKey;
    /**
     * Stored as passed, without copying; decode fills it with exactly 256 bytes.
     */
    byte[] mRSACertificate;
    MQPublicKey mMQPublicKey;
    /**
     * Stored as passed; decode fills it with exactly 32 bytes.
     */
    byte[] mHmacCertificate;

    /**
     * Fixes version and smart lock type at 1; decode uses the protected constructor instead so it
     * keeps the values read from the bytes.
     */
    public EKey(UUID id, UUID issuerDeviceID, UUID issuedDeviceID, UUID smartLockID, EnumSet<EKeyUseCase> permission, EKeyTermOfValidity validity, RSAPublicKey rsaPublicKey, byte[] rsaCertificate, MQPublicKey mqPublicKey, byte[] hmacCertificate) {
        this((byte)1, 1, id, issuerDeviceID, issuedDeviceID, smartLockID, permission, validity, rsaPublicKey, rsaCertificate, mqPublicKey, hmacCertificate);
    }

    protected EKey(byte version, int smartLockType, UUID id, UUID issuerDeviceID, UUID issuedDeviceID, UUID smartLockID, EnumSet<EKeyUseCase> permission, EKeyTermOfValidity validity, RSAPublicKey rsaPublicKey, byte[] rsaCertificate, MQPublicKey mqPublicKey, byte[] hmacCertificate) {
        mEKeyVersion = version;
        mSmartLockType = smartLockType;
        mEKeyID = id;
        mIssuerDeviceID = issuerDeviceID;
        mIssuedDeviceID = issuedDeviceID;
        mSmartLockID = smartLockID;
        mPermission = permission.clone();
        mValidity = validity;
        mRSAPublicKey = rsaPublicKey;
        mRSACertificate = rsaCertificate;
        mMQPublicKey = mqPublicKey;
        mHmacCertificate = hmacCertificate;
    }

    public byte getEKeyVersion() {
        return mEKeyVersion;
    }

    public int getSmartLockType() {
        return mSmartLockType;
    }

    public UUID getEKeyID() {
        return mEKeyID;
    }

    public UUID getIssuerDeviceID() {
        return mIssuerDeviceID;
    }

    public UUID getIssuedDeviceID() {
        return mIssuedDeviceID;
    }

    public UUID getSmartLockID() {
        return mSmartLockID;
    }

    /**
     * Returns the internal set itself, so a caller that modifies it changes this key's
     * permissions.
     */
    protected EnumSet<EKeyUseCase> getPermission() {
        return mPermission;
    }

    public boolean isPermitted(EKeyUseCase useCase) {
        return mPermission.contains(useCase);
    }

    public EKeyTermOfValidity getValidity() {
        return mValidity;
    }

    public RSAPublicKey getRSAPublicKey() { return mRSAPublicKey; }

    public byte[] getRSACertificate() {
        return mRSACertificate;
    }

    public MQPublicKey getMQPublicKey() {
        return mMQPublicKey;
    }

    public byte[] getHmacCertificate() {
        return mHmacCertificate;
    }

    /**
     * Gives the same bytes as getEncodedBody() followed by getEncodedCertificate().
     */
    public byte[] getEncoded() { return encode(this); }

    public byte[] getEncodedBody() { return getEncodedBody(this); }

    public byte[] getEncodedCertificate() { return getEncodedCertificate(this); }

    /*package*/ static ByteBuffer putBody(ByteBuffer buffer, EKey eKey) {
        return putBody(buffer, eKey.getEKeyVersion(), eKey.getSmartLockType(), eKey.getEKeyID(), eKey.getIssuerDeviceID(), eKey.getIssuedDeviceID(), eKey.getSmartLockID(), eKey.getPermission(), eKey.getValidity(), eKey.getRSAPublicKey(), eKey.getMQPublicKey());
    }

    /*package*/ static ByteBuffer putBody(ByteBuffer buffer, byte eKeyVersion, int smartLockType, UUID eKeyID, UUID issuerDeviceID, UUID issuedDeviceID, UUID smartLockID, EnumSet<EKeyUseCase> permission, EKeyTermOfValidity validity, RSAPublicKey rsaPublicKey, MQPublicKey mqPublicKey) {
        buffer.put(eKeyVersion);
        buffer.putInt(smartLockType);
        // The lock ID goes second, before the two device IDs, unlike the parameter order; decode
        // reads them in this same sequence.
        SmartLockLibrary.putUUID(buffer, eKeyID);
        SmartLockLibrary.putUUID(buffer, smartLockID);
        SmartLockLibrary.putUUID(buffer, issuerDeviceID);
        SmartLockLibrary.putUUID(buffer, issuedDeviceID);
        EKeyUseCase.encode(buffer, permission);
        validity.encode(buffer);
        // toByteArray adds a leading zero sign byte when the top bit is set, so a 2048-bit modulus
        // gives 257 bytes, the length decode expects; a modulus of another size gives a different
        // length and shifts every later field.
        buffer.put(rsaPublicKey.getModulus().toByteArray());
        // decode reads exactly 16 bytes here before passing them to MQPublicKey.decode.
        buffer.put(mqPublicKey.getEncoded());
        return buffer;
    }

    public static byte[] getEncodedBody(EKey eKey) {
        return getEncodedBody(eKey.getEKeyVersion(), eKey.getSmartLockType(), eKey.getEKeyID(), eKey.getIssuerDeviceID(), eKey.getIssuedDeviceID(), eKey.getSmartLockID(), eKey.getPermission(), eKey.getValidity(), eKey.getRSAPublicKey(), eKey.getMQPublicKey());
    }

    public static byte[] getEncodedBody(byte eKeyVersion, int smartLockType, UUID eKeyID, UUID issuerDeviceID, UUID issuedDeviceID, UUID smartLockID, EnumSet<EKeyUseCase> permission, EKeyTermOfValidity validity, RSAPublicKey rsaPublicKey, MQPublicKey mqPublicKey) {
        // Fixed 1024-byte capacity; a larger body makes put throw BufferOverflowException.
        ByteBuffer bodyBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        putBody(bodyBuffer, eKeyVersion, smartLockType, eKeyID, issuerDeviceID, issuedDeviceID, smartLockID, permission, validity, rsaPublicKey, mqPublicKey);
        ((Buffer) bodyBuffer).flip();

        // After the flip, remaining() equals the number of bytes written, so the returned array is
        // trimmed to the encoded length.
        byte[] eKey = new byte[bodyBuffer.remaining()];
        bodyBuffer.get(eKey);
        return eKey;
    }

    public static byte[] getEncodedCertificate(EKey eKey) {
        ByteBuffer certificateBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        putCertificate(certificateBuffer, eKey);
        ((Buffer) certificateBuffer).flip();

        byte[] eKeyCertificate = new byte[certificateBuffer.remaining()];
        certificateBuffer.get(eKeyCertificate);
        return eKeyCertificate;
    }

    /*package*/ static ByteBuffer putCertificate(ByteBuffer buffer, EKey eKey) {
        // Raw bytes with no length prefix; decode relies on these being 256 and 32 bytes.
        buffer.put(eKey.getRSACertificate());
        buffer.put(eKey.getHmacCertificate());
        return buffer;
    }

    public static byte[] encode(EKey eKey) {
        // Body and certificate share one 1024-byte buffer, so their combined size must fit in it.
        ByteBuffer eKeyBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        putBody(eKeyBuffer, eKey);
        putCertificate(eKeyBuffer, eKey);
        ((Buffer) eKeyBuffer).flip();

        byte[] encoded = new byte[eKeyBuffer.remaining()];
        eKeyBuffer.get(encoded);
        return encoded;
    }

    public static EKey decode(byte[] encodedKey) {
        try {
            // Fields are read in the order putBody and then putCertificate write them; any bytes
            // after the HMAC certificate are ignored.
            ByteBuffer eKeyBuffer = ByteBuffer.wrap(encodedKey).order(ByteOrder.LITTLE_ENDIAN);
            byte eKeyVersion = eKeyBuffer.get();
            int smartLockType = eKeyBuffer.getInt();
            UUID eKeyID = SmartLockLibrary.getUUID(eKeyBuffer);
            UUID smartLockID = SmartLockLibrary.getUUID(eKeyBuffer);
            UUID issuerDeviceID = SmartLockLibrary.getUUID(eKeyBuffer);
            UUID issuedDeviceID = SmartLockLibrary.getUUID(eKeyBuffer);
            EnumSet<EKeyUseCase> permission = EKeyUseCase.decode(eKeyBuffer);
            EKeyTermOfValidity validity = EKeyTermOfValidity.decode(eKeyBuffer);
            // modulus as written by BigInteger.toByteArray(), including its sign byte
            byte[] rsaPublicKeySrc = new byte[257];
            eKeyBuffer.get(rsaPublicKeySrc);
            byte[] mqPublicKeySrc = new byte[16];
            eKeyBuffer.get(mqPublicKeySrc);
            byte[] rsaCertificate = new byte[256];
            eKeyBuffer.get(rsaCertificate);
            byte[] hmacCertificate = new byte[32];
            eKeyBuffer.get(hmacCertificate);

            // Passing the sign-prefixed array to the BigInteger constructor gives back a positive
            // modulus; the exponent is always 65537 because the layout carries only the modulus.
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(rsaPublicKeySrc), BigInteger.valueOf(65537L));
            RSAPublicKey rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(rsaPublicKeySpec);
            MQPublicKey mqPublicKey = MQPublicKey.decode(mqPublicKeySrc);
            return new EKey(eKeyVersion, smartLockType, eKeyID, issuerDeviceID, issuedDeviceID, smartLockID, permission, validity, rsaPublicKey, rsaCertificate, mqPublicKey, hmacCertificate);
        }
        catch (Exception ex) {
            // Any failure, such as a BufferUnderflowException on short input or a key factory
            // error, reaches the caller as an unchecked RuntimeException that wraps the cause.
            throw new RuntimeException(ex);
        }
    }
}
