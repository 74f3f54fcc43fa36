/*
 * Holds one certificate service result (flag, fee flag, error message, authorization code,
 * certificate chain and account certificate status). It can be filled by setters, by passing all
 * six values at once, or by parsing a JSON object string.
 */
package com.mivevio.wg.certutil;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultValue {
	private String flag;//标识
	private String feeflag;//是否收费标识
	private String errorMsg;//错误信息
	private String authcode;//授权码
	private String p7b;//证书链
	private String certStatus;//账号证书状态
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
	public ResultValue() {}
	/**
	 * Values are assigned position by position, so callers must pass them in the order flag,
	 * feeflag, errorMsg, authcode, p7b, certStatus.
	 */
	public ResultValue(String flag,String feeflag,String errorMsg,String authcode,String p7b,String certStatus){
		this.flag = flag;
		this.feeflag = feeflag;
		this.errorMsg = errorMsg;
		this.authcode = authcode;
		this.p7b = p7b;
		this.certStatus = certStatus;
	}
	/**
	 * Each key is read in turn. A malformed string leaves every field null. A missing key throws
	 * JSONException, which is only printed, so fields read before it keep their values and the
	 * rest stay null.
	 */
	public ResultValue(String jsonResult) {
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			this.flag = jsonObject.getString("flag");
			this.feeflag = jsonObject.getString("feeflag");
			this.errorMsg = jsonObject.getString("errorMsg");
			this.authcode = jsonObject.getString("authcode");
			this.p7b = jsonObject.getString("p7b");
			this.certStatus = jsonObject.getString("certStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
