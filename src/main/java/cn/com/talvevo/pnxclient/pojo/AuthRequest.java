/*
 * Carries one authentication request as eleven String properties, each null until its setter is
 * called. The getter and setter pairs pass values through unchanged and check nothing. The class
 * is Serializable, and toString joins every field into one labelled line.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;

/**
 * 认证接口实体类
 * 
 */
public class AuthRequest implements Serializable{
	/**
	 * Kept fixed so that serialized forms stay readable across builds of this class; changing it
	 * makes Java reject streams written with the old value by throwing InvalidClassException.
	 */
	private static final long serialVersionUID = 5395299417556886228L;
	private String authmode = null;
	private String CERTB64 = null;
	private String ORIGINAL = null;
	private String ALGID = null;
	private String SIGNALGID = null;
	private String SINGDATA = null;
	private String USERNAME = null;
	private String PASSWORD = null;
	private String hardwarefinger = null;
	private String hardwareext = null;
	private String clientip = null;
	
	
	public String getAuthmode() {
		return authmode;
	}
	public void setAuthmode(String authmode) {
		this.authmode = authmode;
	}
	public String getCERTB64() {
		return CERTB64;
	}
	/**
	 * The parameter differs from the field only in letter case, so the assignment needs no this
	 * prefix; the other upper-case setters follow the same pattern.
	 */
	public void setCERTB64(String cERTB64) {
		CERTB64 = cERTB64;
	}
	public String getORIGINAL() {
		return ORIGINAL;
	}
	public void setORIGINAL(String oRIGINAL) {
		ORIGINAL = oRIGINAL;
	}
	public String getALGID() {
		return ALGID;
	}
	public void setALGID(String aLGID) {
		ALGID = aLGID;
	}
	public String getSIGNALGID() {
		return SIGNALGID;
	}
	public void setSIGNALGID(String sIGNALGID) {
		SIGNALGID = sIGNALGID;
	}
	public String getSINGDATA() {
		return SINGDATA;
	}
	public void setSINGDATA(String sINGDATA) {
		SINGDATA = sINGDATA;
	}
	public String getUSERNAME() {
		return USERNAME;
	}
	public void setUSERNAME(String uSERNAME) {
		USERNAME = uSERNAME;
	}
	public String getPASSWORD() {
		return PASSWORD;
	}
	public void setPASSWORD(String pASSWORD) {
		PASSWORD = pASSWORD;
	}
	
	
	
	
	public String getHardwarefinger() {
		return hardwarefinger;
	}
	public void setHardwarefinger(String hardwarefinger) {
		this.hardwarefinger = hardwarefinger;
	}
	public String getHardwareext() {
		return hardwareext;
	}
	public void setHardwareext(String hardwareext) {
		this.hardwareext = hardwareext;
	}
	
	
	public String getClientip() {
		return clientip;
	}
	public void setClientip(String clientip) {
		this.clientip = clientip;
	}
	@Override
	public String toString() {
		// Every field is written out as it was set, PASSWORD included, and a field that was never
		// set appears as the text null.
		return "AuthRequest [ALGID=" + ALGID + ", CERTB64=" + CERTB64
				+ ", ORIGINAL=" + ORIGINAL + ", PASSWORD=" + PASSWORD
				+ ", SIGNALGID=" + SIGNALGID + ", SINGDATA=" + SINGDATA
				+ ", USERNAME=" + USERNAME + ", authmode=" + authmode
				+ ", clientip=" + clientip + ", hardwareext=" + hardwareext
				+ ", hardwarefinger=" + hardwarefinger + "]";
	}
	
	
	
	
}
