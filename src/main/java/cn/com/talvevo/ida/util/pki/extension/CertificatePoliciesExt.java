/*
 * Lists the policy OIDs of a Certificate Policies extension as dotted strings.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class CertificatePoliciesExt {

	private final String[] value;

	public CertificatePoliciesExt(ASN1Sequence ext) {
		value = new String[ext.size()];
		// Only the identifier is kept; policy qualifiers are dropped.
		for (int i = 0; i < value.length; i++)
			value[i] = PolicyInformation.getInstance(ext.getObjectAt(i)).getPolicyIdentifier().getId();
	}

	public String[] getPolicyIds() {
		return value;
	}
}
