/*
 * Stand-in for the native library libmq (System.loadLibrary("mq") in MQLibrary): a Robolectric
 * shadow of MQLibrary's native methods that the app calls, doing their work in Java with
 * MQSignatures. Buffers are read and written without moving their positions, as the native
 * calls do. robolectric.properties names it and lets Robolectric instrument com.draratro.mq.
 */
package standin;

import com.draratro.mq.MQLibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

@Implements(MQLibrary.class)
public class ShadowMQLibrary {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Replaces the class's static block, which loads the native library. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected static boolean MQ_KeyGen(ByteBuffer publicKey, ByteBuffer secretKey) {
        byte[] secret = new byte[MQSignatures.KEY_LEN];
        RANDOM.nextBytes(secret);
        write(secretKey, secret);
        write(publicKey, MQSignatures.publicKey(secret));
        return true;
    }

    @Implementation
    protected static boolean MQ_PublicKeyGen(ByteBuffer publicKey, ByteBuffer secretKey) {
        byte[] secret = read(secretKey);
        if (secret.length != MQSignatures.KEY_LEN) {
            return false;
        }
        write(publicKey, MQSignatures.publicKey(secret));
        return true;
    }

    @Implementation
    protected static boolean MQ_SigGen(ByteBuffer secretKey, ByteBuffer message, ByteBuffer signature) {
        byte[] secret = read(secretKey);
        if (secret.length != MQSignatures.KEY_LEN || signature.capacity() < MQSignatures.SIGNATURE_LEN) {
            return false;
        }
        write(signature, MQSignatures.sign(secret, read(message)));
        return true;
    }

    @Implementation
    protected static boolean MQ_SigVerify(ByteBuffer publicKey, ByteBuffer message, ByteBuffer signature) {
        return MQSignatures.verify(read(publicKey), read(message), read(signature));
    }

    /** The bytes from the position to the limit. */
    private static byte[] read(ByteBuffer buffer) {
        ByteBuffer view = buffer.duplicate();
        byte[] data = new byte[view.remaining()];
        view.get(data);
        return data;
    }

    private static void write(ByteBuffer buffer, byte[] data) {
        ByteBuffer view = buffer.duplicate();
        view.clear();
        view.put(data);
    }
}
