/*
 * Holds the outcome of an authentication call: error code and message, token, username,
 * serialnumber, certtype, authmode, several option strings, a proxy port and an array of AppInfo
 * entries. Each field starts null and changes only through its setter; nothing here parses or
 * checks values. toString builds a one-line labelled summary.
 */
package cn.com.talvevo.pnxclient.pojo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 认证接口返回结果
 * 
 */
public class AuthResult implements Serializable {
	/**
	 * Kept fixed so that objects serialized earlier still deserialize; any change to it makes
	 * those old streams fail to load.
	 */
	private static final long serialVersionUID = 7649935682084468648L;
	private String errorcode = null;
	private String errormsg = null;
	private String token = null;
	private String username =null;
	private String serialnumber = null;
	private String certtype =null;
	private String authmode = null;
	private String logon_as_need = null;
	private String auto_logon = null;
	private String clientlog = null;
	private String update_period = null;
	private String proxyPort = null;
	
	private AppInfo[] appinfos =null;
	
	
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
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getSerialnumber() {
		return serialnumber;
	}
	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}
	public String getCerttype() {
		return certtype;
	}
	public void setCerttype(String certtype) {
		this.certtype = certtype;
	}
	public String getAuthmode() {
		return authmode;
	}
	public void setAuthmode(String authmode) {
		this.authmode = authmode;
	}
	public AppInfo[] getAppinfos() {
		return appinfos;
	}
	/**
	 * The array reference is stored as given, and getAppinfos returns that same array, so a caller
	 * that changes its elements also changes this result.
	 */
	public void setAppinfos(AppInfo[] appinfos) {
		this.appinfos = appinfos;
	}
	
	
	
	public String getLogon_as_need() {
		return logon_as_need;
	}
	/**
	 * The parameter names are camelCase while the fields keep underscores, so these setters assign
	 * without this; auto_logon and update_period work the same way.
	 */
	public void setLogon_as_need(String logonAsNeed) {
		logon_as_need = logonAsNeed;
	}
	public String getAuto_logon() {
		return auto_logon;
	}
	public void setAuto_logon(String autoLogon) {
		auto_logon = autoLogon;
	}
	public String getClientlog() {
		return clientlog;
	}
	public void setClientlog(String clientlog) {
		this.clientlog = clientlog;
	}
	public String getUpdate_period() {
		return update_period;
	}
	public void setUpdate_period(String updatePeriod) {
		update_period = updatePeriod;
	}
	public String getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}
	@Override
	public String toString() {
		// Arrays.toString gives null when no array was set, and otherwise each AppInfo element's
		// own text inside brackets, such as [x, y] for two entries.
		return "UserInfo [appinfos=" + Arrays.toString(appinfos)
				+ ", authmode=" + authmode + ", auto_logon=" + auto_logon
				+ ", certtype=" + certtype + ", clientlog=" + clientlog
				+ ", errorcode=" + errorcode + ", errormsg=" + errormsg
				+ ", logon_as_need=" + logon_as_need + ", serialnumber="
				+ serialnumber + ", token=" + token + ", update_period="
				+ update_period + ", username=" + username + "]";
	}
	
	
	
}
