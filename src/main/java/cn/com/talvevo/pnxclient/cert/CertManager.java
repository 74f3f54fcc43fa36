/*
 * Issues, lists, deletes, re-protects, exports and imports client certificates of two key types.
 * RSA keys and certificates live in the key store reached through keyStoreHandler. SM2 keys and
 * certificates live as paired .p12 and .cer files named from the public-key alias. Both request
 * paths follow the same steps: generate a key and a PKCS#10 request, post it to the gateway, parse
 * the returned P7B chain, and keep only the certificate whose public-key SHA-1 alias equals the
 * request's. Each public entry point calls reset() first, and on failure records an error code
 * before throwing PNXClientException.
 */
package cn.com.talvevo.pnxclient.cert;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.pnxclient.BaseManager;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.net.ConnectFactory;
import cn.com.talvevo.pnxclient.net.ConnectParam;
import cn.com.talvevo.pnxclient.net.GwResponseParse;
import cn.com.talvevo.pnxclient.net.MessageAssembly;
import cn.com.talvevo.pnxclient.pojo.CertEntry;
import cn.com.talvevo.pnxclient.pojo.CertResponse;
import cn.com.talvevo.pnxclient.util.CommonUtil;
import cn.com.talvevo.pnxclient.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertManager extends BaseManager {
	CertManager() {
	}

	/**
	 * Returns true only when the gateway sent back certificates and saveRSACert ran. Returns false
	 * when the reply was empty or had no P7B; the error code is then already set by
	 * requestCertsFromCA. The password is set on the key store before the P10 is generated, so the
	 * new private key is created under it.
	 */
	protected boolean genRSACert(String credential, String pwd,
			String gatewayIp, int gatewayPort) throws PNXClientException {
		reset();
		boolean requested = false;
		String p10alias = null;
		try {
			keyStoreHandler.setPrivateKeyPassWord(pwd);
			// The key size is fixed at 1024 bits, and genP10Request keeps the private key in the
			// key store.
			P10RequestData p10req = genRSAP10(credential, 1024);
			String p10Str = p10req.getP10Request();

			// The alias is computed before the network call, so the finally block can remove the
			// new key if the request fails.
			p10alias = genP10Alias(p10Str);
			X509Cert[] certs = requestCertsFromCA(credential, p10Str,
					gatewayIp, gatewayPort);
			if (CommonUtil.isEmpty(certs)) {
			} else {
				saveRSACert(certs, p10alias, p10req.getCKID());
				requested = true;
			}
		} catch (PNXClientException e) {
			Log.e("PNXClientException", "request RSA cert error", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (SocketTimeoutException e) {
			Log.e("SocketTimeoutException", "connect server timeout", e);
			setErrorCode("A00112");
			throw new PNXClientException("A00112", e);
		} catch (Exception e) {
			Log.e("Exception", "request RSA cert error", e);
			setErrorCode("A00103");
			throw new PNXClientException("A00103", e);
		} finally {
			// drop the half-created key when no certificate was stored
			if ((!requested) && (p10alias != null)) {
				// deleteCert calls reset() and may set its own code, so the request's code is
				// saved here and restored afterwards.
				String errorCode = getErrorCode();
				deleteCert(p10alias);
				setErrorCode(errorCode);
			}
		}
		return requested;
	}

	private P10RequestData genRSAP10(String credential, int keySize)
			throws PNXClientException {

		String subject = createSubject(credential);
		try {
			return keyStoreHandler.genP10Request(subject, "RSA", keySize);
		} catch (PNXClientException e) {
			throw e;
		} catch (Exception e) {
			Log.e("Exception", "generate RSA P10 requestData error", e);
			throw new PNXClientException("A00108", e);
		}
	}

	/**
	 * Parses the PEM/Base64 request, then hashes its public key the same way getAlias does. A
	 * 20-byte SHA-1 digest becomes a 28-character Base64 string. Because both sides use this
	 * method, a returned certificate can be matched to this request by comparing strings.
	 */
	private String genP10Alias(String p10) throws PNXClientException {
		try {
			Session session = keyStoreHandler.getSession();
			PKCS10 pKCS10Parser = new PKCS10(session);
			pKCS10Parser.load((p10.getBytes()));
			JKey key = pKCS10Parser.getPubKey();

			Mechanism mech = new Mechanism("SHA1");
			byte[] dig = session.digest(mech, key.getKey());
			return new String(Base64.encode(dig));

		} catch (PKIException e) {
			Log.e("PKIException", "generate P10 pubkey digest error", e);
			throw new PNXClientException("A00109", e);
		}
	}

	/**
	 * Walks the chain and stores only the first certificate whose alias matches the request, under
	 * the CKID returned with the P10. Root and intermediate certificates are skipped, so at most
	 * one certificate is saved.
	 */
	private void saveRSACert(X509Cert[] certs, String p10alias, String ckid)
			throws PKIException, Exception {
		for (int i = 0; i < certs.length; i++) {
			if (p10alias.equals(getAlias(certs[i].getPublicKey()))) {
				keyStoreHandler.saveCert(ckid, certs[i]);
				break;
			}
		}
	}

	/**
	 * The key pair is generated in the session and never enters the key store. The private key
	 * exists only in this call until saveSM2Cert writes it into a .p12 protected by pwd. Unlike
	 * the RSA path, nothing is left to clean up when the request fails.
	 */
	protected boolean genSM2Cert(String credential, String pwd,
			String gatewayIp, int gatewayPort) throws PNXClientException {
		reset();
		try {
			Session session = keyStoreHandler.getSession();

			Mechanism genKeyM = new Mechanism("SM2");
			JKeyPair keyPair = session.generateKeyPair(genKeyM, 1024);

			String p10 = genSM2P10(credential, session, keyPair);

			String p10alias = genP10Alias(p10);
			Log.d("p10alias", p10alias);
			X509Cert[] certs = requestCertsFromCA(credential, p10, gatewayIp,
					gatewayPort);
			if (CommonUtil.isEmpty(certs))
				return false;

			saveSM2Cert(certs, p10alias, keyPair.getPrivateKey(), pwd);
			return true;
		} catch (PNXClientException e) {
			Log.e("PNXClientException", "request SM2 cert error", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (SocketTimeoutException e) {
			Log.e("SocketTimeoutException", "connect server timeout", e);
			setErrorCode("A00112");
			throw new PNXClientException("A00112", e);
		} catch (Exception e) {
			Log.e("Exception", "request SM2 cert error", e);
			setErrorCode("A00103");
			throw new PNXClientException("A00103", e);
		}

	}

	private String genSM2P10(String credential, Session session,
			JKeyPair keyPair) throws PNXClientException {
		String subject = createSubject(credential);
		try {

			JKey pubKey = keyPair.getPublicKey();
			JKey prvKey = keyPair.getPrivateKey();
			PKCS10 p10Gen = new PKCS10(session);
			// The request is signed with SM3withSM2 by the new private key, and the result comes
			// back already Base64-encoded.
			byte[] p10Request = p10Gen.generateCertificationRequestData_B64(
					"SM3withSM2Encryption", subject, pubKey, null, prvKey);
			return new String(p10Request);
		} catch (PKIException e) {
			Log.e("PKIException", "generate SM2 P10 requestData error", e);
			throw new PNXClientException("A00107", e);
		}
	}

	private void saveSM2Cert(X509Cert[] certs, String p10alias,
			JKey privateKey, String pwd) throws Exception {
		for (X509Cert cert : certs) {
			String certalias = getAlias(cert.getPublicKey());
			if (p10alias.equals(certalias)) {
				savePfxCert(privateKey, pwd, cert, certalias);
				break;
			}
		}
	}

	private void savePfxCert(JKey privateKey, String pwd, X509Cert cert,
			String certalias) throws PKIException, IOException {
		// Base64 aliases can contain '/', which is a path separator, so it is converted before the
		// alias is used as a file name. loadSM2Certs applies the same conversion when it reports
		// aliases, so those aliases name these files.
		String filename = FileUtil.convertBase64Slash(certalias);


		String p12_filePath = FileUtil.buildFilePathByChdir(filename,
				".p12");
		// The .p12 holds the private key and certificate under pwd. The .cer holds only the DER
		// certificate, which loadSM2Certs reads without needing a password.
		generatePfxFile(privateKey, cert, pwd.toCharArray(), p12_filePath);
		String cer_filePath = FileUtil.buildFilePathByChdir(filename,
				".cer");
		generateCertFile(cer_filePath, cert.getEncoded());
	}

	/**
	 * Returns null with code A00103 on an empty reply, and null with code A00105 when the P7B is
	 * empty. It throws when the gateway errorcode is not "0", using a description such as 5["bad
	 * id"] built as code[message]. Otherwise it returns every certificate in the chain.
	 */
	private X509Cert[] requestCertsFromCA(String credential, String p10,
			String gatewayIp, int gatewayPort) throws Exception {
		String req = MessageAssembly.appendCABodyRequest(credential, p10, null)
				.toString();

		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "CERTMAKEBYIDENTIFIER");
		ConnectParam param = new ConnectParam(gatewayIp,
				gatewayPort, "CERTMAKEBYIDENTIFIER", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(req);

		byte[] retxml = ConnectFactory.getConnect("httpclient").connServer(param);

		if (CommonUtil.isEmpty(retxml)) {
			setErrorCode("A00103");
			return null;
		} else {

			Log.d("RequestCertsFromCA OUTPARAM:", new String(retxml, "UTF-8"));
			CertResponse certResponse = GwResponseParse
					.parserCertResponse(retxml);

			if (!certResponse.getErrorcode().equals("0")) {
				String errorDesc = CommonUtil.buildString(
						certResponse.getErrorcode(), "[",
						certResponse.getErrormsg(), "]");
				throw new PNXClientException("A00103",
						errorDesc);
			} else {

				String p7b = certResponse.getP7b();
				if (CommonUtil.isEmpty(p7b)) {
					setErrorCode("A00105");
					return null;
				}

				P7B p7BParser = new P7B();

				X509Cert[] certs = p7BParser.parseP7b(p7b.getBytes());
				// Fewer than two certificates means the chain carries no issuer certificate. This
				// is only logged; the single certificate is still returned.
				if ((certs != null) && (certs.length < 2)) {
					Log.w("RequestCertsFromCA",
							"RA Server did not return the root certificate ");
				}
				return certs;
			}

		}

	}

	/**
	 * RSA entries from the key store come first, followed by SM2 entries read from the cache
	 * directory's .cer files. Returns null when the key store gives a null list, and in that case
	 * SM2 files are not read.
	 */
	protected List<CertEntry> getCertList() throws PNXClientException {
		List<KeyEntry> keyEntryList = getKeyEntryList();
		if (keyEntryList == null)
			return null;
		List<CertEntry> certList = new ArrayList<CertEntry>();
		for (KeyEntry keyEntry : keyEntryList) {
			certList.add(toCertEntry(keyEntry));
		}
		List<CertEntry> sm2certList = loadSM2Certs();
		certList.addAll(sm2certList);
		return certList;
	}

	private List<KeyEntry> getKeyEntryList() throws PNXClientException {
		reset();
		List<KeyEntry> keyEntries = null;
		try {
			keyEntries = keyStoreHandler.getKeyEntryList();
		} catch (IOException e) {
			setErrorCode("A00001");
			throw new PNXClientException("A00001", e);
		} catch (Exception e) {
			setErrorCode("A00002");
			throw new PNXClientException("A00002", e);
		}


		Log.d("KeyEntryList OUTPARAM", keyEntries + " ");
		return keyEntries;
	}

	private List<CertEntry> loadSM2Certs() throws PNXClientException {
		List<CertEntry> certList = new ArrayList<CertEntry>();
		File[] files = FileUtil.loadFilesByEXT(PNXConfigConstant.CACHEDIR,
				".cer");
		try {
			// Every .cer file is parsed, and only files holding SM2 certificates are listed. Any
			// parse or read failure aborts the whole listing with A00001.
			for (File file : files) {
				X509Cert x509Cert = new X509Cert(new FileInputStream(file));
				if (CommonUtil.isSM2Cert(x509Cert)) {
					CertEntry certEntry = new CertEntry();
					String ailas = getAlias(x509Cert.getPublicKey());
					ailas = FileUtil.convertBase64Slash(ailas);
					certEntry.setAilas(ailas);
					setCertEntry(certEntry, x509Cert);
					certEntry.setKeyType("SM2");
					certList.add(certEntry);
				}
			}

		} catch (Exception e) {
			setErrorCode("A00001");
			throw new PNXClientException("A00001", e);
		}
		Log.d("SM2 Certs num", certList.size() + " ");
		return certList;
	}

	private CertEntry toCertEntry(KeyEntry keyEntry) {
		CertEntry cert = new CertEntry();
		cert.setAilas(keyEntry.getAilas());
		setCertEntry(cert, keyEntry.getCert());
		cert.setKeyType("RSA");
		return cert;
	}

	private void setCertEntry(CertEntry certEntry, X509Cert cert) {
		certEntry.setIssuer(cert.getIssuer());
		certEntry.setNotAfter(cert.getNotAfter());
		certEntry.setNotBefore(cert.getNotBefore());
		certEntry.setSerialNumber(cert.getSerialNumber());
		certEntry.setSubject(cert.getSubject());
		certEntry.setVersion(cert.getVersion());
		certEntry.setSignalGid(cert.getSignatureAlgName());
		certEntry.setStringSerialNumber(cert.getStringSerialNumber());
	}

	private String getAlias(JKey key) throws Exception {

		Session session = keyStoreHandler.getSession();
		Mechanism mech = new Mechanism("SHA1");
		byte[] dig = session.digest(mech, key.getKey());
		return new String(Base64.encode(dig));

	}

	private String createSubject(String credential) throws PNXClientException {
		if (CommonUtil.isEmpty(credential)) {
			throw new PNXClientException("A00102");
		}
		Log.d("cert Credential", credential);
		return CommonUtil.buildString("CN=", credential, ",C=CN");
	}

	/**
	 * The SM2 files are tried first. The key store is consulted only when no .p12 exists for the
	 * alias, so an alias never deletes from both places.
	 */
	protected boolean deleteCert(String alias) throws PNXClientException {
		reset();
		try {
			boolean resultFlag;
			if (deleteSM2Cert(alias)) {
				resultFlag = true;
			} else {
				resultFlag = keyStoreHandler.delKeyEntry(alias);
			}
			return resultFlag;
		} catch (PNXClientException e) {
			Log.e("deleteCert exception", e.toString(), e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			Log.e("deleteCert exception", e.toString(), e);
			setErrorCode("A00301");
			throw new PNXClientException("A00301", e);
		}

	}

	/**
	 * Returns true when the .p12 existed. The .cer is then deleted too, without checking whether
	 * it exists. Returns false otherwise and touches nothing.
	 */
	private boolean deleteSM2Cert(String alias) {
		boolean deleteFlag = true;
		String p12filePath = FileUtil.buildFilePathByChdir(alias,
				".p12");

		if (FileUtil.isFileExist(p12filePath)) {
			FileUtil.deleteFile(p12filePath);
			String cerfilePath = FileUtil.buildFilePathByChdir(alias,
					".cer");
			FileUtil.deleteFile(cerfilePath);
		} else {
			deleteFlag = false;
		}
		return deleteFlag;
	}

	protected boolean deleteCert(String alias, String password)
			throws PNXClientException {
		reset();
		try {
			boolean resultFlag;
			if (deleteSM2Cert(alias, password)) {
				resultFlag = true;
			} else {
				resultFlag = keyStoreHandler.delKeyEntry(alias, password);
			}
			return resultFlag;
		} catch (PNXClientException e) {
			Log.e("deleteCert exception", e.toString(), e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			Log.e("deleteCert exception", e.toString(), e);
			setErrorCode("A00301");
			throw new PNXClientException("A00301", e);
		}
	}

	private boolean deleteSM2Cert(String alias, String pwd)
			throws PNXClientException {
		boolean deleteFlag = true;
		String p12filePath = FileUtil.buildFilePathByChdir(alias,
				".p12");
		if (FileUtil.isFileExist(p12filePath)) {

			// loading with the password verifies it before deleting
			KeyEntry keyEntry = loadSM2KeyEntry(pwd, p12filePath);

			if (keyEntry == null) {
				throw new PNXClientException("A00202");
			}

			// The password was checked above, so the unchecked delete is reused to remove both
			// files.
			deleteFlag = deleteSM2Cert(alias);
		} else {
			deleteFlag = false;
		}
		return deleteFlag;
	}

	/**
	 * Alias "X" with an existing X.p12 is loaded with oldPwd and rewritten in place under newPwd.
	 * Without such a file, the key store changes the password. A wrong old password surfaces as a
	 * thrown exception rather than a false return.
	 */
	protected boolean changeCertPwd(String alias, String oldPwd, String newPwd)
			throws PNXClientException {
		reset();
		try {
			String p12filePath = FileUtil.buildFilePathByChdir(alias,
					".p12");
			boolean flag;
			if (FileUtil.isFileExist(p12filePath)) {

				KeyEntry keyEntry = loadSM2KeyEntry(oldPwd, p12filePath);
				flag = updatePfxPwd(keyEntry, p12filePath, newPwd);
			} else {
				flag = keyStoreHandler.changePassword(alias, oldPwd, newPwd);
			}
			return flag;
		} catch (PNXClientException e) {
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (PKIException e) {
			setErrorCode("A00401");
			Log.e(CommonUtil.buildString("changeCertPwd exception[",
					"A00401", "]"), e.toString(), e);
			throw new PNXClientException("A00401", e);
		} catch (Exception e) {
			setErrorCode("A00402");
			Log.e(CommonUtil.buildString("changeCertPwd exception[",
					"A00402", "]"), e.toString(), e);
			throw new PNXClientException("A00402", e);
		}

	}

	private KeyEntry loadSM2KeyEntry(String pwd, String p12filePath)
			throws PNXClientException {
		InputStream input;
		try {
			input = new FileInputStream(p12filePath);
			// FileUtil.loadP12File takes over the stream here; this method does not close it.
			return FileUtil.loadP12File(input, pwd.toCharArray());
		} catch (PNXClientException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw new PNXClientException("A00002", e);
		}
	}


	/**
	 * Overwrites the original file at the same path, so the old-password copy is gone after this
	 * call.
	 */
	private boolean updatePfxPwd(KeyEntry keyEntry, String filePath,
			String newPwd) throws PKIException {
		generatePfxFile(keyEntry.getKey(), keyEntry.getCert(),
				newPwd.toCharArray(), filePath);
		return true;
	}

	/**
	 * The file is named from the certificate's CN and serial. Subject CN=user01,C=CN with serial
	 * 1A2B gives user01_1A2B.pfx. An existing file is returned as is and is not rewritten with
	 * pwd.
	 */
	protected String getCertPfxFilePath(String alias, String pwd)
			throws PNXClientException {
		reset();
		try {
			KeyEntry keyEntry = keyStoreHandler.getKeyEntry(alias, pwd);
			X509Cert cert = keyEntry.getCert();
			String filePath = getPfxCertFilePath(cert);
			if (!FileUtil.isFileExist(filePath)) {
				generatePfxFile(keyEntry.getKey(), cert, pwd.toCharArray(),
						filePath);
			}
			return filePath;
		} catch (PNXClientException e) {
			Log.e("Read keyStorage fail", "May be a wrong password");
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("A00106");
			Log.e(CommonUtil.buildString("create pfx cert file exception[",
					"A00106", "]"), e.toString(), e);
			throw new PNXClientException("A00106", e);
		}

	}

	private String getPfxCertFilePath(X509Cert cert) {
		return getCertFilePath(cert, ".pfx");
	}

	private String getCertFilePath(X509Cert cert, String fileEXT) {
		String pfxFilePath;
		StringBuffer filename = new StringBuffer();
		String cn1 = CommonUtil.extractCN(cert.getSubject());
		filename.append(cn1).append("_").append(cert.getStringSerialNumber());
		pfxFilePath = FileUtil.buildFilePathByChdir(filename.toString(), fileEXT);
		return pfxFilePath;
	}

	/**
	 * Writes the entry found by queryKeyEntry to the caller's path, protected by the same password
	 * used to read it.
	 */
	protected boolean exportP12File(String alias, String filePath, String pwd)
			throws PNXClientException {
		reset();
		try {
			KeyEntry keyEntry = queryKeyEntry(alias, pwd);
			generatePfxFile(keyEntry.getKey(), keyEntry.getCert(),
					pwd.toCharArray(), filePath);
			return true;
		} catch (PNXClientException e) {
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("A00106");
			Log.e(CommonUtil.buildString("create pfx cert file exception[",
					"A00106", "]"), e.toString(), e);
			throw new PNXClientException("A00106", e);
		}
	}

	/**
	 * Only a missing file is reported here as A00111. Every other failure comes from the stream
	 * overload.
	 */
	protected void importP12(String filePath, String pfxPassword, String newPwd)
			throws PNXClientException {
		InputStream input;

		try {
			input = new FileInputStream(filePath);
			importP12(input, pfxPassword, newPwd);
		} catch (FileNotFoundException e) {
			setErrorCode("A00111");
			Log.e(CommonUtil.buildString("import P12 exception[",
					"A00111", "]"), e.toString(), e);
			throw new PNXClientException("A00111", e);
		}

	}

	/**
	 * The container is opened with pfxPassword and stored again under newPwd. Example: an SM2
	 * certificate becomes .p12 and .cer files named after its public-key alias. An RSA certificate
	 * goes into the key store.
	 */
	protected void importP12(InputStream input, String pfxPassword,
			String newPwd) throws PNXClientException {
		try {
			KeyEntry keyEntry = FileUtil.loadP12File(input,
					pfxPassword.toCharArray());
			X509Cert cert = keyEntry.getCert();

			// SM2 certs are kept as files, RSA certs go into the key store
			if (CommonUtil.isSM2Cert(cert)) {
				String alias = getAlias(cert.getPublicKey());
				savePfxCert(keyEntry.getKey(), newPwd, cert, alias);
			} else {
				keyStoreHandler.setPrivateKeyPassWord(newPwd);
				keyStoreHandler.saveKeyCert(keyEntry);
			}

		} catch (PNXClientException e) {
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("A00111");
			Log.e(CommonUtil.buildString("import P12 exception[",
					"A00111", "]"), e.toString(), e);
			throw new PNXClientException("A00111", e);
		}
	}

	private void generatePfxFile(JKey jprvKey, X509Cert cert, char[] _password,
			String fileName) throws PKIException {
		PKCS12 pkcs12 = new PKCS12();
		pkcs12.generatePfxFile(jprvKey, cert, _password, fileName);
	}

	private void generateCertFile(String filePath, byte[] data)
			throws IOException {
		// Creates or overwrites the file with the given bytes.
		FileOutputStream fos = new FileOutputStream(filePath);
		fos.write(data);
		fos.close();
	}

}
