/*
 * Groups the gateway address and proxy port (both strings), a token, and the AppInfo of the
 * application reached through the proxy. appInfo is stored by reference, so its address ranges and
 * attributes stay shared with the caller's object.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;

/**
 * What a local proxy to a gateway application needs.
 */
public class ProxyServerRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String gwAddress;

	private String gwProxyPort;

	private String token;

	private AppInfo appInfo;

	public String getGwAddress() {
		return gwAddress;
	}

	public void setGwAddress(String gwAddress) {
		this.gwAddress = gwAddress;
	}

	public String getGwProxyPort() {
		return gwProxyPort;
	}

	public void setGwProxyPort(String gwProxyPort) {
		this.gwProxyPort = gwProxyPort;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

}
