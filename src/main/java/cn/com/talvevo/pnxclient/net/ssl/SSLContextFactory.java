package cn.com.talvevo.pnxclient.net.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS contexts for the gateway connections. With an SSLConfig, server certificates are checked
 * against its trust store; without one, a strict context uses the platform's trust and any other
 * accepts the gateway's own certificate as it is.
 */
public class SSLContextFactory {

	public static SSLContext getSSLContextInstance(boolean strict, SSLConfig config) throws Exception {
		TrustManager[] tms = null;
		if (config != null) {
			KeyStore ts = KeyStore.getInstance(config.getTrustStoreType());
			FileInputStream in = new FileInputStream(config.getTrustStorePath());
			ts.load(in, config.getTrustStorePassword().toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);
			tms = tmf.getTrustManagers();
		} else if (!strict) {
			tms = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tms, null);
		return ctx;
	}
}
