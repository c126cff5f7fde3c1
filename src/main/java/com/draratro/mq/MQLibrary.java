/*
 * Static Java front end to the native "mq" library, covering key generation, signing, verification
 * and stepwise prover calls. Secret keys stay RSA-wrapped in MQPrivateKey. Each operation unwraps
 * the key into a 16-byte direct buffer, flips it and hands it to a native function. A false native
 * result turns into null, except in verifySignature, which returns the boolean itself. initialize
 * must run before either generateRandom overload, since it creates the shared SecureRandom.
 */
package com.draratro.mq;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

public class MQLibrary {

	static {
		// Runs when the class is first initialized, so the native methods below are bound before
		// any call; if loading fails, the class cannot be initialized.
		System.loadLibrary("mq");
	}

	public static final int MQ_HASH_LEN = 32;
	public static final int MQ_KEY_LEN = 16;
	public static final int MQ_CHALLENGE_LEN = 32;
	public static final int MQ_COMMITMENT_LEN = 32;
	public static final int MQ_RESPONSE_LEN = 80;
	/**
	 * Size of the direct buffer generateSignature allocates; after a successful native call its
	 * limit is set to this full length.
	 */
	public static final int MQ_SIGNATURE_LEN = 17728;
	public static final int MQ_SIGNATURE_ROUND = 220;

	/**
	 * Null until initialize runs; both generateRandom overloads read it.
	 */
	static SecureRandom sSecureRandom;

	static public void initialize() {
		try {
			// PRNGFixes.apply and native_init run before the SHA1PRNG instance is created, and any
			// exception from the three steps is rethrown as RuntimeException.
			PRNGFixes.apply();
			native_init();
			sSecureRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static public native void native_init();

	/**
	 * Draws capacity() bytes and puts them starting at the current position, so put throws
	 * BufferOverflowException unless the position is zero.
	 */
	static public void generateRandom(ByteBuffer buffer) {
		byte[] data = new byte[buffer.capacity()];
		sSecureRandom.nextBytes(data);
		buffer.put(data);
	}

	static public byte[] generateRandom(int length) {
		byte[] random = new byte[length];
		sSecureRandom.nextBytes(random);
		return random;
	}

	static public KeyPair generateKeyPair(RSAPublicKey rsa) {
		KeyPair keyPair;

		ByteBuffer decodedPublicKey = ByteBuffer
				.allocateDirect(MQLibrary.MQ_KEY_LEN);
		ByteBuffer decodedSecretKey = ByteBuffer
				.allocateDirect(MQLibrary.MQ_KEY_LEN);

		// Both buffers are fresh with position zero, so the get calls below copy from index 0
		// without a flip.
		if (!MQ_KeyGen(decodedPublicKey, decodedSecretKey)) {
			keyPair = null;
		} else {
			byte[] bytePublicKey = new byte[MQLibrary.MQ_KEY_LEN];
			decodedPublicKey.get(bytePublicKey);
			MQPublicKey publicKey = MQPublicKey.decode(bytePublicKey);

			byte[] byteSecretKey = new byte[MQLibrary.MQ_KEY_LEN];
			decodedSecretKey.get(byteSecretKey);
			// The raw secret is kept only in RSA-encrypted form; if encrypt fails it returns null
			// and the KeyPair holds a null private key.
			MQPrivateKey privateKey = MQPrivateKey
					.encrypt(byteSecretKey, rsa);
			keyPair = new KeyPair(publicKey, privateKey);
		}
		return keyPair;
	}

	static public MQPublicKey generatePublicKey(MQPrivateKey privateKey,
			PrivateKey rsa) {

		ByteBuffer decodedSecretKey = ByteBuffer
				.allocateDirect(MQLibrary.MQ_KEY_LEN);

		// After put the position is 16; flip sets the limit to 16 and the position to 0, so the
		// buffer reads as the whole key.
		decodedSecretKey.put(privateKey.decrypt(rsa));

		((Buffer) decodedSecretKey).flip();

		ByteBuffer decodedPublicKey = ByteBuffer
				.allocateDirect(MQLibrary.MQ_KEY_LEN);

		MQPublicKey publicKey;
		if (!MQ_PublicKeyGen(decodedPublicKey, decodedSecretKey)) {
			publicKey = null;
		} else {
			byte[] bytePublicKey = new byte[MQLibrary.MQ_KEY_LEN];
			decodedPublicKey.get(bytePublicKey);
			publicKey = MQPublicKey.decode(bytePublicKey);
		}

		return publicKey;
	}

	static public ByteBuffer generateSignature(MQPrivateKey privateKey,
			PrivateKey rsa, ByteBuffer message) {

		ByteBuffer decodedSecretKey = ByteBuffer
				.allocateDirect(MQLibrary.MQ_KEY_LEN);
		decodedSecretKey.put(privateKey.decrypt(rsa));
		((Buffer) decodedSecretKey).flip();

		ByteBuffer signature = ByteBuffer
				.allocateDirect(MQLibrary.MQ_SIGNATURE_LEN);

		// A false native result gives the caller null rather than an exception.
		if (!MQ_SigGen(decodedSecretKey, message, signature)) {
			signature = null;
		} else {
			((Buffer) signature).limit(MQLibrary.MQ_SIGNATURE_LEN);
		}
		return signature;
	}

	static public boolean verifySignature(MQPublicKey publicKey,
			ByteBuffer message, ByteBuffer signature) {

		ByteBuffer decodedPublicKey = ByteBuffer
				.allocateDirect(MQLibrary.MQ_KEY_LEN);
		decodedPublicKey.put(publicKey.getEncoded());
		((Buffer) decodedPublicKey).flip();

		// message and signature go to the native call as given, with no copy or flip, so their
		// positions and limits are the caller's.
		return MQ_SigVerify(decodedPublicKey, message, signature);
	}

	public static native boolean MQ_KeyGen(ByteBuffer publicKey, ByteBuffer secretKey);
	public static native boolean MQ_PublicKeyGen(ByteBuffer publicKey, ByteBuffer secretKey);
	public static native boolean MQ_SigGen(ByteBuffer secretKey, ByteBuffer message,
			ByteBuffer signature);
	public static native boolean MQ_SigVerify(ByteBuffer publicKey, ByteBuffer message,
			ByteBuffer signature);

	/**
	 * Returns a long handle; MQProver treats 0 as failure and releases any nonzero handle through
	 * MQ_prover_free.
	 */
	public static native long MQ_prover_init(int round, ByteBuffer secretKey);
	public static native int MQ_prover_getRound(long prover);
	public static native void MQ_prover_free(long prover);
	public static native boolean MQ_commitment(long prover, ByteBuffer commitment,
			ByteBuffer pubmsg);
	public static native boolean MQ_response(long prover, ByteBuffer response,
			ByteBuffer challenge);
	public static native boolean MQ_Test_Valid_ID14();
	public static native boolean MQ_Test_Invalid_ID14();
	public static native boolean MQ_Test_Valid_ID56();
	public static native boolean MQ_Test_Invalid_ID56();
	public static native boolean MQ_Test_Valid_Sig();
	public static native boolean MQ_Test_Invalid_Sig();
}
