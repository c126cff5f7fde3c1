/*
 * Holds an MQ secret key only in RSA-encrypted form, wrapped with RSA/ECB/PKCS1Padding. The key is
 * wrapped under the caller's RSA public key and unwrapped with the matching private key. encrypt
 * builds the object from raw bytes. decrypt returns the plaintext only when it is exactly
 * MQ_KEY_LEN bytes long.
 */
package com.draratro.mq;

import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class MQPrivateKey implements PrivateKey {

	private static final long serialVersionUID = 5084061890945381238L;

	/**
	 * Ciphertext, not the raw MQ key; getEncoded returns this same array.
	 */
	byte[] mEncoded;

	private MQPrivateKey(byte[] encoded) {
		this.mEncoded = encoded;
	}

	@Override
	public String getAlgorithm() {
		return "MQ";
	}

	@Override
	public String getFormat() {
		return "MQ";
	}

	@Override
	public byte[] getEncoded() {
		return mEncoded;
	}

	public static MQPrivateKey decode(byte[] encoded) {
		return new MQPrivateKey(encoded);
	}

	public byte[] decrypt(PrivateKey rsa) {
		return decrypt(mEncoded, rsa);
	}

	/**
	 * Returns null on any failure, including a wrong RSA key, bad padding or a plaintext whose
	 * length is not 16.
	 */
	public static byte[] decrypt(byte[] encrypted, PrivateKey rsa) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, rsa);
			byte[] decrypted = cipher.doFinal(encrypted);
			if (decrypted.length != MQLibrary.MQ_KEY_LEN) {
				return null;
			}
			return decrypted;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null if the cipher cannot be set up or plain is too long for the RSA modulus; the
	 * plaintext length is not checked here.
	 */
	public static MQPrivateKey encrypt(byte[] plain, RSAPublicKey rsa) {
		MQPrivateKey privateKey = null;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, rsa);
			byte[] encrypted = cipher.doFinal(plain);
			privateKey = new MQPrivateKey(encrypted);
		} catch (Exception e) {
		}
		return privateKey;
	}

}
