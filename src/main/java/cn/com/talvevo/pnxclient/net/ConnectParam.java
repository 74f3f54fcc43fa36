package cn.com.talvevo.pnxclient.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Where and what to send: address, port, service (the request path), mode 0 plain or 1 SSL,
 * header and body parameters, and whether the connection is closed after the call.
 */
public class ConnectParam {

	private String ip;

	private int port;

	private String service;

	private int mode;

	private Map<String, String> headerParams = new HashMap<String, String>();

	private String bodyParams = "";

	private boolean abort = true;

	public ConnectParam(String ip, int port, String service, int mode) {
		this.ip = ip;
		this.port = port;
		this.service = service;
		this.mode = mode;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getService() {
		return service;
	}

	public int getMode() {
		return mode;
	}

	public Map<String, String> getHeaderParams() {
		return headerParams;
	}

	public void setHeaderParams(Map<String, String> headerParams) {
		this.headerParams = headerParams;
	}

	public String getBodyParams() {
		return bodyParams;
	}

	public void setBodyParams(String bodyParams) {
		this.bodyParams = bodyParams;
	}

	public boolean isAbort() {
		return abort;
	}

	public void setAbort(boolean abort) {
		this.abort = abort;
	}

	@Override
	public String toString() {
		return "ConnectParam [ip=" + ip + ", port=" + port + ", service=" + service + ", mode=" + mode
				+ ", headerParams=" + headerParams + ", bodyParams=" + bodyParams + ", abort=" + abort + "]";
	}
}
