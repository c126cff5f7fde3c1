/*
 * Supplies two kinds of key pair, each fetched if present and created on first request. The RSA
 * pair lives in a platform KeyStore under a caller-chosen alias, and deleting that alias makes the
 * next getRSAKeyPair call generate a fresh pair. The MQ pair is cached as two Base64 strings in
 * caller-supplied SharedPreferences and is generated from a given RSA public key when either
 * string is missing. The two getters share no state.
 */
package me.quavovio.smartlock.lib.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.draratro.mq.MQLibrary;
import com.draratro.mq.MQPrivateKey;
import com.draratro.mq.MQPublicKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class KeyManager {

    public static KeyPair getRSAKeyPair(Context context, String keyStoreName, String keyStoreAlias) throws GeneralSecurityException, IOException {
        KeyPair keyPair;

        KeyStore keyStore = KeyStore.getInstance(keyStoreName);
        // A KeyStore must be loaded before any lookup; null means no input stream, which fits
        // stores backed by a provider rather than a file.
        keyStore.load(null);

        if (!keyStore.containsAlias(keyStoreAlias)) { // 鍵ペアを生成
            // Create new key if needed
            keyPair = generateRSAKeyPair(context, keyStoreName, keyStoreAlias);
        } else {
            // The cast throws ClassCastException if the alias holds some other entry type; null
            // means no protection parameter.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyStoreAlias, null);
            // The entry stores a private key and a certificate, so the public half is read from
            // the certificate.
            keyPair = new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
        }

        return keyPair;
    }

    private static KeyPair generateRSAKeyPair(Context context, String keyStoreName, String keyStoreAlias) throws GeneralSecurityException {
        // 有効期限が100年のRSA証明書を生成
        GregorianCalendar start = new GregorianCalendar();
        GregorianCalendar end = new GregorianCalendar();
        // Validity runs from now until 100 years from now.
        end.add(GregorianCalendar.YEAR, 100);

        // Self-signed certificate with subject CN=<alias> and serial number 1.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyStoreAlias)
                .setSubject(new X500Principal("CN=" + keyStoreAlias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpg.initialize(spec);
        // With the AndroidKeyStore provider, generating also stores the pair under the alias, so
        // later getRSAKeyPair calls find it.
        return kpg.generateKeyPair();
    }

    public static void deleteRSAKeyPair(String keyStoreName, String keyStoreAlias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(keyStoreName);
        keyStore.load(null);
        // An absent alias is a no-op rather than an error.
        if (keyStore.containsAlias(keyStoreAlias)) {
            keyStore.deleteEntry(keyStoreAlias);
        }
    }

    public static KeyPair getMQKeyPair(SharedPreferences keyPairRef, String publicKeyName, String privateKeyName, RSAPublicKey matrixRSAPublicKey) {

        KeyPair keyPair;

        // Both names must be present; if only one is stored, a new pair is generated and both
        // entries are overwritten.
        if (keyPairRef.contains(publicKeyName) && keyPairRef.contains(privateKeyName)) {
            byte[] publicKeyBytes = Base64.decode(keyPairRef.getString(publicKeyName, null), Base64.DEFAULT);
            MQPublicKey mqPublicKey = MQPublicKey.decode(publicKeyBytes);

            byte[] privateKeyBytes = Base64.decode(keyPairRef.getString(privateKeyName, null), Base64.DEFAULT);
            MQPrivateKey mqPrivateKey = MQPrivateKey.decode(privateKeyBytes);

            keyPair = new KeyPair(mqPublicKey, mqPrivateKey);

        } else {
            keyPair = MQLibrary.generateKeyPair(matrixRSAPublicKey);
            // Encoded with NO_WRAP and decoded with DEFAULT, which also accepts unwrapped input;
            // commit writes synchronously before the pair is returned.
            keyPairRef.edit().putString(publicKeyName, Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP))
                    .putString(privateKeyName, Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP)).commit();
        }

        return keyPair;
    }
}
