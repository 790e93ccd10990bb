/*
 * Checks the phone number and password, signs them with RequestSigner and posts them on a
 * background thread through HttpPostTask. The reply arrives as a string in loginHandler on the
 * main thread. On success the user data is saved, the IM and push services are set up and the
 * screen moves on; otherwise an error dialog shows the server's text. The next_activity extra is
 * passed on to the register and reset-password screens so they continue the same flow.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.WeChatConfig;
import com.obmetra.tool.AppHelper;
import com.obmetra.tool.ImManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.update.HttpPostTask;
import app.util.NetworkUtil;
import app.util.RequestSigner;

/**
 * 登录：成功后保存用户信息，跳转到 extra next_activity 指定的页面；没有指定且下面没有页面时回到首页
 */
public class LoginActivity extends AppCompatActivity {
    private EditText mobileInput;
    private EditText passwordInput;
    private Button loginButton;
    /**
     * Kept from the click so the handler can save the same password along with the returned user
     * data.
     */
    private String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_login);
        setTitle(R.string.login);

        mobileInput = (EditText) findViewById(R.id.input_mobilephone);
        passwordInput = (EditText) findViewById(R.id.input_password);
        loginButton = (Button) findViewById(R.id.login);
        mobileInput.setText(UserPrefs.getUserString(this, "user_mobile"));
        passwordInput.setText(UserPrefs.getUserString(this, "user_password"));
    }

    public void onClick_login(View v) {
        String mobile = mobileInput.getText().toString();
        // Accepts exactly 11 digits starting with 1, such as 13800000000. Surrounding spaces fail,
        // because matches checks the whole string.
        if (!mobile.matches("1\\d{10}")) {
            Toast.makeText(this, R.string.mobilephone_input_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        password = passwordInput.getText().toString();
        if (password.isEmpty()) {
            Toast.makeText(this, R.string.password_input_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // -1 means there is no connected network, so no request is sent.
        if (NetworkUtil.getNetworkType(this) == -1) {
            Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until the handler runs, so repeated taps cannot start parallel
        // logins.
        loginButton.setEnabled(false);
        loginButton.setText(R.string.logging_in);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", mobile));
        params.add(new BasicNameValuePair("password", password));
        // clientid is added only when a push client id is known. It is added before sign, so the
        // signature covers it.
        if (!WeChatConfig.pushClientId.isEmpty()) {
            params.add(new BasicNameValuePair("clientid", WeChatConfig.pushClientId));
        }
        // sign is computed over the parameters added so far and appended last, so it does not
        // cover itself.
        params.add(new BasicNameValuePair("sign", RequestSigner.sign(params)));
        new Thread(new HttpPostTask("https://api.example/userLogin.html", "", params, loginHandler)).start();
    }

    /**
     * Created on the main thread, so the message from HttpPostTask is handled there and may update
     * views.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the screen has started closing is dropped.
            if (isFinishing())
                return;

            loginButton.setEnabled(true);
            loginButton.setText(R.string.login);

            String response = msg.obj.toString();
            // HttpPostTask reports a failed request with this fixed string in place of a response
            // body.
            if ("url_request_exception".equals(response)) {
                AppHelper.showErrorDialog(com.melrora.myandroidutil.R.string.report_net_error, LoginActivity.this);
                return;
            }

            try {
                JSONObject json = JSONObject.parseObject(response);
                String status = json.getString("status");
                String message = json.getString("msg");
                // Success requires status "1" with msg "success". Status "1" with any other msg
                // shows data as the error, and any other status shows msg.
                if ("1".equals(status)) {
                    String data = json.getString("data");
                    if ("success".equals(message)) {
                        // If saveUserInfo returns false, the screen stays open and nothing further
                        // is set up.
                        if (!UserPrefs.saveUserInfo(LoginActivity.this, data, password, loginHandler))
                            return;
                        ImManager.init(LoginActivity.this);
                        AppHelper.bindPushClientId(LoginActivity.this);
                        // next_activity holds a Class object passed as a Serializable extra.
                        Class nextActivity = (Class) getIntent().getSerializableExtra("next_activity");
                        if (nextActivity != null) {
                            startActivity(new Intent(LoginActivity.this, nextActivity));
                        } else if (isTaskRoot()) {
                            // Nothing lies under the login screen (a cleared task): open the home as the start does.
                            startActivity(new Intent(LoginActivity.this, WelcomeActivity.class));
                        }
                        // Every successful path finishes this screen, whether or not a next screen
                        // was started.
                        finish();
                    } else {
                        AppHelper.showErrorDialog(data, LoginActivity.this);
                    }
                } else {
                    AppHelper.showErrorDialog(message, LoginActivity.this);
                }
            } catch (Exception e) {
                // A body that is not the expected JSON is shown as a network error, and the raw
                // text is reported with the exception.
                AppHelper.showErrorDialog(com.melrora.myandroidutil.R.string.report_net_error, LoginActivity.this);
                AppHelper.reportException(response, e);
            }
        }
    };

    public void onClick_register(View v) {
        startWithNextActivity(RegisterActivity.class);
    }

    public void onClick_resetPassword(View v) {
        startWithNextActivity(ResetPasswordActivity.class);
    }

    /**
     * Passes next_activity on so the flow resumes after registering or resetting. Finishing here
     * keeps this screen from staying underneath.
     */
    private void startWithNextActivity(Class target) {
        Intent intent = new Intent(this, target);
        Class nextActivity = (Class) getIntent().getSerializableExtra("next_activity");
        if (nextActivity != null) {
            intent.putExtra("next_activity", nextActivity);
        }
        startActivity(intent);
        finish();
    }
}
