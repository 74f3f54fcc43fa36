/*
 * Renders each element of an identify-code SET as text through Extensions.text.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.ASN1Set;

public class IdentifyCodeExt {

	private final String[] value;

	public IdentifyCodeExt(ASN1Set ext) {
		value = Extensions.strings(ext.getObjects());
	}

	public String[] getIdentifyCodes() {
		return value;
	}
}
