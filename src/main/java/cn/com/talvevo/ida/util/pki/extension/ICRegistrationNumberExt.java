/*
 * Holds the text of a PrintableString extension value, read as the IC registration number.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.DERPrintableString;

public class ICRegistrationNumberExt {

	private final String value;

	public ICRegistrationNumberExt(DERPrintableString ext) {
		value = ext.getString();
	}

	public String getICRegistrationNumber() {
		return value;
	}
}
