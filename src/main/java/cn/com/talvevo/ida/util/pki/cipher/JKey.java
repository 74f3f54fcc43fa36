package cn.com.talvevo.ida.util.pki.cipher;

/**
 * A key as its type name ("RSA_Public", "RSA_Private", "SM2_Public", "SM2_Private", "DES", "SM4",
 * a PBE name, ...) and its bytes: X.509/PKCS#8 encodings for RSA, X||Y (64 bytes) or the 32-byte
 * private value for SM2, the raw secret otherwise.
 */
public class JKey {

	private String keyType;

	private byte[] key;

	public JKey(String keyType, byte[] key) {
		this.keyType = keyType;
		this.key = key;
	}

	public String getKeyType() {
		return keyType;
	}

	public byte[] getKey() {
		return key;
	}
}
