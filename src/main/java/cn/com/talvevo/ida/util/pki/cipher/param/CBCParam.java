/*
 * Holds the initialization vector for CBC encryption, exactly as given.
 */
package cn.com.talvevo.ida.util.pki.cipher.param;

public class CBCParam {

	private byte[] iv;

	public CBCParam(byte[] iv) {
		this.iv = iv;
	}

	public byte[] getIv() {
		return iv;
	}
}
