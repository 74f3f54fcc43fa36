/*
 * Pairs a public and a private JKey, as Session.generateKeyPair returns them.
 */
package cn.com.talvevo.ida.util.pki.cipher;

public class JKeyPair {

	private JKey publicKey;

	private JKey privateKey;

	public JKeyPair(JKey publicKey, JKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public JKey getPublicKey() {
		return publicKey;
	}

	public JKey getPrivateKey() {
		return privateKey;
	}
}
