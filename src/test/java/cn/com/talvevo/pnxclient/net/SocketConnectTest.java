package cn.com.talvevo.pnxclient.net;

import static org.junit.Assert.*;

import cn.com.talvevo.pnxclient.cert.CertSupportTest;

import com.sun.net.httpserver.HttpServer;

import gateway.Gateway;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectTest {

	/**
	 * A minimal HTTP/1.1 POST with an empty body; the blank line ends the headers.
	 */
	private static byte[] request(String path) {
		return ("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 0\r\n\r\n").getBytes();
	}

	@Test
	public void sslChecksTheHostAndACachedSocketServesOnlyItsServerUntilACallFails() throws Exception {
		Gateway gateway = CertSupportTest.startGateway(0);
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", ex -> {
			// Only "/slow" sleeps 1500 ms before answering, long enough for the short-timeout call
			// to give up.
			if (ex.getRequestURI().getPath().equals("/slow"))
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			byte[] b = ex.getRequestURI().getPath().getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		plain.start();
		int port = plain.getAddress().getPort();
		SocketConnect c = (SocketConnect) SocketConnect.getInstance();
		try {
			assertTrue(new String(c.connServer("127.0.0.1", gateway.port(), request("/clientAsk"), 1, false, null, 5, 5))
					.contains("<original>"));
			// The plain server echoes the path, so the response shows which request it answered.
			assertEquals("/other", new String(c.connServer("127.0.0.1", port, request("/other"), 0, true, null, 5, 5)));
			try {
				// This is the only call with 1 as its last argument, and against the 1500 ms sleep
				// it must end in SocketTimeoutException.
				c.connServer("127.0.0.1", port, request("/slow"), 0, false, null, 5, 1);
				fail();
			} catch (SocketTimeoutException e) {
			}
			// After the timeout, the same server must still answer a new request correctly.
			assertEquals("/next", new String(c.connServer("127.0.0.1", port, request("/next"), 0, true, null, 5, 5)));
			try {
				// This differs from the first gateway call in the host name and in the boolean
				// argument, and must throw SSLPeerUnverifiedException.
				c.connServer("localhost", gateway.port(), request("/clientAsk"), 1, true, null, 5, 5);
				fail();
			} catch (SSLPeerUnverifiedException e) {
			}
		} finally {
			plain.stop(0);
			gateway.stop();
		}
	}
}
