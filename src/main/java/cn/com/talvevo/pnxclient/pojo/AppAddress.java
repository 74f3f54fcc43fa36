/*
 * Serializable holder that pairs a list of IP address ranges with a list of TCP port ranges. Both
 * lists start empty, so the getters return null only after a setter was given null.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The IP ranges and TCP port ranges an application answers on.
 */
public class AppAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<IpAddress> ipList = new ArrayList<IpAddress>();

	private List<PortScope> tcpPorts = new ArrayList<PortScope>();

	public List<IpAddress> getIpList() {
		return ipList;
	}

	/**
	 * Stores the caller's list reference rather than copying its entries, so later changes to that
	 * list show up here. The same holds for setTcpPorts.
	 */
	public void setIpList(List<IpAddress> ipList) {
		this.ipList = ipList;
	}

	public List<PortScope> getTcpPorts() {
		return tcpPorts;
	}

	public void setTcpPorts(List<PortScope> tcpPorts) {
		this.tcpPorts = tcpPorts;
	}

}
