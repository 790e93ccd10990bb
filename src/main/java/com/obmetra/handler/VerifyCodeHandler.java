/*
 * Shows the result of a verification code request. A code of 2 gives a short toast, any other code
 * gives an error dialog with the server's msg, and a failed request gives a network error dialog.
 * Custom success and fail texts passed to the four-argument constructor replace the default
 * resource strings.
 */
package com.obmetra.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obmetra.tool.AppHelper;
import com.melrora.myandroidutil.R;

//获取验证码的结果提示
public class VerifyCodeHandler extends Handler{

	private Activity activity;
	private String phoneNumber;
	
	private String successMessage;
	private String failMessage;
	
	public VerifyCodeHandler(Activity activity, String phoneNumber){
		this.activity = activity;
		this.phoneNumber = phoneNumber;
	}
	
	public VerifyCodeHandler(Activity activity, String phoneNumber, String successMessage, String failMessage){
		this.activity = activity;
		this.phoneNumber = phoneNumber;
		this.successMessage = successMessage;
		this.failMessage = failMessage;
	}	
	
	@Override
	public void handleMessage(Message msg) {
		if(activity.isFinishing()){
			return;
		}
			
		String result = msg.obj.toString();

		if("url_request_exception".equals(result)){
			AppHelper.showErrorDialog(R.string.report_net_error, activity);
			// phoneNumber is cleared on the failed-request path and on the failed-code path.
			phoneNumber = "";
			return;
		}
		else{
			try{
				JSONObject json = JSONObject.parseObject(result);
				int code = json.getIntValue("code");
				String info = json.getString("msg");
				if(code == 2){	//发送成功
					if(successMessage == null){
						Toast.makeText(activity, com.baixun.carslocation.R.string.verification_code_sent, Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(activity, successMessage, Toast.LENGTH_SHORT).show();
					}
				}
				else{
					if(failMessage == null){
						// The dialog shows the server's msg on the first line and the fail text
						// below it.
						AppHelper.showErrorDialog(info + "\n" + activity.getString(com.baixun.carslocation.R.string.verification_code_sent_fail), activity);
					}
					else{
						AppHelper.showErrorDialog(info + "\n" + failMessage, activity);
					}
					phoneNumber = "";
				}
			}
			catch(Exception e){
				AppHelper.reportException(result, e);
			}
		}
	}
}
