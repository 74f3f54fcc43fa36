/*
 * Lists the base names of the permitted subtrees of a Name Constraints extension; excluded
 * subtrees are not read.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;

public class NameConstraintsExt {

	private final String[] value;

	public NameConstraintsExt(ASN1Sequence ext) {
		ASN1Sequence permitted = new NameConstraints(ext).getPermittedSubtrees();
		// With no permitted subtrees the result is an empty array, not null.
		value = new String[permitted == null ? 0 : permitted.size()];
		for (int i = 0; i < value.length; i++)
			value[i] = GeneralSubtree.getInstance(permitted.getObjectAt(i)).getBase().getName().toString();
	}

	public String[] getPermittedSubtrees() {
		return value;
	}
}
