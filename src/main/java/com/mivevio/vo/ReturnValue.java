/*
 * Reduces a server reply to a code and an error message. json2Obj reads them from the resultCode
 * key, while the two-argument constructor reads the code key.
 */
package com.mivevio.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnValue {
	private String code;
	private String errMsg;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	
	public ReturnValue() {
		super();
	}

	/**
	 * Never returns null: null, empty or unparseable text, or a missing key, yields code "1" with
	 * a fixed data-error message.
	 */
	public static  ReturnValue json2Obj(String obj){
		ReturnValue rs = null;
		if (obj == null || obj.length() == 0) {
			rs = new ReturnValue();
			rs.code = "1";
			rs.errMsg="返回数据出错";
			return rs;
		}
		try {
			JSONObject json = new JSONObject(obj);
			rs = new ReturnValue();
			rs.code = json.getString("resultCode");
			rs.errMsg = json.getString("errMsg");
		} catch (JSONException e) {
			e.printStackTrace();
			rs = new ReturnValue();
			rs.code = "1";
			rs.errMsg="返回数据出错";
		}
		return rs;
	}
	/**
	 * A parse failure only prints the trace and leaves the fields null, with no code "1" fallback.
	 */
	public ReturnValue(String obj,String mt) {
		try {
			JSONObject json = new JSONObject(obj);
			this.code = json.getString("code");
			this.errMsg = json.getString("errMsg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
