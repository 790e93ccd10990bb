/*
 * Shows a paged list of nearby vehicles fetched from a web API, filtered by the type, length and
 * coordinates passed in the starting intent. onCreate reads those extras, builds the list and
 * requests page 1; each footer pull calls loadData for the next page. A background HttpGetTask
 * posts its reply to responseHandler on the main thread, which appends to the shared vehicles list
 * or rolls the page counter back on failure. Photos load only once scrolling stops, and tapping a
 * row opens the vehicle's detail screen.
 */
package com.obmetra.activity;

import android.content.Intent;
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
import com.obmetra.tool.AppHelper;

import java.util.ArrayList;
import java.util.List;

import zxm.adapter.ViewHolderAdapter;
import zxm.adapter.holder.ViewHolder;
import app.update.HttpGetTask;
import zxm.view.listview.FootLoadListView;

/**
 * 附近车辆列表
 */
public class VehicleListActivity extends AppCompatActivity implements FootLoadListView.LoadListener {

	private FootLoadListView listView;
	private ViewHolderAdapter<JSONObject> adapter;
	/**
	 * Adapter positions on screen when scrolling last stopped, first inclusive and last exclusive;
	 * both stay 0 until the first onScrollEnd.
	 */
	private int firstVisible, lastVisible;
	private List<JSONObject> vehicles = new ArrayList<JSONObject>();
	/**
	 * Last page requested: loadData increments it before sending and every failure path decrements
	 * it, so a retry asks for the same page again.
	 */
	private int page = 0;
	private String vehicleType, vehicleLength;
	private double latitude, longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_footloadlistview);
		setTitle(R.string.vehicle_list);
		Intent intent = getIntent();
		vehicleType = intent.getStringExtra("vehicle_type");
		vehicleLength = intent.getStringExtra("vehicle_length");
		// Missing coordinates default to 0 and are still sent, as lng=0.0&lat=0.0.
		latitude = intent.getDoubleExtra("latitude", 0);
		longitude = intent.getDoubleExtra("longitude", 0);
		initList();
		loadData();
	}

	private void initList() {
		adapter = new ViewHolderAdapter<JSONObject>(this, vehicles, R.layout.ds_item_vehicle) {

			@Override
			public void convert(ViewHolder holder, JSONObject t) {
				String licenseNumber = t.getString("car_num");
				((TextView) holder.findView(R.id.license_number)).setText(licenseNumber == null ? "" : licenseNumber);
				String tel = t.getString("mobile");
				if (tel == null) tel = "";
				TextView stateView = (TextView) holder.findView(R.id.vehicle_status);
				if ("1".equals(t.getString("car_status"))) {
					stateView.setText(R.string.busy);
					stateView.setTextColor(Color.RED);
					// A busy vehicle's number is masked, so 12345678901 becomes 123****8901; text
					// with no 11-digit run is shown unchanged.
					tel = tel.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
				} else {
					stateView.setText(R.string.leisure);
					stateView.setTextColor(0xFF007A00);
				}
				((TextView) holder.findView(R.id.tel)).setText(tel);
				String length = t.getString("length");
				((TextView) holder.findView(R.id.vehicle_length)).setText(length == null ? "" : length + getString(R.string.mi));
				String distance = t.getString("distance");
				((TextView) holder.findView(R.id.distance)).setText(distance == null ? "" : distance);
				String address = t.getString("address");
				((TextView) holder.findView(R.id.vehicle_address)).setText(address == null ? "" : address);
				ImageView photoView = (ImageView) holder.findView(R.id.vehicle_pic);
				String photoUrl = t.getString("img");
				if (!TextUtils.isEmpty(photoUrl)) {
					// Rows outside the last visible range get a placeholder and carry the URL as
					// their tag, so onScrollEnd can later find this ImageView by that tag.
					if (holder.getPosition() < firstVisible || holder.getPosition() >= lastVisible) {
						photoView.setImageResource(R.drawable.ds_ic_6);
						photoView.setTag(photoUrl);
					}
				} else {
					// Clearing the tag keeps findViewWithTag from matching a recycled view that
					// still holds another row's URL.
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
				// Clicks at positions beyond the loaded rows, such as a footer row, are ignored.
				if (position >= vehicles.size()) return;
				Intent intent = new Intent(VehicleListActivity.this, VehicleDetailActivity.class);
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
		firstVisible = firstVisibleItem;
		lastVisible = lastVisibleItem;
		// Each on-screen row's ImageView is found through the URL tag set in convert, then its
		// image is loaded.
		for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
			String photoUrl = vehicles.get(i).getString("img");
			if (!TextUtils.isEmpty(photoUrl)) {
				ImageView photoView = (ImageView) listView.findViewWithTag(photoUrl);
				if (photoView != null)
					AppHelper.displayImageWithOptions(this, photoUrl, photoView);
			}
		}
	}

	/**
	 * 与货主首页相同的查询参数，分页加载
	 */
	private void loadData() {
		// The first call sends page=1. The length filter maps the two open-ended labels to 13,-1
		// and 0,5, and otherwise replaces the dash string in the label with a comma.
		String params = "?lng=" + longitude + "&lat=" + latitude + "&page=" + (++page);
		if (!TextUtils.isEmpty(vehicleType))
			params += "&type=" + vehicleType;
		if (!TextUtils.isEmpty(vehicleLength))
			params += "&length=" + (vehicleLength.equals(getString(R.string.more_than_13m)) ? "13,-1"
					: vehicleLength.equals(getString(R.string.less_than_5m)) ? "0,5"
					: vehicleLength.replace(getString(R.string.dash), ","));
		new Thread(new HttpGetTask("http://api.carrier.example/getCarsList.html", params, responseHandler)).start();
	}

	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Replies arriving while the screen is finishing are dropped instead of touching its
			// views.
			if (isFinishing()) return;

			String httpResult = msg.obj.toString();
			// This marker reply counts as a failed request: the page is rolled back and the footer
			// offers a reload.
			if ("url_request_exception".equals(httpResult)) {
				page--;
				listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
				return;
			}

			try {
				JSONObject httpResultJson = JSONObject.parseObject(httpResult);
				String message = httpResultJson.getString("msg");
				String data = httpResultJson.getString("data");
				// Rows are accepted only when status is "1" and msg is "success"; otherwise data
				// becomes the footer's message.
				if ("1".equals(httpResultJson.getString("status")) && "success".equals(message)) {
					JSONArray array = JSONObject.parseArray(data);
					for (int i = 0; i < array.size(); i++)
						vehicles.add(array.getJSONObject(i));
					// More pages remain while totalpage exceeds the page just loaded; totalpage 3
					// after page 3 shows the all-loaded text and stops footer loading.
					if (httpResultJson.getIntValue("totalpage") > page)
						listView.finishLoadWithMessage(true, null, null);
					else {
						listView.finishLoadWithMessage(true, null, getString(R.string.all_loaded));
						listView.setStopFootLoad(true);
					}
					adapter.notifyDataSetChanged();
				} else {
					page--;
					listView.finishLoadWithMessage(false, data, getString(R.string.slide_reload_hint));
				}
			} catch (Exception e) {
				// Unparsable replies or missing fields also roll the page back, and the raw reply
				// is reported with the exception.
				page--;
				listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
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
}
