/*
 * Holds one CA server reply: a success flag, fee flag, error message, authorization code, P7B
 * certificate data and certificate status. It is filled through setters, the six-argument
 * constructor, or by parsing JSON text.
 */
package com.mivevio.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultValue {
	private String flag;
	private String feeflag;
	private String errorMsg;
	private String authcode;
	private String p7b;
	private String certStatus;

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
	}

	public String getAuthcode() {
		return authcode;
	}

	public void setAuthcode(String authcode) {
		this.authcode = authcode;
	}

	public String getFeeflag() {
		return feeflag;
	}

	public void setFeeflag(String feeflag) {
		this.feeflag = feeflag;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getP7b() {
		return p7b;
	}

	public void setP7b(String p7b) {
		this.p7b = p7b;
	}
	
	

	public ResultValue() {
		super();
	}

	public ResultValue(String flag, String feeflag, String errorMsg,
			String authcode, String p7b, String certStatus) {
		super();
		this.flag = flag;
		this.feeflag = feeflag;
		this.errorMsg = errorMsg;
		this.authcode = authcode;
		this.p7b = p7b;
		this.certStatus = certStatus;
	}

	/**
	 * Keys are read in order with getString. The first missing key or malformed text throws, the
	 * trace is printed, and that field and every later one stay null. Because certStatus is read
	 * last, a reply lacking any of the other five keys leaves it null, which refreshCert treats as
	 * not revoked.
	 */
	public ResultValue(String obj) {
		try {
			JSONObject json = new JSONObject(obj);
			this.flag = json.getString("flag");
			this.feeflag = json.getString("feeflag");
			this.errorMsg = json.getString("errorMsg");
			this.authcode = json.getString("authcode");
			this.p7b = json.getString("p7b");
			this.certStatus = json.getString("certStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
