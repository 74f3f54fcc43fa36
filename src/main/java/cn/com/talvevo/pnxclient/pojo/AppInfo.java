/*
 * Serializable bean for one granted application. Every field except appAddress is a plain string,
 * and nothing validates them. getAttributeMap is the only logic: it parses attributes again on
 * each call, so the map it returns is a separate object, and editing it never changes the stored
 * text.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An application the gateway grants: alias, access type ("1" by address), transport mode, protocol type, server address and port, its attributes as "key=value" lines and its address ranges.
 */
public class AppInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String alias;

	private String access_type;

	private String trans_mode;

	private String protocol_type;

	private String appServerAddress;

	private String appServerPort;

	private String attributes;

	private AppAddress appAddress;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAccess_type() {
		return access_type;
	}

	public void setAccess_type(String access_type) {
		this.access_type = access_type;
	}

	public String getTrans_mode() {
		return trans_mode;
	}

	public void setTrans_mode(String trans_mode) {
		this.trans_mode = trans_mode;
	}

	public String getProtocol_type() {
		return protocol_type;
	}

	public void setProtocol_type(String protocol_type) {
		this.protocol_type = protocol_type;
	}

	public String getAppServerAddress() {
		return appServerAddress;
	}

	public void setAppServerAddress(String appServerAddress) {
		this.appServerAddress = appServerAddress;
	}

	public String getAppServerPort() {
		return appServerPort;
	}

	public void setAppServerPort(String appServerPort) {
		this.appServerPort = appServerPort;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public AppAddress getAppAddress() {
		return appAddress;
	}

	public void setAppAddress(AppAddress appAddress) {
		this.appAddress = appAddress;
	}

	/**
	 * The attributes as a map, from their "key=value" lines.
	 */
	public Map<String, String> getAttributeMap() {
		Map<String, String> map = new HashMap<String, String>();
		// A null attributes string gives an empty map, not null.
		if (attributes != null) {
			for (String line : attributes.split("\n")) {
				// Only the first '=' splits the line, so "k=a=b" maps k to "a=b". Trimming both
				// sides also drops the '\r' left by "\r\n" line ends.
				int i = line.indexOf('=');
				// i > 0 skips lines with no '=' (i is -1) and lines that start with '=' (empty
				// key). A key repeated on later lines keeps the value of its last line, since put
				// overwrites.
				if (i > 0)
					map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
		return map;
	}
}
