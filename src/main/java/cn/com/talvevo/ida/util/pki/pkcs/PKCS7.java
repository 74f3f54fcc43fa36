/*
 * Builds PKCS#7 SignedData through a Session that does the actual signing. genP7_Sign takes one
 * P7Param per signer and derives each digest algorithm from the mechanism name via
 * digestAlgorithm. It gathers all signers' certificates and CRLs, signs, and encodes the result as
 * a DER ContentInfo. setIsSMP7 must be called before signing to switch the content types and
 * signature algorithm to the SM2 identifiers; it defaults to false, giving RSA identifiers.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7 signed data, signed through a session: RSA, or SM2 with the GM/T 0010 identifiers.
 */
public class PKCS7 {

	public static final DERObjectIdentifier SM_DATA = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.1");

	public static final DERObjectIdentifier SM_SIGNED_DATA = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.2");

	public static final DERObjectIdentifier SM3 = new DERObjectIdentifier("1.2.156.10197.1.401");

	private final Session session;

	private boolean isSMP7;

	public PKCS7(Session session) {
		this.session = session;
	}

	public void setIsSMP7(boolean isSMP7) {
		this.isSMP7 = isSMP7;
	}

	/** The digest algorithm that a signature mechanism name starts with. */
	static AlgorithmIdentifier digestAlgorithm(String mechanism) {
		if (mechanism.startsWith("SM3"))
			return new AlgorithmIdentifier(SM3);
		String[][] known = { { "SHA1", "1.3.14.3.2.26" }, { "SHA256", "2.16.840.1.101.3.4.2.1" },
				{ "SHA384", "2.16.840.1.101.3.4.2.2" }, { "SHA512", "2.16.840.1.101.3.4.2.3" },
				{ "SHA224", "2.16.840.1.101.3.4.2.4" }, { "MD5", "1.2.840.113549.2.5" } };
		// Matching is by prefix plus "with", so "SHA256withRSAEncryption" picks the SHA256 row and
		// never the SHA1 one. An unknown name ends in IllegalArgumentException, which genP7_Sign
		// wraps as a PKIException.
		for (String[] k : known) {
			if (mechanism.startsWith(k[0] + "with"))
				return new AlgorithmIdentifier(new DERObjectIdentifier(k[1]), new DERNull());
		}
		throw new IllegalArgumentException("unsupported signature mechanism " + mechanism);
	}

	/**
	 * Signs data once per signer; the content is carried when attach is true. Returns the DER
	 * ContentInfo.
	 */
	public byte[] genP7_Sign(byte[] data, P7Param[] params, boolean attach) throws PKIException {
		try {
			ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
			ASN1EncodableVector certs = new ASN1EncodableVector();
			ASN1EncodableVector signers = new ASN1EncodableVector();
			ASN1EncodableVector crls = new ASN1EncodableVector();
			for (P7Param p : params) {
				String mech = p.getSignMechanism().getMechanismType();
				AlgorithmIdentifier digestAlg = digestAlgorithm(mech);
				digestAlgs.add(digestAlg);
				for (X509Cert c : p.getCerts())
					certs.add(c.getCertStructure());
				if (p.getCrls() != null)
					for (int i = 0; i < p.getCrls().size(); i++)
						crls.add(p.getCrls().getObjectAt(i));
				// Without authenticated attributes the raw data is signed; with them, their DER
				// encoding is signed instead, so the data is covered only through whatever the
				// attributes hold.
				byte[] signed = p.getAuthAttributes() == null ? data : Parser.writeDERObj2Bytes(p.getAuthAttributes());
				byte[] sig = session.sign(p.getSignMechanism(), p.getSignKey(), signed);
				// The first certificate of each param names the signer by issuer and serial
				// number, so it must be the signing key's certificate; an empty certs array throws
				// here.
				X509Cert signer = p.getCerts()[0];
				AlgorithmIdentifier sigAlg = isSMP7 ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sm2_with_sm3)
						: new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
				signers.add(new SignerInfo(new DERInteger(1), new IssuerAndSerialNumber(signer.getX509NameIssuer(),
						signer.getSerialNumber()), digestAlg, p.getAuthAttributes(), sigAlg, new DEROctetString(sig),
						p.getUnauthAttributes()));
			}
			// With attach false the inner content is left absent, giving a detached signature
			// whose data the verifier must be given separately.
			ContentInfo content = new ContentInfo(isSMP7 ? SM_DATA : PKCSObjectIdentifiers.data,
					attach ? new DEROctetString(data) : null);
			SignedData sd = new SignedData(new DERInteger(1), new DERSet(digestAlgs), content, new DERSet(certs),
					crls.size() == 0 ? null : new DERSet(crls), new DERSet(signers));
			return Parser.writeDERObj2Bytes(new ContentInfo(isSMP7 ? SM_SIGNED_DATA : PKCSObjectIdentifiers.signedData, sd));
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8180", "PKCS7签名失败", e);
		}
	}
}
