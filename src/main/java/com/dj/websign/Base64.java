package com.dj.websign;

/**
 * Base64 text, onto the served encoder.
 */
public class Base64 {

	public static String encodeToString(byte[] data) {
		return new String(org.bouncycastle.util.encoders.Base64.encode(data));
	}
}
