/*
 * Holds the text of a PrintableString extension value, read as the organization code.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.DERPrintableString;

public class OrganizationCodeExt {

	private final String value;

	public OrganizationCodeExt(DERPrintableString ext) {
		value = ext.getString();
	}

	public String getOrganizationCode() {
		return value;
	}
}
