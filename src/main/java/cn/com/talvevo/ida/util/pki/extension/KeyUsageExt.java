/*
 * Holds the Key Usage bit string as the int that intValue gives.
 */
package cn.com.talvevo.ida.util.pki.extension;

import org.bouncycastle.asn1.DERBitString;

public class KeyUsageExt {

	private final int value;

	public KeyUsageExt(DERBitString ext) {
		value = ext.intValue();
	}

	public int getKeyUsage() {
		return value;
	}
}
