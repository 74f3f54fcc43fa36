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
	private String encoding = "UTF-8";   //编码集

	private HttpClient client = null;

	private static int connectTimeOut = 60000;      //连接超时时间
	private static boolean alwaysClose = false;    //链接是否总是关闭

	/**
	 * 获取HTTP客户端,每次获取都是重新new一个客户端
	 * */
	public HttpClient getHttpClient() {
		client = new HttpClient(new SimpleHttpConnectionManager(alwaysClose));
		client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeOut);
		return client;
	}


	/**
	 *
	 * POST方式请求 paramers为键值对
	 * */
	public String post(String url,Map<String,String> paramers)
			throws HttpException, IOException{
		String rs = null;
		PostMethod method = new PostMethod(url);
		setPostParamers(method, paramers);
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

	/**
	 * GET方式请求 paramers为键值对
	 * */
	public String get(String url,Map<String,String> paramers)
			throws HttpException, IOException{
		String rs = null;

		String uri = setGetParamers(url, paramers);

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
	private void setPostParamers(PostMethod method,Map<String,String> paramers){
		if (paramers == null || paramers.size() == 0) {
			return;
		}
		Set<String> set = paramers.keySet();
		for (String s : set) {
			method.addParameter(s, paramers.get(s));
		}
		HttpMethodParams params = method.getParams();
		params.setContentCharset(encoding);
	}

	/**
	 * 组建GET请求参数
	 * */
	private String setGetParamers(String url,Map<String,String> paramers) throws UnsupportedEncodingException{
		if (url == null || url.length() == 0) {
			return null;
		}
		if (paramers == null || paramers.size() == 0) {
			return url.toString();
		}
		StringBuilder sb = new StringBuilder(url);

		if(!url.contains("?")){
			sb.append("?");
		}else if(!url.endsWith("?") && !url.endsWith("&")){
			sb.append("&");
		}
		Set<String> set = paramers.keySet();
		for (String s : set) {
			sb.append(URLEncoder.encode(s, encoding)).append("=").append(URLEncoder.encode(paramers.get(s), encoding)).append("&");
		}
		return sb.toString();
	}

}
