/*
 * Runs the key store operations on a hardware card through HardCardManager, backed by the SDTknP11
 * native library that is loaded when the class initialises. initialize must run first, because
 * every card operation goes through the manager it creates. The PIN given to setPrivateKeyPassWord
 * is held in PKIConstant. The certificate list is cached in a static field: getKeyEntryList fills
 * it and getKeyEntry reuses it. PIN faults surface as PNXClientException A00701, and a too-short
 * new PIN surfaces as A00702.
 */
package cn.com.talvevo.pnxclient.handler;

import android.content.Context;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.log.Log;

import java.util.List;
import java.util.UUID;

public class HardCardHandler implements IKeyStoreHandler {
	
	static {
		// Runs once when the class loads; if the library cannot be found, class initialisation
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("SDTknP11");
	}
	
	/**
	 * Static, so the cached list is shared by every instance and survives re-initialisation;
	 * getKeyEntry searches it whenever it is non-null.
	 */
	private static List<KeyEntry> keyEntryList = null;
	
	private Context context;
	
	private HardCardManager hardCardManager;
	/**
	 * Passed to HardCardManager as its argument; nothing here assigns it, so the manager is always
	 * built with null.
	 */
	private String cfg = null;
	
	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void initialize() throws Exception {
		try {
			// Releases any earlier manager before a new one is created, so repeated initialize
			// calls finalize the previous one first.
			finalizes();
			hardCardManager = new HardCardManager(cfg);
		} catch (PKIException e) {
			finalizes();
			// Any PKIException raised while opening the card is reported as PIN error A00701,
			// after whatever was created has been released.
			throw new PNXClientException("A00701",e);
		}
	}
	
	/**
	 * Exceptions from Finalize are logged and swallowed, and the field is cleared only when
	 * Finalize returns normally.
	 */
	private void finalizes() {
		try {
			if (hardCardManager != null) {
				hardCardManager.Finalize();
				hardCardManager = null;
			}
		} catch (Exception e) {
			Log.e("finalizes","Finalize hard card exception.", e);
		}
	}

	@Override
	public List<KeyEntry> getKeyEntryList() throws Exception {
		// Replaces the shared cache with a fresh read from the card on every call.
		keyEntryList = hardCardManager.getCerts();
		return keyEntryList;
	}

	@Override
	public P10RequestData genP10Request(String subject, String keyType,
			int keySize) throws Exception {
		try {
			return hardCardManager.genP10Request(subject, keyType, keySize);
		} catch (PKIException e) {
			// Only card error code 8111 is mapped to the PIN message; every other PKIException
			// propagates unchanged.
			if(e.getErrCode().equals("8111")){
				throw new PNXClientException("A00701", e);
			}else{
				throw e;
			}
		}
	}

	@Override
	public boolean delKeyEntry(String alias) throws Exception {
		boolean resultFlag ; 
		// The result of removing the certificate is only logged; the return value reflects the key
		// pair deletion alone.
		if (hardCardManager.DestroyCert(alias)){
			Log.d("delKeyEntry","del cert ok");
		}else {
			Log.d("delKeyEntry","del cert error");
		}
		resultFlag = hardCardManager.DestroyKeyPair(alias);
		if (resultFlag){
			Log.d("delKeyEntry","del key ok");
		}else{
			Log.d("delKeyEntry","del key error");
		}
		return resultFlag;
	}

	@Override
	public boolean delKeyEntry(String alias, String pwd) throws Exception {
		// Returns false when no cached entry has the alias; the password reaches the card only
		// through the setPrivateKeyPassWord call inside getKeyEntry.
		KeyEntry ke = getKeyEntry(alias, pwd);
		if(ke == null){
			return false;
		}else{
			return delKeyEntry(alias);
		}
	}

	@Override
	public boolean changePassword(String alias, String oldPwd, String newPwd)
			throws Exception {
		// A null new PIN or one shorter than 4 characters, such as "123", is rejected with A00702
		// before the card is touched; the alias is not used.
		if(newPwd == null || newPwd.length() <4){
			throw new PNXClientException("A00702");
		}else{
			return hardCardManager.ChangePin(oldPwd, newPwd);
		}
		
	}

	@Override
	public void setPrivateKeyPassWord(String pwd) {
		PKIConstant.setJHardPassword(pwd);
	}
	
	@Override
	public KeyEntry getKeyEntry(String alias, String pwd) throws Exception {
		this.setPrivateKeyPassWord(pwd);
		List<KeyEntry> _keyEntryList;
		// Reads the card only when nothing is cached; otherwise the list from the last
		// getKeyEntryList call is searched, and null is returned when no alias matches.
		if(keyEntryList == null){
			_keyEntryList = this.getKeyEntryList();
		}else{
			_keyEntryList = keyEntryList;
		}
		KeyEntry keyEntry = null;
		for (KeyEntry entry : _keyEntryList) {
			if (entry.getAilas().equals(alias)) {
				keyEntry = entry;
				break;
			}
		}
		return keyEntry;
	}

	@Override
	public Session getSession() throws PKIException {
		// Opens a session on the hardware provider without initialising JCrypto here, unlike the
		// software handler.
		return JCrypto.getInstance().openSession("JHARD_ANDROID");
	}

	@Override
	public void saveCert(String ckid, X509Cert cert) throws Exception {
		hardCardManager.ImportCert(ckid, cert);
	}

	@Override
	public void saveKeyCert(KeyEntry keyEntry) throws Exception {
		// Each import gets a fresh random UUID as its ckid.
		String ckid = UUID.randomUUID().toString();
		X509Cert cert = keyEntry.getCert();
		hardCardManager.ImportCertKey(ckid, cert.getSubject(), cert.getPublicKey(), keyEntry.getKey());
	}

	@Override
	public String getStoreMode() {
		return PNXConfigConstant.STORE_MODE_SDKEY;
	}

}
