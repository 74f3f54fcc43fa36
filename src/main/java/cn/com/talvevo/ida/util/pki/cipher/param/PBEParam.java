/*
 * Holds a password-based-encryption salt and iteration count, either supplied by the caller or
 * generated by the no-argument constructor.
 */
package cn.com.talvevo.ida.util.pki.cipher.param;

import java.security.SecureRandom;

public class PBEParam {

	private byte[] salt;

	private int iterations;

	/**
	 * A fresh random 8-byte salt and 1024 iterations.
	 */
	public PBEParam() {
		salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		iterations = 1024;
	}

	/**
	 * Stores both values as given, without any checks.
	 */
	public PBEParam(byte[] salt, int iterations) {
		this.salt = salt;
		this.iterations = iterations;
	}

	public byte[] getSalt() {
		return salt;
	}

	public int getIterations() {
		return iterations;
	}
}
