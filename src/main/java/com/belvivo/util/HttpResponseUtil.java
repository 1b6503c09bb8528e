/*
 * Static helpers that send a single HTTP GET or POST with Apache HttpClient and return the
 * response body as a String, or null when the request or the reading fails. Parameters arrive as
 * varargs String arrays, each read as a name at index 0 and a value at index 1. They are either
 * URL-encoded into the query string or sent as a form body. Every method builds a fresh connection
 * manager and shuts it down in finally, so nothing is shared between calls. The GET variants
 * differ in body charset, and GET_VALUE_RESPONSE also extracts a JSON array from the reply.
 */
package com.belvivo.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpResponseUtil {
	// GET 값 인코딩 
	public static String encodeParams(ArrayList<NameValuePair> params) {
		// Pairs keep their list order and are joined with '&'; for example, (id,7),(q,x y) gives
		// id=7&q=x+y.
		StringBuilder encodedParams = new StringBuilder();

		for (int i = 0; i < params.size(); i++) {

			// Names also go through the one-argument URLEncoder.encode, which uses the platform
			// default charset.
			encodedParams.append(URLEncoder.encode(params.get(i).getName()));

			encodedParams.append('=');

			// "a b" is sent as "a+b" and a literal '+' as "%2B". A null value throws.
			encodedParams.append(URLEncoder.encode(params.get(i).getValue()));

			if (i + 1 < params.size())
				encodedParams.append('&');

		}

		return encodedParams.toString();

	}
	
	public static String GET_VALUE_RESPONSE_UTF8(String url, String[]... params) {
		// 쓰레드 세이프 클라이언트
		HttpParams HTTPparams = new BasicHttpParams();
		// The limits of 200 in total and 20 per route belong to a manager used for one request and
		// then shut down.
		ConnManagerParams.setMaxTotalConnections(HTTPparams, 200);
		ConnManagerParams.setMaxConnectionsPerRoute(HTTPparams, new ConnPerRouteBean(20));
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// Connect and socket-read timeouts are 10000 ms each; exceeding either makes execute
		// throw, and the method returns null.
		HttpConnectionParams.setConnectionTimeout(HTTPparams, 10000);
		HttpConnectionParams.setSoTimeout(HTTPparams, 10000);
		HttpConnectionParams.setTcpNoDelay(HTTPparams, true);
		HTTPparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				HTTPparams, schemeRegistry);
		HttpClient client = new DefaultHttpClient(cm, null);
		StringBuffer response = null;
		HttpEntity entity = null;

		ArrayList<NameValuePair> collects = new ArrayList<NameValuePair>();
		// Varargs with no arguments give an empty array, not null, so this check matters only when
		// null is passed explicitly; the URL is then sent without a query string.
		if (params != null) {
			// Each inner array needs at least two entries, and extra ones are ignored. A shorter
			// one throws here, before the try, to the caller.
			for (int i = 0; i < params.length; i++) {
				collects.add(new BasicNameValuePair(params[i][0],
						params[i][1]));
			}
		}

		// url 처리
		HttpGet req = params != null ? new HttpGet(url + "?"
				+ encodeParams(collects)) : new HttpGet(url);
		try {
			HttpResponse res = client.execute(req);

			entity = res.getEntity();
			// UTF-8 decoding is what separates this method from GET_VALUE_RESPONSE_ALL, which uses
			// EUC-KR.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					entity.getContent(), "UTF-8"));
			response = new StringBuffer();
			String line = null;
			// readLine drops line terminators, so a two-line body "a\nb" comes back as "ab".
			while ((line = br.readLine()) != null) {
				response.append(line);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Shut down on both paths; the return below runs only when the try completed.
			cm.shutdown();
		}
		return response.toString();
	}
	
	public static String GET_VALUE_RESPONSE_ALL(String url, String[]... params) {
		// 쓰레드 세이프 클라이언트
		HttpParams HTTPparams = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(HTTPparams, 200);
		ConnManagerParams.setMaxConnectionsPerRoute(HTTPparams,new ConnPerRouteBean(20));
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpConnectionParams.setConnectionTimeout(HTTPparams, 10000);
		HttpConnectionParams.setSoTimeout(HTTPparams, 10000);
		HttpConnectionParams.setTcpNoDelay(HTTPparams, true);
		HTTPparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		ClientConnectionManager cm = new ThreadSafeClientConnManager(HTTPparams, schemeRegistry);
		HttpClient client = new DefaultHttpClient(cm, null);
		StringBuffer response = null;
		HttpEntity entity = null;

		ArrayList<NameValuePair> collects = new ArrayList<NameValuePair>();
		// Unlike the UTF-8 variant, there is no null check on params here; with no extra
		// arguments, the URL still ends in '?'.
		for (int i = 0; i < params.length; i++) {
			collects.add(new BasicNameValuePair(params[i][0],params[i][1]));
		}

		// url 처리
		HttpGet req = new HttpGet(url + "?" + encodeParams(collects));
		
		try {
			HttpResponse res = client.execute(req);

			entity = res.getEntity();
			BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(),"EUC-KR"));
			response = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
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
	/*
	 * GET
	 */
	public static String GET_VALUE_RESPONSE(String url, String[]... params){
		// 쓰레드 세이프 클라이언트
		HttpParams HTTPparams = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(HTTPparams, 200);
		ConnManagerParams.setMaxConnectionsPerRoute(HTTPparams, new ConnPerRouteBean(20));
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpConnectionParams.setConnectionTimeout(HTTPparams, 10000);
		HttpConnectionParams.setSoTimeout(HTTPparams, 10000);
		HttpConnectionParams.setTcpNoDelay(HTTPparams, true);
		HTTPparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		ClientConnectionManager cm = new ThreadSafeClientConnManager(HTTPparams, schemeRegistry);
		HttpClient client = new DefaultHttpClient(cm,null);
		StringBuffer response = null;
		HttpEntity entity = null;

		ArrayList<NameValuePair> collects = new ArrayList<NameValuePair>();
		for(int i=0;i<params.length;i++){
			collects.add(new BasicNameValuePair(params[i][0],params[i][1]));
		}

		// url 처리

		HttpGet req = new HttpGet(url+"?"+encodeParams(collects));
		try {
			HttpResponse res = client.execute(req);

			entity = res.getEntity(); 
			BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(),"EUC-KR"));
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

		try {
			// Drops the first 9 characters of the body before parsing, so the JSON object must
			// start at index 9. A shorter body or any parse error is caught, and the method
			// returns null.
			JSONObject json = new JSONObject(response.toString().substring(9));
			// Keeps only overlays.markers: the reply must be an object whose overlays object holds
			// a markers array. That array is returned re-serialized as a JSON string.
			json = json.getJSONObject("overlays");
			JSONArray ja =  json.getJSONArray("markers");
			return ja.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/*
	 * POST
	 */
	public static String POST_VALUE_RESPONSE(String url, String[]... params){
		// 쓰레드 세이프 클라이언트
		HttpParams HTTPparams = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(HTTPparams, 200);
		ConnManagerParams.setMaxConnectionsPerRoute(HTTPparams, new ConnPerRouteBean(20));
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpConnectionParams.setConnectionTimeout(HTTPparams, 10000);
		HttpConnectionParams.setSoTimeout(HTTPparams, 10000);
		HttpConnectionParams.setTcpNoDelay(HTTPparams, true);
		HTTPparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		ClientConnectionManager cm =new ThreadSafeClientConnManager(HTTPparams, schemeRegistry);
		HttpClient client = new DefaultHttpClient(cm,null);
		StringBuffer response = null;
		HttpEntity entity = null;
		// url 처리 
		HttpPost post = new HttpPost(url);
		ArrayList<NameValuePair> collects = new ArrayList<NameValuePair>();
		// Each pair becomes a form field in a UTF-8 URL-encoded body, which is set up inside the
		// try.
		for(int i=0;i<params.length;i++){
			collects.add(new BasicNameValuePair(params[i][0],params[i][1]));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(collects,HTTP.UTF_8));
			HttpResponse res = client.execute(post);
			entity = res.getEntity(); 
			// No charset is given, so the reply is decoded with the platform default rather than
			// UTF-8 or EUC-KR.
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
