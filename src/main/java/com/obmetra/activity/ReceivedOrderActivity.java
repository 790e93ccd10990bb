/*
 * Shows one received order fetched from the server and lets the user call its contact, navigate to
 * its pickup point or start cancelling it. onCreate reads the source_id extra, then
 * loadOrderDetail runs a GET on a worker thread whose reply reaches detailHandler. A good reply is
 * passed to showOrderDetail, which fills the views and stores sendAddress, latitude, longitude and
 * cancelButton for the click handlers. Cancelling first sends a query whose reply goes to
 * cancelHandler. Only a success reply opens CancelOrderActivity for a result, and a RESULT_OK from
 * it closes this screen as well.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.obmetra.handler.PhoneDialHandler;
import com.obmetra.tool.AppHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.update.HttpGetTask;
import app.util.NetworkUtil;
import app.util.PhoneDialer;

public class ReceivedOrderActivity extends AppCompatActivity {
	/**
	 * Request code that onActivityResult checks, so only the CancelOrderActivity result can close
	 * this screen.
	 */
	private final int cancelOrderRequest=1;
	private ProgressBar loadingBar;
	private TextView reloadView;

	private String sendAddress="";
	private Button cancelButton;
	private String sourceId ="";

	/**
	 * Double.MIN_VALUE marks a coordinate the server has not supplied yet; showOrderDetail
	 * replaces it only when the reply carries a non-empty value.
	 */
	private double latitude=Double.MIN_VALUE,longitude=Double.MIN_VALUE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_received_order);
		setTitle(R.string.received_order_detail);
		initViews();

		sourceId =getIntent().getStringExtra("source_id");
		loadOrderDetail();
	}

	private void initViews(){
		loadingBar=(ProgressBar) findViewById(R.id.loading);
		reloadView=(TextView) findViewById(R.id.reload);
	}

	public void onClick_call(View v) {
		// The number dialed is the text of the tapped view, so this handler only works when
		// attached to a TextView showing a phone number.
		String phone=((TextView)v).getText().toString();
		PhoneDialer.dial(this,phone);
	}

	public void onClick_reload(View v){
		// Restores the loading state before asking again; detailHandler hides the bar again when
		// any reply arrives.
		loadingBar.setVisibility(View.VISIBLE);
		reloadView.setVisibility(View.GONE);
		loadOrderDetail();
	}

	public void onClick_navigate(View v){
		// Either coordinate still at the sentinel means the detail has not loaded or lacked that
		// value, so navigation is refused.
		if(longitude==Double.MIN_VALUE || latitude==Double.MIN_VALUE){
			Toast.makeText(this,R.string.report_source_coordinate_invalid,Toast.LENGTH_SHORT).show();
			return;
		}

		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_title)
			.setMessage(R.string.quest_navigation_to_source_origin)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppHelper.navigateTo(ReceivedOrderActivity.this, sendAddress, latitude, longitude);
				}
			})
			.setNegativeButton(R.string.no_thanks, null)
			.show();
	}

	private void loadOrderDetail(){
		// The current position is appended only when both location fields have left the
		// Double.MIN_VALUE sentinel, e.g. "?token=T&id=7&lat=30.5&lng=114.3"; otherwise only token
		// and id are sent.
		String appendRequestParam = "?token=" +UserPrefs.getUserToken(this) + "&id=" + sourceId;

		if(LocationState.locationLatitude!=Double.MIN_VALUE && LocationState.locationLongitude!=Double.MIN_VALUE){
			appendRequestParam+="&lat="+LocationState.locationLatitude+"&lng="+LocationState.locationLongitude;
		}

		// The request runs off the main thread; its reply is handled in detailHandler.
		new Thread(
			new HttpGetTask(
				"https://api.example/getOrderDetail.html",
				appendRequestParam,
				detailHandler
			)
		).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			finish();
			return true;
		}
		else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result that is not RESULT_OK, such as the user backing out, leaves this screen open.
		if(requestCode==cancelOrderRequest && resultCode==RESULT_OK){
			//货源已取消，返回到列表界面
			finish();
		}
	}

	public void onClick_cancelOrder(View v){
		// A network type of -1 is treated as no connection; the check runs before the button is
		// touched, so the button stays usable.
		if(NetworkUtil.getNetworkType(this)==-1){
			Toast.makeText(this,R.string.request_open_net,Toast.LENGTH_SHORT).show();
			return;
		}

		// Disabling and relabelling the button blocks repeat taps while the query runs;
		// cancelHandler restores both on every reply.
		cancelButton.setEnabled(false);
		cancelButton.setText(R.string.submitting);

		//构造返回货源的网址，包括带的参数
		String appendRequestParam = "?token=" + UserPrefs.getUserToken(this) + "&id="+sourceId+"&type=query";


		// This only queries with type=query; whether CancelOrderActivity opens depends on the
		// reply.
		new Thread(
			new HttpGetTask(
				"https://api.example/returnOrder.html" ,
				appendRequestParam ,
				cancelHandler
			)
		).start();
	}

	//取消已预约的货源
	private Handler cancelHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The reply can arrive after the user has left, so nothing is touched on a finishing
			// activity.
			if(isFinishing()){
				return;
			}

			cancelButton.setEnabled(true);
			cancelButton.setText(R.string.cancel_order);
			// The literal "url_request_exception" stands for a failed request; any other text is
			// parsed as JSON with status, msg and data.
			String responseString= msg.obj.toString();
			if("url_request_exception".equals(responseString)){
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),ReceivedOrderActivity.this);
				return;
			}

			try{
				JSONObject  obj= JSONObject.parseObject(responseString);
				String status=obj.getString("status");
				String msgString=obj.getString("msg");
				// Status "1" with msg "success" opens the cancel screen, "userfail" sends the user
				// to log in with data as the message, any other msg shows data with a customer
				// service option, and any other status shows msg.
				if("1".equals(status)){
					String data=obj.getString("data");
					if("success".equals(msgString)){
						//取消已预约的货源
						Intent cancelOrderIntent = new Intent(ReceivedOrderActivity.this,CancelOrderActivity.class);
						cancelOrderIntent.putExtra("source_id",sourceId);
						startActivityForResult(cancelOrderIntent,cancelOrderRequest);
					}
					else if("userfail".equals(msgString)){
						//用户信息过期，请重新登录
						AppHelper.startLoginActivity(ReceivedOrderActivity.this,data);
					}
					else{
						//其他原因导致取消失败
						new AlertDialog.Builder(ReceivedOrderActivity.this)
							.setTitle(R.string.dialog_title)
							.setMessage(data)
							.setPositiveButton(R.string.i_know, null)
							.setNeutralButton(R.string.call_customer_service, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(NetworkUtil.getNetworkType(ReceivedOrderActivity.this)==-1){
										Toast.makeText(ReceivedOrderActivity.this,R.string.request_open_net,Toast.LENGTH_SHORT).show();
										return;
									}

									// Fetches the customer service number; PhoneDialHandler
									// receives the reply.
									new Thread(new HttpGetTask(
											"http://api.example/getConstant.html",
											"?key=telphone",
											new PhoneDialHandler(ReceivedOrderActivity.this)
									)).start();
								}
							})
							.show();
					}
				}
				else{
					//其他异常
					AppHelper.showErrorDialog(msgString,ReceivedOrderActivity.this);
				}
			}
			catch(Exception e){
				// Any parse or field error shows the generic network error, and the raw reply is
				// reported with the exception.
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),ReceivedOrderActivity.this);
				AppHelper.reportException(responseString,e);
			}
		}
	};

	//获取货源详情时调用的Handler对象
	private Handler detailHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isFinishing()){
				return;
			}

			// The bar is hidden before the reply is checked so that it disappears on failure too.
			loadingBar.setVisibility(View.GONE);
			String responseString= msg.obj.toString();
			if("url_request_exception".equals(responseString)){
				// On a failed request the reload hint replaces the detail; onClick_reload shows
				// the bar again and repeats the request.
				reloadView.setVisibility(View.VISIBLE);
				reloadView.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
				return;
			}

			try{
				JSONObject  obj= JSONObject.parseObject(responseString);
				String status=obj.getString("status");
				String msgString=obj.getString("msg");
				if("1".equals(status)){
					String data=obj.getString("data");
					if("success".equals(msgString)){
						// The data field is itself a JSON string, so it is parsed a second time.
						showOrderDetail(JSONObject.parseObject(data));
					}
					else if("userfail".equals(msgString)){
						AppHelper.startLoginActivity(ReceivedOrderActivity.this,data);
					}
					else{
						AppHelper.showErrorDialog(data,ReceivedOrderActivity.this);
					}
				}
				else{
					AppHelper.showErrorDialog(msgString,ReceivedOrderActivity.this);
				}
			}
			catch(Exception e){
				// This also catches errors thrown inside showOrderDetail, such as a non-numeric
				// add_time or lat, so some fields may already be filled when the reload hint
				// appears.
				reloadView.setVisibility(View.VISIBLE);
				reloadView.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
				AppHelper.reportException(responseString,e);
			}
		}

		private void showOrderDetail(JSONObject  obj){
			findViewById(R.id.sv).setVisibility(View.VISIBLE);

			final LinearLayout picLayout=(LinearLayout) findViewById(R.id.picLl);
			String imgUrlString=obj.getString("img");
			// An empty img hides the picture row. Otherwise the image view spins while loading,
			// the spin is cleared on completion or failure, and a failure also hides the row.
			if(!TextUtils.isEmpty(imgUrlString)){
				AppHelper.displayImageWithOptions(ReceivedOrderActivity.this,imgUrlString,(ImageView) findViewById(R.id.order_pic) ,new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						view.clearAnimation();
						super.onLoadingComplete(s, view, bitmap);
					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
						view.clearAnimation();
						picLayout.setVisibility(View.GONE);
						super.onLoadingFailed(s, view, failReason);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Animation rotateAnimation = AnimationUtils.loadAnimation(ReceivedOrderActivity.this,R.anim.rotate_ds_ic_6);
						view.setAnimation(rotateAnimation);
						rotateAnimation.start();
					}
				});
			}
			else{
				picLayout.setVisibility(View.GONE);
			}

			String addTimeString=obj.getString("add_time");
			// add_time is read as seconds and multiplied by 1000 into milliseconds, e.g.
			// 1500000000 becomes 1500000000000.
			if(!TextUtils.isEmpty(addTimeString)){
				//显示下单时间
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				((TextView) findViewById(R.id.order_time)).setText(dateFormat.format(new Date(Long.parseLong(addTimeString) *1000)));
			}

			String sendAddressString=obj.getString("send_address");//始发地
			String endAddressString=obj.getString("end_address");//目的地
			// The origin text is the send address, then the dash string and the end address only
			// when the end address is non-empty. sendAddress is kept as the label for navigation.
			StringBuilder origin=new StringBuilder("");
			if(sendAddressString!=null){
				sendAddress=sendAddressString;
				origin.append(sendAddressString);
			}

			if(!TextUtils.isEmpty(endAddressString)){
				origin.append(getString(R.string.dash2)+endAddressString);
			}

			((TextView) findViewById(R.id.order_origin)).setText(origin.toString()); //货源详情页，装车地

			TextView distanceTextView=(TextView) findViewById(R.id.distance);
			String distanceString=obj.getString("distance");//距离
			// A missing distance or one equal to "0" hides the field instead of showing it.
			if(distanceString!=null && !distanceString.equals("0")){
				distanceTextView.setText(distanceString);
			}
			else{

				distanceTextView.setVisibility(View.GONE);
			}

			String latString=obj.getString("lat");
			if(!TextUtils.isEmpty(latString)){
				latitude=Double.parseDouble(latString);
			}

			String lngString=obj.getString("lng");
			if(!TextUtils.isEmpty(lngString)){
				longitude=Double.parseDouble(lngString);
			}
			((TextView) findViewById(R.id.hint)).setText(String.format(getString(R.string.received_order_gold_coin_hint),
					UserPrefs.getUserString(ReceivedOrderActivity.this, "gold_coin")));

			// Each of these fields is set only when present, so a missing key leaves the layout's
			// default text.
			if((obj.getString("id")!=null)){
				//订单号
				((TextView) findViewById(R.id.order_num)).setText(obj.getString("id"));
			}
			if((obj.getString("memo"))!=null){
				//货物名称
				((TextView) findViewById(R.id.goods)).setText(obj.getString("memo"));
			}
			if((obj.getString("mobile"))!=null){
				//联系方式，订单人手机号
				((TextView) findViewById(R.id.tel)).setText(obj.getString("mobile"));
			}
			if((obj.getString("type"))!=null){
				//车型
				((TextView) findViewById(R.id.vehicle_type)).setText(obj.getString("type"));
			}
			if((obj.getString("length"))!=null){
				//车长
				((TextView) findViewById(R.id.vehicle_length)).setText(obj.getString("length"));
			}
			// cancelButton is assigned only here, so onClick_cancelOrder and cancelHandler need a
			// successful detail load to have run first.
			cancelButton=(Button)findViewById(R.id.cancel_order);
		}
	};
}
