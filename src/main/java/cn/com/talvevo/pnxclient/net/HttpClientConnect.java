/*
 * Implements IConnect as one blocking HTTP or HTTPS POST built from a ConnectParam, returning the
 * whole response body as bytes.
 */
package cn.com.talvevo.pnxclient.net;

import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.net.ssl.SSLContextFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * An HTTP POST to http(s)://ip:port/service: the header parameters as headers, the body
 * parameters as the body (UTF-8). 15 s to connect, 20 s to read.
 */
public class HttpClientConnect implements IConnect {

	@Override
	public byte[] connServer(ConnectParam param) throws Exception {
		Log.d("HttpClientConnect.connServer INPARAM: ", param.toString());
		// A service without a leading slash gets one, so "sign" and "/sign" reach the same path.
		String path = param.getService().startsWith("/") ? param.getService() : "/" + param.getService();
		// Mode 1 selects https; any other value selects http.
		URL url = new URL(param.getMode() == 1 ? "https" : "http", param.getIp(), param.getPort(), path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(SSLContextFactory.getSSLContextInstance(false, null)
					.getSocketFactory());
			((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
		}
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		for (Map.Entry<String, String> h : param.getHeaderParams().entrySet())
			conn.setRequestProperty(h.getKey(), h.getValue());
		try {
			OutputStream out = conn.getOutputStream();
			out.write(param.getBodyParams().getBytes("UTF-8"));
			out.close();
			// Status 400 and above read the error stream instead, so error bodies are returned
			// like normal ones and the caller must inspect the content. getErrorStream may return
			// null, hence the null checks below.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			if (in != null)
				in.close();
			return body.toByteArray();
		} finally {
			// With abort false the connection is not disconnected after the call.
			if (param.isAbort())
				conn.disconnect();
		}
	}
}
