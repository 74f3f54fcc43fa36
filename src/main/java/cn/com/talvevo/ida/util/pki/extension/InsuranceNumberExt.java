/*
 * Holds the text of a PrintableString extension value, read as the insurance number.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.DERPrintableString;

public class InsuranceNumberExt {

	private final String value;

	public InsuranceNumberExt(DERPrintableString ext) {
		value = ext.getString();
	}

	public String getInsuranceNumber() {
		return value;
	}
}
