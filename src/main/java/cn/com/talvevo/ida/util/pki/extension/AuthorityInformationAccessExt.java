/*
 * Reads an Authority Information Access extension into one text entry per access description.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

public class AuthorityInformationAccessExt {

	private final String[] value;

	public AuthorityInformationAccessExt(ASN1Sequence ext) {
		AccessDescription[] ads = AuthorityInformationAccess.getInstance(ext).getAccessDescriptions();
		value = new String[ads.length];
		// Each entry is the method's dotted OID, an equals sign, then the text of the location
		// name.
		for (int i = 0; i < ads.length; i++)
			value[i] = ads[i].getAccessMethod().getId() + "=" + ads[i].getAccessLocation().getName();
	}

	public String[] getAccessDescriptions() {
		return value;
	}
}
