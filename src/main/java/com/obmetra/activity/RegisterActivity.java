/*
 * Registers an account from a phone number, an SMS code and a password. Requesting a code first
 * asks the server through checkHandler whether the number is already registered. A registered
 * number gets a dialog offering password reset or customer service; otherwise sendVerificationCode
 * makes a six-digit code locally and sends it by SMS. onClick_submit proceeds only when the typed
 * number and code equal the stored mobile and verificationCode, then posts signed parameters whose
 * reply registerHandler turns into a move to LoginActivity. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, fills the code field automatically.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.handler.CountdownHandler;
import com.obmetra.handler.PhoneDialHandler;
import com.obmetra.tool.AppHelper;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.update.HttpGetTask;
import app.update.HttpPostTask;
import app.util.NetworkUtil;
import app.util.RequestSigner;

public class RegisterActivity extends AppCompatActivity {
	private EditText mobileInput,codeInput,passwordInput;
	private Button codeButton;
	private CheckBox agreementCheck;
	private Button submitButton;
	/**
	 * Used by onClick_getVerificationCode and checkHandler: -1 is sent when a check starts, and 0
	 * re-enables the code button.
	 */
	private Handler countdownHandler;

	/**
	 * mobile and verificationCode hold the number and code from the latest request; submit
	 * compares the inputs against them, so changing the number afterwards forces a new request.
	 */
	private String mobile="",verificationCode="",password="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_register);
		setTitle(R.string.register_account);

		initViews();
		// Must follow initViews, because it is given mobileInput and codeButton.
		countdownHandler=new CountdownHandler(this,mobileInput,codeButton);
		//注册验证码广播接收器，将收到的验证码显示到验证码输入框中
		registerReceiver(smsReceiver, new IntentFilter("com.baixun.carslocation.auto_input_verification_code"));
	}

	private void initViews(){
		mobileInput=(EditText) findViewById(R.id.input_mobilephone);
		codeInput=(EditText) findViewById(R.id.input_verification_code);
		passwordInput=(EditText) findViewById(R.id.input_password);
		codeButton=(Button) findViewById(R.id.get_verification_code);
		agreementCheck=(CheckBox) findViewById(R.id.check_agreement);
		submitButton=(Button) findViewById(R.id.submit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			finish();
			return true;
		}
		else{
			return super.onOptionsItemSelected(item);
		}
	}

	public void onClick_submit(View v){
		String inputMobile=mobileInput.getText().toString();
		// Accepts exactly eleven digits starting with 1; ten or twelve digits, or a leading 2,
		// fail.
		if(!inputMobile.matches("1\\d{10}")){
			Toast.makeText(this,R.string.mobilephone_input_hint,Toast.LENGTH_SHORT).show();
			return;
		}

		String inputCode=codeInput.getText().toString();
		// Checking for an empty code first gives a separate message from the mismatch check below.
		if(inputCode.isEmpty()){
			Toast.makeText(this,R.string.verification_code_input_hint,Toast.LENGTH_SHORT).show();
			return;
		}

		// verificationCode is cleared on every code request and set only when an SMS is sent, so
		// before that any non-empty code mismatches.
		if(!inputMobile.equals(mobile) || !inputCode.equals(verificationCode)){
			//客户可更换手机号码或输入错误的验证码，导致这2个条件不符合。
			Toast.makeText(this,R.string.report_mobile_or_verification_code_error,Toast.LENGTH_SHORT).show();
			return;
		}

		password=passwordInput.getText().toString();
		// Requires 6 to 12 ASCII letters or digits, e.g. "abc12" fails and "abc123" passes.
		if(!password.matches("[A-Za-z0-9]{6,12}")){
			Toast.makeText(this,R.string.password_regular_hint,Toast.LENGTH_SHORT).show();
			return;
		}

		if(!agreementCheck.isChecked()){
			Toast.makeText(this,R.string.check_agreement_hint,Toast.LENGTH_SHORT).show();
			return;
		}

		// Disabled against repeat submits; registerHandler re-enables it on every reply.
		submitButton.setEnabled(false);
		submitButton.setText(R.string.submitting);

		//提交注册请求
		List<NameValuePair> params=new ArrayList<>();
		params.add(new BasicNameValuePair("mobile",mobile));//手机号
		params.add(new BasicNameValuePair("password", URLEncoder.encode(password)));//密码
		// The signature is computed over the two parameters already in the list and is added last,
		// so it is not part of its own input.
		params.add(new BasicNameValuePair("sign", RequestSigner.sign(params)));

		new Thread(new HttpPostTask(
				"https://api.example/userReg.html",
				"",
				params,
				registerHandler
		)).start();
	}

	private Handler registerHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The reply may arrive after the activity began finishing, so views and dialogs are
			// not touched then.
			if(isFinishing()){
				return;
			}

			submitButton.setEnabled(true);
			submitButton.setText(R.string.submit);

			String responseString= msg.obj.toString();
			if("url_request_exception".equals(responseString)){
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),RegisterActivity.this);
				return;
			}

			try{
				JSONObject  obj= JSONObject.parseObject(responseString);
				String status=obj.getString("status");
				String msgString=obj.getString("msg");
				if("1".equals(status)){
					if("success".equals(msgString)){
						// The dialog cannot be dismissed, so the only way out is its button, which
						// opens LoginActivity and finishes this screen.
						new AlertDialog.Builder(RegisterActivity.this)
							.setTitle(R.string.dialog_title)
							.setCancelable(false)
							.setMessage(R.string.register_success)
							.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									//注册成功，跳转到了登陆界面
									Intent intent=new Intent(RegisterActivity.this, LoginActivity.class);
									startActivity(intent);
									finish();
								}
							})
							.show();
					}
					else{
						// Status "1" without "success" means the data field carries the reason
						// shown.
						AppHelper.showErrorDialog(obj.getString("data"),RegisterActivity.this);
					}
				}
				else{
					AppHelper.showErrorDialog(msgString,RegisterActivity.this);
				}
			}
			catch(Exception e){
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),RegisterActivity.this);
				AppHelper.reportException(responseString,e);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(smsReceiver);
	}

	public void onClick_getVerificationCode(View v){
		//获取验证码时
		verificationCode="";

		// verificationCode is cleared before validation, so any earlier code stops matching even
		// if this request is refused.
		mobile=mobileInput.getText().toString();
		if(!mobile.matches("1\\d{10}")){
			Toast.makeText(this,R.string.mobilephone_input_hint,Toast.LENGTH_SHORT).show();
			return;
		}

		if(NetworkUtil.getNetworkType(this)==-1){
			Toast.makeText(this,R.string.request_open_net,Toast.LENGTH_SHORT).show();
			return;
		}

		// The button and number field stay disabled during the check. checkHandler sends 0 on
		// every path except the unregistered-number path, which leaves the button to the
		// countdown.
		codeButton.setEnabled(false);
		mobileInput.setEnabled(false);
		countdownHandler.sendEmptyMessage(-1);

		//之后调用接口，查看是否手机号码已注册。若已注册，重置按钮状态，并提示用户。若未注册，再发送验证码短信
		String appendRequestParam="?mobile="+mobile+"&sign="+RequestSigner.md5Hex("mobile="+mobile);
		// The sign parameter is the MD5 hex of the text "mobile=" followed by the number.
		new Thread(new HttpGetTask(
				"http://api.example/checkUserReg.html",
				appendRequestParam,
				checkHandler
		)).start();
	}

	private Handler checkHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			//如果页面已finish，则直接return
			if(isFinishing()){
				return;
			}

			String responseString= msg.obj.toString();
			if("url_request_exception".equals(responseString)){
				//网络请求异常触发！
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),RegisterActivity.this);
				//重新激活动态按钮，可以再次获取验证码
				countdownHandler.sendEmptyMessage(0);
				return;
			}

			try{
				JSONObject  obj= JSONObject.parseObject(responseString);
				String status=obj.getString("status");
				String msgString=obj.getString("msg");
				// Status "1" with "success" means the number is already registered; any other msg
				// means it is new, so the SMS is sent.
				if("1".equals(status)){
					if("success".equals(msgString)){
						new AlertDialog.Builder(RegisterActivity.this)
								.setTitle(R.string.dialog_title)
								.setMessage(obj.getString("data"))
								.setPositiveButton(R.string.reset_password, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										//这里跳转界面时，传递将要跳转到的activity
										Intent intent=new Intent(RegisterActivity.this, ResetPasswordActivity.class);
										// The next_activity extra is forwarded to the reset screen
										// only when this activity received one.
										Class nextActivityClass= (Class) getIntent().getSerializableExtra("next_activity");
										if(nextActivityClass!=null)
											intent.putExtra("next_activity", nextActivityClass);
										startActivity(intent);
										finish();
									}
								})
								.setNeutralButton(R.string.call_customer_service, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(NetworkUtil.getNetworkType(RegisterActivity.this)==-1){
											Toast.makeText(RegisterActivity.this,R.string.request_open_net,Toast.LENGTH_SHORT).show();
											return;
										}

										new Thread(new HttpGetTask(
												"http://api.example/getConstant.html",
												"?key=telphone",
												new PhoneDialHandler(RegisterActivity.this)
										)).start();
									}
								})
								.show();
						//立即重新激活动态按钮，这样客户修改手机号码，可以立即再次获取验证码
						countdownHandler.sendEmptyMessage(0);
					}
					else{
						//手机号码未注册过，需要发送验证码短信。
						sendVerificationCode();
					}
				}
				else{
					AppHelper.showErrorDialog(msgString,RegisterActivity.this);

					//立即重新激活动态按钮，这样客户修改手机号码，可以立即再次获取验证码
					countdownHandler.sendEmptyMessage(0);
				}
			}
			catch(Exception e){
				//出错时重新激活动态按钮
				countdownHandler.sendEmptyMessage(0);
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),RegisterActivity.this);
				AppHelper.reportException(responseString,e);
			}
		}
	};

	//验证码接收程序，页面销毁时注销
	private BroadcastReceiver smsReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fills the code field from the broadcast's extra; the IntentFilter in onCreate limits
			// which broadcasts arrive here.
			codeInput.setText(intent.getStringExtra("verification_code"));
		}
	};

	//发送验证码短信给用户
	private void sendVerificationCode(){
		//生成一个6位随机数
		verificationCode=""+(100000+new SecureRandom().nextInt(900000));

		// The stored code is 100000 plus a value from 0 to 899999, so it always has six digits (42
		// gives 100042); the template places it into the SMS text.
		String smsText= String.format(getString(R.string.verification_code_sms_template),verificationCode);
		AppHelper.sendSms(this,mobile,verificationCode,smsText);
	}

	//查看软件协议
	public void onClick_checkAgreement(View v){
		startActivity(new Intent(this, SoftwareProtocolActivity.class));
	}
}
