/*
 * Holds a raw 16-byte MQ public key as a java.security.PublicKey whose algorithm and format are
 * both "MQ". decode wraps the given array without copying it or checking its length.
 */
package com.draratro.mq;

import java.security.PublicKey;

public class MQPublicKey implements PublicKey {

	private static final long serialVersionUID = 71166889420732188L;

	byte[] mEncoded;

	private MQPublicKey(byte[] encoded) {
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

	public static MQPublicKey decode(byte[] encoded) {
		return new MQPublicKey(encoded);
	}
}
