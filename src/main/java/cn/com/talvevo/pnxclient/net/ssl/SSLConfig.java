/*
 * Holder of a trust store's file path, password and KeyStore type, with no setters.
 * SSLContextFactory reads it to load the store that server certificates are checked against.
 */
package cn.com.talvevo.pnxclient.net.ssl;

/**
 * The trust store (path, password, type) that server certificates are checked against.
 */
public class SSLConfig {

	private String trustStorePath;

	private String trustStorePassword;

	private String trustStoreType;

	public SSLConfig(String trustStorePath, String trustStorePassword, String trustStoreType) {
		this.trustStorePath = trustStorePath;
		this.trustStorePassword = trustStorePassword;
		this.trustStoreType = trustStoreType;
	}

	public String getTrustStorePath() {
		return trustStorePath;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public String getTrustStoreType() {
		return trustStoreType;
	}
}
