/*
 * Lets the user buy gold coins online. It shows the stored coin balances, fetches the unit price
 * and a hint text from the server, and recomputes the total as the user types a quantity. It then
 * asks the server for a prepay order. Three handlers (price, memo and order) receive the
 * background HTTP replies on the main thread. The quantity editor is wired up only after a
 * successful price reply, and the order reply opens a confirm dialog whose button passes the
 * stored orderInfo to AppHelper.sendWechatPay.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.baixun.carslocation.wxapi.WXPayEntryActivity;
import com.obmetra.config.AppFlags;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.update.HttpGetTask;
import app.update.HttpPostTask;
import app.util.Logger;
import app.util.NetworkUtil;
import app.util.RequestSigner;

/**
 * 在线充值
 *
 */
public class GoldRechargeOnlineActivity extends AppCompatActivity {

	private TextView myGoldText;

	private ProgressBar loadingBar;
	private TextView reloadText;
	private View contentView;
	private TextView hintText;

	private EditText goldNumInput;
	private TextView priceText;
	private TextView totalPriceText;
	/**
	 * Quantity typed by the user, kept in step with goldNumInput by the TextWatcher. It is 0 when
	 * the field is empty, and requestPrepayOrder refuses to order 0.
	 */
	private int goldNum;
	/**
	 * Unit price parsed from the price reply. totalPrice is goldNum times this value.
	 */
	private double price;
	private double totalPrice;

	/**
	 * Shown while the order request is in flight and dismissed by orderHandler when the reply
	 * comes back.
	 */
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_gold_recharge_online);
		setTitle(R.string.recharge_online);

		initViews();

		// The price and memo requests run on separate threads and may return in either order. Each
		// has its own handler, so neither depends on the other.
		loadRatio();

		String getConstantUrl = "https://api.service.example/getConstant.html";
		new Thread(new HttpGetTask(getConstantUrl, "?key=getmoneymemo", memoHandler)).start();
	}

	private void initViews() {
		myGoldText = (TextView) findViewById(R.id.my_gold);

		loadingBar = (ProgressBar) findViewById(R.id.loading);
		reloadText = (TextView) findViewById(R.id.reload);

		contentView = (RelativeLayout) findViewById(R.id.content);

		hintText = (TextView) findViewById(R.id.hint);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read in onStart rather than onCreate, so the balances are taken from stored preferences
		// again each time the screen becomes visible.
		String myGold = UserPrefs.getUserString(this, "gold_coin") + getString(R.string.gold_coin)
				+ " " + UserPrefs.getUserString(this, "silver_coin") + getString(R.string.silver_coin);
		myGoldText.setText(myGold);
	}

	/**
	 * Click handler from the layout. The reload text is shown only by the failure paths of the
	 * price reply; this shows the spinner again and repeats the price request.
	 */
	public void onClick_reload(View v){
		loadingBar.setVisibility(View.VISIBLE);
		reloadText.setVisibility(View.GONE);

		loadRatio();
	}

	/**
	 * 微信充值
	 */
	public void onClick_weixinRecharge(View v){
		try {
			// getApplicationInfo throws NameNotFoundException when the named package is not
			// installed. The order is requested only if the package is present; otherwise an error
			// dialog is shown.
			getPackageManager().getApplicationInfo("com.tencent.mm", PackageManager.GET_UNINSTALLED_PACKAGES);
			requestPrepayOrder(goldNum);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logException(GoldRechargeOnlineActivity.this, e);
			AppHelper.showErrorDialog(R.string.report_recharge_error_for_wechat_not_installed, GoldRechargeOnlineActivity.this);
		}
	}

	private void loadRatio(){
		String getRatioUrl = "https://api.service.example/getConstant.html";
		new Thread(new HttpGetTask(getRatioUrl, "?key=ratio", priceHandler)).start();
	}

	private Handler priceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isFinishing())
				return;

			// The spinner is hidden for every reply. Only the request-failure and parse-failure
			// paths show the reload text.
			loadingBar.setVisibility(View.GONE);

			String response = msg.obj.toString();
			if("url_request_exception".equals(response)) {
				reloadText.setVisibility(View.VISIBLE);
				reloadText.setText(Html.fromHtml(GoldRechargeOnlineActivity.this.getString(R.string.reload)));
				return;
			}

			try {
				JSONObject joResp = JSONObject.parseObject(response);
				String status = joResp.getString("status");
				String msgStr = joResp.getString("msg");

				// status must be "1" and msg "success" to show the price. Any other msg shows data
				// as the error, and any other status shows msg.
				if ("1".equals(status)) {
					String data = joResp.getString("data");
					if ("success".equals(msgStr)) {
						contentView.setVisibility(View.VISIBLE);

						// These views are looked up only after a price arrives. Until the first
						// successful reply, goldNumInput, priceText and totalPriceText stay null.
						goldNumInput = (EditText) findViewById(R.id.gold_num);
						priceText = (TextView) findViewById(R.id.price);

						// A non-numeric data value throws here and falls to the catch, which
						// offers the reload text.
						price = Double.parseDouble(data);
						priceText.setText(price + "");

						totalPriceText = (TextView) findViewById(R.id.total_price);

						goldNumInput.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}

							@Override
							public void afterTextChanged(Editable s) {
								String sGoldNum = s.toString();
								// An emptied field resets the quantity and total to 0 and clears
								// the total text instead of parsing an empty string.
								if(sGoldNum.isEmpty()){
									goldNum = 0;
									totalPrice = 0;
									totalPriceText.setText("");
									return;
								}
								goldNum = Integer.parseInt(sGoldNum);
								// Example: with a price of 0.5, typing 12 gives 12 * 0.5 = 6.0,
								// shown as "6.0".
								totalPrice = goldNum * price;
								totalPriceText.setText(totalPrice + "");
							}
						});
						// Setting the text fires afterTextChanged, so goldNum and the total start
						// at 5 coins rather than 0.
						goldNumInput.setText("5");
					} else {
						AppHelper.showErrorDialog(data, GoldRechargeOnlineActivity.this);
					}
				} else {
					AppHelper.showErrorDialog(msgStr, GoldRechargeOnlineActivity.this);
				}
			} catch (Exception e) {
				reloadText.setVisibility(View.VISIBLE);
				reloadText.setText(Html.fromHtml(GoldRechargeOnlineActivity.this.getString(R.string.reload)));
				AppHelper.reportException(response, e);
			}
		}
	};

	/**
	 * money is the coin count taken from goldNum. The request is sent only when a network is
	 * reported and the count is nonzero.
	 */
	void requestPrepayOrder(int money) {
		// A network type of -1 stops the request here with a toast.
		if (!(NetworkUtil.getNetworkType(GoldRechargeOnlineActivity.this) != -1)) {
			Toast.makeText(this, com.baixun.carslocation.R.string.request_open_net, Toast.LENGTH_SHORT).show();
			return;
		}

		if (goldNum == 0) {
			AppHelper.showErrorDialog(R.string.report_recharge_error_for_less_than_one, GoldRechargeOnlineActivity.this);
			return;
		}

		// The progress dialog is assigned before the request thread starts, so orderHandler finds
		// it set when it dismisses it.
		String token = UserPrefs.getUserToken(GoldRechargeOnlineActivity.this);
		// 提示
		progressDialog = ProgressDialog.show(GoldRechargeOnlineActivity.this, getString(R.string.dialog_title), getString(R.string.getting_prepay_order), true);

		List<NameValuePair> getOrderArgs = new ArrayList<NameValuePair>();
		getOrderArgs.add(new BasicNameValuePair("token", token));
		getOrderArgs.add(new BasicNameValuePair("money", money + ""));
		getOrderArgs.add(new BasicNameValuePair("type", AppFlags.appMode + ""));
		// The sign is computed over the pairs already in the list, so it must be added last. Any
		// pair added after it would not be covered by the signature.
		getOrderArgs.add(new BasicNameValuePair("sign", RequestSigner.sign(getOrderArgs)));

		String getOrderUrl = "https://api.service.example/getPayId.html";

		// Unlike the GET tasks, the arguments are passed as a list of pairs instead of being
		// appended to a URL string.
		new Thread(new HttpPostTask(getOrderUrl, "", getOrderArgs, orderHandler)).start();
	}

	// 获取订单支付信息
	private JSONObject orderInfo;

	private Handler orderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isFinishing())
				return;

			// Dismissed before the branches run, so the dialog closes whether the order succeeded,
			// failed or threw.
			progressDialog.dismiss();

			String response = msg.obj.toString();
			if("url_request_exception".equals(response)) {
				AppHelper.showErrorDialog(GoldRechargeOnlineActivity.this.getString(com.melrora.myandroidutil.R.string.report_net_error), GoldRechargeOnlineActivity.this);
				return;
			}

			try {
				JSONObject joResp = JSONObject.parseObject(response);
				String status = joResp.getString("status");
				String msgStr = joResp.getString("msg");

				if ("1".equals(status)) {
					String data = joResp.getString("data");
					if ("success".equals(msgStr)) {
						// Kept in a field because the dialog's pay button reads it later, after
						// this handler has returned.
						orderInfo = JSONObject.parseObject(data);
						// The order number is put in a static field of WXPayEntryActivity before
						// the pay call is made.
						WXPayEntryActivity.orderNo = orderInfo.getString("order_no");

						// total_fee comes from the server and is shown beside the local goldNum in
						// the confirmation text. The fastjson getDoubleValue method reads a
						// missing value as 0.
						double total_fee = orderInfo.getDoubleValue("total_fee");
						new AlertDialog.Builder(GoldRechargeOnlineActivity.this)
								.setTitle(R.string.confirm_order)
								.setMessage(String.format(getString(R.string.check_order), goldNum, total_fee))
								.setPositiveButton(R.string.wechat_pay, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										AppHelper.sendWechatPay(GoldRechargeOnlineActivity.this,
												orderInfo.getString("appid"),
												orderInfo.getString("partnerid"),
												orderInfo.getString("prepayid"),
												orderInfo.getString("noncestr"),
												orderInfo.getString("app_key"));
									}
								})
								.setNeutralButton(R.string.cancel, null)
								.show();
					} else if ("userfail".equals(msgStr)) {
						// A "userfail" msg sends the user to login, passing data along.
						AppHelper.startLoginActivity(GoldRechargeOnlineActivity.this, data);
					} else {
						AppHelper.showErrorDialog(data, GoldRechargeOnlineActivity.this);
					}
				} else {
					AppHelper.showErrorDialog(msgStr, GoldRechargeOnlineActivity.this);
				}
			} catch (Exception e) {
				AppHelper.showErrorDialog(GoldRechargeOnlineActivity.this.getString(com.melrora.myandroidutil.R.string.report_net_error), GoldRechargeOnlineActivity.this);
				AppHelper.reportException(response, e);
			}
		}
	};

	private Handler memoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isFinishing())
				return;

			String response = msg.obj.toString();
			// Memo failures are silent: the hint text simply keeps whatever the layout gave it.
			if("url_request_exception".equals(response)) {
				return;
			}

			try {
				JSONObject joResp = JSONObject.parseObject(response);
				String status = joResp.getString("status");
				String msgStr = joResp.getString("msg");

				if ("1".equals(status)) {
					String data = joResp.getString("data");
					if ("success".equals(msgStr)) {
						// data goes through Html.fromHtml, so its markup is interpreted instead of
						// being shown as raw text.
						hintText.setText(Html.fromHtml(data));
					}
				}
			} catch (Exception e) {
				AppHelper.reportException(response, e);
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both record buttons are layout click handlers that only open the matching list screen.
	 */
	public void onClick_moneyList(View view) {
		startActivity(new Intent(this, GoldListActivity.class));
	}

	public void onClick_rechargeRecord(View view) {
		startActivity(new Intent(this, GoldRechargeRecordActivity.class));
	}
}
