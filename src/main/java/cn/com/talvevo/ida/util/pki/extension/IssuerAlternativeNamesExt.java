/*
 * Lists the names of an Issuer Alternative Name extension as strings, one per GeneralName, using
 * each name's toString.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.GeneralNames;

public class IssuerAlternativeNamesExt {

	private final String[] value;

	public IssuerAlternativeNamesExt(ASN1Sequence ext) {
		value = Extensions.names(GeneralNames.getInstance(ext).getNames());
	}

	public String[] getNames() {
		return value;
	}
}
