/*
 * Adds certificate extension identifiers as constants on a subclass of Bouncy Castle's
 * X509Extensions, so both sets are reachable through one class name.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import java.util.Hashtable;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * The served extension identifiers with the GM/T 0015 ones beside them.
 */
public class X509Extensions extends org.bouncycastle.asn1.x509.X509Extensions {

	public static final DERObjectIdentifier JIT_IdentifyCode = new DERObjectIdentifier("1.2.156.10260.4.1.1");

	public static final DERObjectIdentifier JIT_InsuranceNumber = new DERObjectIdentifier("1.2.156.10260.4.1.2");

	public static final DERObjectIdentifier JIT_ICRegistrationNumber = new DERObjectIdentifier("1.2.156.10260.4.1.3");

	public static final DERObjectIdentifier JIT_OrganizationCode = new DERObjectIdentifier("1.2.156.10260.4.1.4");

	public static final DERObjectIdentifier JIT_TaxationNumber = new DERObjectIdentifier("1.2.156.10260.4.1.5");

	/**
	 * The private constructor, passing an empty table, keeps the class from being instantiated; it
	 * serves only its static constants.
	 */
	private X509Extensions() {
		super(new Hashtable());
	}
}
