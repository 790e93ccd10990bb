/*
 * Shows a paged list of collected vehicles fetched from a server, and opens a vehicle's detail
 * screen when a row is tapped. loadData requests the next page on a background thread.
 * responseHandler then appends the parsed rows to vehicles, updates the footer and refreshes the
 * adapter; a failed request rolls the page counter back, so the next load asks for the same page.
 * Row photos load only for rows inside the range last reported by onScrollEnd. A refresh broadcast
 * marks the list stale, and onStart then empties it and restarts loading from page one.
 */
package com.obmetra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;

import java.util.ArrayList;
import java.util.List;

import zxm.adapter.ViewHolderAdapter;
import zxm.adapter.holder.ViewHolder;
import app.update.HttpGetTask;
import zxm.view.listview.FootLoadListView;

public class CollectVehicleListActivity extends AppCompatActivity implements FootLoadListView.LoadListener {

	private FootLoadListView listView;
	private ViewHolderAdapter adapter;
	/**
	 * Visible row range from the last onScrollEnd, first inclusive and last exclusive. Both start
	 * at 0, so until a range is reported every row with a photo gets the placeholder.
	 */
	private int firstVisible, lastVisible;
	private List<JSONObject> vehicles = new ArrayList<JSONObject>();
	/**
	 * Number of the last page requested. loadData increments it before sending, and every failure
	 * path in responseHandler decrements it.
	 */
	private int page = 0;
	/**
	 * Set by refreshReceiver and consumed in onStart, so a refresh that arrives while this screen
	 * is hidden runs when the screen is shown again.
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
		setContentView(R.layout.ds_footloadlistview);
		setTitle(R.string.collected_vehicle);
		initList();
		// Registered here and unregistered in onDestroy, so refresh broadcasts are noted for the
		// whole life of the activity, not only while it is visible.
		registerReceiver(refreshReceiver, new IntentFilter("com.baixun.carslocation.refresh_consignor_collect_vehicle_list"));
		loadData();
	}

	private void initList() {
		adapter = new ViewHolderAdapter<JSONObject>(this, vehicles, R.layout.ds_item_vehicle) {
			
			@Override
			public void convert(ViewHolder holder, JSONObject t) {
				String licenseNumber = t.getString("car_num");
				if (licenseNumber == null) licenseNumber = "";
				TextView licenseNumberView = (TextView) holder.findView(R.id.license_number);
				licenseNumberView.setText(licenseNumber);
				String tel = t.getString("mobile");
				if (tel == null) tel = "";
				String stateStr = t.getString("car_status");
				TextView stateView = (TextView) holder.findView(R.id.vehicle_status);
				// Only a car_status of "1" counts as busy; a missing or any other value shows
				// leisure. The phone number is masked only in the busy case.
				if (stateStr == null || !"1".equals(stateStr)) {
					stateView.setText(R.string.leisure);
					stateView.setTextColor(0xFF007A00);
				} else {
					stateView.setText(R.string.busy);
					stateView.setTextColor(Color.RED);
					// Keeps the first three and last four digits of an 11-digit run: 12345678901
					// becomes 123****8901. A number without such a run is left as it is.
					if (!tel.isEmpty())
						tel = tel.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
				}
				TextView telView = (TextView) holder.findView(R.id.tel);
				telView.setText(tel);
				String lengthStr = t.getString("length");
				if (lengthStr == null) lengthStr = "";
				TextView lengthView = (TextView) holder.findView(R.id.vehicle_length);
				// A missing length still shows the unit suffix on its own.
				lengthView.setText(lengthStr + getString(R.string.mi));
				String distanceStr = t.getString("distance");
				if (distanceStr == null) distanceStr = "";
				TextView distanceView = (TextView) holder.findView(R.id.distance);
				distanceView.setText(distanceStr);
				String addressStr = t.getString("address");
				if (addressStr == null) addressStr = "";
				TextView addressView = (TextView) holder.findView(R.id.vehicle_address);
				addressView.setText(addressStr);
				ImageView photoView = (ImageView) holder.findView(R.id.vehicle_pic);
				String photoUrl = t.getString("img");
				if (!TextUtils.isEmpty(photoUrl)) {
					// Rows outside the visible range get the placeholder now and carry the URL as
					// their tag, so onScrollEnd can find the view with findViewWithTag and load
					// the photo later.
					if (holder.getPosition() < firstVisible || holder.getPosition() >= lastVisible) {
						photoView.setImageResource(R.drawable.ds_ic_6);
						photoView.setTag(t.getString("img"));
					} else {
						photoView.setTag(photoUrl);
						AppHelper.displayImageWithOptions(CollectVehicleListActivity.this, photoUrl, photoView);
					}
				} else {
					// The tag is cleared so that a URL lookup in onScrollEnd cannot match this
					// reused view.
					photoView.setImageResource(R.drawable.ds_ic_24);
					photoView.setTag(null);
				}
			}
		};
		listView = (FootLoadListView) findViewById(R.id.footloadlistview);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CollectVehicleListActivity.this, VehicleDetailActivity.class);
				// The row position is used directly as an index into vehicles, and the row's id
				// string goes to the detail screen.
				intent.putExtra("vehicle_id", vehicles.get(position).getString("id"));
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onLoadMore() {
		loadData();
	}
	
	@Override
	public void onScrollEnd(int firstVisibleItem, int lastVisibleItem) {
		// Stores the range for convert to use, then loads the photo of each row in it, finding the
		// row's ImageView by the URL tag that convert set.
		firstVisible = firstVisibleItem;
		lastVisible = lastVisibleItem;
		for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
			String photoUrl = vehicles.get(i).getString("img");
			if (!TextUtils.isEmpty(photoUrl)) {
				ImageView photoView = (ImageView) listView.findViewWithTag(photoUrl);
				if (photoView != null)
					AppHelper.displayImageWithOptions(this, photoUrl, photoView);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Resets paging and empties the adapter before restarting the list view's loading, so the
		// next request is page 1.
		if (needReload) {
			page = 0;
			vehicles.clear();
			adapter.notifyDataSetChanged();
			listView.restartLoading();
			needReload = false;
		}
	}
	
	private void loadData() {
		String token = UserPrefs.getUserToken(this);
		// page is incremented before use, so the first call sends page=1.
		String parameters = "?page=" + (++page) + "&token=" + token;
		// Coordinates are sent only when neither of them equals Double.MIN_VALUE.
		if (LocationState.locationLatitude != Double.MIN_VALUE && LocationState.locationLongitude != Double.MIN_VALUE)
			parameters += "&lat=" + LocationState.locationLatitude + "&lng=" + LocationState.locationLongitude;
		new Thread(new HttpGetTask("https://api.freight.example/collectionList.html", parameters, responseHandler)).start();
	}
	
	/**
	 * Receives the HttpGetTask result in msg.obj. The handler is created together with the
	 * activity, so it runs on the main thread, where views may be changed.
	 */
	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Ignores results that arrive after the activity has started finishing.
			if (isFinishing()) return;

			String httpResult = msg.obj.toString();
			// A result equal to this marker string means the request failed. The page is rolled
			// back so that a retry asks for it again.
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
						for (int i = 0; i < array.size(); i++)
							vehicles.add(array.getJSONObject(i));
						// More pages remain while totalpage is greater than page. With totalpage
						// 3, loading continues after page 2 and stops after page 3. A missing
						// totalpage reads as 0 and stops at once.
						if (httpResultJson.getIntValue("totalpage") > page)
							listView.finishLoadWithMessage(true, null, null);
						else {
							listView.finishLoadWithMessage(true, null, getString(R.string.all_loaded));
							listView.setStopFootLoad(true);
						}
						adapter.notifyDataSetChanged();
					} else {
						listView.finishLoadWithMessage(false, data, getString(R.string.slide_reload_hint));
						page--;
					}
				} else {
					listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
					page--;
				}
			} catch (Exception e) {
				listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
				page--;
				AppHelper.reportException(httpResult, e);
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
}
