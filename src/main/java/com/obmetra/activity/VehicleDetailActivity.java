/*
 * Shows one vehicle's details, fetched by the vehicle_id intent extra, and lets the user collect
 * it, report a data error, call its contact or navigate to it. loadDetail starts a request on a
 * new thread, and detailHandler handles the reply on the main thread. On success, fillDetail fills
 * the views and records the coordinates, and then the collect status and ads are requested.
 * Collecting goes through collectHandler, which flips the shared collected flag that
 * onClick_collect reads to pick the endpoint. The coordinates and errorTypeIndex are likewise
 * written by one handler or listener and read by another.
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
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obmetra.config.ApiUrls;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.WeChatConfig;
import com.obmetra.handler.AdBannerHandler;
import com.obmetra.tool.AppHelper;

import java.io.Serializable;

import app.update.HttpGetTask;
import app.util.NetworkUtil;
import app.util.PhoneDialer;

public class VehicleDetailActivity extends AppCompatActivity
{

	/**
	 * 正在加载提示
	 */
	private ProgressBar loadingProgress;

	/**
	 * 重新加载提示
	 */
	private TextView reloadHint;

	/**
	 * 收藏按钮
	 */
	private TextView collectButton;

	/**
	 * 收藏车辆时弹出的对话框
	 */
	private ProgressDialog progressDialog;

	/**
	 * 目的坐标
	 */
	private double latitude = Double.MIN_VALUE;

	/**
	 * Both coordinates start at Double.MIN_VALUE as an unset marker. fillDetail overwrites each
	 * one only when the server sends a non-empty lat or lng, and onClick_navigate refuses to
	 * navigate while either still holds the marker.
	 */
	private double longitude = Double.MIN_VALUE;

	/**
	 * 车辆的编号
	 */
	private String vehicleId = "";

	/**
	 * 可选的错误类型
	 */
	private String[] errorTypes;

	/**
	 * 选中的错误类型索引
	 */
	private int errorTypeIndex = 0;

	/**
	 * 收藏状态
	 */
	private boolean collected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_vehicle_detail);
		setTitle(R.string.vehicle_detail);
		initViews();
		// errorTypes must be loaded before any report dialog opens, because it supplies both the
		// listed choices and the content text that is sent.
		errorTypes = getResources().getStringArray(R.array.vehicle_error_type);
		// vehicleId is concatenated into every request this screen sends: detail, collect status,
		// collect, call record and report.
		vehicleId = getIntent().getStringExtra("vehicle_id");
		loadDetail();
	}

	private void initViews()
	{
		loadingProgress = (ProgressBar) findViewById(R.id.loading);
		reloadHint = (TextView) findViewById(R.id.reload);
		collectButton = (TextView) findViewById(R.id.collect);
	}

	/**
	 * 获取广告图片
	 */
	private void loadAds()
	{
		// Ads are requested only with a network and a non-empty located province; otherwise the ad
		// view is left as laid out.
		if (NetworkUtil.getNetworkType(this) == -1 || TextUtils.isEmpty(LocationState.locationProvince))
			return;
		String params = "?province=" + LocationState.locationProvince;
		// AdBannerHandler receives the reply together with the ad ImageView it is to fill.
		new Thread(new HttpGetTask("http://api.freight.example/getAds.html", params, new AdBannerHandler(this, (ImageView) findViewById(R.id.ad)))).start();
	}

	/**
	 * 点击收藏
	 */
	public void onClick_collect(View view)
	{
		if (NetworkUtil.getNetworkType(this) == -1)
		{
			Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
			return;
		}

		// The token is captured as final so the dialog listeners below can still use it after this
		// method returns. An empty token sends the user to login instead of opening a dialog.
		final String token = UserPrefs.getUserToken(this);
		if (token.isEmpty())
		{
			AppHelper.startLoginActivity(this, R.string.request_login);
			return;
		}

		// collected chooses both the question and the endpoint: cancelCollect when the vehicle is
		// already collected, collection otherwise. Both reply to collectHandler, which flips the
		// flag on success.
		if (collected)
		{
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title)
					.setMessage(R.string.query_cancel_collect_vehicle)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// progressDialog is kept in a field so that collectHandler can dismiss
							// it when the reply arrives.
							progressDialog = ProgressDialog.show(VehicleDetailActivity.this,
									getString(R.string.dialog_title),
									getString(R.string.executing));
							String params = "?token=" + token + "&id=" + vehicleId;
							new Thread(new HttpGetTask("https://api.freight.example/cancelCollect.html",
									params,
									collectHandler)).start();
						}
					})
					.setNegativeButton(R.string.pressed_wrong, null)
					.show();
		}
		else
		{
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title)
					.setMessage(R.string.query_collect_vehicle)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							progressDialog = ProgressDialog.show(VehicleDetailActivity.this,
									getString(R.string.dialog_title),
									getString(R.string.executing));
							String params = "?token=" + token + "&id=" + vehicleId;
							new Thread(new HttpGetTask("https://api.freight.example/collection.html",
									params,
									collectHandler)).start();
						}
					})
					.setNegativeButton(R.string.pressed_wrong, null)
					.show();
		}
	}

	public void onClick_call(View view)
	{
		// The call-record request is given a null handler, so its reply is never read, and dialing
		// does not wait for it.
		String params = "?type=1&id=" + vehicleId + "&comefrom=2&mch_code=" + WeChatConfig.pushClientId;
		new Thread(new HttpGetTask(ApiUrls.callRecordUrl, params, null)).start();
		// Dials whatever text the tel view currently shows, as set by fillDetail.
		PhoneDialer.dial(this, ((TextView) findViewById(R.id.tel)).getText().toString());
	}

	public void onClick_navigate(View view)
	{
		// A vehicle whose reply had lat but no lng keeps longitude at the marker and gets the
		// invalid-coordinate toast.
		if (longitude == Double.MIN_VALUE || latitude == Double.MIN_VALUE)
		{
			Toast.makeText(this, R.string.report_vehicle_coordinate_invalid, Toast.LENGTH_SHORT).show();
		}
		else
		{
			String address = ((TextView) findViewById(R.id.vehicle_address)).getText().toString();
			AppHelper.navigateTo(this, address, latitude, longitude);
		}
	}

	/**
	 * 数据错误反馈
	 */
	public void onClick_reportError(View view)
	{
		// The reset matters because the confirm button reads errorTypeIndex even when the user
		// never taps an item.
		errorTypeIndex = 0;// 对话框每次都以第一项选中打开
		new AlertDialog.Builder(this).setTitle(R.string.error_types_select_hint)
				.setSingleChoiceItems(errorTypes, 0, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						errorTypeIndex = which;
					}
				})
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Network and login are checked only at confirm time, after a type has
						// been picked.
						if (NetworkUtil.getNetworkType(VehicleDetailActivity.this) == -1)
						{
							Toast.makeText(VehicleDetailActivity.this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
						}
						else
						{
							String token = UserPrefs.getUserToken(VehicleDetailActivity.this);
							if (token.isEmpty())
							{
								AppHelper.startLoginActivity(VehicleDetailActivity.this,
										VehicleDetailActivity.class,
										R.string.request_login);
							}
							else
							{
								// content carries the chosen label itself; picking index 2, for
								// example, sends errorTypes[2].
								String params = "?id=" + vehicleId + "&content=" + errorTypes[errorTypeIndex] + "&token=" + token + "&comefrom=2&mch_code=" + WeChatConfig.pushClientId;
								new Thread(new HttpGetTask("https://api.freight.example/userReport.html",
										params,
										reportHandler)).start();
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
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
	 * 加载车辆数据
	 */
	private void loadDetail()
	{
		String params = "?id=" + vehicleId;
		// Location is added only when both values are set, giving for example
		// ?id=7&lat=30.5&lng=114.3; otherwise only the id is sent.
		if (LocationState.locationLatitude != Double.MIN_VALUE
				&& LocationState.locationLongitude != Double.MIN_VALUE)
			params += "&lat=" + LocationState.locationLatitude + "&lng=" + LocationState.locationLongitude;
		new Thread(new HttpGetTask("http://api.freight.example/getCarsDetail.html", params, detailHandler)).start();
	}

	/**
	 * 获取收藏车辆状态
	 */
	private Handler collectStatusHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only a status of 1 with msg already switches the button and sets collected; any
			// other status-1 message leaves the uncollected default in place.
			if (isFinishing())
				return;
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result))
			{
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),
						VehicleDetailActivity.this);
				return;
			}

			try
			{
				JSONObject jsonObject = JSONObject.parseObject(result);
				String status = jsonObject.getString("status");
				String message = jsonObject.getString("msg");
				if ("1".equals(status))
				{
					if ("already".equals(message))
					{
						collectButton.setCompoundDrawablesWithIntrinsicBounds(0,
								0,
								R.drawable.ds_ic_33_checked,
								0);
						collectButton.setText(R.string.cancel_collect);
						collected = true;
					}
				}
				else
				{
					AppHelper.showErrorDialog(message, VehicleDetailActivity.this);
				}
			}
			catch (Exception e)
			{
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),
						VehicleDetailActivity.this);
				AppHelper.reportException(result, e);
			}
		}
	};

	/**
	 * 处理收藏车辆
	 */
	private Handler collectHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (isFinishing())
				return;
			// After the finishing check, the progress dialog is dismissed before any other
			// handling, so it closes on the failure string and on parse errors too.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result))
			{
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),
						VehicleDetailActivity.this);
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
					if ("success".equals(message))
					{
						// The button is switched to the opposite of the current state before the
						// flag flips, keeping the two in step. A broadcast then asks listeners to
						// refresh the collected-vehicle list.
						if (collected)
						{
							collectButton.setCompoundDrawablesWithIntrinsicBounds(0,
									0,
									R.drawable.ds_ic_33,
									0);
							collectButton.setText(R.string.collect_vehicle);
						}
						else
						{
							collectButton.setCompoundDrawablesWithIntrinsicBounds(0,
									0,
									R.drawable.ds_ic_33_checked,
									0);
							collectButton.setText(R.string.cancel_collect);
						}
						collected = !collected;
						sendBroadcast(new Intent("com.baixun.carslocation.refresh_consignor_collect_vehicle_list"));
					}
					// This runs for every status-1 reply, so the server's data text is shown after
					// success and after any other message alike.
					AppHelper.showErrorDialog(data, VehicleDetailActivity.this);
				}
				else
				{
					AppHelper.showErrorDialog(message, VehicleDetailActivity.this);
				}
			}
			catch (Exception e)
			{
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),
						VehicleDetailActivity.this);
				AppHelper.reportException(result, e);
			}
		}
	};

	/**
	 * 处理车辆报错请求
	 */
	private Handler reportHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (isFinishing())
				return;
			// Shows data on status 1 and msg otherwise, without changing any screen state.
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result))
			{
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), VehicleDetailActivity.this);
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
					AppHelper.showErrorDialog(data, VehicleDetailActivity.this);
				}
				else
				{
					AppHelper.showErrorDialog(message, VehicleDetailActivity.this);
				}
			}
			catch (Exception e)
			{
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), VehicleDetailActivity.this);
				AppHelper.reportException(result, e);
			}
		}
	};

	/**
	 * 获取车辆详情请求结果处理
	 */
	private Handler detailHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (isFinishing())
				return;
			// The spinner is hidden on every reply; onClick_reload shows it again and hides
			// reloadHint before fetching once more.
			loadingProgress.setVisibility(View.GONE);
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result))
			{
				// A failed request shows the clickable reload hint instead of an error dialog.
				reloadHint.setVisibility(View.VISIBLE);
				reloadHint.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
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
					if ("success".equals(message))
					{
						// Collect status and ads are requested only after a successful fill, so
						// collectStatusHandler and loadAds never run when the detail failed to
						// load.
						fillDetail(data);
						String userToken = UserPrefs.getUserToken(VehicleDetailActivity.this);
						if (!userToken.isEmpty())
						{
							String params = "?token=" + userToken + "&id=" + vehicleId;
							new Thread(new HttpGetTask("https://api.freight.example/iscollection.html",
									params,
									collectStatusHandler)).start();
						}
						loadAds();
					}
					else
					{
						AppHelper.showErrorDialog(data, VehicleDetailActivity.this);
					}
				}
				else
				{
					AppHelper.showErrorDialog(message, VehicleDetailActivity.this);
				}
			}
			catch (Exception e)
			{
				// This also catches a NumberFormatException from parsing lat or lng inside
				// fillDetail, so a bad coordinate shows the reload hint even though the scroll
				// view is already visible.
				reloadHint.setVisibility(View.VISIBLE);
				reloadHint.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
				AppHelper.reportException(result, e);
			}
		}

		/**
		 * 填充车辆信息
		 */
		private void fillDetail(String json)
		{
			// The scroll view is shown first. Each text field below is set only when its key is
			// present, so a missing key keeps the layout's own text.
			JSONObject jsonObject = JSONObject.parseObject(json);
			findViewById(R.id.sv).setVisibility(View.VISIBLE);

			ImageView vehiclePic = (ImageView) findViewById(R.id.vehicle_pic);
			String vehiclePicture = jsonObject.getString("img");
			// Without an img URL a fixed placeholder is shown. With one, a rotate animation runs
			// from the start of loading until loading completes or fails.
			if (!TextUtils.isEmpty(vehiclePicture))
			{
				AppHelper.displayImageWithOptions(VehicleDetailActivity.this, vehiclePicture, vehiclePic, new SimpleImageLoadingListener()
				{
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						view.clearAnimation();
						super.onLoadingComplete(imageUri, view, loadedImage);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						view.clearAnimation();
						super.onLoadingFailed(imageUri, view, failReason);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view)
					{
						Animation rotateAnimation = AnimationUtils.loadAnimation(VehicleDetailActivity.this, R.anim.rotate_ds_ic_6);
						view.setAnimation(rotateAnimation);
						rotateAnimation.start();
					}
				});
			}
			else
			{
				vehiclePic.setImageResource(R.drawable.ds_ic_24);
			}

			String startPoint = jsonObject.getString("address");
			if (startPoint != null)
				((TextView) findViewById(R.id.vehicle_address)).setText(startPoint);
			String vehicleLength = jsonObject.getString("length");
			if (vehicleLength != null)
				((TextView) findViewById(R.id.vehicle_length)).setText(vehicleLength
						+ getString(R.string.mi));
			String vehicleType = jsonObject.getString("type");
			if (vehicleType != null)
				((TextView) findViewById(R.id.vehicle_type)).setText(vehicleType);
			String vehicleLoad = jsonObject.getString("weight");
			if (vehicleLoad != null)
				((TextView) findViewById(R.id.vehicle_load)).setText(vehicleLoad
						+ getString(R.string.dun));
			String distance = jsonObject.getString("distance");
			if (distance != null)
				((TextView) findViewById(R.id.distance)).setText(distance);
			String contactPhonenumber = jsonObject.getString("mobile");
			if (contactPhonenumber == null)
				contactPhonenumber = "";
			TextView carStatusTextView = (TextView) findViewById(R.id.vehicle_status);
			// car_status 1 marks the vehicle busy in red; any other value shows the leisure text
			// in a fixed color.
			if ("1".equals(jsonObject.getString("car_status")))
			{
				carStatusTextView.setText(R.string.busy);
				carStatusTextView.setTextColor(Color.RED);
				Serializable activity = getIntent().getSerializableExtra("back_activity");
				// For a busy vehicle, a non-empty phone number is masked unless back_activity is
				// ConsignorOrderDetailActivity. The pattern keeps the first three and last four
				// digits of each 11-digit run, so 12345678901 becomes 123****8901.
				if ((activity == null || (activity != null && activity != ConsignorOrderDetailActivity.class))
						&& !contactPhonenumber.isEmpty())
				{
					contactPhonenumber = contactPhonenumber.replaceAll("(\\d{3})\\d{4}(\\d{4})",
							"$1****$2");
				}
			}
			else
			{
				carStatusTextView.setText(R.string.leisure);
				carStatusTextView.setTextColor(0xFF007A00);
			}
			((TextView) findViewById(R.id.tel)).setText(contactPhonenumber);

			String licenseNumber = jsonObject.getString("car_num");
			if (licenseNumber != null)
				((TextView) findViewById(R.id.license_number)).setText(licenseNumber);
			String vehicleLocation = jsonObject.getString("resident");
			if (vehicleLocation != null)
				((TextView) findViewById(R.id.vehicle_resident)).setText(vehicleLocation);
			String deliveryScope = jsonObject.getString("range");
			if (deliveryScope != null)
				((TextView) findViewById(R.id.delivery_scope)).setText(deliveryScope);
			String otherWord = jsonObject.getString("memo");
			if (otherWord != null)
				((TextView) findViewById(R.id.vehicle_otherword)).setText(otherWord);
			String vehicleLatitude = jsonObject.getString("lat");
			// Each coordinate is parsed only when non-empty; a value that does not parse throws
			// into handleMessage's catch block.
			if (!TextUtils.isEmpty(vehicleLatitude))
				latitude = Double.parseDouble(vehicleLatitude);
			String vehicleLongitude = jsonObject.getString("lng");
			if (!TextUtils.isEmpty(vehicleLongitude))
				longitude = Double.parseDouble(vehicleLongitude);
		}
	};

	/**
	 * Undoes what a failed load showed and requests the detail again.
	 */
	public void onClick_reload(View view)
	{
		loadingProgress.setVisibility(View.VISIBLE);
		reloadHint.setVisibility(View.GONE);
		loadDetail();
	}
}
