/*
 * Carries an RSA-encrypted blob holding an encryption key and an HMAC key, and converts between
 * that blob and the two keys. encrypt concatenates the two key byte arrays and encrypts them with
 * RSA PKCS#1 v1.5 padding under the public key. decrypt reverses this with the private key and
 * splits the plaintext into an AES key and an HmacSHA256 key. Both directions return null instead
 * of throwing when any step fails.
 */
package me.quavovio.smartlock.lib.ru;

import android.util.Pair;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EKeySecret implements Serializable {
    private static final long serialVersionUID = -7053698562421103256L;
    byte[] mSecret;

    private EKeySecret(byte[] secret) {
        mSecret = secret;
    }

    public Pair<SecretKey, SecretKey> decrypt(PrivateKey rsaPrivateKey) {
        return decrypt(mSecret, rsaPrivateKey);
    }

    public byte[] getEncoded() { return mSecret; }

    /**
     * Wraps the bytes as given, without checking them; problems show up only when decrypt is
     * called.
     */
    public static EKeySecret decode(byte[] secret) {
        return new EKeySecret(secret);
    }

    public static EKeySecret encrypt(SecretKey encKey, SecretKey hmacKey, RSAPublicKey rsaPublicKey) {
        return encrypt(encKey.getEncoded(), hmacKey.getEncoded(), rsaPublicKey);
    }

    public static EKeySecret encrypt(byte[] encKey, byte[] hmacKey, RSAPublicKey rsaPublicKey) {
        EKeySecret result = null;
        try {
            // Encryption key first, then HMAC key; decrypt splits at byte 16, so only two 16-byte
            // keys round-trip.
            byte[] data = new byte[encKey.length + hmacKey.length];
            System.arraycopy(encKey, 0, data, 0, encKey.length);
            System.arraycopy(hmacKey, 0, data, encKey.length, hmacKey.length);

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            byte[] encryptedData = rsa.doFinal(data);

            result = new EKeySecret(encryptedData);
        }
        catch (Exception e) {
        }
        // Null when any step throws, for example when the combined keys are too long for the RSA
        // key size.
        return result;
    }

    public static Pair<SecretKey, SecretKey> decrypt(byte[] encoded, PrivateKey rsaPrivateKey) {
        Pair<SecretKey, SecretKey> result = null;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
            byte[] data = rsa.doFinal(encoded);

            // 16-byte AES key followed by 16-byte HMAC key
            if (data.length == 32) {
                byte[] encKeyBuf = new byte[16];
                System.arraycopy(data, 0, encKeyBuf, 0, encKeyBuf.length);
                byte[] hmacKeyBuf = new byte[16];
                System.arraycopy(data, encKeyBuf.length, hmacKeyBuf, 0, hmacKeyBuf.length);

                SecretKey encKey = new SecretKeySpec(encKeyBuf, "AES");
                SecretKey hmacKey = new SecretKeySpec(hmacKeyBuf, "HmacSHA256");
                result = Pair.create(encKey, hmacKey);
            }
        } catch (Exception e) {
        }
        // Null if decryption throws or the plaintext is not exactly 32 bytes.
        return result;
    }
}
