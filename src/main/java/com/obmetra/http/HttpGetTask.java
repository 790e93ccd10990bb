/*
 * Runs one blocking HTTP GET off the main thread and hands the outcome to a Handler as a string in
 * Message.obj. The reply is the body followed by a separator and the tag. A non-200 status or any
 * exception gives the url_request_exception marker instead.
 */
package com.obmetra.http;

import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import app.util.Logger;

public class HttpGetTask implements Runnable{

	private String url;
	private String params;
	private Handler replyHandler;
	private String tag;
	private Message message = new Message();
	
	public HttpGetTask(String url, String params, Handler replyHandler, String tag){
		this.url = url;
		this.params = params;
		this.replyHandler = replyHandler;
		this.tag = tag;
	}
	
	@Override
	public void run() {
		HttpClient client = new DefaultHttpClient();
		try{
			Logger.logDebug(this, "请求url=" + url + params);
			// params is appended verbatim, so it must already begin with ? or & as the URL
			// requires.
			HttpGet httpGet = new HttpGet(url + params);
			HttpResponse response = client.execute(httpGet);
			if(response.getStatusLine().getStatusCode() == 200){
				String result = EntityUtils.toString(response.getEntity(), "utf-8");
				// The tag follows the separator, so body {} with tag ad gives
				// {}___SPLIT_LINE___ad.
				message.obj = result + "___SPLIT_LINE___" + tag;
				Logger.logDebug(this, "响应内容长度=" + result.length() + "，内容=" + result);
			}
			else{
				message.obj = "url_request_exception";
				Logger.logError(this, "响应状态码不是200，而是" + response.getStatusLine().getStatusCode());
			}
		}
		catch(Exception e){
			message.obj = "url_request_exception";
			Logger.logError(this, "Exception=" + e.toString());
		}
		finally{
			client.getConnectionManager().shutdown();
		}
		// With no handler the request still runs, but its result is dropped.
		if(replyHandler != null){
			replyHandler.sendMessage(message);
		}
	}
}
