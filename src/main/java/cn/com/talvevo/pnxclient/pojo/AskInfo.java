/*
 * Logic-free serializable bean. The error code and message stay as raw strings, and certplugin
 * holds the nested CertPlugin part, which is null until it is set.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;

/**
 * The gateway's answer to /clientAsk.
 */
public class AskInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorcode;

	private String errormsg;

	private CertPlugin certplugin;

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

	public CertPlugin getCertplugin() {
		return certplugin;
	}

	public void setCertplugin(CertPlugin certplugin) {
		this.certplugin = certplugin;
	}

}
