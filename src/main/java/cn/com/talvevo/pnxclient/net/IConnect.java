package cn.com.talvevo.pnxclient.net;

/**
 * A connection to the gateway: sends the request that the parameters describe and returns the
 * response body.
 */
public interface IConnect {

	byte[] connServer(ConnectParam param) throws Exception;
}
