package cn.com.talvevo.ida.util.pki.cipher.softsm;

/**
 * The round keys of one SM4 key, set for encryption (mode 1) or decryption (mode 0).
 */
public class Sm4_Context {

	public int mode = 1;

	public int[] sk = new int[32];

	/** PKCS#7 padding on encryption, removed on decryption. */
	public boolean isPadding = true;
}
