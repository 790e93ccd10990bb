/*
 * Shows one freight source fetched by id and lets the driver navigate to its origin, call its
 * contact or claim it. onCreate reads the id from the launching intent and starts a background
 * GET. detailHandler runs on the main thread: it fills the scroll view, stores the origin address
 * and coordinates, and only after that requests an ad banner. The navigate action reads the
 * coordinates bindOrderDetail stored, and the claim action sends a second GET whose reply goes to
 * receiveOrderHandler. Both handlers return early once the activity is finishing, so late replies
 * touch no views.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.handler.AdBannerHandler;
import com.obmetra.tool.AppHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.update.HttpGetTask;
import app.util.NetworkUtil;
import app.util.PhoneDialer;

public class SourceDetailActivity extends AppCompatActivity {
	
	private ProgressBar loadingBar;
	private TextView reloadView;
	/**
	 * Origin text from the last detail reply, passed as the destination name when navigating; it
	 * stays empty if the reply had no send address.
	 */
	private String originAddress = "";
	private Button receiveOrderButton;
	/**
	 * Id of the source taken from the launching intent's extra; it is sent with both the detail
	 * request and the claim request.
	 */
	private String sourceId = "";
	/**
	 * Double.MIN_VALUE marks a coordinate the server has not supplied; onClick_navigate refuses to
	 * navigate while either one still holds it.
	 */
	private double latitude = Double.MIN_VALUE;
	private double longitude = Double.MIN_VALUE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_source_detail);
		setTitle(R.string.source_detail);
		// The view references must be set before the request starts, because the reply handler
		// shows or hides them.
		initViews();
		
		Intent intent = getIntent();
		sourceId = intent.getStringExtra("source_id");
		loadOrderDetail();
	}

	private void initViews() {
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		reloadView = (TextView) findViewById(R.id.reload);
	}
	
	/**
	 * Retry target for the reload text: it shows the spinner again and hides the hint before
	 * repeating the same request.
	 */
	public void onClick_reload(View v){
		loadingBar.setVisibility(View.VISIBLE);
		reloadView.setVisibility(View.GONE);
		loadOrderDetail();
	}
	
	//加载广告
	private void loadAd(){
		// A result of -1 from getNetworkType is treated as no connection; without a network or a
		// known province no banner request is made, and the ad view keeps whatever it had.
		if(NetworkUtil.getNetworkType(this) != -1 && !TextUtils.isEmpty(LocationState.locationProvince)){
			String location = "?province=" + LocationState.locationProvince;
			String extra = "&id=3";
			String urlString = "http://server.example/getAds.html";
			new Thread(new HttpGetTask(urlString, location + extra, new AdBannerHandler(this, (ImageView) findViewById(R.id.ad)))).start();
		}
	}
	
	private void loadOrderDetail(){
		// The query string is built by hand, so the token comes first with a question mark and
		// every other parameter starts with an ampersand.
		String token = "?token=" + UserPrefs.getUserToken(this);
		String id = "&id=" + sourceId;
		String location = "";
		// Coordinates are sent only when both are set, using the same MIN_VALUE marker as this
		// class's own fields.
		if(LocationState.locationLatitude != Double.MIN_VALUE && LocationState.locationLongitude != Double.MIN_VALUE)
			location = "&lat=" + LocationState.locationLatitude + "&lng=" + LocationState.locationLongitude;
		
		String urlString = "https://server.example/getOrderDetail.html";
		String params = token + id + location;
		
		new Thread(new HttpGetTask(urlString, params, detailHandler)).start();
	}
	
	/**
	 * Created as a field on the main thread, so handleMessage runs there and may update views
	 * directly.
	 */
	private Handler detailHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(isFinishing())
				return;
			loadingBar.setVisibility(View.GONE);
			// The background task delivers either the response text or the marker string
			// url_request_exception for a failed request.
			String jsonString = msg.obj.toString();
			if("url_request_exception".equals(jsonString)){
				reloadView.setVisibility(View.VISIBLE);
				reloadView.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
				return;
			}
			// Success needs status "1" and msg "success". With status "1" and any other msg, the
			// data field holds the error text to show; otherwise msg does. A parse failure brings
			// back the reload hint and reports the raw text.
			try {
				JSONObject resultJObject = JSONObject.parseObject(jsonString);
				String status = resultJObject.getString("status");
				String msgString = resultJObject.getString("msg");
				if ("1".equals(status)) {// 向服务器请求成功
					String dataString = resultJObject.getString("data");
					if ("success".equals(msgString)) {
						JSONObject dataJObject = JSONObject.parseObject(dataString);
						// The ad is requested only after a successful bind, so a failed detail
						// load shows no banner.
						bindOrderDetail(dataJObject);
						
						//加载广告
						loadAd();
					} else {
						AppHelper.showErrorDialog(dataString, SourceDetailActivity.this);
					}
				} else {
					AppHelper.showErrorDialog(msgString, SourceDetailActivity.this);
				}
			} catch (Exception e) {
				reloadView.setVisibility(View.VISIBLE);
				reloadView.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
				AppHelper.reportException(jsonString, e);
			}
		};
		
		// Each field is bound only when present, so a missing key leaves the layout's default text
		// instead of clearing it.
		private void bindOrderDetail(JSONObject dataJObject) {
			findViewById(R.id.sv).setVisibility(View.VISIBLE);
			final LinearLayout picLayout = (LinearLayout) findViewById(R.id.picLl);
			
			String picUrl = dataJObject.getString("img");
			if(!TextUtils.isEmpty(picUrl)){
				ImageView picView = (ImageView) findViewById(R.id.order_pic);
				// Spins the image view while it loads; on failure the whole picture row is hidden,
				// and on success only the animation is removed.
				AppHelper.displayImageWithOptions(SourceDetailActivity.this, picUrl, picView, new SimpleImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Animation rotateAnimation = AnimationUtils.loadAnimation(SourceDetailActivity.this, R.anim.rotate_ds_ic_6);
						view.setAnimation(rotateAnimation);
						rotateAnimation.start();
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						view.clearAnimation();
						picLayout.setVisibility(View.GONE);
						super.onLoadingFailed(imageUri, view, failReason);
					}
					
					public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
						view.clearAnimation();
						super.onLoadingComplete(imageUri, view, loadedImage);
					};
				});
			}else{
				picLayout.setVisibility(View.GONE);
			}
			
			String addTime = dataJObject.getString("add_time");
			if(!TextUtils.isEmpty(addTime)){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// add_time is in seconds; multiplying by 1000 gives the milliseconds Date expects,
				// e.g. "60" becomes 60000.
				Date date = new Date(Long.parseLong(addTime) * 1000l);
				((TextView)findViewById(R.id.order_time)).setText(sdf.format(date));
			}
			
			String startAddress = dataJObject.getString("send_address");
			String endAddress = dataJObject.getString("end_address");
			StringBuilder stringBuilder = new StringBuilder();
			// The full address is the start, then the dash separator and the end if present; with
			// only an end address the text begins with the separator.
			if(startAddress != null){
				originAddress = startAddress;
				stringBuilder.append(startAddress);
			}
			if(!TextUtils.isEmpty(endAddress)){
				stringBuilder.append(getString(R.string.dash2) + endAddress);
			}
			((TextView)findViewById(R.id.order_origin)).setText(stringBuilder.toString());
			
			TextView distanceTextView = (TextView) findViewById(R.id.distance);
			String distanceString = dataJObject.getString("distance");
			// A missing distance, or one of exactly "0", hides the view instead of showing zero.
			if(distanceString != null && !distanceString.equals("0")){
				distanceTextView.setText(distanceString);
			}else{
				distanceTextView.setVisibility(View.GONE);
			}
			
			String latitudeString = dataJObject.getString("lat");
			if(!TextUtils.isEmpty(latitudeString))
				latitude = Double.parseDouble(latitudeString);
			
			String longitudeString = dataJObject.getString("lng");
			if(!TextUtils.isEmpty(longitudeString))
				longitude = Double.parseDouble(longitudeString);
			
			String orderNum = dataJObject.getString("id");
			if(orderNum != null)
				((TextView)findViewById(R.id.order_num)).setText(orderNum);
			
			String goods = dataJObject.getString("memo");
			if(goods != null)
				((TextView)findViewById(R.id.goods)).setText(goods);
			
			String tel = dataJObject.getString("mobile");
			if(tel != null)
				((TextView)findViewById(R.id.tel)).setText(tel);
			
			String vehicleType = dataJObject.getString("type");
			if(vehicleType != null)
				((TextView)findViewById(R.id.vehicle_type)).setText(vehicleType);
			
			String vehicleLength = dataJObject.getString("length");
			if(vehicleLength != null)
				((TextView)findViewById(R.id.vehicle_length)).setText(vehicleLength);
			
			// The claim button reference is set only here, after a detail reply has been bound.
			receiveOrderButton = (Button) findViewById(R.id.receive_order);
		};
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onClick_navigate(View v){
		// Either coordinate still at the marker means the reply lacked it or has not been bound
		// yet.
		if(longitude == Double.MIN_VALUE || latitude == Double.MIN_VALUE){
			Toast.makeText(this, R.string.report_source_coordinate_invalid, Toast.LENGTH_SHORT).show();
		}else{
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title).setMessage(R.string.quest_navigation_to_source_origin).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppHelper.navigateTo(SourceDetailActivity.this, originAddress, latitude, longitude);
				}
			}).setNegativeButton(R.string.no_thanks, null).show();
		}
	}
	
	public void onClick_call(View v){
		// Dials whatever the tel view currently shows, which is the bound mobile field or the
		// layout default.
		String dialNumber = ((TextView)findViewById(R.id.tel)).getText().toString();
		PhoneDialer.dial(this, dialNumber);
	}
	
	public void onClick_receiveOrder(View v){
		if(NetworkUtil.getNetworkType(this) == -1){
			Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Disabled while the claim request is in flight so it cannot be sent twice;
		// receiveOrderHandler enables it again.
		receiveOrderButton.setEnabled(false);
		receiveOrderButton.setText(R.string.submitting);
		
		String params = "?token=" + UserPrefs.getUserToken(this) + "&id=" + sourceId;
		new Thread(new HttpGetTask("https://server.example/userOrders.html", params, receiveOrderHandler)).start();
	}
	
	private Handler receiveOrderHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(isFinishing())
				return;
			
			// The button is restored before any branch, so every outcome, errors included, allows
			// another attempt.
			receiveOrderButton.setEnabled(true);
			receiveOrderButton.setText(R.string.receive_order_confirm);
			
			String jsonString = msg.obj.toString();
			// A failed request shows a generic network error instead of the reload hint used for
			// the detail load.
			if("url_request_exception".equals(jsonString)){
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), SourceDetailActivity.this);
				return;
			}
			try {
				JSONObject resultJObject = JSONObject.parseObject(jsonString);
				String status = resultJObject.getString("status");
				String msgString = resultJObject.getString("msg");
				if ("1".equals(status)) {// 向服务器请求成功
					final String dataString = resultJObject.getString("data");
					if ("success".equals(msgString)) {
						// On success the server text appears in a dialog that back cannot dismiss,
						// so its button is the only way out. That button broadcasts the refresh
						// SourceListActivity listens for, opens ReceivedOrderActivity for the same
						// id and closes this screen.
						DialogInterface.OnClickListener successListener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendBroadcast(new Intent("com.baixun.carslocation.refresh_driver_receive_source_list"));
								//可以跳转到详情页
								Intent intent = new Intent(SourceDetailActivity.this, ReceivedOrderActivity.class);
								intent.putExtra("source_id", sourceId);
								startActivity(intent);
								finish();
							}
						};
						new AlertDialog.Builder(SourceDetailActivity.this).setTitle(R.string.dialog_title).setCancelable(false).setMessage(dataString).setPositiveButton(R.string.i_know, successListener).show();
					}else if("userfail".equals(msgString)){
						AppHelper.startLoginActivity(SourceDetailActivity.this, SourceDetailActivity.class, dataString);
					}else {
						AppHelper.showErrorDialog(dataString, SourceDetailActivity.this);
					}
				} else {
					AppHelper.showErrorDialog(msgString, SourceDetailActivity.this);
				}
			} catch (Exception e) {
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), SourceDetailActivity.this);
				AppHelper.reportException(jsonString, e);
			}
		};
	};
}
