/*
 * Holds a certificate serial number and subject alongside a device code and device type. It
 * converts them to and from a flat JSON object that uses the same four keys in both directions.
 */
package com.mivevio.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class CertDevice {
	public String deviceCode;
	public String deviceType;
	public String certSn;
	public String certSubject;
	public CertDevice() {
		super();
	}
	public CertDevice(String certSubject, String certSn,
			String deviceCode, String deviceType) {
		super();
		this.certSn = certSn;
		this.certSubject = certSubject;
		this.deviceCode = deviceCode;
		this.deviceType = deviceType;
	}
	
	/**
	 * A missing key or malformed text throws JSONException, which is printed; the object is still
	 * built, with any fields not yet read left null.
	 */
	public CertDevice(String data){
		try {
			JSONObject json = new JSONObject(data);
			this.deviceCode = json.getString("deviceCode");
			this.deviceType = json.getString("deviceType");
			this.certSn = json.getString("certSn");
			this.certSubject = json.getString("certSubject");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public String toString() {
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put("certSn", this.certSn);
			jsonobject.put("certSubject", this.certSubject);
			jsonobject.put("deviceType", this.deviceType);
			jsonobject.put("deviceCode", this.deviceCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonobject.toString();
	}
	
}
