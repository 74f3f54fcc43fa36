/*
 * Signs and verifies PKCS#7 data with a key entry from the SignerManager's key store. sign fetches
 * the entry by alias (or the first one), picks SM2 or RSA output from the certificate, and hands
 * one P7Param to PKCS7.genP7_Sign. verify parses a signed blob and checks each SignerInfo against
 * a certificate carried in it. On success it records the signer's certificate in the manager for
 * getCertEntry.
 */
package cn.com.talvevo.mctk.process;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.exception.MCTKException;
import cn.com.talvevo.pnxclient.PNXClientSupport;
import cn.com.talvevo.pnxclient.pojo.CertEntry;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * PKCS#7 signatures with a stored certificate's key, attached (default) or detached ("DETACH"),
 * with the digest ("SHA1" by default, "SHA256"); SM2 certificates give GM/T 0010 SM3withSM2 ones.
 */
public class PKCS7Signer extends PNXClientSupport<SignerManager> {

	private String certPwd;

	/**
	 * Any value other than "DETACH" produces an attached signature.
	 */
	private String signType = "ATTACH";

	private String digestAlg = "SHA1";

	public PKCS7Signer() {
		super(new SignerManager());
	}

	public PKCS7Signer(String signType, String digestAlg) {
		this();
		this.signType = signType;
		this.digestAlg = digestAlg;
	}

	public void setCertPwd(String certPwd) {
		this.certPwd = certPwd;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/** Signs with the store's first entry. */
	public byte[] sign(byte[] data) throws MCTKException {
		return sign(data, null);
	}

	public byte[] sign(byte[] data, String alias) throws MCTKException {
		// Fetched outside the try so the manager's MCTKException, with its own error code, reaches
		// the caller unwrapped.
		KeyEntry entry = pnxManager.keyEntry(alias, certPwd);
		try {
			PKCS7 p7 = new PKCS7(pnxManager.session());
			p7.setIsSMP7(CommonUtil.isSM2Cert(entry.getCert()));
			P7Param param = new P7Param();
			param.SetSignParam(entry.getKey(), new Mechanism(SignerManager.mechanism(entry.getCert(), digestAlg)),
					new X509Cert[] { entry.getCert() }, null, null, null);
			return p7.genP7_Sign(data, new P7Param[] { param }, !"DETACH".equals(signType));
		} catch (Exception e) {
			throw new MCTKException("A00201", "sign", e);
		}
	}

	/**
	 * Verifies each signer of the blob against the certificate it carries, over the attached
	 * content or, for a detached signature, the given content.
	 */
	public boolean verify(byte[] signData, byte[] content) throws MCTKException {
		try {
			SignedData sd = SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(signData)).getContent());
			// A null content means the blob is expected to carry its content attached; for a
			// detached blob this fails and surfaces as an MCTKException.
			if (content == null)
				content = ASN1OctetString.getInstance(sd.getContentInfo().getContent()).getOctets();
			X509Cert cert = null;
			for (int i = 0; i < sd.getSignerInfos().size(); i++) {
				SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(i));
				// The signer's certificate is looked up by serial number among the certificates
				// the blob carries.
				for (int j = 0; j < sd.getCertificates().size(); j++) {
					X509Cert c = new X509Cert(X509CertificateStructure.getInstance(sd.getCertificates().getObjectAt(j)));
					if (c.getSerialNumber().equals(si.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue()))
						cert = c;
				}
				String digest = si.getDigestAlgorithm().getObjectId().getId();
				// The mechanism is inferred from the digest OID only: SM3 gives SM2, the SHA-256
				// OID gives SHA256 with RSA, and every other digest falls back to SHA1 with RSA.
				String mech = digest.equals(PKCS7.SM3.getId()) ? "SM3withSM2Encryption"
						: digest.equals("2.16.840.1.101.3.4.2.1") ? "SHA256withRSAEncryption" : "SHA1withRSAEncryption";
				// A signer without a found certificate or with a failed signature makes the whole
				// result false. Verification runs over the content itself, matching sign, which
				// passes no authenticated attributes.
				if (cert == null || !pnxManager.session().verifySign(new Mechanism(mech), cert.getPublicKey(), content,
						si.getEncryptedDigest().getOctets()))
					return false;
			}
			// Only the certificate of the last signer checked is recorded.
			pnxManager.setSigner(cert);
			return true;
		} catch (Exception e) {
			throw new MCTKException("A00201", "verify", e);
		}
	}

	/** The signer's certificate after a successful verify. */
	public CertEntry getCertEntry() {
		return pnxManager.getCertEntry();
	}
}
