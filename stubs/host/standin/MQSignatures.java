/*
 * Stand-in for the signature scheme of the native library libmq, which is not to be had here.
 * It is a plain hash-based one-time signature (Winternitz chains over SHA-256), not the
 * library's own scheme, with the library's sizes: a 16-byte secret key, a 16-byte public key
 * derived from it, and a 17,728-byte signature (the chains, then zeros) that only the public
 * key and the message verify. ShadowMQLibrary and the server stand-in share it.
 */
package standin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class MQSignatures {

    public static final int KEY_LEN = 16;
    public static final int SIGNATURE_LEN = 17728;

    private static final int HASH_LEN = 32;
    private static final int W = 16;
    /** 64 nibbles of the message's hash, then 3 of its checksum. */
    private static final int CHAINS = 67;

    private MQSignatures() {
    }

    public static byte[] publicKey(byte[] secretKey) {
        MessageDigest all = sha256();
        for (int i = 0; i < CHAINS; i++) {
            all.update(chain(seed(secretKey, i), W - 1));
        }
        return Arrays.copyOf(all.digest(), KEY_LEN);
    }

    public static byte[] sign(byte[] secretKey, byte[] message) {
        int[] digits = digits(message);
        byte[] signature = new byte[SIGNATURE_LEN];
        for (int i = 0; i < CHAINS; i++) {
            System.arraycopy(chain(seed(secretKey, i), digits[i]), 0, signature, i * HASH_LEN, HASH_LEN);
        }
        return signature;
    }

    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        if (publicKey.length != KEY_LEN || signature.length != SIGNATURE_LEN) {
            return false;
        }
        for (int i = CHAINS * HASH_LEN; i < SIGNATURE_LEN; i++) {
            if (signature[i] != 0) {
                return false;
            }
        }
        int[] digits = digits(message);
        MessageDigest all = sha256();
        for (int i = 0; i < CHAINS; i++) {
            byte[] link = Arrays.copyOfRange(signature, i * HASH_LEN, (i + 1) * HASH_LEN);
            all.update(chain(link, W - 1 - digits[i]));
        }
        return MessageDigest.isEqual(Arrays.copyOf(all.digest(), KEY_LEN), publicKey);
    }

    /** The nibbles of the message's hash, then those of their checksum. */
    private static int[] digits(byte[] message) {
        byte[] hash = sha256().digest(message);
        int[] digits = new int[CHAINS];
        int checksum = 0;
        for (int i = 0; i < HASH_LEN * 2; i++) {
            digits[i] = (hash[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0xF;
            checksum += W - 1 - digits[i];
        }
        for (int i = CHAINS - 1; i >= HASH_LEN * 2; i--) {
            digits[i] = checksum & 0xF;
            checksum >>= 4;
        }
        return digits;
    }

    private static byte[] seed(byte[] secretKey, int index) {
        MessageDigest md = sha256();
        md.update(secretKey);
        md.update((byte) index);
        return md.digest();
    }

    private static byte[] chain(byte[] start, int steps) {
        byte[] value = start;
        for (int i = 0; i < steps; i++) {
            value = sha256().digest(value);
        }
        return value;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
