/*
 * Holds seven String fields of a response: an error code and message plus p7b, doubleP7b,
 * doubleEncryptedSessionKey, sessionKeyAlg and doubleEncryptedPrivateKey, each null until set. The
 * getters and setters pass values through unchanged, and toString lists all seven fields.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;

public class CertResponse implements Serializable{
	/**
	 * Fixed serialization version; changing it makes CertResponse objects serialized earlier fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -7303267745998262114L;
	private String errorcode = null;
	private String errormsg = null;
	private String p7b =null;
	private String doubleP7b =null;
	private String doubleEncryptedSessionKey =null;
	private String sessionKeyAlg =null;
	private String doubleEncryptedPrivateKey =null;
	public String getErrorcode() {
		return errorcode;
	}
	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}
	public String getErrormsg() {
		return errormsg;
	}
	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}
	public String getP7b() {
		return p7b;
	}
	public void setP7b(String p7b) {
		this.p7b = p7b;
	}
	public String getDoubleP7b() {
		return doubleP7b;
	}
	public void setDoubleP7b(String doubleP7b) {
		this.doubleP7b = doubleP7b;
	}
	public String getDoubleEncryptedSessionKey() {
		return doubleEncryptedSessionKey;
	}
	public void setDoubleEncryptedSessionKey(String doubleEncryptedSessionKey) {
		this.doubleEncryptedSessionKey = doubleEncryptedSessionKey;
	}
	public String getSessionKeyAlg() {
		return sessionKeyAlg;
	}
	public void setSessionKeyAlg(String sessionKeyAlg) {
		this.sessionKeyAlg = sessionKeyAlg;
	}
	public String getDoubleEncryptedPrivateKey() {
		return doubleEncryptedPrivateKey;
	}
	public void setDoubleEncryptedPrivateKey(String doubleEncryptedPrivateKey) {
		this.doubleEncryptedPrivateKey = doubleEncryptedPrivateKey;
	}
	@Override
	public String toString() {
		// All seven fields appear in declaration order, and an unset one prints as null, so the
		// line always has the same shape.
		return "CertResponse [errorcode=" + errorcode + ", errormsg="
				+ errormsg + ", p7b=" + p7b + ", doubleP7b=" + doubleP7b
				+ ", doubleEncryptedSessionKey=" + doubleEncryptedSessionKey
				+ ", sessionKeyAlg=" + sessionKeyAlg
				+ ", doubleEncryptedPrivateKey=" + doubleEncryptedPrivateKey
				+ "]";
	}
	
	
	
}
