package cn.com.talvevo.pnxclient.net;

import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.net.ssl.SSLConfig;
import cn.com.talvevo.pnxclient.net.ssl.SSLContextFactory;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class SocketConnect implements IConnect{

	/**单例实现*/
	private SocketConnect(){}
	/**
	 * Shared by every call through the single instance. A cached socket is reused by later calls
	 * to the same ip, port and mode, until an isAbort call or a failed call clears it.
	 */
	private static Socket socket;
	private static String socketKey;
	private static IConnect instance = new SocketConnect();
	/**
	 * 获得实例
	 * @return
	 */
	public static IConnect getInstance() {
		return instance;
	}
	@Override
	public byte[] connServer(ConnectParam param) throws Exception {
		Log.d("SocketConnect.connServer INPARAM: ", param.toString());
		
		byte[] msg = param.getBodyParams().getBytes();
		
		// Plain entry point: no SSLConfig, a 15 s connect timeout and a 20 s read timeout.
		return connServer(param.getIp(),param.getPort(), msg, param.getMode(), param.isAbort(), null, 15, 20);
	}

	public byte[] connServer(String ip, int port, byte[] msg, int mode, boolean isAbort, SSLConfig sslconfig, int conntimeout, int readtimeout) throws Exception {
		
		long beginTime = System.currentTimeMillis();
		byte[] ret = null;
		OutputStream out = null;
		InputStream in =null;
		boolean done = false;
		try{
		//socket通道
		String key = ip + ":" + port + ":" + mode;
		if(socket != null && !key.equals(socketKey)){
			socket.close();
			socket = null;
		}
		socketKey = key;
		
		if(mode == 0){ //普通
		   // Only a missing socket is created here; a cached one for the same server is reused.
		   if(socket == null)
			   socket =  createSocket(ip,port,conntimeout,readtimeout); 
			
		}else if(mode == 1){ //ssl
			//ssl协议
		   if(socket == null)
		    socket = createSSLSocket(ip,port,sslconfig,conntimeout,readtimeout); 

		}else
			throw new Exception(CommonUtil.buildString("mode value:",String.valueOf(mode)," is error!"));
		

		 out = socket.getOutputStream();
		 out.write(msg);
		 out.flush();
		 in = socket.getInputStream();
		 ret = readResponse(in);
		 done = true;

		}finally{ 
			// 关闭通道
			if(isAbort || !done){
				try {
					out.close();
				} catch (Exception e) {
					
				}
				try {
					in.close();
				} catch (Exception e) {
	
				}
				
				// isAbort and failed calls drop the cached socket; otherwise the next call reuses
				// the same connection.
				socket = null;
			}
			
		}

		Log.d("Connect Server END Time", String.valueOf(System.currentTimeMillis()-beginTime));
		return ret;
	}
	
	
	/**
	 * 普通的通道
	 * 
	 * @param ip
	 *            服务器地址
	 * @param port
	 *            连接端口
	 * @param conntimeout
	 *            通道连接超时时间，以秒为单位
	 * @param readtimeout
	 *            通道开通后可以正常读写传送的超时时间，也称read超时，以秒为单位，
	 *            
	 * @return 已连接的socket
	 * @throws IOException 
	 * @throws SocketException 
	 */
	private Socket createSocket(String ip, int port, int conntimeout,
			int readtimeout) throws IOException, SocketException {

		Socket socket = new Socket();
		// Timeouts arrive in seconds, so 15 becomes 15000 ms; under java.net.Socket a value of 0
		// waits without limit.
		socket.connect(new InetSocketAddress(ip, port), conntimeout * 1000);
		socket.setSoTimeout(readtimeout * 1000);
		
		return socket;
	}

	/**
	 * 建立SSL加密传输的通道
	 * 
	 * @param ip
	 *            服务器地址
	 * @param port
	 *            连接端口
	 * @param conntimeout
	 *            通道连接超时时间，以秒为单位
	 * @param readtimeout
	 *            通道正常读写传送的超时时间，以秒为单位 
	 *            
	 * @return 已连接的SSL socket
	 * @throws IOException 
	 * @throws SocketException 
	 * @throws Exception 
	 */
	private Socket createSSLSocket(String ip, int port,SSLConfig sslconfig,
			int conntimeout, int readtimeout) throws Exception, IOException, SocketException {
				
		// 连接通道的SSL工厂类
			//加载SSL证书
			SSLContext sslContext = SSLContextFactory.getSSLContextInstance(false,sslconfig);
			
		SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
			socket.connect(new InetSocketAddress(ip, port), conntimeout * 1000);
			socket.setSoTimeout(readtimeout * 1000);
			// The server's certificate has to name the host that was asked for.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(ip, socket.getSession())) {
				socket.close();
				throw new SSLPeerUnverifiedException("certificate does not match " + ip);
			}
			Log.d("create SSLSocket", CommonUtil.buildString("create a new SSLSocket ",socket.toString()));
		return socket;
	}


	/**
	 * 读取服务器响应内容
	 *
	 * @param input  InputStream对象
	 * @return 读取到的服务器响应正文 内容
	 * @throws Exception 
	 * @throws IOException
	 *             读取数据出错
	 *             
	 * 
	 */
	private byte[] readResponse(InputStream input) throws Exception {
		if (input != null) {
			// tag counts consecutive CR/LF bytes and any other byte resets it to 0. Four in a row
			// ("\r\n\r\n") ends the header.
			int tag = 0;
			boolean gotHeader = false;
			ByteArrayOutputStream bous = new ByteArrayOutputStream();
			int hr;
			// 连续4个换行/回车字符表示HTTP头结束
			while ((hr = input.read()) != -1) {
				if ((hr == 10) || (hr == 13)) {
					tag++;
				} else {
					if (tag != 0) {
						tag = 0;
					}
				}
				
				bous.write(hr);
				if (tag == 4) {
					gotHeader = true;
					// Reading stops right after the header so the body bytes stay in the stream
					// for the length-bounded read below.
					break;
				}
			}
			
			if (!gotHeader) {
				byte[] ret = bous.toByteArray();
				String retStr =new String(ret);
				// The header bytes are decoded with the platform default charset just for the
				// message.
				Log.d("HttpRequest data format error", "Couldn't find HTTP header::"+retStr);
				throw new Exception("HttpRequest data format error: couldn't find HTTP header::"+retStr);
			} 
			int dataLen=0;
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(new ByteArrayInputStream(bous
							.toByteArray()), "UTF-8"));
			String str;
			while ((str = bufferedReader.readLine()) != null) {
				// The header name matches in any case and is exactly 15 characters, hence
				// substring(15). A non-numeric value makes parseInt throw.
				if(str.toLowerCase().startsWith("content-length:")){
					String contentLenStr = str.substring(15, str.length()).trim();
					dataLen =Integer.parseInt(contentLenStr);
					break;
				}
			}
			
			// A missing or zero Content-Length is rejected, so every response must carry a
			// positive body length.
			if(dataLen>0){
				// The buffer is capped at 8192 bytes. A 20000-byte body arrives in chunks of at
				// most 8192, 8192 and 3616.
				byte[] tmp = new byte[Math.min(dataLen, 8192)];
				ByteArrayOutputStream response = new ByteArrayOutputStream(tmp.length);
				int len=0;
				int readed=0;
				while(len<dataLen){
					// The read never asks for more than the remaining length, so bytes after this
					// body are left unread on the socket.
					readed = input.read(tmp, 0, Math.min(tmp.length, dataLen-len));
					if(readed==-1){
						throw new Exception("read data content error.");
					}
					response.write(tmp, 0, readed);
					
					len += readed;				
				}
                return response.toByteArray();
				
			}else{
				throw new Exception("data length: " + dataLen + " is inviable.");
			}
			
		}
		
		// A null stream yields null rather than an exception.
		return null;
	}
}
