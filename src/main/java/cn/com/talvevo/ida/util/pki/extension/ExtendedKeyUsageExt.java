/*
 * Lists the key purposes of an Extended Key Usage extension as text, one per element.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

public class ExtendedKeyUsageExt {

	private final String[] value;

	public ExtendedKeyUsageExt(ASN1Sequence ext) {
		value = Extensions.strings(ext.getObjects());
	}

	public String[] getKeyPurposeIds() {
		return value;
	}
}
