/*
 * Holds the key identifier bytes taken from a Subject Key Identifier octet string.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.DEROctetString;

public class SubjectKeyIdentifierExt {

	private final byte[] value;

	public SubjectKeyIdentifierExt(DEROctetString ext) {
		value = ext.getOctets();
	}

	public byte[] getKeyIdentifier() {
		return value;
	}
}
