/*
 * Holds the text of a PrintableString extension value, read once at construction and returned
 * unchanged.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.DERPrintableString;

public class TaxationNumberExt {

	private final String value;

	public TaxationNumberExt(DERPrintableString ext) {
		value = ext.getString();
	}

	public String getTaxationNumber() {
		return value;
	}
}
