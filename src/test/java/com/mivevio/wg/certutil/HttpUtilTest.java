/*
 * Starts a loopback HttpServer on a free port that echoes back the raw query it receives. It then
 * checks that HttpUtil.get form-encodes its UTF-8 parameters and appends them after the URL's own
 * query.
 */
package com.mivevio.wg.certutil;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HttpUtilTest {

	@Test
	public void getEncodesParametersAfterTheUrlsOwnQuery() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/q", ex -> {
			byte[] b = ex.getRequestURI().getRawQuery().getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			// LinkedHashMap keeps insertion order, so the expected string has q before the Chinese
			// key; each appended pair, the last included, ends with an ampersand.
			Map<String, String> params = new LinkedHashMap<String, String>();
			// The space becomes a plus sign, and the ampersand and equals sign are percent-escaped
			// so they stay inside the value.
			params.put("q", "a b&c=d");
			params.put("名", "值");
			assertEquals("x=1&q=a+b%26c%3Dd&%E5%90%8D=%E5%80%BC&",
					new HttpUtil().get("http://127.0.0.1:" + server.getAddress().getPort() + "/q?x=1", params));
		} finally {
			server.stop(0);
		}
	}
}
