/*
 * Lets the user edit their nickname, sex, QQ number and address, starting from the values stored
 * in UserPrefs. onClick_submit checks the input and network, locks the submit button, and posts
 * signed parameters on a background thread. handler restores the button and handles the reply: on
 * success it writes the submitted values back to UserPrefs and closes the screen once the user
 * confirms. The name, sex, qq and address fields carry the submitted values from the click to the
 * reply.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.update.HttpPostTask;
import app.util.NetworkUtil;
import app.util.RequestSigner;

public class ConsignorEditDataActivity extends AppCompatActivity {
	
	private Button submitButton;
	private EditText nameEdit;
	private RadioGroup sexGroup;
	private EditText qqEdit;
	private EditText addressEdit;
	/**
	 * Captured in onClick_submit and saved to UserPrefs only after the server reports success.
	 */
	private String name, sex, qq, address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_consignor_edit_data);
		setTitle(R.string.edit_personal_data);
		submitButton = (Button) findViewById(R.id.submit);
		nameEdit = (EditText) findViewById(R.id.user_name);
		String userNickname = UserPrefs.getUserString(this, "user_name");
		// Stored values fill both the text and the hint, so the old value stays visible if the
		// user clears the field.
		if (!userNickname.isEmpty()) {
			nameEdit.setText(userNickname);
			nameEdit.setHint(userNickname);
		}
		sexGroup = (RadioGroup) findViewById(R.id.user_sex);
		String userSex = UserPrefs.getUserString(this, "user_sex");
		// The stored sex is compared with the localized woman string. Any other value, including
		// empty, preselects man.
		if (!userSex.isEmpty() && getString(R.string.woman).equals(userSex)) {
			sexGroup.check(R.id.woman);
		} else {
			sexGroup.check(R.id.man);
		}
		qqEdit = (EditText) findViewById(R.id.user_qq);
		String userQq = UserPrefs.getUserString(this, "user_qq");
		if (!userQq.isEmpty()) {
			qqEdit.setText(userQq);
			qqEdit.setHint(userQq);
		}
		addressEdit = (EditText) findViewById(R.id.user_address);
		String userAddress = UserPrefs.getUserString(this, "user_address");
		if (!userAddress.isEmpty()) {
			addressEdit.setText(userAddress);
			addressEdit.setHint(userAddress);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * <b>功能描述：</b> 提交
	 */
	public void onClick_submit(View view) {
		name = nameEdit.getText().toString();
		if (name.isEmpty()) {
			Toast.makeText(this, R.string.request_user_nickname, Toast.LENGTH_SHORT).show();
			return;
		}
		int sexButtonId = sexGroup.getCheckedRadioButtonId();
		// Any checked id other than man, including -1 for no selection, is sent as woman.
		sex = getString(sexButtonId == R.id.man ? R.string.man : R.string.woman);
		qq = qqEdit.getText().toString();
		address = addressEdit.getText().toString();
		// A network type of -1 is treated as no connection, and nothing is sent.
		if (NetworkUtil.getNetworkType(this) == -1) {
			Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
			return;
		}
		// The button is disabled until handler receives a reply, which stops repeated submissions.
		submitButton.setEnabled(false);
		submitButton.setText(R.string.submitting);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// username, sex and address are URL-encoded before they are added; token and qq are passed
		// as they are.
		params.add(new BasicNameValuePair("username", URLEncoder.encode(name)));
		params.add(new BasicNameValuePair("sex", URLEncoder.encode(sex)));
		params.add(new BasicNameValuePair("token", UserPrefs.getUserToken(this)));
		params.add(new BasicNameValuePair("qq", qq));
		params.add(new BasicNameValuePair("address", URLEncoder.encode(address)));
		// The signature is computed from the list as built so far, so it covers the five entries
		// above it.
		params.add(new BasicNameValuePair("sign", RequestSigner.sign(params)));
		new Thread(new HttpPostTask("https://api.freight.example/editUserInfo.html", "", params, handler)).start();
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the screen starts finishing are ignored.
			if (isFinishing()) return;

			// The button is re-enabled before the reply is checked, so every outcome leaves it
			// usable again.
			submitButton.setEnabled(true);
			submitButton.setText(R.string.submit);
			String httpResult = msg.obj.toString();
			if ("url_request_exception".equals(httpResult)) {
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), ConsignorEditDataActivity.this);
				return;
			}

			try {
				JSONObject httpResultJson = JSONObject.parseObject(httpResult);
				String status = httpResultJson.getString("status");
				String message = httpResultJson.getString("msg");
				if ("1".equals(status)) {
					String data = httpResultJson.getString("data");
					if ("success".equals(message)) {
						// Keys and values are paired by index, so both arrays must keep the same
						// order.
						String[] keys = {"user_name", "user_sex", "user_qq", "user_address"};
						String[] values = new String[] {name, sex, qq, address};
						UserPrefs.putUserStrings(ConsignorEditDataActivity.this, keys, values);
						AlertDialog.Builder dialog = new AlertDialog.Builder(ConsignorEditDataActivity.this);
						dialog.setTitle(R.string.dialog_title).setCancelable(false)
							.setMessage(R.string.update_success)
							.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
					} else if ("userfail".equals(message)) {
						AppHelper.startLoginActivity(ConsignorEditDataActivity.this, data);
					} else {
						AppHelper.showErrorDialog(data, ConsignorEditDataActivity.this);
					}
				} else {
					AppHelper.showErrorDialog(message, ConsignorEditDataActivity.this);
				}
			} catch (Exception e) {
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), ConsignorEditDataActivity.this);
				AppHelper.reportException(httpResult, e);
			}
		}
	};
}
