/*
 * Extends Bouncy Castle's PKCS identifier set, so code importing this one interface sees both the
 * inherited constants and those declared here.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * The served identifiers with the ones the toolkit names beside them.
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

	/**
	 * Signs KeyStoreManager's SM2 placeholders and maps to SM3withSM2Encryption in PKIConstant.
	 */
	DERObjectIdentifier sm2_with_sm3 = new DERObjectIdentifier("1.2.156.10197.1.501");

	DERObjectIdentifier gm_SM4 = new DERObjectIdentifier("1.2.156.10197.1.104");

	DERObjectIdentifier sha1WithRSAEncryption_v1 = new DERObjectIdentifier("1.3.14.3.2.29");

	DERObjectIdentifier sha1WithECEncryption = new DERObjectIdentifier("1.2.840.10045.4.1");

	DERObjectIdentifier sha1WithDSA = new DERObjectIdentifier("1.2.840.10040.4.3");
}
