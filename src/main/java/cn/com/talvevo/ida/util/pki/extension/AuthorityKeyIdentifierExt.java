/*
 * Extracts the key identifier bytes from an Authority Key Identifier extension, ignoring its
 * issuer and serial fields.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

public class AuthorityKeyIdentifierExt {

	private final byte[] value;

	public AuthorityKeyIdentifierExt(ASN1Sequence ext) {
		value = AuthorityKeyIdentifier.getInstance(ext).getKeyIdentifier();
	}

	public byte[] getKeyIdentifier() {
		return value;
	}
}
