/*
 * Handles a reply that carries a phone number. On success it either opens the dialer directly or
 * asks for confirmation first, depending on dialDirect; otherwise it shows the server's message.
 * The optional view is made clickable again on every reply, whatever the outcome.
 */
package com.obmetra.handler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.melrora.myandroidutil.R;

import app.util.AlertUtil;

public class PhoneDialHandler extends Handler{

	private Context context;
	private boolean dialDirect = false;
	private View view;
	
	public PhoneDialHandler(Context context){
		this.context = context;
	}
	
	public PhoneDialHandler(Context context, boolean dialDirect, View view){
		this.context = context;
		this.dialDirect = dialDirect;
		this.view = view;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(view != null){
			view.setClickable(true);
		}
		// A failed request and a reply that does not parse as JSON both end in the same network
		// error message.
		String result = msg.obj.toString();
		if("url_request_exception".equals(result)){
			AlertUtil.showMessage(context, R.string.report_net_error);
			return;
		}
		
		JSONObject json = null;
		try{
			json = JSONObject.parseObject(result);
		}
		catch(Exception e){
			// 不是JSON，与请求失败一样提示
		}
		if(json == null){
			AlertUtil.showMessage(context, R.string.report_net_error);
			return;
		}
		String state = json.getString("status");
		String message = json.getString("msg");
		if("1".equals(state)){
			// data holds the number on success, and holds the text shown to the user when msg is
			// not success.
			final String phone = json.getString("data");
			if("success".equals(message)){
				if(dialDirect){
					// ACTION_DIAL only fills in the dialer, and the user still places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
					context.startActivity(intent);
				}
				else{
					new AlertDialog.Builder(context)
					.setTitle(com.baixun.carslocation.R.string.dialog_default_title)
					.setMessage(String.format(context.getString(R.string.quest_dial), phone))
					.setPositiveButton(com.baixun.carslocation.R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
									context.startActivity(intent);
								}
							})
					.setNegativeButton(com.baixun.carslocation.R.string.cancel, null).show();
				}
			}
			else{
				AlertUtil.showDefaultMessage(context, phone);
			}
		}
		else{
			// When status is not 1, msg is shown as the explanation.
			AlertUtil.showDefaultMessage(context, message);
		}
	}
}
