/*
 * Maps signature algorithm identifiers to the names the toolkit uses as Mechanism types, filled
 * once in a static block when the class loads.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;

import java.util.Hashtable;

import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Callers look names up with oid2SigAlgName.get(oid); an identifier not listed gives null.
 */
public class PKIConstant {

	/**
	 * Signature algorithm OID to its name, for the algorithms X509Cert.verify knows.
	 */
	public static final Hashtable oid2SigAlgName = new Hashtable();

	static {
		oid2SigAlgName.put(PKCSObjectIdentifiers.md2WithRSAEncryption, "MD2withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.md5WithRSAEncryption, "MD5withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, "SHA1withRSAEncryption");
		// Two identifiers map to one name, so the name alone cannot tell which identifier a
		// certificate used.
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha1WithRSAEncryption_v1, "SHA1withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha1WithECEncryption, "SHA1withECDSA");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha1WithDSA, "SHA1withDSA");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha224WithRSAEncryption, "SHA224withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, "SHA256withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha384WithRSAEncryption, "SHA384withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, "SHA512withRSAEncryption");
		// Only the SHA-224 and SHA-256 ECDSA variants come from X9; SHA-1 with ECDSA comes from
		// the toolkit's own identifier above.
		oid2SigAlgName.put(X9ObjectIdentifiers.ecdsa_with_SHA224, "SHA224withECDSA");
		oid2SigAlgName.put(X9ObjectIdentifiers.ecdsa_with_SHA256, "SHA256withECDSA");
		// The same name genP10Request4UpdateWithSoftLib signs SM2 placeholders and requests with.
		oid2SigAlgName.put(PKCSObjectIdentifiers.sm2_with_sm3, "SM3withSM2Encryption");
	}
}
