/*
 * Sends HTTP GET or POST requests with key-value parameters through the Apache client. The
 * executeQuery overloads fill in defaults and reach the six-argument form. That form may show a
 * progress dialog, runs the request on a new thread and discards the response. It then posts
 * message 0 to a handler made on the calling thread, which closes the dialog and runs the
 * callback. executeGetQuery and executePostQuery can also be called directly; they return the
 * response, or null on failure.
 */
package com.elletor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elletor.R;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Webservices {
	
	public enum Method {
		GET,
		POST
	}
	
	public static void executeQuery(final Context context, String query) {
		// Sends a GET with no parameters, shows a progress dialog and runs no callback.
		executeQuery(context, Method.GET,  query, new HashMap<String, String>());
	}
	
	public static void executeQuery(final Context context, String query, final Callback callback) {
		executeQuery(context, true, Method.GET, query, new HashMap<String, String>(), callback);
	}
	
	public static void executeQuery(final Context context, final Method method, String query, final HashMap<String, String> params) {
		executeQuery(context, true, method, query, params, null);
	}
	
	public static void executeQuery(final Context context, boolean displayProgress, final Method method, final String url, final HashMap<String, String> params, final Callback callback) {
		
		// Each query keeps its own dialog, so overlapping queries each dismiss theirs.
		ProgressDialog shown = null;
		if(displayProgress) {
			try {
				shown = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.please_wait), true, false);
			} catch (Exception ex) {}
		}
		// This is null when no dialog was asked for or showing one failed, and the try in the
		// handler then swallows the resulting exception.
		final ProgressDialog progress = shown;
		
		// The handler is bound to the calling thread's Looper, so the callback runs on that thread
		// and executeQuery must be called from a thread that has one.
		final Handler handler  = new Handler() {
		    @Override
		    public void handleMessage(Message message) {
		        super.handleMessage(message);
		        
		        switch (message.what) {
		        case 0:
		        	try { progress.dismiss(); } catch (Exception ex) {}
		        	if(callback != null)
		        		callback.run(null);
		        	break;
		        }
		    }
		};
		
		switch(method) {
		case GET:
			new Thread() {
				@Override
				public void run() {
					Webservices.executeGetQuery(url, params);
			        handler.sendEmptyMessage(0);
				}
			}.start();
			break;
		case POST:
			new Thread() {
				@Override
				public void run() {
					Webservices.executePostQuery(url, params);
			        handler.sendEmptyMessage(0);
				}
			}.start();
			break;
		}
	}
	
	/**
	 * Execute a post query
	 */
	public static HttpResponse executePostQuery(String url, HashMap<String, String> params) {
		return executePostQuery(url, params, null);
	}
	
	public static HttpResponse executePostQuery(String url, HashMap<String, String> params, String ifModifiedSince) {
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);
	    
	    HttpResponse response = null;
		
		try {
			// Each map entry becomes one form field, and 2 is only the list's starting capacity.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			Iterator<String> it = params.keySet().iterator();
			
			String key;
			
			while(it.hasNext()) {
			    key = it.next();
			    nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
			}
			
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    
		    if(ifModifiedSince != null) {
		    	httppost.addHeader("If-Modified-Since",ifModifiedSince);
		    }
		    
		    // Any failure, including a null params map, is swallowed and leaves response null.
		    response = httpclient.execute(httppost);
		} catch(Exception e) {
		}
		
		return response;
	}
	
	/**
	 * Execute A Get query to server
	 * 
	 * @param url
	 * @param params appended to the url as "&key=value", URL-encoded
	 * @return the response, or null on failure
	 */
	public static HttpResponse executeGetQuery(String url, HashMap<String, String> params) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			
			String key;
			String parametersStr = "";
			
			Iterator<String> it = params.keySet().iterator();
			while(it.hasNext()) {
				key = it.next();
				
				// Each pair is prefixed with "&", so the url must already hold a "?"; keys and
				// values are URL-encoded as UTF-8.
				parametersStr += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8");
			}
			
			HttpGet get = new HttpGet(new URI(url + parametersStr));
			
			// Asks caches between client and server not to serve a stored copy.
			get.addHeader("pragma", "no-cache");
		
		    return httpclient.execute(get);
			} catch(Exception e) {
				e.printStackTrace();
			    return null;
			} 
	}
}
