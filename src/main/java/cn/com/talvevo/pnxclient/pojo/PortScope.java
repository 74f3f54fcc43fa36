/*
 * Serializable bean that keeps a port range as two strings. Nothing parses them or checks their
 * order, and "80" to "80" stands for the single port 80.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;

/**
 * A TCP port range of an application, bounds inclusive.
 */
public class PortScope implements Serializable {

	private static final long serialVersionUID = 1L;

	private String startPort;

	private String endPort;

	public String getStartPort() {
		return startPort;
	}

	public void setStartPort(String startPort) {
		this.startPort = startPort;
	}

	public String getEndPort() {
		return endPort;
	}

	public void setEndPort(String endPort) {
		this.endPort = endPort;
	}

}
