/*
 * Shows the consignor's coin balances, nickname and a paged list of their published goods orders,
 * and opens an order's detail screen when a row is tapped. loadData requests the next page on a
 * background thread. responseHandler appends the rows and updates the list footer, and every
 * failure rolls the page counter back. onStart reads the balances and nickname from UserPrefs each
 * time the screen becomes visible. If a refresh broadcast arrived in the meantime, onStart also
 * rebuilds the order list from page one.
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
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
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
 * <b>功能描述：</b> 货主中心
 */
public class ConsignorCenterActivity extends AppCompatActivity implements FootLoadListView.LoadListener {

	private FootLoadListView listView;
	private ViewHolderAdapter<JSONObject> adapter;
	/**
	 * Visible row range from onScrollEnd, last exclusive. Both start at 0, so photos stay as
	 * placeholders until a range is reported.
	 */
	private int firstVisible, lastVisible;
	private List<JSONObject> orders = new ArrayList<JSONObject>();
	/**
	 * Last page requested. It is incremented before each request and decremented on every failed
	 * response.
	 */
	private int page = 0;
	/**
	 * Set by the refresh broadcast and cleared in onStart once the list has been rebuilt.
	 */
	private boolean needReload = false;
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			needReload = true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_consignor_center);
		setTitle(R.string.personal_center);
		initList();
		// Registered for the whole life of the activity and unregistered in onDestroy.
		registerReceiver(refreshReceiver, new IntentFilter("com.baixun.carslocation.refresh_consignor_publish_source_list"));
		loadData();
	}
	
	private void initList() {
		adapter = new ViewHolderAdapter<JSONObject>(this, orders, R.layout.ds_item_consignor_order) {
			
			@Override
			public void convert(ViewHolder holder, JSONObject t) {
				ImageView picView = (ImageView) holder.findView(R.id.goods_pic);
				TextView descView = (TextView) holder.findView(R.id.description);
				TextView addressView = (TextView) holder.findView(R.id.address);
				TextView statusView = (TextView) holder.findView(R.id.status);
				TextView timeView = (TextView) holder.findView(R.id.time);
				// add_time is read as Unix seconds and multiplied by 1000 for Date, so "1000"
				// becomes 1,000,000 ms. The value must be a decimal number.
				String timeStr = t.getString("add_time");
				if (timeStr == null)
					timeView.setText("");
				else {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					timeView.setText(sdf.format(new Date(Long.parseLong(timeStr) * 1000)));
				}
				// Status codes "1", "2" and "3" map to underway, received and completed. Missing
				// or other codes show an empty label.
				String status = t.getString("order_status");
				if (status == null)
					statusView.setText("");
				else if ("1".equals(status))
					statusView.setText(R.string.underway);
				else if ("2".equals(status))
					statusView.setText(R.string.received);
				else if ("3".equals(status))
					statusView.setText(R.string.completed);
				else
					statusView.setText("");
				// The start address is shown alone when the end address is empty. Otherwise the
				// dash string and the end address follow it.
				String sendAddress = t.getString("send_address");
				String endAddress = t.getString("end_address");
				StringBuilder sb = new StringBuilder();
				if (sendAddress != null)
					sb.append(sendAddress);
				if (!TextUtils.isEmpty(endAddress))
					sb.append(getString(R.string.dash2) + endAddress);
				addressView.setText(sb.toString());
				String description = t.getString("memo");
				if (description == null)
					descView.setText("");
				else
					descView.setText(description);
				String photoUrl = t.getString("img");
				if (!TextUtils.isEmpty(photoUrl)) {
					// Rows outside the visible range get a placeholder and keep the URL as their
					// tag, so onScrollEnd can find them and load the photo later.
					if (holder.getPosition() < firstVisible || holder.getPosition() >= lastVisible) {
						picView.setImageResource(R.drawable.ds_ic_6);
						picView.setTag(t.getString("img"));
					} else {
						picView.setTag(photoUrl);
						AppHelper.displayImageWithOptions(ConsignorCenterActivity.this, photoUrl, picView);
					}
				} else {
					picView.setImageResource(R.drawable.ds_ic_24);
					picView.setTag(null);
				}
			}
		};
		listView = (FootLoadListView) findViewById(R.id.order_msg);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ConsignorCenterActivity.this, ConsignorOrderDetailActivity.class);
				// The tapped position indexes orders directly, and the order's id goes to the
				// detail screen as source_id.
				intent.putExtra("source_id", orders.get(position).getString("id"));
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not only the first, so balance or name changes made on other
		// screens show when the user returns.
		TextView userMoneyView = (TextView) findViewById(R.id.user_money);
		userMoneyView.setText(UserPrefs.getUserString(this, "gold_coin") + getString(R.string.gold_coin) + " "
				+ UserPrefs.getUserString(this, "silver_coin") + getString(R.string.silver_coin));
		TextView userNicknameView = (TextView) findViewById(R.id.user_nickname);
		userNicknameView.setText(UserPrefs.getUserString(this, "user_name"));
		// The footer is added back and footer loading re-enabled, since a previous last page may
		// have stopped it. onLoadMore then requests page 1.
		if (needReload) {
			page = 0;
			orders.clear();
			adapter.notifyDataSetChanged();
			listView.addFooterView(listView.footerView);
			listView.setStopFootLoad(false);
			onLoadMore();
			needReload = false;
		}
	}
	
	@Override
	public void onLoadMore() {
		loadData();
	}
	
	@Override
	public void onScrollEnd(int firstVisibleItem, int lastVisibleItem) {
		// Records the new range and loads each visible photo by looking up the ImageView tagged
		// with that URL.
		firstVisible = firstVisibleItem;
		lastVisible = lastVisibleItem;
		for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
			String photoUrl = orders.get(i).getString("img");
			if (!TextUtils.isEmpty(photoUrl)) {
				ImageView photoView = (ImageView) listView.findViewWithTag(photoUrl);
				if (photoView != null)
					AppHelper.displayImageWithOptions(this, photoUrl, photoView);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	/**
	 * <b>功能描述：</b> 进入充值页
	 */
	public void onClick_userMoney(View view) {
		startActivity(new Intent(this, GoldRechargeOnlineActivity.class));
	}
	
	/**
	 * <b>功能描述：</b> 加载数据
	 */
	private void loadData() {
		// page is pre-incremented, so the first request sends page=1.
		String parameters = "?token=" + UserPrefs.getUserToken(this) + "&page=" + (++page);
		new Thread(new HttpGetTask("https://api.freight.example/getGoodsLists.html", parameters, responseHandler)).start();
	}
	
	/**
	 * Handles the HttpGetTask result on the main thread, because the handler is created with the
	 * activity.
	 */
	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after the activity starts finishing are dropped.
			if (isFinishing()) return;

			String httpResult = msg.obj.toString();
			if ("url_request_exception".equals(httpResult)) {
				page--;
				listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
				return;
			}

			try {
				JSONObject httpResultJson = JSONObject.parseObject(httpResult);
				String status = httpResultJson.getString("status");
				String message = httpResultJson.getString("msg");
				if ("1".equals(status)) {
					String data = httpResultJson.getString("data");
					if ("success".equals(message)) {
						JSONArray array = JSONObject.parseArray(data);
						for (int i = 0; i < array.size(); i++) {
							orders.add(array.getJSONObject(i));
						}
						// Loading continues while totalpage is greater than page: totalpage 2
						// stops after page 2, and a missing totalpage (read as 0) stops after the
						// first page.
						if (httpResultJson.getIntValue("totalpage") > page)
							listView.finishLoadWithMessage(true, null, null);
						else {
							listView.finishLoadWithMessage(true, null, getString(R.string.all_loaded));
							listView.setStopFootLoad(true);
						}
						adapter.notifyDataSetChanged();
					} else if ("userfail".equals(message)) {
						page--;
						listView.finishLoadWithMessage(false, null, null);
						AppHelper.startLoginActivity(ConsignorCenterActivity.this, data);
					} else {
						page--;
						listView.finishLoadWithMessage(false, data, getString(R.string.slide_reload_hint));
					}
				} else {
					page--;
					listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
				}
			} catch (Exception e) {
				page--;
				listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
				AppHelper.reportException(httpResult, e);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ds_activity_consignor_center, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.more) {
			startActivity(new Intent(this, ConsignorMoreSettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
