/*
 * Reads whether a Basic Constraints extension marks the certificate as a CA; the path length is
 * ignored.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.BasicConstraints;

public class BasicConstraintsExt {

	private final boolean value;

	public BasicConstraintsExt(ASN1Sequence ext) {
		value = BasicConstraints.getInstance(ext).isCA();
	}

	public boolean isCA() {
		return value;
	}
}
