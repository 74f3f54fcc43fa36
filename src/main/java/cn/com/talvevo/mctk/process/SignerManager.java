/*
 * Shared helper for the PKCS#1 and PKCS#7 signers, built on BaseManager's key store handler.
 * keyEntry calls reset first and resolves the alias. It maps every failure to an MCTKException and
 * also records the failure's code through setErrorCode. session opens the store's session.
 * setSigner snapshots a verified certificate into the CertEntry returned by getCertEntry.
 */
package cn.com.talvevo.mctk.process;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.exception.MCTKException;
import cn.com.talvevo.pnxclient.BaseManager;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.pojo.CertEntry;
import cn.com.talvevo.pnxclient.util.CommonUtil;

/**
 * What the PKCS#1 and PKCS#7 signers share: the key entry by alias (the store's first when none
 * is given), the session, and the signer's certificate after a verify.
 */
public class SignerManager extends BaseManager {

	private CertEntry certEntry;

	SignerManager() {
	}

	KeyEntry keyEntry(String alias, String pwd) throws MCTKException {
		reset();
		try {
			if (alias == null)
				alias = keyStoreHandler.getKeyEntryList().get(0).getAilas();
			KeyEntry entry = queryKeyEntry(alias, pwd);
			if (entry == null)
				throw new PNXClientException("A00001");
			return entry;
		} catch (PNXClientException e) {
			setErrorCode(e.getErrorCode());
			throw new MCTKException(e.getErrorCode(), e.getErrorDesc(), e);
		} catch (Exception e) {
			// The fallback code depends on whether a hardware card is in use.
			String code = isHardCard() ? "A00701" : "A00202";
			setErrorCode(code);
			throw new MCTKException(code, "read key entry " + alias, e);
		}
	}

	Session session() throws MCTKException {
		try {
			return keyStoreHandler.getSession();
		} catch (Exception e) {
			throw new MCTKException("A00000", "open session", e);
		}
	}

	/** The signature mechanism for a certificate: SM3withSM2Encryption, or digestAlg with RSA. */
	static String mechanism(X509Cert cert, String digestAlg) throws Exception {
		// For example, an RSA certificate with digestAlg "SHA256" gives "SHA256withRSAEncryption";
		// SM2 certificates ignore digestAlg.
		return CommonUtil.isSM2Cert(cert) ? "SM3withSM2Encryption" : digestAlg + "withRSAEncryption";
	}

	void setSigner(X509Cert cert) {
		certEntry = new CertEntry();
		certEntry.setSubject(cert.getSubject());
		certEntry.setIssuer(cert.getIssuer());
		certEntry.setSerialNumber(cert.getSerialNumber());
		certEntry.setStringSerialNumber(cert.getStringSerialNumber());
		certEntry.setNotBefore(cert.getNotBefore());
		certEntry.setNotAfter(cert.getNotAfter());
		certEntry.setVersion(cert.getVersion());
		certEntry.setSignalGid(cert.getSignatureAlgName());
	}

	CertEntry getCertEntry() {
		return certEntry;
	}
}
