/*
 * Holds the URL, method and form parameters of one HTTP request and, when run, sends it with
 * Apache HttpClient. It returns the response body as a String, or null on any failure. run picks
 * GET or POST from the stored type and passes the parameter map to a private sender. Each send
 * builds its own connection manager and shuts it down in a finally block, so no connection is kept
 * between calls. Response lines are joined with their line breaks removed.
 */
package com.belvivo.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Provides run() for SeqComUtil.ComRequest, returning the response String or null.
 */
public abstract class HTTPComRequest implements SeqComUtil.ComRequest{

	public static enum ComRequestType{
		POST,GET
	}

	private HashMap<String, String> inputValue;
	private ComRequestType comRequestType;
	private String url;	

	public HTTPComRequest(String url) throws Exception{
		this(null, url , null);
	}

	public HTTPComRequest(ComRequestType type,String url) throws Exception{
		this(type,url , null);
	}

	public HTTPComRequest(String url, HashMap<String, String> inputValueMap) throws Exception{
		this(null, url , inputValueMap);
	}

	/**
	 * A null type defaults to POST and a null map to an empty one. A non-null map is stored as
	 * given, so the caller's later changes to it show up in requests.
	 */
	public HTTPComRequest(ComRequestType type,String url, HashMap<String, String> inputValueMap) throws Exception{
		if(url == null){
			throw new Exception("url is not data.");
		}
		comRequestType = type==null?ComRequestType.POST:type; 
		this.url = url;
		this.inputValue = inputValueMap==null?new HashMap<String, String>():inputValueMap;
	}

	/*
	 * getter,setter
	 */
	public ComRequestType getComRequestType() {
		return comRequestType;
	}

	/**
	 * There is no null check here; a null type makes run take the GET branch, since only POST is
	 * tested.
	 */
	public void setComRequestType(ComRequestType comRequestType) {
		this.comRequestType = comRequestType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) throws Exception {
		if(url == null){
			throw new Exception("url must not be null!");
		}
		this.url = url;
	}

	public HashMap<String, String> getInputValue() {
		// Returns a copy, so changing it does not alter the parameters sent.
		return new HashMap<String, String>(inputValue);
	}

	/*
	 * method
	 */
	public void putInputValue(String key, String value) throws Exception {
		if(key == null){
			throw new Exception("key must not be null.");
		}else if(value == null){
			throw new Exception("value must not be null.");
		}else if(inputValue == null){
			inputValue = new HashMap<String, String>();
		}

		// An existing key is overwritten, so each name is sent once.
		inputValue.put(key, value);
	}

	@Override
	public Object run() {
		// Any type other than POST, including null, goes to GET. inputValue is never null after
		// construction, so GET always appends a query string.
		return getComRequestType()==ComRequestType.POST ? httpPostResponse(url, inputValue) : httpGetResponse(url, inputValue) ; 
	}

	// GET 값 인코딩
	public static String encodeParams(ArrayList<NameValuePair> params) {

		StringBuilder encodedParams = new StringBuilder();

		// Builds name=value pairs joined by '&'; for example, [(q, "a b"), (n, "1")] gives
		// q=a+b&n=1, and an empty list gives an empty string.
		for (int i = 0; i < params.size(); i++) {

			encodedParams.append(URLEncoder.encode(params.get(i).getName()));

			encodedParams.append('=');

			// Both name and value go through the one-argument URLEncoder.encode, which uses the
			// platform default charset.
			encodedParams.append(URLEncoder.encode(params.get(i).getValue()));

			if (i + 1 < params.size())
				encodedParams.append('&');

		}

		return encodedParams.toString();

	}
	/*
	 * GET
	 */
	private String httpGetResponse(String url,HashMap<String, String> mapValue){

		// 쓰레드 세이프 클라이언트
		HttpParams params = new BasicHttpParams();
		// The limits of 200 connections in total and 20 per route apply only to this manager,
		// which is shut down after this one request.
		ConnManagerParams.setMaxTotalConnections(params, 200);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		//  TimeOut 설정
		HttpConnectionParams.setConnectionTimeout(params, 1000);  
		// Connect and read timeouts are 1000 ms here, one tenth of the 10000 ms the POST path
		// uses. A slower server makes execute throw, and the method returns null.
		HttpConnectionParams.setSoTimeout(params, 1000);
		HttpConnectionParams.setTcpNoDelay(params, true);
		//  HTTP 프로토콜 프로 지정
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		//  쓰레드 세이프 클라이언트로 클라이언트 생성
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		HttpClient client = new DefaultHttpClient(cm,null);
		StringBuffer response = null;
		HttpEntity entity = null;

		ArrayList<NameValuePair> collects = new ArrayList<NameValuePair>();
		if(mapValue != null){
			// HashMap order is unspecified, so the order of parameters in the query can vary.
			for ( String key : mapValue.keySet() ){
				String value = mapValue.get(key);
				collects.add(new BasicNameValuePair(key,value));
			}
		}

		// url 처리
		HttpGet req = mapValue!=null?new HttpGet(url+"?"+encodeParams(collects)):new HttpGet(url);
		// When mapValue is non-null, the URL always gets '?' plus the encoded pairs, as in
		// url?q=a+b, or a bare trailing '?' if the map is empty.
		try {
			HttpResponse res = client.execute(req);
			entity = res.getEntity(); 
			// The body is decoded as UTF-8 here, while the POST path reads it with the platform
			// default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
			response = new StringBuffer();
			String line = null;
			while( (line = br.readLine() ) != null ) {
				response.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on both success and failure, releasing the per-call connection manager.
			cm.shutdown();
		}
		return response.toString();
	}

	/*
	 * POST
	 */
	private String httpPostResponse(String url, HashMap<String, String> mapValue){
		// 쓰레드 세이프 클라이언트
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 200);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		//  TimeOut 설정
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		HttpConnectionParams.setTcpNoDelay(params, true);
		//  HTTP 프로토콜 프로 지정
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		//  쓰레드 세이프 클라이언트로 클라이언트 생성 
		ClientConnectionManager cm =new ThreadSafeClientConnManager(params, schemeRegistry);
		HttpClient client = new DefaultHttpClient(cm,null);
		StringBuffer response = null;
		HttpEntity entity = null;
		// url 처리 
		HttpPost post = new HttpPost(url);
		ArrayList<NameValuePair> collects = new ArrayList<NameValuePair>();
		if(mapValue != null){
			for ( String key : mapValue.keySet() ){
				String value = mapValue.get(key);
				collects.add(new BasicNameValuePair(key,value));
			}
		}

		try {
			// Parameters are sent as an application/x-www-form-urlencoded body encoded in UTF-8.
			post.setEntity(new UrlEncodedFormEntity(collects,HTTP.UTF_8));
			HttpResponse res = client.execute(post);
			entity = res.getEntity(); 
			BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
			response = new StringBuffer();

			String line = null;
			while( (line = br.readLine() ) != null ) {
				response.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			cm.shutdown();
		}
		return response.toString();
	}



}
