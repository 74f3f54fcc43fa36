/*
 * Runs the key store operations on a BKS file at PNXConfigConstant.KEYSTOREFILEPATH through
 * KeyStoreManager. The file is opened with a fixed store password, and private keys use the
 * password set through setPrivateKeyPassWord. initialize must run before any other method, since
 * each one uses the manager it creates. Reads combine the certificate and private key for one
 * alias into a KeyEntry. A password change reads the entry with the old password, deletes it and
 * saves it again under the new one.
 */
package cn.com.talvevo.pnxclient.handler;

import android.content.Context;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.util.CommonUtil;
import cn.com.talvevo.pnxclient.util.FileUtil;

import java.util.List;

public class SoftKeyStoreHandler implements IKeyStoreHandler {
	
	/**
	 * Opens the keystore file itself and is separate from the per-key password given to
	 * setPrivateKeyPassWord.
	 */
	private static final String KEYSTOREPASSWORD = "jitbks";
	
	private Context context;
	
	private KeyStoreManager ksm;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void initialize() throws Exception {
		ksm = new KeyStoreManager();
        ksm.setStoreType(PNXConfigConstant.DEFAULT_STORETYPE);
        ksm.UserPrivateKeyPassWord();
	}

	@Override
	public List<KeyEntry> getKeyEntryList() throws Exception  {
		// Returns null, not an empty list, when the keystore file does not exist yet;
		// genP10Request relies on this to choose the first-time path.
		if (!FileUtil.isFileExist(PNXConfigConstant.KEYSTOREFILEPATH())) {
			return null;
		}
		List<KeyEntry> keyEntryList = ksm.getKeyEntryList(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD);
		return keyEntryList;
	}

	@Override
	public P10RequestData genP10Request(String subject, String keyType,
			int keySize) throws Exception {
		P10RequestData p = new P10RequestData();
		String p10 ;
		// A missing file selects the plain request generator and an existing one the update
		// variant; both receive the same path and store password.
		if(getKeyEntryList() == null){
			p10 = ksm.genP10RequestWithSoftLib(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, subject, keyType, keySize);
		}else{
			p10 = ksm.genP10Request4UpdateWithSoftLib(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, subject, keyType, keySize);
		}
		p.setP10Request(p10);
		return p;
	}

	@Override
	public boolean delKeyEntry(String alias) throws Exception {
		return ksm.delAlias(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, alias);
	}
	
	@Override
	public boolean delKeyEntry(String alias, String pwd) throws Exception {
		// If reading the entry fails, getKeyEntry throws A00202 and nothing is deleted; its
		// returned value is not needed.
		getKeyEntry(alias, pwd);
		return this.delKeyEntry(alias);
	}

	@Override
	public boolean changePassword(String alias, String oldPwd, String newPwd)
			throws Exception {
		// A null or empty alias is rejected before anything is read or deleted.
		if(CommonUtil.isEmpty(alias)){
			throw new NullPointerException("cert alias con't be null.");
		}
		KeyEntry keyEntry = getKeyEntry(alias, oldPwd);
		// Order matters: the entry is read with the old password before the delete, and the new
		// password is set before saving so that the re-added key is stored under it.
		this.delKeyEntry(alias);
		this.setPrivateKeyPassWord(newPwd);
		this.saveKeyCert(keyEntry);
		// Returns true whenever all the steps complete without an exception.
		return true;
	}

	@Override
	public void setPrivateKeyPassWord(String pwd) {
		ksm.setPrivateKeyPassWord(pwd);
	}

	@Override
	public KeyEntry getKeyEntry(String alias, String pwd) throws PNXClientException {
		try {
			// Sets the key password on the manager before reading so that getJKey uses it; any
			// exception from either read becomes A00202 with its cause attached.
			ksm.setPrivateKeyPassWord(pwd);
			X509Cert cert = ksm.getCertEntry(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, alias);
			JKey prikey = ksm.getJKey(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, alias);
			KeyEntry keyEntry = new KeyEntry();
			keyEntry.setAilas(alias);
			keyEntry.setCert(cert);
			keyEntry.setKey(prikey);
			return keyEntry;
		} catch (Exception e) {
			Log.e("Read keyStorage fail", "May be a wrong password");
			throw new PNXClientException("A00202", e);
		}
	}

	@Override
	public Session getSession() throws PKIException {
		JCrypto jcrypto = JCrypto.getInstance();
		// Initialises the software provider on every call before opening a session on it.
		jcrypto.initialize("JSOFT_LIB", null);
		return jcrypto.openSession("JSOFT_LIB");
	}

	@Override
	public void saveCert(String ckid, X509Cert cert) throws Exception {
		// ckid is not used; the certificate is written through the keystore file path with the
		// store password.
		ksm.setKeyCertWithSoftLib(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, cert);
	}

	@Override
	public void saveKeyCert(KeyEntry keyEntry) throws Exception {
		// Stores the key with a one-element chain that holds only the entry's own certificate.
		ksm.addKeyCertWithPfx(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD,
				keyEntry.getKey(), new X509Cert[] { keyEntry.getCert() });
	}

	@Override
	public String getStoreMode() {
		return PNXConfigConstant.STORE_MODE_STORAGE;
	}
	

}
