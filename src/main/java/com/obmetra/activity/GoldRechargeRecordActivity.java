/*
 * Shows a paged list of recharge orders from the server, one text row per order with time, order
 * number, coin count, fee and pay status. It follows the same load cycle as the money list.
 * loadPage raises the page counter and starts a background GET, and the handler appends the
 * records to the shared items list or lowers the counter so the page is retried. The request also
 * carries the app mode as type.
 */
package com.obmetra.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.ApiUrls;
import com.obmetra.config.AppFlags;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zxm.adapter.ViewHolderAdapter;
import zxm.adapter.holder.ViewHolder;
import app.update.HttpGetTask;
import zxm.view.listview.FootLoadListView;

/**
 * 充值记录
 *
 */
public class GoldRechargeRecordActivity extends AppCompatActivity implements FootLoadListView.LoadListener{

	private FootLoadListView listView;
	private ViewHolderAdapter adapter;

	/**
	 * Filled only by the handler and read by the adapter. Calling notifyDataSetChanged after each
	 * append makes the new rows appear.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	/**
	 * Last requested page, starting at 0. Failed replies step it back so it matches the pages
	 * actually loaded.
	 */
	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_footloadlistview);
		setTitle(R.string.recharge_record);

		initList();

		loadPage();
	}

	private void initList() {
		adapter = new ViewHolderAdapter<JSONObject>(this, items, R.layout.ds_textview2) {
			@Override
			public void convert(ViewHolder vh, JSONObject item) {
				String add_time = item.getString("add_time");
				String order_no = item.getString("order_no");
				String pay_status = item.getString("pay_status");
				String total_fee = item.getString("total_fee");
				String money = item.getString("money");

				StringBuilder sb = new StringBuilder();

				// add_time is in seconds; multiplying by 1000 gives the milliseconds that Date
				// expects.
				if(add_time != null)
					sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(add_time) * 1000)));

				sb.append("\n" + getString(R.string.order_num));

				if (order_no != null)
					sb.append(order_no);

				sb.append("\n" + getString(R.string.buy_gold_coin));

				if (money != null)
					sb.append(money);

				// The unit strings after money and total_fee are appended even when the value is
				// null, which leaves just the unit on that line.
				sb.append(getString(R.string.ge));

				sb.append("\n" + getString(R.string.pay_fee));

				if (total_fee != null)
					sb.append(total_fee);

				sb.append(getString(R.string.yuan));

				sb.append("\n" + getString(R.string.pay_status));

				if (pay_status != null)
					sb.append(pay_status);

				((TextView) vh.findView(R.id.textview)).setText(sb);
			}
		};

		listView = (FootLoadListView) findViewById(R.id.footloadlistview);
		listView.setOnLoadListener(this);
		listView.setAdapter(adapter);
	}

	/**
	 * Bound to the main thread when the activity is constructed, so replies from the background
	 * task can update the list directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isFinishing())
				return;

			String response = msg.obj.toString();
			// On a failed request the counter goes back one, so the next onLoadMore asks for the
			// same page.
			if("url_request_exception".equals(response)) {
				page--;
				listView.finishLoadWithMessage(false, null, getString(com.baixun.carslocation.R.string.slide_reload_hint));
				return;
			}

			try {
				JSONObject joResp = JSONObject.parseObject(response);
				String status = joResp.getString("status");
				String msgStr = joResp.getString("msg");

				if ("1".equals(status)) {
					String data = joResp.getString("data");
					if ("success".equals(msgStr)) {
						JSONArray record_list = JSONObject.parseArray(data);

						for (int i = 0; i < record_list.size(); i++) {
							items.add(record_list.getJSONObject(i));
						}

						int totalPage = joResp.getIntValue("totalpage");

						// If totalpage is 2, the reply for page 1 keeps loading enabled. The reply
						// for page 2 fails the test 2 > 2, shows the all-loaded text and stops
						// footer loading.
						if (totalPage > page) // 还有下一页
							listView.finishLoadWithMessage(true, null, null);
						else {
							listView.finishLoadWithMessage(true, null, getString(com.baixun.carslocation.R.string.all_loaded));
							listView.setStopFootLoad(true);
						}

						adapter.notifyDataSetChanged();
					} else if ("userfail".equals(msgStr)) {
						// Undo the increment from loadPage() so a later load retries this page.
						listView.finishLoadWithMessage(false, null, null);
						page--;
						AppHelper.startLoginActivity(GoldRechargeRecordActivity.this, data);
					} else {
						// Unlike the other failure paths, this one passes the server's data text
						// to the footer along with the reload hint.
						listView.finishLoadWithMessage(false, data, getString(com.baixun.carslocation.R.string.slide_reload_hint));
						page--;
					}
				} else {
					listView.finishLoadWithMessage(false, null, getString(com.baixun.carslocation.R.string.slide_reload_hint));
					page--;
				}
			} catch (Exception e) {
				listView.finishLoadWithMessage(false, null, getString(com.baixun.carslocation.R.string.slide_reload_hint));
				page--;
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

	@Override
	public void onScrollEnd(int firstVisibleItem, int lastVisibleItem) {

	}

	@Override
	public void onLoadMore() {
		loadPage();
	}

	/**
	 * Called once from onCreate and then from onLoadMore. The first call sends page=1 because the
	 * counter is raised before the arguments are built.
	 */
	private void loadPage() {
		String token = UserPrefs.getUserToken(this);
		page++;
		final String reqUrl = ApiUrls.payRecordUrl;
		// type carries AppFlags.appMode, the same value the prepay order request sends as type.
		final String reqArgs = "?token=" + token + "&page=" + page + "&type=" + AppFlags.appMode;
		Thread thread = new Thread(new HttpGetTask(reqUrl, reqArgs, handler));
		thread.start();
	}
}
