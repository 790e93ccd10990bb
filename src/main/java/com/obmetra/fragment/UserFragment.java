package com.obmetra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.activity.GoldRechargeOnlineActivity;
import com.obmetra.activity.SetDeliveryScopeActivity;
import com.obmetra.activity.SetVehiclePicActivity;
import com.obmetra.config.ImageDirectory;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.tool.AppHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.update.HttpGetTask;
import app.update.HttpPostTask;
import app.update.MultipartTask;
import app.util.FileUtil;
import app.util.ImageUtil;
import app.util.Logger;
import app.util.NetworkUtil;
import app.util.RequestSigner;

public class UserFragment extends Fragment {
	
	private Activity activity;
	private View rootView;
	private ImageView portraitView;
	private TextView descriptionView,nicknameView,moneyView,checkStateView,deliveryScopeView,hintView;
	private ToggleButton busyToggle;
	private TextView busyStatusView;
	private ProgressDialog progressDialog;
	private File portraitFile;
	private String description, ownerName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		if (savedInstanceState != null)
			portraitFile = (File) savedInstanceState.getSerializable("portrait_file");
		rootView = inflater.inflate(R.layout.ds_fragment_user, null);
		initViews();
		new Thread(new HttpGetTask("http://service.example/getConstant.html", "?key=memberalert", alertHandler)).start();
		return rootView;
	}
	
	private void initViews() {
		portraitView = (ImageView) rootView.findViewById(R.id.user_portrait);
		String headImg = UserPrefs.getUserString(activity, "user_head_img");
		if(!headImg.isEmpty())
			AppHelper.displayImage(activity, headImg, portraitView);
		portraitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(portraitFile == null) {
					String storagePath = FileUtil.getAppDirectory(activity, ImageDirectory.getImagePath());
					if(storagePath == null) {
						Toast.makeText(activity, R.string.report_sdcard_path_create_fail, Toast.LENGTH_SHORT).show();
						return;
					}
					portraitFile = new File(storagePath, "userPortrait.jpg");
				}
				AppHelper.showPhotoPickerDialog(UserFragment.this, portraitFile, getString(R.string.upload_head_img));
			}
		});

		descriptionView = (TextView) rootView.findViewById(R.id.user_description);
		descriptionView.setText(VehiclePrefs.getVehicleString(activity, "vehicle_description"));
		descriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View dialogView = activity.getLayoutInflater().inflate(R.layout.ds_edittext, null);
				final EditText input = (EditText) dialogView.findViewById(R.id.edittext);
				input.setHint(R.string.vehicle_description);
				input.setText(descriptionView.getText().toString());
				new AlertDialog.Builder(activity)
						.setTitle(R.string.please_input)
						.setView(dialogView)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										description = input.getText().toString();
										descriptionView.setClickable(false);
										List<NameValuePair> params = new ArrayList<NameValuePair>();
										params.add(new BasicNameValuePair("memo", URLEncoder.encode(description)));
										if (!submitEdit(params, descriptionHandler))
											descriptionView.setClickable(true);
									}
								})
						.setNegativeButton(R.string.cancel, null).show();
			}
		});

		busyStatusView = (TextView) rootView.findViewById(R.id.vehicle_state_tv);
		busyToggle = (ToggleButton) rootView.findViewById(R.id.vehicle_state_tb);
		if (VehiclePrefs.getVehicleString(activity, "vehicle_busy_status").equals("1")) {
			busyToggle.setChecked(false);
			busyStatusView.setText(R.string.busy);
		}
		busyToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				busyToggle.setClickable(false);
				boolean changeToBusyStatus = busyToggle.isChecked();
				busyToggle.setChecked(!changeToBusyStatus);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("car_status", changeToBusyStatus ? "0" : "1"));
				if (!submitEdit(params, busyHandler))
					busyToggle.setClickable(true);
			}
		});

		
		nicknameView = (TextView) rootView.findViewById(R.id.user_nickname);
		nicknameView.setText(VehiclePrefs.getVehicleString(activity, "vehicle_owner_name"));
		nicknameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View dialogView = activity.getLayoutInflater().inflate(R.layout.ds_edittext, null);
				final EditText input = (EditText) dialogView.findViewById(R.id.edittext);
				input.setHint(R.string.user_nickname);
				new AlertDialog.Builder(activity)
						.setTitle(R.string.please_input)
						.setView(dialogView)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										ownerName = input.getText().toString();
										nicknameView.setClickable(false);
										List<NameValuePair> params = new ArrayList<NameValuePair>();
										params.add(new BasicNameValuePair("username", URLEncoder.encode(ownerName)));
										if (!submitEdit(params, nicknameHandler))
											nicknameView.setClickable(true);
									}
								})
						.setNegativeButton(R.string.cancel, null).show();
			}
		});

		moneyView = (TextView) rootView.findViewById(R.id.user_money);
		moneyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GoldRechargeOnlineActivity.class);
				startActivity(intent);
			}
		});

		checkStateView = (TextView) rootView.findViewById(R.id.check_state);
		checkStateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SetVehiclePicActivity.class);
				startActivity(intent);
			}
		});

		deliveryScopeView = (TextView) rootView.findViewById(R.id.delivery_scope);
		deliveryScopeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SetDeliveryScopeActivity.class);
				startActivity(intent);
			}
		});
		
		hintView = (TextView) rootView.findViewById(R.id.hint);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("portrait_file", portraitFile);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logDebug(this, requestCode + "-" + resultCode + "-" + data + "-" + portraitFile.exists());
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case ImageUtil.REQUEST_CAPTURE: // 调用相机拍照
			if(portraitFile.exists()) {
				ImageUtil.cropImage(this, Uri.fromFile(portraitFile), portraitFile);
			}
			break;
		case ImageUtil.REQUEST_PICK: // 调用相册
			if(data != null) {
				Uri selectedUri = data.getData();
				ImageUtil.cropImage(this, selectedUri, portraitFile);
			}
			break;
		case ImageUtil.REQUEST_CROP:// 裁剪图片结果
			if(portraitFile.exists()) {
				uploadPortrait();
			}
			break;
		}
	}
	
	// 服务提示
	private Handler alertHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isRemoving() || activity.isFinishing()) {
				return;
			}
			String result = msg.obj.toString();
			if("url_request_exception".equals(result)) {
				return;
			}
			try {
				JSONObject object = JSONObject.parseObject(result);
				String status = object.getString("status");
				String msgResult = object.getString("msg");
				if("1".equals(status)) {
					if("success".equals(msgResult)) {
						hintView.setText(Html.fromHtml(object.getString("data")));
					}
				}
			} catch (Exception e) {
				AppHelper.reportException(result, e);
			}
		}
	};
	
	// 用户头像处理
	private Handler portraitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isRemoving() || activity.isFinishing()) {
				return;
			}
			progressDialog.dismiss();
			portraitView.setClickable(true);
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result)) {
				Toast.makeText(activity, com.melrora.myandroidutil.R.string.report_net_error, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject object = JSONObject.parseObject(result);
				String status = object.getString("status");
				String msgResult = object.getString("msg");
				if ("1".equals(status)) {
					String data = object.getString("data");
					if ("success".equals(msgResult)) {
						portraitView.setImageBitmap(BitmapFactory.decodeFile(portraitFile.getAbsolutePath(), null));
						JSONObject obj = JSONObject.parseObject(data);
						UserPrefs.putUserString(activity, "user_head_img", obj.getString("head_img"));
					}else if("userfail".equals(msgResult)) {
						AppHelper.startLoginActivity(activity, data);
					}else {
						AppHelper.showErrorDialog(data, activity);
					}
				}else {
					AppHelper.showErrorDialog(msgResult, activity);
				}
			} catch (Exception e) {
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), activity);
				AppHelper.reportException(result, e);
			}
		}
	};
	// 用户描述修改
	private Handler descriptionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isRemoving() || activity.isFinishing()) {
				return;
			}
			progressDialog.dismiss();
			descriptionView.setClickable(true);
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result)) {
				Toast.makeText(activity, com.melrora.myandroidutil.R.string.report_net_error, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject object = JSONObject.parseObject(result);
				String status = object.getString("status");
				String msgResult = object.getString("msg");
				if ("1".equals(status)) {
					String data = object.getString("data");
					if ("success".equals(msgResult)) {
						VehiclePrefs.putVehicleString(activity, "vehicle_description", description);
						descriptionView.setText(description);
					}else if("userfail".equals(msgResult)) {
						AppHelper.startLoginActivity(activity, data);
					}else {
						AppHelper.showErrorDialog(data, activity);
					}
				}else {
					AppHelper.showErrorDialog(msgResult, activity);
				}
			} catch (Exception e) {
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), activity);
				AppHelper.reportException(result, e);
			}
		}
	};
	
	// 忙闲状态切换
	private Handler busyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isRemoving() || activity.isFinishing()) {
				return;
			}
			progressDialog.dismiss();
			busyToggle.setClickable(true);
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result)) {
				Toast.makeText(activity, com.melrora.myandroidutil.R.string.report_net_error, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject object = JSONObject.parseObject(result);
				String status = object.getString("status");
				String msgResult = object.getString("msg");
				if ("1".equals(status)) {
					String data = object.getString("data");
					if ("success".equals(msgResult)) {
						busyStatusView.setText(!busyToggle.isChecked() ? R.string.leisure : R.string.busy);
						busyToggle.setChecked(busyToggle.isChecked()? false : true);
						VehiclePrefs.putVehicleString(activity, "vehicle_busy_status", busyToggle.isChecked() ? "0": "1");
					}else if("userfail".equals(msgResult)) {
						AppHelper.startLoginActivity(activity, data);
					}else {
						AppHelper.showErrorDialog(data, activity);
					}
				}else {
					AppHelper.showErrorDialog(msgResult, activity);
				}
			} catch (Exception e) {
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), activity);
				AppHelper.reportException(result, e);
			}
		}
	};
	
	// 名称处理
	private Handler nicknameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isRemoving() || activity.isFinishing()) {
				return;
			}
			progressDialog.dismiss();
			nicknameView.setClickable(true);
			String result = msg.obj.toString();
			if ("url_request_exception".equals(result)) {
				Toast.makeText(activity, com.melrora.myandroidutil.R.string.report_net_error, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject object = JSONObject.parseObject(result);
				String status = object.getString("status");
				String msgResult = object.getString("msg");
				if ("1".equals(status)) {
					String data = object.getString("data");
					if ("success".equals(msgResult)) {
						VehiclePrefs.putVehicleString(activity, "vehicle_owner_name", ownerName);
						nicknameView.setText(ownerName);
					}else if("userfail".equals(msgResult)) {
						AppHelper.startLoginActivity(activity, data);
					}else {
						AppHelper.showErrorDialog(data, activity);
					}
				}else {
					AppHelper.showErrorDialog(msgResult, activity);
				}
			} catch (Exception e) {
				AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), activity);
				AppHelper.reportException(result, e);
			}
		}
	};
	
	/**
	 * 提交车辆数据修改，返回是否已发出请求
	 */
	public boolean submitEdit(List<NameValuePair> params, Handler handler) {
		if (NetworkUtil.getNetworkType(activity) == -1) {
			Toast.makeText(activity, R.string.request_open_net, Toast.LENGTH_SHORT).show();
			return false;
		}
		String id = VehiclePrefs.getVehicleId(activity);
		String token = UserPrefs.getUserToken(activity);
		if (id.isEmpty()) {
			AppHelper.startLoginActivity(activity, R.string.request_login_for_empty_id);
			return false;
		}
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("sign", RequestSigner.sign(params)));
		progressDialog = ProgressDialog.show(activity, getString(R.string.dialog_title), getString(R.string.submitting));
		new Thread(new HttpPostTask("https://service.example/editCar.html", "", params, handler)).start();
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		moneyView.setText(UserPrefs.getUserString(activity, "gold_coin") + getString(R.string.gold_coin) + " " + UserPrefs.getUserString(activity, "silver_coin") + getString(R.string.silver_coin));
		deliveryScopeView.setText(VehiclePrefs.getVehicleString(activity, "vehicle_delivery_scope"));
		if (VehiclePrefs.getVehicleString(activity, "vehicle_status").equals("1")) {
			checkStateView.setText(R.string.checked);
		} else {
			checkStateView.setText("");
			checkStateView.setHint(R.string.upload_vehicle_pic);
		}
	}
	
	/**
	 * 上传用户头像
	 */
	private void uploadPortrait() {
		TreeMap<String, String> args = new TreeMap<String, String>();
		args.put("token", UserPrefs.getUserToken(activity));
		portraitView.setClickable(false);
		progressDialog = ProgressDialog.show(activity, getString(R.string.dialog_title), getString(R.string.submitting));
		new Thread(new MultipartTask("https://service.example/editUserPic.html", "", args, 
				new ByteArrayInputStream(ImageUtil.compressImage(portraitFile.getAbsolutePath(), 
						500, 524288)), "userPortrait.jpg", portraitHandler)).start();
	}
}
