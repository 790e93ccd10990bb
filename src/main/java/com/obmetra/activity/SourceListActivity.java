/*
 * Lists freight sources page by page from the server and opens the detail screen or the
 * received-order screen for a tapped row. onCreate marks the user's order notifications read,
 * broadcasts a zero unread count, registers for the refresh broadcast and loads the first page.
 * Each onLoadMore from the footer-loading list fetches the next page into the shared orders list.
 * pageNumber counts the pages loaded so far: loadOrders advances it before the request, and every
 * failed reply steps it back. A refresh broadcast only sets a flag, and the list is cleared and
 * reloaded on the next onStart.
 */
package com.obmetra.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;
import com.obmetra.contentprovider.MessageContentProvider;
import com.obmetra.tool.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zxm.adapter.ViewHolderAdapter;
import zxm.adapter.holder.ViewHolder;
import app.update.HttpGetTask;
import zxm.view.listview.FootLoadListView;

public class SourceListActivity extends AppCompatActivity implements FootLoadListView.LoadListener{

	private FootLoadListView listView;
	private ViewHolderAdapter<JSONObject> adapter;
	/**
	 * Backing list shared by the adapter and the click listener; positions in the list view index
	 * straight into it.
	 */
	private List<JSONObject> orders = new ArrayList<JSONObject>();
	/**
	 * Last page requested; it is 0 before any load, so the first request asks for page 1.
	 */
	private int pageNumber = 0;
	/**
	 * Set by refreshReceiver and consumed in onStart, so reloading waits until the screen starts
	 * again.
	 */
	private boolean needsRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_footloadlistview);
		setTitle(R.string.my_source);
		
		initList();
		
		//更新数据库
		ContentValues values = new ContentValues();
		// Marks every order notification for the current mobile number as read, then broadcasts a
		// zero count so listeners can update their unread display.
		values.put("MSG_IS_READ", 1);
		getContentResolver().update(MessageContentProvider.CONTENT_URI, values, "msg_type=? and target_mobile=?", new String[]{"order_notify", UserPrefs.getUserString(this, "user_mobile")});
		
		//更新UI
		Intent intent = new Intent("com.baixun.carslocation.receive_source_message");
		intent.putExtra("un_read_msg_num", 0);
		sendBroadcast(intent);
		
		//注册接收器
		registerReceiver(refreshReceiver, new IntentFilter("com.baixun.carslocation.refresh_driver_receive_source_list"));
		
		loadOrders();
	}

	private void initList() {
		adapter = new ViewHolderAdapter<JSONObject>(this, orders, R.layout.ds_item_6) {
			@Override
			public void convert(ViewHolder holder, JSONObject item) {
				
				// order_status "1" means the order can still be claimed and gets an enabled
				// button. Any other value disables the button, and the label depends on whether
				// self is "1".
				String status = item.getString("order_status");
				TextView btnView = (TextView) holder.findView(R.id.btn);
				if("1".equals(status)){
					btnView.setText(R.string.receive_order);
					btnView.setEnabled(true);
				}else{
					String self = item.getString("self");
					if("1".equals(self)){
						btnView.setText(R.string.received_order_by_yourself);
					}else{
						btnView.setText(R.string.received_order);
					}
					btnView.setEnabled(false);
				}
				
				String start = item.getString("send_address");
				String end = item.getString("end_address");
				StringBuilder builder = new StringBuilder();
				if(start != null)
					builder.append(start);
				// Same address format as the detail screen: the start, then the separator and the
				// end when the end is non-empty.
				if(!TextUtils.isEmpty(end))
					builder.append(getString(R.string.dash2) + end);
				((TextView)holder.findView(R.id.origin)).setText(builder.toString());
				
				TextView timeView = (TextView) holder.findView(R.id.delivery_time);
				String time = item.getString("add_time");
				if(!TextUtils.isEmpty(time)){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// add_time is in seconds and is scaled by 1000 for Date.
					timeView.setText(sdf.format(new Date(Long.parseLong(time) * 1000l)));
				}else{
					// Rows are recycled, so each empty branch sets empty text instead of leaving
					// the previous item's value.
					timeView.setText("");
				}
				
				TextView vehicleLengthView = (TextView) holder.findView(R.id.vehicle_length);
				String length = item.getString("length");
				if(length != null){
					vehicleLengthView.setText(length);
				}else{
					vehicleLengthView.setText("");
				}
				
				TextView goodsView = (TextView) holder.findView(R.id.goods);
				String goods = item.getString("memo");
				if(goods != null){
					goodsView.setText(goods);
				}else{
					goodsView.setText("");
				}
			}
		};
		listView = (FootLoadListView) findViewById(R.id.footloadlistview);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A claimable order needs a parsable gold coin balance above zero before the
				// detail screen opens; an unparsable stored value only shows a toast.
				JSONObject order = orders.get(position);
				String canBeReceived = order.getString("order_status");
				if ("1".equals(canBeReceived)) {// 可以抢单
					String goldCoinString = UserPrefs.getUserString(SourceListActivity.this, "gold_coin");
					int goldCoin = 0;
					try{
						goldCoin = Integer.parseInt(goldCoinString);
					}catch(NumberFormatException e){
						Toast.makeText(SourceListActivity.this, R.string.report_gold_coin_error, Toast.LENGTH_SHORT).show();
						return;
					}
					if(goldCoin > 0){ // 可以抢单
						Intent intent = new Intent(SourceListActivity.this, SourceDetailActivity.class);
						intent.putExtra("source_id", order.getString("id"));
						startActivity(intent);
					}else{
						Toast.makeText(SourceListActivity.this, R.string.report_gold_coin_insufficient, Toast.LENGTH_SHORT).show();
					}
				}else if("1".equals(order.getString("self"))){//自己已经抢了该单
					Intent intent = new Intent(SourceListActivity.this, ReceivedOrderActivity.class);
					intent.putExtra("source_id", order.getString("id"));
					startActivity(intent);
				}else{
					Toast.makeText(SourceListActivity.this, R.string.report_source_robbed, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onLoadMore() {
		loadOrders();
	}

	@Override
	public void onScrollEnd(int firstVisibleItemPosition, int lastVisibleItemPosition) {

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Resets to page 0 and empties the list so the next load starts from page 1, then the list
		// view restarts its loading state.
		if(needsRefresh){
			pageNumber = 0;
			orders.clear();
			adapter.notifyDataSetChanged();
			listView.restartLoading();
			needsRefresh = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered here, matching the single registration in onCreate.
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
	
	/**
	 * Registered in onCreate and kept until onDestroy rather than only while visible, so a claim
	 * made on a detail screen opened from here is still heard.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			//有新的订单数据，在下次重新进入该界面时重新加载数据
			needsRefresh = true;
		}
	};

	private void loadOrders() {
		// Advanced before the request: after two pages it sends page 3, and a failed reply
		// decrements it back to 2 so the next onLoadMore retries page 3.
		int page = ++pageNumber;
		String url = "https://server.example/getOrder.html";
		String params = "?token=" + UserPrefs.getUserToken(SourceListActivity.this);
		params += "&page=" + page;
		new Thread(new HttpGetTask(url, params, responseHandler)).start();
	}
	
	private Handler responseHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(isFinishing())
				return;
			
			String jsonString = msg.obj.toString();
			if("url_request_exception".equals(jsonString)){
				pageNumber--;
				listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
				return;
			}
			
			try {
				JSONObject resultJObject = JSONObject.parseObject(jsonString);
				String status = resultJObject.getString("status");
				String msgString = resultJObject.getString("msg");
				if ("1".equals(status)) {// 向服务器请求成功
					String dataString = resultJObject.getString("data");
					if ("success".equals(msgString)) {
						JSONArray data = JSONObject.parseArray(dataString);
						for(int i = 0 ; i < data.size() ; i++){
							orders.add(data.getJSONObject(i));
						}
						// While totalpage is above pageNumber the footer keeps loading; once they
						// meet, e.g. both are 5, it shows the all-loaded text and stops further
						// footer loads.
						int maxPageNumber = resultJObject.getIntValue("totalpage");
						if(maxPageNumber > pageNumber){
							listView.finishLoadWithMessage(true, null, null);
						}else{
							listView.finishLoadWithMessage(true, null, getString(R.string.all_loaded));
							listView.setStopFootLoad(true);
						}
						adapter.notifyDataSetChanged();
					}else if("userfail".equals(msgString)){
						listView.finishLoadWithMessage(false, null, null);
						pageNumber--;
						AppHelper.startLoginActivity(SourceListActivity.this, dataString);
					}else{
						// Other failures pass the server's data text to the footer along with a
						// slide-to-reload hint.
						listView.finishLoadWithMessage(false, dataString, getString(R.string.slide_reload_hint));
						pageNumber--;
					}
				} else {
					listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
					pageNumber--;
				}
			} catch (Exception e) {
				listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
				pageNumber--;
				AppHelper.reportException(jsonString, e);
			}
			
		};
	};
}
