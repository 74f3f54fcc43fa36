/*
 * Lists each policy mapping pair as issuer-domain text, an equals sign, then subject-domain text.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

public class PolicyMappingsExt {

	private final String[] value;

	public PolicyMappingsExt(ASN1Sequence ext) {
		value = new String[ext.size()];
		for (int i = 0; i < value.length; i++) {
			// Each element must be a two-item sequence.
			ASN1Sequence map = (ASN1Sequence) ext.getObjectAt(i);
			value[i] = Extensions.text(map.getObjectAt(0)) + "=" + Extensions.text(map.getObjectAt(1));
		}
	}

	public String[] getMappings() {
		return value;
	}
}
