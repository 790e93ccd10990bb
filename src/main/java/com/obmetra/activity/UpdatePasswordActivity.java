/*
 * Lets a signed-in user change their password. onClick_submit first checks that the old password
 * is present, that the new one fits the allowed pattern and matches the repeat, and that a network
 * is reported. It then sends the signed parameters on a new thread. The reply reaches
 * responseHandler, which re-enables the submit button and branches on the JSON status and msg
 * fields. The newPassword field is written at submit time and read by the handler, so it holds the
 * last submitted value when the reply arrives.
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

public class UpdatePasswordActivity extends AppCompatActivity
{

	/**
	 * 输入旧密码
	 */
	private EditText oldPasswordInput;

	/**
	 * 输入的新密码
	 */
	private EditText newPasswordInput;

	/**
	 * 再次输入的新密码
	 */
	private EditText repeatPasswordInput;

	/**
	 * 提交操作的按钮
	 */
	private Button submitButton;

	/**
	 * 新密码
	 */
	private String newPassword;

	/**
	 * The layout must be set before initViews, because findViewById looks the views up in it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_update_password);
		setTitle(R.string.reset_password);
		initViews();
	}

	private void initViews()
	{
		oldPasswordInput = (EditText) findViewById(R.id.old_password);
		newPasswordInput = (EditText) findViewById(R.id.new_password);
		repeatPasswordInput = (EditText) findViewById(R.id.repeat_new_password);
		submitButton = (Button) findViewById(R.id.submit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each failed check shows a toast and returns before the button is touched, so nothing is sent
	 * and the button stays enabled.
	 */
	public void onClick_submit(View view)
	{
		String oldPassword = oldPasswordInput.getText().toString();
		if (oldPassword.isEmpty())
		{
			Toast.makeText(this, R.string.old_password_input_hint, Toast.LENGTH_SHORT).show();
			return;
		}

		newPassword = newPasswordInput.getText().toString();
		// The whole string must be 6 to 12 ASCII letters or digits: abc123 passes, abc12 is too
		// short, and abc_123 fails on the underscore.
		if (!newPassword.matches("[A-Za-z0-9]{6,12}"))
		{
			Toast.makeText(this, R.string.password_regular_hint, Toast.LENGTH_SHORT).show();
			return;
		}

		String repeatNewPassword = repeatPasswordInput.getText().toString();
		if (!newPassword.equals(repeatNewPassword))
		{
			Toast.makeText(this, R.string.report_inconsistent_passowrd_error, Toast.LENGTH_SHORT).show();
			return;
		}

		// When getNetworkType returns -1 no request is made.
		if (NetworkUtil.getNetworkType(this) == -1)
		{
			Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
			return;
		}

		// The button stays disabled until responseHandler runs, which blocks a second submit while
		// one is in flight.
		submitButton.setEnabled(false);
		submitButton.setText(R.string.submitting);
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("token", UserPrefs.getUserToken(this)));
		// Both passwords are URL-encoded before they go into the list, so the signature is
		// computed over the encoded values.
		nameValuePairs.add(new BasicNameValuePair("oldpwd", URLEncoder.encode(oldPassword)));
		nameValuePairs.add(new BasicNameValuePair("newpwd", URLEncoder.encode(newPassword)));
		// sign is computed from the list as it stands, holding token, oldpwd and newpwd, and is
		// then added as the fourth pair.
		nameValuePairs.add(new BasicNameValuePair("sign", RequestSigner.sign(nameValuePairs)));
		new Thread(new HttpPostTask("https://api.freight.example/editPassword.html", "", nameValuePairs, responseHandler)).start();
	}

	/**
	 * Built while the activity is constructed on the main thread, so the no-argument Handler
	 * delivers replies on that thread, where views may be changed.
	 */
	private Handler responseHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A reply that arrives after finish() is dropped, so no dialog opens on a closing
			// screen.
			if (isFinishing())
				return;
			submitButton.setEnabled(true);
			submitButton.setText(R.string.submit);
			String result = msg.obj.toString();
			// The literal result url_request_exception is handled as a failed request and gets the
			// generic network error dialog.
			if ("url_request_exception".equals(result))
			{
				AppHelper.showErrorDialog(com.melrora.myandroidutil.R.string.report_net_error, UpdatePasswordActivity.this);
				return;
			}

			try
			{
				JSONObject jsonObject = JSONObject.parseObject(result);
				String status = jsonObject.getString("status");
				String message = jsonObject.getString("msg");
				if ("1".equals(status))
				{
					String data = jsonObject.getString("data");
					// Only msg success stores the new password and, after OK, sends the user to
					// login. userfail opens login with the server's data text. Any other msg just
					// shows data.
					if ("success".equals(message))
					{
						UserPrefs.putUserString(UpdatePasswordActivity.this, "user_password", newPassword);
						new AlertDialog.Builder(UpdatePasswordActivity.this).setTitle(R.string.dialog_title)
								.setCancelable(false)
								.setMessage(data)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										AppHelper.startLoginActivity(UpdatePasswordActivity.this,
												null,
												getString(R.string.request_login),
												true);
									}
								})
								.show();
					}
					else if ("userfail".equals(message))
					{
						AppHelper.startLoginActivity(UpdatePasswordActivity.this, data);
					}
					else
					{
						AppHelper.showErrorDialog(data, UpdatePasswordActivity.this);
					}
				}
				else
				{
					// A status other than 1 shows msg rather than data.
					AppHelper.showErrorDialog(message, UpdatePasswordActivity.this);
				}
			}
			catch (Exception e)
			{
				// A reply that is not valid JSON, or lacks the expected shape, ends here, and the
				// raw result is reported together with the exception.
				AppHelper.showErrorDialog(com.melrora.myandroidutil.R.string.report_net_error, UpdatePasswordActivity.this);
				AppHelper.reportException(result, e);
			}
		}
	};
}
