package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;

/**
 * The certificate plug-in part of the gateway's answer to /clientAsk: the original to sign.
 */
public class CertPlugin implements Serializable {

	private static final long serialVersionUID = 1L;

	private String original;

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

}
