/*
 * Defines the key store operations the client uses wherever the keys live; in this code,
 * HardCardHandler implements them for a hardware card and SoftKeyStoreHandler for a BKS file.
 * Callers set the context, call initialize, and then list, generate requests for, read, import or
 * delete key entries. getStoreMode reports which STORE_MODE constant the implementation stands
 * for.
 */
package cn.com.talvevo.pnxclient.handler;

import android.content.Context;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;

import java.util.List;

public interface IKeyStoreHandler {
	
	public void setContext(Context context);

	public void initialize() throws Exception;

	public List<KeyEntry> getKeyEntryList() throws Exception;
	
	public P10RequestData genP10Request(String subject, String keyType, int keySize) throws Exception;
	
	public boolean delKeyEntry(String alias) throws Exception;
	
	public boolean delKeyEntry(String alias, String pwd) throws Exception;
	
	public boolean changePassword(String alias, String oldPwd,
			String newPwd) throws Exception;
	
	/**
	 * Sets the password used for later private key access; both implementations' getKeyEntry also
	 * set it themselves from their pwd argument.
	 */
	public void setPrivateKeyPassWord(String pwd);
	
	public KeyEntry getKeyEntry(String alias, String pwd) throws Exception ;
	
	public Session getSession() throws PKIException;
	
	public void saveCert(String ckid, X509Cert cert) throws Exception;
	
	public void saveKeyCert(KeyEntry keyEntry) throws Exception ;
	
	public String getStoreMode();
}
