package cn.com.talvevo.ida.util.pki.cipher;

import java.util.Arrays;
import java.util.List;

/**
 * An algorithm by name ("SHA1", "SHA1withRSAEncryption", "DES/CBC/PKCS7Padding", "SM4_ECB", ...),
 * with an optional parameter (CBCParam, PBEParam, or the public key for a streamed SM2 signature).
 */
public class Mechanism {

	private static final List DIGESTS = Arrays.asList("MD2", "MD5", "SHA1", "SHA224", "SHA256",
			"SHA384", "SHA512", "SM3");

	private static final List KEY_PAIRS = Arrays.asList("RSA", "DSA", "ECDSA", "ECIES", "SM2");

	private String mechanismType;

	private Object param;

	private boolean pad = true;

	public Mechanism(String mechanismType) {
		this.mechanismType = mechanismType;
	}

	public Mechanism(String mechanismType, Object param) {
		this.mechanismType = mechanismType;
		this.param = param;
	}

	public String getMechanismType() {
		return mechanismType;
	}

	public Object getParam() {
		return param;
	}

	public boolean isDigestable() {
		return DIGESTS.contains(mechanismType);
	}

	/**
	 * The "XwithY" signature names, and RSA/ECB/PKCS1PADDING for raw RSA signatures.
	 */
	public boolean isSignable() {
		return mechanismType.contains("with") || mechanismType.equals("RSA/ECB/PKCS1PADDING");
	}

	public boolean isKeyPairGenerable() {
		return KEY_PAIRS.contains(mechanismType);
	}

	/**
	 * Whether SM4 pads the data (PKCS#7); on by default.
	 */
	public boolean isPad() {
		return pad;
	}

	public void setPad(boolean pad) {
		this.pad = pad;
	}
}
