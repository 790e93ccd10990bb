/*
 * Closes the share progress dialog when the reply arrives, then starts sharing with the content
 * taken from the reply.
 */
package com.obmetra.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.obmetra.tool.AppHelper;

//分享时，请求成功后取消等待框并传递内容或者出错
public class ProgressResultHandler extends Handler{

	private Activity activity;
	private ProgressDialog progressDialog;
	
	public ProgressResultHandler(Activity activity, ProgressDialog progressDialog){
		this.activity = activity;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(activity.isFinishing()){
			return;
		}
		// The dialog is dismissed before parsing so that a bad reply never leaves it open.
		progressDialog.dismiss();
			
		String result = msg.obj.toString();
		String info = null;
		
		try{
			JSONObject json = JSONObject.parseObject(result);
			String status = json.getString("status");
			String message = json.getString("msg");
			if("1".equals(status)){
				String shareContent = json.getString("data");
				if("success".equals(message)){
					info = shareContent;
				}
			}
		}
		catch(Exception e){
			AppHelper.reportException(result, e);
		}
		finally{
			// This runs in every case except a finishing activity. info stays null unless status
			// is 1 and msg is success, and it stays null when parsing fails.
			AppHelper.shareApp(activity, info);
		}
	}
}
