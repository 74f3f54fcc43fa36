/*
 * Sends form-encoded POST or query-string GET requests with Commons HttpClient and returns the
 * response body as one string. Each call builds a fresh client through getHttpClient, executes the
 * method, reads the body only when the status is 200, and releases the connection in a finally
 * block. Any other status returns null, while transport errors propagate as IOException.
 */
package com.mivevio.wg.certutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.HttpException;

/**
 * HTTP post、get请求封装,编码集默认采用UTF-8
 *
 * */
public class HttpUtil {
	/**
	 * Applies to parameter URL-encoding and the POST content charset; response bodies are read
	 * with the platform default charset.
	 */
	private String encoding = "UTF-8";   //编码集

	private HttpClient client = null;

	private static int connectTimeOut = 60000;      //连接超时时间
	private static boolean alwaysClose = false;    //链接是否总是关闭

	/**
	 * 获取HTTP客户端,每次获取都是重新new一个客户端
	 * */
	public HttpClient getHttpClient() {
		// A new connection manager and client are made on every call, so no connection is reused
		// across requests; the client field only holds the latest one.
		client = new HttpClient(new SimpleHttpConnectionManager(alwaysClose));
		client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeOut);
		return client;
	}


	/**
	 *
	 * POST方式请求 parameters为键值对
	 * */
	public String post(String url,Map<String,String> parameters)
			throws HttpException, IOException{
		String rs = null;
		PostMethod method = new PostMethod(url);
		setPostParameters(method, parameters);
		try {
			getHttpClient().executeMethod(method);

			if (method.getStatusCode() == HttpStatus.SC_OK){
				BufferedReader br = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream()));
				StringBuffer sb = new StringBuffer();
				String line = null;
				// readLine drops line terminators, so a body of "a\nb" is returned as "ab".
				while((line = br.readLine()) != null){
					sb.append(line);
				}
				rs = sb.toString();
			}
		} finally {
			method.releaseConnection();
		}
		return rs;
	}

	/**
	 * GET方式请求 parameters为键值对
	 * */
	public String get(String url,Map<String,String> parameters)
			throws HttpException, IOException{
		String rs = null;

		String uri = setGetParameters(url, parameters);

		GetMethod method = new GetMethod(uri);

		try {
			getHttpClient().executeMethod(method);

			if (method.getStatusCode() == HttpStatus.SC_OK){
				BufferedReader br = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream()));
				StringBuffer sb = new StringBuffer();
				String line = null;
				while((line = br.readLine()) != null){
					sb.append(line);
				}
				rs = sb.toString();
			}
		} finally {
			method.releaseConnection();
		}
		return rs;
	}



	/***
	 * 组建POST请求参数
	 * */
	private void setPostParameters(PostMethod method,Map<String,String> parameters){
		// With no parameters the body is empty and the content charset is left at the library
		// default.
		if (parameters == null || parameters.size() == 0) {
			return;
		}
		Set<String> set = parameters.keySet();
		for (String s : set) {
			method.addParameter(s, parameters.get(s));
		}
		HttpMethodParams params = method.getParams();
		params.setContentCharset(encoding);
	}

	/**
	 * 组建GET请求参数
	 * */
	private String setGetParameters(String url,Map<String,String> parameters) throws UnsupportedEncodingException{
		if (url == null || url.length() == 0) {
			return null;
		}
		if (parameters == null || parameters.size() == 0) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);

		// Chooses the joiner: '?' when the URL has no query, and '&' when it has one that does not
		// already end in a separator. For example, "/a?x=1" with y=2 gives "/a?x=1&y=2&", keeping
		// the trailing '&'.
		if(!url.contains("?")){
			sb.append("?");
		}else if(!url.endsWith("?") && !url.endsWith("&")){
			sb.append("&");
		}
		Set<String> set = parameters.keySet();
		for (String s : set) {
			sb.append(URLEncoder.encode(s, encoding)).append("=").append(URLEncoder.encode(parameters.get(s), encoding)).append("&");
		}
		return sb.toString();
	}

}
