/*
 * Renders each element of a Policy Constraints sequence through Extensions.text, giving entries
 * such as 0:2.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

public class PolicyConstraintsExt {

	private final String[] value;

	public PolicyConstraintsExt(ASN1Sequence ext) {
		value = Extensions.strings(ext.getObjects());
	}

	public String[] getConstraints() {
		return value;
	}
}
