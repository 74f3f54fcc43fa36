/*
 * Carries one certificate's alias, subject, serial number, validity bounds and password. It is
 * built either from JSON text or from a PNXSelectCertItem plus a password, and toString writes it
 * back to JSON under the same six keys, password included.
 */
package com.mivevio.vo;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CertInfo {
	public String certAilas;
	public String certSubject;
	public String certSn;
	public String certStartTime;
	public String certEndTime;
	public String certPwd;

	/**
	 * A parse failure is printed to stdout and rethrown as a plain Exception, so no partly filled
	 * instance is returned.
	 */
	public CertInfo(String certUserData) throws Exception{
		try {
			JSONObject json = new JSONObject(certUserData);
			this.certAilas = json.getString("certAilas");
			this.certSubject = json.getString("certSubject");
			this.certSn = json.getString("certSn");
			this.certStartTime = json.getString("certStartTime");
			this.certEndTime = json.getString("certEndTime");
			this.certPwd = json.getString("certPwd");
		} catch (JSONException e) {
			System.out.println("证书信息json转换出错");
			throw new Exception();
		}
	}
	
	public CertInfo(PNXSelectCertItem userCertEntry,String pwd){
		this.certAilas = userCertEntry.getAilas();
		this.certSubject = userCertEntry.getSubject();
		// The decimal serial text is parsed as a base-10 BigInteger and rendered as upper-case
		// hex, so "255" becomes "FF"; an empty serial stays empty.
		this.certSn=userCertEntry.getSerialNum().isEmpty() ? "" : new BigInteger(userCertEntry.getSerialNum()).toString(16).toUpperCase();
		this.certStartTime = userCertEntry.getStartTime();
		this.certEndTime = userCertEntry.getEndTime();
		this.certPwd = pwd;
	}
	
	@Override
	public String toString() {
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put("certAilas", this.certAilas);
			jsonobject.put("certSubject", this.certSubject);
			jsonobject.put("certSn", this.certSn);
			jsonobject.put("certStartTime", this.certStartTime);
			jsonobject.put("certEndTime", this.certEndTime);
			jsonobject.put("certPwd", this.certPwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonobject.toString();
	}
}
