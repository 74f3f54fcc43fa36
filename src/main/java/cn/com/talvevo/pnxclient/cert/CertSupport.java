/*
 * Public entry point for certificate operations. It delegates each call to a CertManager it
 * creates itself, adding only a default gateway port and a device identifier lookup.
 */
package cn.com.talvevo.pnxclient.cert;

import android.app.Activity;

import cn.com.talvevo.pnxclient.PNXClientSupport;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.pojo.CertEntry;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import java.util.List;

public class CertSupport extends PNXClientSupport<CertManager>{
	
	public CertSupport(){
		super(new CertManager());
	}
	
	public List<CertEntry> getCertList() throws PNXClientException {
		return pnxManager.getCertList();
	}
	
	public boolean requestCert(String credential, String pwd, String gatewayIp) throws PNXClientException{
		// Uses port 443 when the caller gives none.
		return this.requestCert(credential, pwd, gatewayIp, 443);
	}
	
	public boolean requestCert(String credential, String pwd, String gatewayIp, int gatewayPort) throws PNXClientException{
		return pnxManager.genRSACert(credential, pwd, gatewayIp, gatewayPort);
	}
	
	public boolean requestSM2Cert(String credential, String pwd, String gatewayIp, int gatewayPort) throws PNXClientException{
		return pnxManager.genSM2Cert(credential, pwd, gatewayIp, gatewayPort);
	}
	
	public boolean deleteCert(String alias) throws PNXClientException {
		return pnxManager.deleteCert(alias);
	}
	
	public boolean deleteCert(String alias, String password) throws PNXClientException {
		return pnxManager.deleteCert(alias, password);
	}
	
	/**
	 * Passes an empty alias, so changeCertPwd looks for a .p12 built from "" before falling back
	 * to the key store.
	 */
	public boolean changeJHardPin(String oldPin, String newPin) throws PNXClientException {
		return pnxManager.changeCertPwd("", oldPin, newPin);
	}
	
	public boolean changeCertPassword(String alias, String oldPwd, String newPwd) throws PNXClientException {
		return pnxManager.changeCertPwd(alias, oldPwd, newPwd);
	}
	
	public String getCertFilePath(String alias, String pwd) throws PNXClientException {
		return pnxManager.getCertPfxFilePath(alias, pwd);
	}
	
	/**
	 * Returns whatever CommonUtil.getLocalMacAddress reports for the activity.
	 */
	public String getDeviceID(Activity activity){
		return CommonUtil.getLocalMacAddress(activity);
	}
	
	
}
