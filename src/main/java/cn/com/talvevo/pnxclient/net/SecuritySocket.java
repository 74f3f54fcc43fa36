package cn.com.talvevo.pnxclient.net;

import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.net.ssl.SSLContextFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * Local proxies to gateway applications, by handle. A proxy listens on 127.0.0.1; each connection
 * to it is relayed (over SSL unless the app's transport mode is 0) to the gateway's proxy port,
 * introduced by one line: "CONNECT host:port token alias attributes(Base64)".
 */
public class SecuritySocket {

	private static class Proxy {
		String token, alias, attributes = "", error = "";
		int isEncrypt;
		ServerSocket server;
		Thread acceptor;
	}

	private final Map<Long, Proxy> proxies = new HashMap<Long, Proxy>();

	private long next = 1;

	public synchronized long doInit() {
		proxies.put(next, new Proxy());
		return next++;
	}

	public synchronized void setAppInfo(long handle, String token, String alias, int isEncrypt, int protocolType) {
		Proxy p = proxies.get(handle);
		p.token = token;
		p.alias = alias;
		p.isEncrypt = isEncrypt;
	}

	public synchronized void setAppAttributes(long handle, String attributes) {
		proxies.get(handle).attributes = attributes == null ? "" : attributes;
	}

	/** Starts the listener; returns its URL, or null with the reason left for getErrorMsg. */
	public synchronized String createLocalServer(long handle, String gwAddress, String gwProxyPort,
			String appServerAddress, String appServerPort) {
		final Proxy p = proxies.get(handle);
		if (p == null)
			return null;
		try {
			final int gwPort = Integer.parseInt(gwProxyPort);
			final String intro = "CONNECT " + appServerAddress + ":" + appServerPort + " " + p.token + " " + p.alias + " "
					+ new String(Base64.encode(p.attributes.getBytes("UTF-8"))) + "\n";
			p.server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = p.acceptor = new Thread(() -> {
				while (!p.server.isClosed()) {
					try {
						Socket local = p.server.accept();
						Socket gw = p.isEncrypt == 0 ? new Socket(gwAddress, gwPort)
								: SSLContextFactory.getSSLContextInstance(false, null).getSocketFactory().createSocket(gwAddress, gwPort);
						gw.getOutputStream().write(intro.getBytes("UTF-8"));
						relay(local.getInputStream(), gw.getOutputStream(), gw);
						relay(gw.getInputStream(), local.getOutputStream(), local);
					} catch (Exception e) {
						if (!p.server.isClosed())
							p.error = e.toString();
					}
				}
			}, "proxy-" + handle);
			t.setDaemon(true);
			t.start();
			return "http://127.0.0.1:" + p.server.getLocalPort();
		} catch (Exception e) {
			Log.e("createLocalServer", e.toString(), e);
			p.error = e.toString();
			return null;
		}
	}

	/** Copies in to out until in ends, then closes the socket of out. */
	public static void relay(final InputStream in, final OutputStream out, final Socket outSocket) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			try {
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					out.flush();
				}
			} catch (Exception e) {
				// the other side closed
			}
			try {
				outSocket.close();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public synchronized String getErrorMsg(long handle) {
		Proxy p = proxies.get(handle);
		return handle == 0 || p == null ? "invalid handle" : p.error;
	}

	/** Stops the listener, closed when this returns (its accepting thread has ended): 0, or -1 for an unknown handle. */
	public synchronized int closeLocalServer(long handle, String url) {
		Proxy p = proxies.get(handle);
		if (p == null || p.server == null)
			return -1;
		try {
			p.server.close();
			p.acceptor.join();
			return 0;
		} catch (Exception e) {
			p.error = e.toString();
			return -1;
		}
	}

	public synchronized void disInit(long handle) {
		proxies.remove(handle);
	}
}
