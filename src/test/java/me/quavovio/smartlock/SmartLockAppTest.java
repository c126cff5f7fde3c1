/*
 * Checks that an app started by the test runner is initialized, with a device id stored in the
 * "preference" shared preferences and an MQ key pair that signs and verifies. A second
 * DuCommunicator is then built over the same preferences. It must read back the same id and the
 * same keys, so they come from what the first start stored and are not made anew.
 */
package me.quavovio.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.draratro.mq.MQLibrary;
import com.draratro.mq.MQPublicKey;

import me.quavovio.smartlock.lib.du.DuCommunicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

import standin.HostRunner;

@RunWith(HostRunner.class)
public class SmartLockAppTest {

    @Test
    public void startMakesTheDeviceKeysThatSignAndVerify() throws Exception {
        SmartLockApp app = (SmartLockApp) RuntimeEnvironment.getApplication();
        assertTrue(app.isInitialized());
        DuCommunicator du = app.getDuCommunicator();
        assertNotNull(du.getDeviceID());
        SharedPreferences prefs = app.getSharedPreferences("preference", 0);
        // The preference holds the id in upper case, so the UUID's string form is upper-cased
        // before the two are compared.
        assertEquals(du.getDeviceID().toString().toUpperCase(), prefs.getString("device_id", null));

        // The stored MQ secret is encrypted with the key store's RSA key; its public key is made again from it.
        MQPublicKey again = MQLibrary.generatePublicKey(du.getMQPrivateKey(), du.getRSAPrivateKey());
        assertArrayEquals16(du.getMQPublicKey().getEncoded(), again.getEncoded());

        ByteBuffer message = ByteBuffer.allocateDirect(3).put(new byte[] {1, 2, 3});
        // flip sets the limit to 3 and the position to 0, so the signer reads the three bytes just
        // written; without it remaining() would be 0.
        message.flip();
        ByteBuffer signature = MQLibrary.generateSignature(du.getMQPrivateKey(), du.getRSAPrivateKey(), message);
        // The signature buffer's remaining bytes must be exactly MQ_SIGNATURE_LEN.
        assertEquals(MQLibrary.MQ_SIGNATURE_LEN, signature.remaining());
        assertTrue(MQLibrary.verifySignature(du.getMQPublicKey(), message, signature));
        // Only the last byte differs (3 becomes 4), so a passing check here shows the signature
        // depends on the message's content.
        ByteBuffer other = ByteBuffer.allocateDirect(3).put(new byte[] {1, 2, 4});
        other.flip();
        assertTrue(!MQLibrary.verifySignature(du.getMQPublicKey(), other, signature));

        // A second start keeps the keys.
        DuCommunicator second = new DuCommunicator(app, prefs);
        // The same preferences are passed in, so any new id or key would show up as a mismatch
        // here.
        assertEquals(du.getDeviceID(), second.getDeviceID());
        assertArrayEquals16(du.getMQPublicKey().getEncoded(), second.getMQPublicKey().getEncoded());
        // The RSA public keys are compared with equals, not byte by byte.
        assertEquals(du.getRSAPublicKey(), second.getRSAPublicKey());
    }

    /**
     * The length is checked against MQ_KEY_LEN first, so two keys of the wrong length still fail
     * even when their bytes match.
     */
    private static void assertArrayEquals16(byte[] expected, byte[] actual) {
        assertEquals(MQLibrary.MQ_KEY_LEN, actual.length);
        org.junit.Assert.assertArrayEquals(expected, actual);
    }
}
