/*
 * Serializable bean for one address range. Start and end are plain strings with no parsing and no
 * check that start comes before end, and isdomain is a string flag rather than a boolean.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;

/**
 * An address range of an application; isdomain "0" for IP addresses.
 */
public class IpAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private String startAddre;

	private String endAddre;

	private String isdomain;

	public String getStartAddre() {
		return startAddre;
	}

	public void setStartAddre(String startAddre) {
		this.startAddre = startAddre;
	}

	public String getEndAddre() {
		return endAddre;
	}

	public void setEndAddre(String endAddre) {
		this.endAddre = endAddre;
	}

	public String getIsdomain() {
		return isdomain;
	}

	public void setIsdomain(String isdomain) {
		this.isdomain = isdomain;
	}

}
