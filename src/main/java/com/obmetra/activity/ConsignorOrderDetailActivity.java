/*
 * Shows one freight order whose id arrives as the "source_id" intent extra and lets the owner
 * cancel it. Both the detail load and the cancel request run HttpGetTask on a new thread, and its
 * reply comes back as a Message to a Handler bound to the main thread. Each handler first checks
 * whether the reply is a failure sentinel, then reads a JSON envelope of status, msg and data
 * before rendering or showing an error. sourceId is shared by both requests. showDriverInfo sets
 * vehicleId for its click listener, and progressDialog is created on confirming a cancel and
 * dismissed in cancelHandler.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.update.HttpGetTask;

public class ConsignorOrderDetailActivity extends AppCompatActivity {

	/**
	 * Visible while a detail request is pending; hidden by detailHandler whatever the result.
	 */
	private ProgressBar loadingBar;
	/**
	 * Shown only after a failed load or a parse error; tapping it runs onClick_reload.
	 */
	private TextView reloadView;
	private String sourceId;
	/**
	 * Null until an order with status "2" and a carinfo object has been rendered.
	 */
	private String vehicleId; // 订单关联车子id
	/**
	 * Created only when a cancel is confirmed. cancelHandler dismisses it without a null check, so
	 * that handler must only get messages after this has been set.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_consignor_order_detail);
		setTitle(R.string.order_detail);
		initViews();
		// Read before loadOrderDetail because the request query uses it. A missing extra leaves it
		// null, and the query then carries the text "null".
		sourceId = getIntent().getStringExtra("source_id");
		loadOrderDetail();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ds_activity_consignor_order_detail,
				menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.cancel_order) {
			// Cancelling needs a confirmation. The negative button has no listener, so it only
			// closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title)
					.setMessage(R.string.owner_cancel_order_hint)
					.setPositiveButton(R.string.cancel_order2,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									// The dialog is assigned before the thread starts, so it
									// exists by the time cancelHandler can run.
									progressDialog = ProgressDialog
											.show(ConsignorOrderDetailActivity.this,
													getString(R.string.dialog_title),
													getString(R.string.canceling_order2));
									String params = "?token="
											+ UserPrefs.getUserToken(ConsignorOrderDetailActivity.this)
											+ "&id=" + sourceId;
									new Thread(new HttpGetTask("https://api.freight.example/cancelOrder.html",
											params, cancelHandler)).start();
								}
							})
					.setNegativeButton(R.string.pressed_wrong, null).show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initViews() {
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		reloadView = (TextView) findViewById(R.id.reload);
	}

	/**
	 * Restores the loading state and repeats the same request. Each tap starts a new thread.
	 */
	public void onClick_reload(View view) {
		loadingBar.setVisibility(View.VISIBLE);
		reloadView.setVisibility(View.GONE);
		loadOrderDetail();
	}

	/**
	 * The HttpGetTask thread sends its result to detailHandler, so all view updates happen there,
	 * on the main thread.
	 */
	private void loadOrderDetail() {
		// token 我的token；id 订单id
		String params = "?token=" + UserPrefs.getUserToken(this) + "&id=" + sourceId;
		new Thread(new HttpGetTask("https://api.freight.example/getGoodsDetail.html", params, detailHandler)).start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates it. Here that is the
	 * activity's main thread, so views may be touched in handleMessage.
	 */
	private Handler detailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the activity has started finishing are dropped, so no
			// dialogs or views are touched on a closing screen.
			if (isFinishing()) {
				return;
			}

			loadingBar.setVisibility(View.GONE);
			// The string "url_request_exception" is treated as a failed request, and the reload
			// prompt is shown instead of parsing.
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result)) {
				reloadView.setVisibility(View.VISIBLE);
				reloadView.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
				return;
			}

			try {
				JSONObject info = JSONObject.parseObject(result);
				String status = info.getString("status");
				String msgJson = info.getString("msg");
				// Example: {"status":"1","msg":"success","data":"{...}"} renders data. With msg
				// "userfail", data goes to the login screen. Any other msg shows data as an error.
				// A status other than "1" shows msg itself.
				if ("1".equals(status)) {
					String data = info.getString("data");
					if ("success".equals(msgJson)) {
						showOrderDetail(data);
					} else if ("userfail".equals(msgJson)) {
						AppHelper.startLoginActivity(ConsignorOrderDetailActivity.this, data);
					} else {
						AppHelper.showErrorDialog(data, ConsignorOrderDetailActivity.this);
					}
				} else {
					AppHelper.showErrorDialog(msgJson, ConsignorOrderDetailActivity.this);
				}
			} catch (Exception e) {
				reloadView.setVisibility(View.VISIBLE);
				reloadView.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
				AppHelper.reportException(result, e);
			}
		}

		// Parses the data object and fills each field only when its value is present, so missing
		// keys keep the layout's default text.
		private void showOrderDetail(String json) {
			JSONObject data = JSONObject.parseObject(json);
			final ScrollView sv = (ScrollView) findViewById(R.id.sv);
			sv.setVisibility(View.VISIBLE);
			// 图片
			ImageView orderPic = (ImageView) findViewById(R.id.order_pic);
			String img = data.getString("img");
			// An empty or missing image URL shows the fixed placeholder drawable instead of
			// loading.
			if (!TextUtils.isEmpty(img)) {
				// The view spins while the image loads, and the animation is cleared on both
				// success and failure.
				AppHelper.displayImageWithOptions(ConsignorOrderDetailActivity.this, img, orderPic, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						view.clearAnimation();
						super.onLoadingComplete(imageUri, view, loadedImage);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						view.clearAnimation();
						super.onLoadingFailed(imageUri, view, failReason);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Animation rotateAnimation = AnimationUtils.loadAnimation(ConsignorOrderDetailActivity.this,
								R.anim.rotate_ds_ic_6);
						view.setAnimation(rotateAnimation);
						rotateAnimation.start();
					}
				});
			} else {
				orderPic.setImageResource(R.drawable.ds_ic_24);
			}

			// 订单号
			String id = data.getString("id");
			if (id != null) {
				((TextView) findViewById(R.id.order_num)).setText(id);
			}

			// 时间
			String addTime = data.getString("add_time");
			if (!TextUtils.isEmpty(addTime)) {
				// add_time is Unix seconds and is multiplied by 1000 to get milliseconds; for
				// example "60" becomes 60000 ms. The multiplication is done in long, so large
				// values do not overflow int. SimpleDateFormat uses the device's default time
				// zone.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				((TextView) findViewById(R.id.order_time)).setText(format
						.format(new Date(Long.parseLong(addTime) * 1000)));
			}

			// 订单状态 1进行中 2：接单 3配货完毕
			TextView orderStatusView = (TextView) findViewById(R.id.order_status);
			// Values other than "1", "2" and "3" leave the status text unset. Only "2" (received)
			// adds the driver panel.
			String orderStatus = data.getString("order_status");
			if (orderStatus != null) {
				if ("1".equals(orderStatus)) {
					orderStatusView.setText(R.string.underway);
				} else if ("3".equals(orderStatus)) {
					orderStatusView.setText(R.string.completed);
				} else if ("2".equals(orderStatus)) {
					orderStatusView.setText(R.string.received);
					showDriverInfo(data, sv);
				}
			}

			// 起点终点
			String orderOrigin = data.getString("send_address"); // 起点
			String destination = data.getString("end_address"); // 终点
			// Example: "A" and "B" give "A" + dash2 + "B". A null origin with a destination gives
			// text that starts with dash2, and an empty destination gives the origin alone.
			StringBuilder origin = new StringBuilder();
			if (orderOrigin != null) {
				origin.append(orderOrigin); // 起点
			}
			if (!TextUtils.isEmpty(destination)) {
				origin.append(getString(R.string.dash2) + destination); // 终点
			}
			((TextView) findViewById(R.id.order_origin)).setText(origin.toString());

			// 货物情况
			String goods = data.getString("memo");
			if (goods != null) {
				((TextView) findViewById(R.id.goods)).setText(goods);
			}
			// 车辆类型
			String vehicleType = data.getString("type");
			if (vehicleType != null) {
				((TextView) findViewById(R.id.vehicle_type)).setText(vehicleType);
			}
			// 车长
			String vehicleLength = data.getString("length");
			if (vehicleLength != null) {
				((TextView) findViewById(R.id.vehicle_length)).setText(vehicleLength);
			}
		}

		// The ViewStub can be inflated only once, and afterwards its id no longer resolves inside
		// sv. This must therefore run at most once per activity instance. It does nothing when
		// carinfo is missing or parses to null.
		private void showDriverInfo(JSONObject data, ScrollView sv) {
			String carInfo = data.getString("carinfo");
			if (carInfo != null) {
				JSONObject carInfoJSON = JSONObject.parseObject(carInfo);
				if (carInfoJSON != null) {
					View driverInfo = ((ViewStub) sv.findViewById(R.id.driver_info)).inflate();
					// The listener reads vehicleId when tapped, not when created, so it sees the
					// value assigned just below.
					driverInfo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent(ConsignorOrderDetailActivity.this,
									VehicleDetailActivity.class);
							intent.putExtra("vehicle_id", vehicleId);
							intent.putExtra("back_activity",
									ConsignorOrderDetailActivity.class);
							startActivity(intent);
						}
					});
					// 车辆id
					vehicleId = carInfoJSON.getString("id");

					// 车牌号
					String vnum = carInfoJSON.getString("car_num");
					if (vnum != null) {
						((TextView) driverInfo.findViewById(R.id.license_number))
								.setText(vnum);
					}
					// 电话
					String mobile = carInfoJSON.getString("mobile");
					if (mobile != null) {
						((TextView) driverInfo.findViewById(R.id.tel)).setText(mobile);
					}
					// 车辆状态
					TextView vehicleStatusView = (TextView) findViewById(R.id.vehicle_status);
					// "1" means busy and is shown in red. Any other value, including a missing
					// one, shows leisure in opaque green (ARGB 0xff007a00).
					String status = carInfoJSON.getString("car_status");
					if ("1".equals(status)) {
						vehicleStatusView.setText(R.string.busy);
						vehicleStatusView.setTextColor(Color.RED);
					} else {
						vehicleStatusView.setText(R.string.leisure);
						vehicleStatusView.setTextColor(0xff007a00);
					}
					// 车长
					String vehicleLength = carInfoJSON.getString("length");
					// The length gets the mi string resource appended as its unit.
					if (vehicleLength != null) {
						((TextView) driverInfo.findViewById(R.id.vehicle_length))
								.setText(vehicleLength + getString(R.string.mi));
					}
					// 距离
					String distance = carInfoJSON.getString("distance");
					if (distance != null) {
						((TextView) driverInfo.findViewById(R.id.distance)).setText(distance);
					}
					// 位置
					String location = carInfoJSON.getString("address");
					if (location != null) {
						((TextView) driverInfo.findViewById(R.id.vehicle_address)).setText(location);
					}
					// 车辆照片
					String vehiclePic = carInfoJSON.getString("img");
					ImageView vehiclePicView = (ImageView) driverInfo.findViewById(R.id.vehicle_pic);
					if (!TextUtils.isEmpty(vehiclePic)) {
						AppHelper.displayImageWithOptions(ConsignorOrderDetailActivity.this, vehiclePic,
								vehiclePicView, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								view.clearAnimation();
								super.onLoadingComplete(imageUri, view, loadedImage);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								view.clearAnimation();
								super.onLoadingFailed(imageUri, view, failReason);
							}

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								Animation rotateAnimation = AnimationUtils.loadAnimation(ConsignorOrderDetailActivity.this,
										R.anim.rotate_ds_ic_6);
								view.setAnimation(rotateAnimation);
								rotateAnimation.start();
							}
						});
					} else {
						vehiclePicView.setImageResource(R.drawable.ds_ic_24);
					}
				}
			}
		}
	};

	/**
	 * Handles the reply to the cancel request and uses the same envelope rules as detailHandler.
	 */
	private Handler cancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}

			progressDialog.dismiss();
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result)) {
				// On a failed request the message text comes from the utility library's resources,
				// not this app's.
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),
						ConsignorOrderDetailActivity.this);
				return;
			}

			try {
				JSONObject info = JSONObject.parseObject(result);
				String status = info.getString("status");
				String msgJson = info.getString("msg");
				if ("1".equals(status)) {
					String data = info.getString("data");
					if ("success".equals(msgJson)) {
						// The success dialog cannot be cancelled, so the only way out is its
						// button. That button broadcasts the refresh action for the published
						// source list and then closes this screen.
						new AlertDialog.Builder(ConsignorOrderDetailActivity.this)
								.setTitle(R.string.dialog_title)
								.setCancelable(false)
								.setMessage(data)
								.setPositiveButton(R.string.i_know,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int i) {
												sendBroadcast(new Intent("com.baixun.carslocation.refresh_consignor_publish_source_list"));
												finish();
											}
										}).show();
					} else if ("userfail".equals(msgJson)) {
						AppHelper.startLoginActivity(ConsignorOrderDetailActivity.this, data);
					} else {
						AppHelper.showErrorDialog(data, ConsignorOrderDetailActivity.this);
					}
				} else {
					AppHelper.showErrorDialog(msgJson, ConsignorOrderDetailActivity.this);
				}
			} catch (Exception e) {
				// A reply that cannot be parsed shows a generic cancel-failure message and is
				// reported together with the raw response text.
				AppHelper.showErrorDialog(R.string.report_cancel_order_fail, ConsignorOrderDetailActivity.this);
				AppHelper.reportException(result, e);
			}
		}
	};
}
