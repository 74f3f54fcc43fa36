/*
 * Stand-in for the seal server, plain HTTP on loopback, form posts in GBK:
 *   /GetSealList.php  KEY_SN (Base64 of the certificate serial): its seals as "id,name;id,name"
 *                     from the settings (seals.<SERIAL>), empty for none;
 *   /GetSealData.php  SEAL_ID: the seal picture (seal.<ID>), 404 for an unknown id.
 * Settings: sealserver.properties beside this file (port, 0 picks a free one). Start: see the
 * README.
 */
package sealserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

public class SealServer {

	private final Properties settings;

	private HttpServer server;

	public SealServer(Properties settings) {
		this.settings = settings;
	}

	private static Map<String, String> form(HttpExchange ex) throws Exception {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : out.toString("GBK").split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "GBK"));
		}
		return map;
	}

	private static void answer(HttpExchange ex, int status, String body) throws Exception {
		byte[] b = body.getBytes("GBK");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=GBK");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	public SealServer start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
				Integer.parseInt(settings.getProperty("port", "0"))), 20);
		server.createContext("/GetSealList.php", ex -> {
			try {
				String serial = new String(Base64.decode(form(ex).get("KEY_SN")), "GBK");
				answer(ex, 200, settings.getProperty("seals." + serial, ""));
			} catch (Exception e) {
				ex.sendResponseHeaders(400, -1);
			}
		});
		server.createContext("/GetSealData.php", ex -> {
			try {
				String picture = settings.getProperty("seal." + form(ex).get("SEAL_ID"));
				answer(ex, picture == null ? 404 : 200, picture == null ? "" : picture);
			} catch (Exception e) {
				ex.sendResponseHeaders(400, -1);
			}
		});
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static Properties load(String path) throws Exception {
		Properties p = new Properties();
		InputStreamReader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
		p.load(in);
		in.close();
		return p;
	}

	public static void main(String[] args) throws Exception {
		SealServer s = new SealServer(load(args.length > 0 ? args[0] : "stubs/sealserver.properties")).start();
		System.out.println("seal server on http://127.0.0.1:" + s.port());
	}
}
