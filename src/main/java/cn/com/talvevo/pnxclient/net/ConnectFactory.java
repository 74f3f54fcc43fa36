package cn.com.talvevo.pnxclient.net;

/**
 * The connections by name: "socket" (a raw socket carrying the body) and "httpclient" (an HTTP
 * POST).
 */
public class ConnectFactory {

	public static IConnect getConnect(String name) {
		if ("socket".equals(name))
			return SocketConnect.getInstance();
		if ("httpclient".equals(name))
			return new HttpClientConnect();
		throw new IllegalArgumentException("unknown connection " + name);
	}
}
