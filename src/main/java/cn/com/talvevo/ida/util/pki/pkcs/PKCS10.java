/*
 * Loads and builds PKCS#10 certification requests. load decodes a Base64 or DER request into the
 * held CertificationRequest, which getPubKey then reads, so load must run first. Building a
 * request needs no loaded state: it looks up the signature OID for the mechanism name and signs
 * the DER request info through the injected Session. It then wraps the info, algorithm and
 * signature into a Base64-encoded request.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;

import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

/**
 * PKCS#10 certification requests, signed through a session.
 */
public class PKCS10 {

	private final Session session;

	private CertificationRequest request;

	public PKCS10(Session session) {
		this.session = session;
	}

	/** Loads a request, Base64 or DER. */
	public void load(byte[] data) throws PKIException {
		try {
			byte[] der = Parser.isBase64Encode(data) ? Base64.decode(Parser.convertBase64(data)) : data;
			request = new CertificationRequest(
					(org.bouncycastle.asn1.ASN1Sequence) ASN1Object.fromByteArray(der));
		} catch (Exception e) {
			throw new PKIException("8171", "解析P10失败", e);
		}
	}

	public JKey getPubKey() throws PKIException {
		// Throws NullPointerException if load has not succeeded, since request is still null.
		return Parser.SPKI2Key(request.getCertificationRequestInfo().getSubjectPublicKeyInfo());
	}

	/**
	 * A request for the subject and key, signed with mechanism (SHA1withRSAEncryption,
	 * SM3withSM2Encryption, ...), as Base64.
	 */
	public byte[] generateCertificationRequestData_B64(String mechanism, String subject, JKey pubKey,
			ASN1Set attributes, JKey prvKey) throws PKIException {
		DERObjectIdentifier oid = null;
		// Scans every entry of the OID-to-name table; if several OIDs map to the mechanism name,
		// the last one seen wins, and sha1WithRSAEncryption_v1 is never chosen.
		for (Object e : PKIConstant.oid2SigAlgName.entrySet()) {
			if (mechanism.equals(((Map.Entry) e).getValue())
					&& !PKCSObjectIdentifiers.sha1WithRSAEncryption_v1.equals(((Map.Entry) e).getKey()))
				oid = (DERObjectIdentifier) ((Map.Entry) e).getKey();
		}
		if (oid == null)
			throw new PKIException("8150", "不支持的签名算法:" + mechanism);
		CertificationRequestInfo info = new CertificationRequestInfo(new X509Name(subject), Parser.Key2SPKI(pubKey),
				attributes == null ? new DERSet() : attributes);
		// The private key signs the DER encoding of the request info, as PKCS#10 requires.
		byte[] sig = session.sign(new Mechanism(mechanism), prvKey, Parser.writeDERObj2Bytes(info));
		// SM3 mechanisms get an algorithm identifier with no parameters; the others, e.g.
		// SHA1withRSAEncryption, carry an explicit NULL parameter.
		AlgorithmIdentifier alg = mechanism.startsWith("SM3") ? new AlgorithmIdentifier(oid)
				: new AlgorithmIdentifier(oid, new DERNull());
		return Base64.encode(Parser.writeDERObj2Bytes(new CertificationRequest(info, alg, new DERBitString(sig))));
	}
}
