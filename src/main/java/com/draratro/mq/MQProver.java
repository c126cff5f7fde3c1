/*
 * Wraps one native prover session for an interactive commitment, challenge and response exchange.
 * The constructor unwraps the RSA-encrypted MQ key and opens a handle. commitment and response
 * then drive the exchange, and close releases the handle. The handle is the only state, and the
 * constructor, commitment and response throw MQException when the native call fails.
 */
package com.draratro.mq;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.PrivateKey;

public class MQProver {

	/**
	 * Native handle; zero means the session failed to open or is already closed.
	 */
	long mProver;

	public MQProver(int round, MQPrivateKey privateKey, PrivateKey rsa) {

		ByteBuffer decodedSecretKey = ByteBuffer
				.allocateDirect(MQLibrary.MQ_KEY_LEN);
		// decrypt returns null on failure, and put then throws NullPointerException before any
		// native call.
		decodedSecretKey.put(privateKey.decrypt(rsa));
		((Buffer) decodedSecretKey).flip();

		mProver = MQLibrary.MQ_prover_init(round, decodedSecretKey);
		if (mProver == 0) {
			throw new MQException();
		}
	}

	public void close() {
		if (mProver != 0) {
			// mProver is zeroed before the free, so a second close sees 0 and does nothing.
			long prover = mProver;
			mProver = 0;
			MQLibrary.MQ_prover_free(prover);
		}
	}

	public int getRound() {
		return MQLibrary.MQ_prover_getRound(mProver);
	}

	public ByteBuffer commitment(byte[] pubmsg) {
		// The copy is sized to pubmsg, so a pubmsg of any length is accepted.
		ByteBuffer decodedPubmsg = ByteBuffer.allocateDirect(pubmsg.length);
		decodedPubmsg.put(pubmsg);
		((Buffer) decodedPubmsg).flip();

		ByteBuffer result = ByteBuffer.allocateDirect(MQLibrary.MQ_COMMITMENT_LEN);
		if (!MQLibrary.MQ_commitment(mProver, result, decodedPubmsg)) {
			throw new MQException();
		}
		return result;
	}

	public ByteBuffer response(byte[] challenge) {
		ByteBuffer decodedChallenge = ByteBuffer
				.allocateDirect(MQLibrary.MQ_CHALLENGE_LEN);
		// put throws BufferOverflowException if the challenge is longer than 32 bytes; a shorter
		// one leaves the limit at its own length after flip.
		decodedChallenge.put(challenge);
		((Buffer) decodedChallenge).flip();

		// Size scales with the native round count; for example, 10 rounds give 80 × 10 = 800
		// bytes.
		ByteBuffer result = ByteBuffer
				.allocateDirect(MQLibrary.MQ_RESPONSE_LEN
						* MQLibrary.MQ_prover_getRound(mProver));
		if (!MQLibrary.MQ_response(mProver, result, decodedChallenge)) {
			throw new MQException();
		}
		return result;
	}
}
