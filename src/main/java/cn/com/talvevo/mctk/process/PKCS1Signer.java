package cn.com.talvevo.mctk.process;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.exception.MCTKException;
import cn.com.talvevo.pnxclient.PNXClientSupport;
import cn.com.talvevo.pnxclient.pojo.CertEntry;

/**
 * PKCS#1 signatures with a stored certificate's key: RSA with the digest ("SHA1" by default,
 * "SHA256"), SM3withSM2 for SM2 certificates.
 */
public class PKCS1Signer extends PNXClientSupport<SignerManager> {

	private String certPwd;

	private String digestAlg = "SHA1";

	public PKCS1Signer() {
		super(new SignerManager());
	}

	public PKCS1Signer(String digestAlg) {
		this();
		this.digestAlg = digestAlg;
	}

	public void setCertPwd(String certPwd) {
		this.certPwd = certPwd;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/** Signs with the store's first entry. */
	public byte[] sign(byte[] data) throws MCTKException {
		return sign(data, null);
	}

	public byte[] sign(byte[] data, String alias) throws MCTKException {
		KeyEntry entry = pnxManager.keyEntry(alias, certPwd);
		try {
			return pnxManager.session().sign(new Mechanism(SignerManager.mechanism(entry.getCert(), digestAlg)),
					entry.getKey(), data);
		} catch (Exception e) {
			throw new MCTKException("A00201", "sign", e);
		}
	}

	/** Verifies the signature with the certificate stored under the alias. */
	public boolean verify(byte[] data, byte[] signData, String alias) throws MCTKException {
		X509Cert cert = pnxManager.keyEntry(alias, certPwd).getCert();
		try {
			boolean ok = pnxManager.session().verifySign(new Mechanism(SignerManager.mechanism(cert, digestAlg)),
					cert.getPublicKey(), data, signData);
			if (ok)
				pnxManager.setSigner(cert);
			return ok;
		} catch (Exception e) {
			throw new MCTKException("A00201", "verify", e);
		}
	}

	/** The signer's certificate after a successful verify. */
	public CertEntry getCertEntry() {
		return pnxManager.getCertEntry();
	}
}
