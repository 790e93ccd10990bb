/*
 * Resets a password through a one-time code sent by SMS. onClick_getNewPassword checks the mobile
 * number, locks the inputs, starts the countdown and asks the backend whether the number is
 * registered. On success checkRegHandler calls sendSmsCode, which creates a six-digit code and
 * sends it with AppHelper.sendSms. codeReceiver can fill a received code into the password field.
 * onClick_resetPassword requires the typed number and code to match the stored mobilephone and
 * verificationCode, then posts a signed login. loginHandler saves the user info and may open a
 * follow-up activity.
 */
package com.obmetra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.WeChatConfig;
import com.obmetra.handler.CountdownHandler;
import com.obmetra.handler.VerifyCodeHandler;
import com.obmetra.tool.AppHelper;
import com.melrora.myandroidutil.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.update.HttpGetTask;
import app.update.HttpPostTask;
import app.util.NetworkUtil;
import app.util.RequestSigner;

public class ResetPasswordActivity extends AppCompatActivity {
    private EditText mobileInput;
    private EditText newPasswordInput;
    private Button resetButton;
    private Button getPasswordButton;
    /**
     * CountdownHandler built in onCreate. It receives -1 when a code request starts and 0 on each
     * failure path of the registration check.
     */
    private Handler countdownHandler;
    /**
     * Empty until sendSmsCode runs, and cleared on each new request, so a code from an earlier
     * request no longer passes onClick_resetPassword.
     */
    private String verificationCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(com.baixun.carslocation.R.layout.ds_activity_reset_password);
        setTitle(com.baixun.carslocation.R.string.reset_password);

        initViews();

        // Created after initViews because it is given the mobile input and the get-password
        // button.
        countdownHandler = new CountdownHandler(this,mobileInput,getPasswordButton);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(codeReceiver,new IntentFilter("com.baixun.carslocation.auto_input_verification_code"));
    }

    /**
     * Puts the broadcast code into the new-password field, because the login sends the code as the
     * password.
     */
    private BroadcastReceiver codeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            newPasswordInput.setText(intent.getStringExtra("verification_code"));
        }
    };

    private void initViews(){
        mobileInput = (EditText) findViewById(com.baixun.carslocation.R.id.input_mobilephone);
        newPasswordInput = (EditText) findViewById(com.baixun.carslocation.R.id.input_new_password);
        getPasswordButton = (Button) findViewById(com.baixun.carslocation.R.id.get_new_password);
        resetButton = (Button) findViewById(com.baixun.carslocation.R.id.reset);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(codeReceiver);
    }

    /**
     * Clears any earlier code, then stores the typed number before validating it. The pattern
     * accepts exactly 11 digits beginning with 1, so 10 digits or a leading 2 fail.
     */
    public void onClick_getNewPassword(View v){
        verificationCode = "";
        mobilephone = mobileInput.getText().toString();
        if(!mobilephone.matches("1\\d{10}")){
            Toast.makeText(this,com.baixun.carslocation.R.string.mobilephone_input_hint,Toast.LENGTH_SHORT).show();
            return;
        }
        if(NetworkUtil.getNetworkType(this) == -1){
            Toast.makeText(this,com.baixun.carslocation.R.string.request_open_net,Toast.LENGTH_SHORT).show();
            return;
        }
        //禁用按钮和输入框
        getPasswordButton.setEnabled(false);
        mobileInput.setEnabled(false);
        countdownHandler.sendEmptyMessage(-1);
        //检测用户是否存在
        final String url = "http://backend.example/checkUserReg.html";
        String params = "?mobile="+mobilephone;
        // The sign is the MD5 hex of the text "mobile=<number>" and is appended as the "sign"
        // parameter.
        String sign = "mobile="+mobilephone;
        sign = RequestSigner.md5Hex(sign);
        params += "&sign="+sign;
        Thread thread = new Thread(new HttpGetTask(url,params,checkRegHandler));
        thread.start();
    }

    /**
     * Only a "success" reply leads to sendSmsCode. Every failure path sends 0 to countdownHandler
     * and shows an error dialog.
     */
    private Handler checkRegHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(ResetPasswordActivity.this.isFinishing())
                return;

            String response = msg.obj.toString();
            if("url_request_exception".equals(response)){//请求异常
                AppHelper.showErrorDialog(ResetPasswordActivity.this.getString(R.string.report_net_error),
                        ResetPasswordActivity.this);
                countdownHandler.sendEmptyMessage(0);
                return;
            }

            try{
                JSONObject json = JSONObject.parseObject(response);
                String status = json.getString("status");
                String errorMessage = json.getString("msg");
                if("1".equals(status)){//请求成功返回
                    if("success".equals(errorMessage)){
                        sendSmsCode();
                    }else{
                        AppHelper.showErrorDialog(json.getString("data"),ResetPasswordActivity.this);
                        countdownHandler.sendEmptyMessage(0);
                    }
                }else{
                    AppHelper.showErrorDialog(errorMessage,ResetPasswordActivity.this);
                    countdownHandler.sendEmptyMessage(0);
                }
            }catch(Exception e){
                countdownHandler.sendEmptyMessage(0);
                AppHelper.showErrorDialog(ResetPasswordActivity.this.getString(R.string.report_net_error),
                        ResetPasswordActivity.this);
                AppHelper.reportException(response,e);
            }
        }
    };

    /**
     * 100000 + nextInt(900000) ranges from 100000 to 999999, so the code is always six digits.
     * VerifyCodeHandler gets the same code and the sent and failed messages.
     */
    private void sendSmsCode(){
        //生成6位验证码
        verificationCode = ""+(100000+new SecureRandom().nextInt(900000));
        final String smsBody = String.format(getString(com.baixun.carslocation.R.string.new_password_sms_template),verificationCode);
        AppHelper.sendSms(this,mobilephone,verificationCode,smsBody,new VerifyCodeHandler(this,
                verificationCode,getString(com.baixun.carslocation.R.string.new_password_sent),getString(com.baixun.carslocation.R.string.new_password_sent_fail)));
    }

    /**
     * The number from the last code request. It can hold an invalid number, but
     * onClick_resetPassword compares it only with input that already passed the pattern.
     */
    private String mobilephone = "";
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order: number format, non-empty code, a match with the requested number and
     * code, then the network. A code typed before any SMS was sent fails the match, because
     * verificationCode is still empty.
     */
    public void onClick_resetPassword(View v){
        String inputMobilephone = mobileInput.getText().toString();
        if(!inputMobilephone.matches("1\\d{10}")){
            Toast.makeText(this,com.baixun.carslocation.R.string.mobilephone_input_hint,Toast.LENGTH_SHORT).show();
            return;
        }
        String inputPassword = newPasswordInput.getText().toString();
        if(inputPassword.isEmpty()){
            Toast.makeText(this,com.baixun.carslocation.R.string.new_password_input_hint,Toast.LENGTH_SHORT).show();
            return;
        }
        if(!inputMobilephone.equals(mobilephone) || !inputPassword.equals(verificationCode)){
            Toast.makeText(this,com.baixun.carslocation.R.string.report_mobile_or_password_error,Toast.LENGTH_SHORT).show();
            return;
        }
        if(NetworkUtil.getNetworkType(this) == -1){
            Toast.makeText(this,com.baixun.carslocation.R.string.request_open_net,Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled with "executing" text until loginHandler restores the button on any reply.
        resetButton.setEnabled(false);
        //修改按钮文字
        resetButton.setText(com.baixun.carslocation.R.string.executing);

        final String url = "https://backend.example/userLoginByCode.html";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", mobilephone));
        params.add(new BasicNameValuePair("password", verificationCode));
        // clientid is added only when a push id exists. The sign is computed over the list before
        // "sign" itself is added.
        if(!WeChatConfig.pushClientId.isEmpty()){
            params.add(new BasicNameValuePair("clientid",WeChatConfig.pushClientId));
        }
        String sign = RequestSigner.sign(params);
        params.add(new BasicNameValuePair("sign",sign));
        Thread thread = new Thread(new HttpPostTask(url,"",params,loginHandler));
        thread.start();
    }

    /**
     * Restores the reset button first, so it is usable again after every reply.
     */
    private Handler loginHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(ResetPasswordActivity.this.isFinishing())
                return;

            resetButton.setEnabled(true);
            resetButton.setText(com.baixun.carslocation.R.string.reset_password_and_login);

            String response = msg.obj.toString();
            if("url_request_exception".equals(response)){//请求异常
                AppHelper.showErrorDialog(ResetPasswordActivity.this.getString(R.string.report_net_error),
                        ResetPasswordActivity.this);
                return;
            }

            try{
                JSONObject json = JSONObject.parseObject(response);
                String status = json.getString("status");
                String errorMessage = json.getString("msg");
                if("1".equals(status)){//请求成功返回
                    final String data = json.getString("data");
                    if("success".equals(errorMessage)){//登录成功，保存用户信息至本地
                        // When saveUserInfo returns false, the handler returns without finishing,
                        // and the activity stays open. loginHandler is passed to it.
                        if(!UserPrefs.saveUserInfo(ResetPasswordActivity.this,data,ResetPasswordActivity.this.verificationCode,loginHandler))
                            return;
                        //登录成功后，判断whichActivity是否为null
                        Class whichActivity = (Class) getIntent().getSerializableExtra("next_activity");
                        if(whichActivity!=null){
                            Intent intent = new Intent(ResetPasswordActivity.this,whichActivity);
                            startActivity(intent);
                        }

                        ResetPasswordActivity.this.finish();
                    }else{
                        AppHelper.showErrorDialog(data,ResetPasswordActivity.this);
                    }
                }else{
                    AppHelper.showErrorDialog(errorMessage,ResetPasswordActivity.this);
                }
            }catch(Exception e){
                AppHelper.showErrorDialog(ResetPasswordActivity.this.getString(R.string.report_net_error),
                        ResetPasswordActivity.this);
                AppHelper.reportException(response,e);
            }
        }
    };
}
