/*
 * Static helpers that the app's screens call for common tasks. They load images through one shared
 * ImageLoader, route users to the login screen with the activity to continue to, and run
 * background GET requests for SMS, push-id binding, logout reporting and share constants, each on
 * a new thread via HttpGetTask. They also open share panels, map navigation, photo pickers and
 * WeChat payment. The static traceClient and trace fields link startTrace and stopTrace: stopTrace
 * does nothing until startTrace has set both. Both logout paths report the logout, stop location
 * and trace, clear stored user and vehicle data, then restart on a cleared task.
 */
package com.obmetra.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.OnStartTraceListener;
import com.baidu.trace.OnStopTraceListener;
import com.baidu.trace.Trace;
import com.baixun.carslocation.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obmetra.activity.CloseAppActivity;
import com.obmetra.activity.DriverMainActivity;
import com.obmetra.activity.LoginActivity;
import com.obmetra.config.ImageDirectory;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.config.WeChatConfig;
import com.obmetra.handler.ProgressResultHandler;
import com.obmetra.handler.VerifyCodeHandler;
import com.obmetra.service.LocationService;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import app.update.CrashHandler;
import app.update.HttpGetTask;
import app.util.AlertUtil;
import app.util.FileUtil;
import app.util.ImageUtil;
import app.util.Logger;
import app.util.NetworkUtil;
import app.util.RequestSigner;

import java.io.File;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * APP工具
 *
 */
public class AppHelper {
	/**
	 * Shared loader, created and initialized with default configuration on the first displayImage
	 * call, using that caller's context; later calls reuse it.
	 */
	private static ImageLoader imageLoader;

	/**
	 * 使用ImageLoader加载网络图片
	 */
	public static void displayImage(Context context, String imageUrl, ImageView imageView) {
		displayImage(context, imageUrl, imageView, null);
	}

	/**
	 * 使用ImageLoader加载网络图片
	 */
	public static void displayImage(Context context, String imageUrl, ImageView imageView, ImageLoadingListener listener) {
		// Same lazy initialization as the five-argument overload, so either entry point can be
		// called first.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		imageLoader.displayImage(imageUrl, imageView, listener);
	}

	/**
	 * Default display options, built lazily inside the five-argument displayImage. The
	 * displayImageWithOptions overloads pass this field even while it is null; the null then takes
	 * the fallback branch below, which builds it, so those overloads always end up using the
	 * defaults.
	 */
	private static DisplayImageOptions displayOptions;

	/**
	 * 使用ImageLoader加载网络图片
	 */
	public static void displayImageWithOptions(Context context, String imageUrl, ImageView imageView) {
		displayImage(context, imageUrl, imageView, displayOptions, null);
	}

	/**
	 * 使用ImageLoader加载网络图片
	 */
	public static void displayImageWithOptions(Context context, String imageUrl, ImageView imageView, ImageLoadingListener listener) {
		displayImage(context, imageUrl, imageView, displayOptions, listener);
	}

	/**
	 * 使用ImageLoader加载网络图片
	 */
	public static void displayImage(Context context, String imageUrl, ImageView imageView, DisplayImageOptions options,
	        ImageLoadingListener listener) {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		// A null options argument falls back to the defaults: ds_ic_24 on failure or empty URI,
		// ds_ic_6 while loading, with in-memory caching on.
		if (options == null) {
			if (displayOptions == null) {
				// 默认的图片显示配置
				displayOptions = new DisplayImageOptions.Builder().showImageOnFail(
				        R.drawable.ds_ic_24)
				                .cacheInMemory(true)
				                .showImageForEmptyUri(R.drawable.ds_ic_24)
				                .showImageOnLoading(R.drawable.ds_ic_6)
				                .build();
			}
			options = displayOptions;
		}
		imageLoader.displayImage(imageUrl, imageView, options, listener);
	}

	/**
	 * 启动登录页面
	 * 
	 * @param target
	 *            目标继续跳转页面
	 * @param messageId
	 *            提示消息
	 */
	public static void startLoginActivity(Context context, Class target, int messageId) {
		startLoginActivity(context, target, context.getString(messageId), false);
	}

	/**
	 * 启动登录页面
	 * 
	 * @param target
	 *            目标继续跳转页面
	 * @param message
	 *            提示消息
	 */
	public static void startLoginActivity(Context context, Class target, String message) {
		startLoginActivity(context, target, message, false);
	}

	/**
	 * 启动登录页面，并销毁当前页面
	 * @param target
	 *            目标继续跳转页面
	 * @param message
	 *            提示消息
	 */
	public static void startLoginActivity(Context context, Class target, String message, boolean finish) {
		Logger.logDebug(context, "--------启动跳转登录--" + message+"---"+finish);
		// Null or empty messages show no toast; logoutToDriverMain relies on this by passing null.
		if (!TextUtils.isEmpty(message)) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		Intent intent = new Intent(context, LoginActivity.class);
		// With finish set, the whole task is cleared, so the login screen becomes the only
		// activity and the caller is destroyed.
		if (finish) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		if (target != null) {

			Logger.logDebug(context, "--------启动跳转登录22--" + target.getSimpleName());
			// The Class object travels as a Serializable extra under "next_activity", naming the
			// screen to continue to after login.
			intent.putExtra("next_activity", target);
		}
		context.startActivity(intent);
	}

	/**
	 * 尝试启动页面或者登录页面
	 * 
	 * @param target
	 *            目标页面
	 */
	public static void startActivityOrLogin(Context context, Class target, int messageId) {
		String token = UserPrefs.getUserToken(context);
		// Login state rests only on whether the stored token is non-empty.
		final boolean isLogin = !token.isEmpty();
		if (isLogin) {
			Intent intent = new Intent(context, target);
			context.startActivity(intent);
		} else {
			// Not logged in: the requested target is handed to the login screen instead of being
			// started.
			startLoginActivity(context, target, context.getString(messageId), false);
		}
	}

	/**
	 * 启动登录页面
	 * 
	 * @param messageId
	 *            提示消息
	 */
	public static void startLoginActivity(Context context, int messageId) {
		// Uses the caller's own class as the target, so after login the user returns to the same
		// kind of screen.
		startLoginActivity(context, context.getClass(), context.getString(messageId), false);
	}

	/**
	 * 启动登录页面
	 * 
	 * @param message
	 *            提示消息
	 */
	public static void startLoginActivity(Context context, String message) {
		startLoginActivity(context, context.getClass(), message, false);
	}

	/**
	 * 启动页面并销毁顶部
	 */
	public static void startActivityClearTop(Context context, Class cls) {
		Intent intent = new Intent();
		intent.setClass(context, cls);
		// Clears the whole task rather than only the activities above cls; cls becomes the sole
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * 上报异常
	 * 
	 * @param serviceData
	 *            接口数据
	 * @param e
	 *            异常
	 */
	public static void reportException(String serviceData, Exception e) {
		// Only e's message is kept, joined with the service data into a new Throwable, so e's
		// stack trace is not passed on; the thread argument is null.
		CrashHandler.getInstance().uncaughtException(null, new Throwable("service data is:" + serviceData + "。" + e.getMessage()));
	}

	/**
	 * 显示错误提示
	 */
	public static void showErrorDialog(String message, Context context) {
		AlertUtil.showDialog(context, context.getString(R.string.dialog_title), message, -1);
	}

	/**
	 * 显示错误提示
	 */
	public static void showErrorDialog(int messageId, Context context) {
		showErrorDialog(context.getString(messageId), context);
	}

	/**
	 * 异步发送短信
	 * 
	 * @param activity
	 *            上下文
	 * @param mobile
	 *            手机号码
	 * @param content
	 *            短信内容
	 */
	public static void sendSms(Activity activity, String mobile, String phoneNumber, String content) {
		// The default handler is a VerifyCodeHandler bound to phoneNumber; mobile is what the
		// gateway sends to, while phoneNumber only reaches the handler.
		sendSms(activity, mobile, phoneNumber, content, new VerifyCodeHandler(activity, phoneNumber));
	}

	/**
	 * 异步发送短信
	 * 
	 * @param activity
	 *            上下文
	 * @param mobile
	 *            手机号码
	 * @param content
	 *            短信内容
	 */
	public static void sendSms(Activity activity, String mobile, String phoneNumber, String content, Handler handler) {
		// content is URL-encoded with the platform default charset; mobile is appended unencoded.
		String param = "?method=Submit&account=YOUR_SMS_ACCOUNT&password=YOUR_SMS_PASSWORD&format=json&mobile=" + mobile + "&content=" + URLEncoder.encode(content);
		// The request runs on a new thread because Android disallows network I/O on the main
		// thread; the response goes to handler.
		Thread thread = new Thread(new HttpGetTask("http://106.ihuyi.cn/webservice/sms.php", param, handler));
		thread.start();
	}

	/**
	 * 绑定推送设备号
	 * 
	 * @param context
	 *            上下文
	 */
	public static void bindPushClientId(Context context) {
		String token = UserPrefs.getUserToken(context);
		// Skipped when there is no user token or no push client id yet, so it must be called again
		// once both exist.
		if (token.isEmpty() || WeChatConfig.pushClientId.isEmpty()) {
			return;
		}
		String param = "?token=" + token + "&clientid=" + WeChatConfig.pushClientId;
		// Null handler: the response is ignored.
		Thread thread = new Thread(new HttpGetTask("https://api.freight.example/userBindClientId.html", param,null));
		thread.start();
	}

	/**
	 * 上报登出
	 * 
	 * @param activity
	 *            上下文
	 */
	private static void reportLogout(Activity activity) {
		String token = UserPrefs.getUserToken(activity);
		if (token.isEmpty()) {
			return;
		}
		int networkType = NetworkUtil.getNetworkType(activity);
		// A network type of -1 means no connection; the report is then dropped, not queued.
		final boolean isNetWorkAvaliable = networkType != -1;
		if (!isNetWorkAvaliable) {
			return;
		}
		String stringA = "token=" + token;
		// sign is the MD5 hex of the literal string "token=" followed by the token, sent next to
		// the token itself.
		String sign = RequestSigner.md5Hex(stringA);
		String param = "?token=" + token + "&sign=" + sign;
		Thread thread = new Thread(new HttpGetTask("https://api.freight.example/userExit.html", param, null));
		thread.start();
	}

	/**
	 * 退出登录
	 * 
	 * @param activity
	 *            上下文
	 */
	public static void logout(Activity activity) {
		// Must run before resetUser below, because it reads the stored token.
		reportLogout(activity);
		activity.stopService(new Intent(activity, LocationService.class));
		LocationHelper.stopLocation(activity);
		// Location and trace upload are stopped before user and vehicle data are cleared.
		stopTrace();
		UserPrefs.resetUser(activity, true);
		VehiclePrefs.clearVehicle(activity);
		// Logout ends on CloseAppActivity with the task cleared.
		startActivityClearTop(activity, CloseAppActivity.class);
	}

	/**
	 * 退出登录到主页
	 * 
	 * @param activity
	 *            上下文
	 */
	public static void logoutToDriverMain(Activity activity) {
		reportLogout(activity);
		activity.stopService(new Intent(activity, LocationService.class));
		LocationHelper.stopLocation(activity);
		stopTrace();
		UserPrefs.resetUser(activity, false);
		VehiclePrefs.clearVehicle(activity);
		// Null message means no toast; finish=true clears the task, and after login the user
		// continues to DriverMainActivity.
		startLoginActivity(activity, DriverMainActivity.class, null, true);
	}

	/**
	 * 获取分享内容
	 * 
	 * @param activity
	 *            Activity
	 */
	public static void fetchShareConstants(Activity activity) {
		int networkType = NetworkUtil.getNetworkType(activity);
		final boolean isNetWorkAvaliable = networkType != -1;
		if (!isNetWorkAvaliable) {
			Toast.makeText(activity, R.string.request_open_net, Toast.LENGTH_SHORT).show();
			return;
		}
		// The progress dialog is handed to ProgressResultHandler together with the response, so it
		// can be closed there; nothing here dismisses it.
		ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(R.string.dialog_title), activity.getString(R.string.getting_share_content));
		final String param = "?key=sharetitle";
		Thread thread = new Thread(new HttpGetTask("http://api.freight.example/getConstant.html", param, new ProgressResultHandler(activity, dialog)));
		thread.start();
	}

	/**
	 * Opens the share panel with caller-supplied values; url serves as title link, content link
	 * and site link alike.
	 */
	public static void shareContent(Activity activity, String title, String text, String url, String imageUrl) {
		// The share SDK is initialized on every call before building the panel.
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(title);
		oks.setTitleUrl(url);
		oks.setText(text);
		oks.setImageUrl(imageUrl);
		oks.setUrl(url);
		oks.setSite(activity.getString(com.melrora.myandroidutil.R.string.app_name));
		oks.setSiteUrl(url);
		oks.show(activity);
	}

	/**
	 * 分享app
	 */
	public static void shareApp(Activity activity, String shareTitle) {
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();

		oks.disableSSOWhenAuthorize();
		// An empty or null title falls back to the default share title string.
		oks.setTitle(TextUtils.isEmpty(shareTitle) ? activity.getString(R.string.default_share_title) : shareTitle);
		oks.setTitleUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.baixun.carslocation");
		oks.setText(activity.getString(R.string.default_share_content) + "http://a.app.qq.com/o/simple.jsp?pkgname=com.baixun.carslocation");
		// Image choice: a null app directory means the remote logo URL is used. Otherwise the
		// bundled asset logo.png is copied to logo.jpg in that directory and shared by local path.
		// A failed copy also falls back to the remote URL.
		String shareLogoPath = FileUtil.getAppDirectory(activity, ImageDirectory.getImagePath());
		if (shareLogoPath == null) {
			oks.setImageUrl("http://www.freight.example/images/circle.jpg");
			Logger.logDebug(AppHelper.class, " oks.setImageUrl(Url.MOD_SHARE_LOGO)");
		} else {
			File shareLogoFile = new File(shareLogoPath, "logo.jpg");
			try {
				FileUtil.copyAsset(activity, "logo.png", shareLogoFile, true);
				oks.setImagePath(shareLogoFile.getAbsolutePath());
			} catch (Exception e) {
				Logger.logDebug(AppHelper.class, " oks.setImageUrl(Url.MOD_SHARE_LOGO)");
				oks.setImageUrl("http://www.freight.example/images/circle.jpg");
				Logger.logException(AppHelper.class, e);
			}
		}
		oks.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.baixun.carslocation");
		oks.setComment(activity.getString(R.string.default_share_comment));
		oks.setSite(activity.getString(com.melrora.myandroidutil.R.string.app_name));
		oks.setSiteUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.baixun.carslocation");
		oks.show(activity);
	}

	/**
	 * 停止轨迹上传
	 */
	public static void stopTrace() {
		// No-op until startTrace has created both the client and the trace.
		if (traceClient == null || trace == null) {
			return;
		}
		// Stop results are ignored, and the fields stay set, so a later call stops the same trace
		// again.
		OnStopTraceListener listener = new OnStopTraceListener() {
			@Override
			public void onStopTraceSuccess() {
			}

			@Override
			public void onStopTraceFailed(int code, String message) {
			}
		};
		traceClient.stopTrace(trace, listener);
	}

	private static LBSTraceClient traceClient;
	private static Trace trace;

	/**
	 * 开始上传轨迹
	 */
	public static void startTrace(Context context, String vehicleNumber) {
		// The application context is used so the client does not hold on to the calling activity;
		// each call replaces any previous client and trace.
		traceClient = new LBSTraceClient(context.getApplicationContext());
		traceClient.setInterval(200, 300);
		// vehicleNumber identifies this trace; the other constructor values are passed unchanged.
		trace = new Trace(context.getApplicationContext(), 100514L, vehicleNumber, 2);
		OnStartTraceListener listener = new OnStartTraceListener() {
			@Override
			public void onTraceCallback(int errorNo, String message) {
			}

			@Override
			public void onTracePushCallback(byte pushNo, String message) {
			}
		};
		traceClient.startTrace(trace, listener);
	}

	/**
	 * 像目的地发起导航
	 * 
	 * @param txt
	 *            目的地
	 */
	public static void navigateTo(Context context, String txt, double desLatitude, double desLongitude) {
		// Navigation needs a current position: if either stored coordinate still equals
		// Double.MIN_VALUE, only a toast is shown.
		if (LocationState.locationLatitude == Double.MIN_VALUE || LocationState.locationLongitude == Double.MIN_VALUE) {
			Toast.makeText(context, R.string.report_user_coordinate_invalid, Toast.LENGTH_SHORT).show();
		} else {
			LatLng start = new LatLng(LocationState.locationLatitude, LocationState.locationLongitude);
			LatLng end = new LatLng(desLatitude, desLongitude);
			// The start point is labeled with the last stored location address and the end point
			// with txt.
			NaviParaOption para = new NaviParaOption().startPoint(start).endPoint(end).startName(LocationState.locationAddress).endName(txt);
			try {
				BaiduMapNavigation.openBaiduMapNavi(para, context);
			} catch (BaiduMapAppNotSupportNaviException ex) {
				// Thrown when the map app cannot navigate; the exception's own message is shown to
				// the user.
				Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Positive button picks an image from the album; negative captures a photo into current. An
	 * empty title falls back to the upload_pic string.
	 */
	public static void showPhotoPickerDialog(final Fragment fragment, final File current, String title) {
		if (TextUtils.isEmpty(title)) {
			title = fragment.getString(R.string.upload_pic);
		}
		new AlertDialog.Builder(fragment.getActivity()).setTitle(title).setPositiveButton(R.string.album, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ImageUtil.pickImage(fragment);
			}
		}).setNegativeButton(R.string.take_photo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ImageUtil.captureImage(fragment, current);
			}
		}).show();
	}

	/**
	 * Same dialog as the Fragment overload, with the picker and camera results going to the
	 * activity.
	 */
	public static void showPhotoPickerDialog(final Activity activity, final File current, String title) {
		if (TextUtils.isEmpty(title)) {
			title = activity.getString(R.string.upload_pic);
		}
		new AlertDialog.Builder(activity).setTitle(title).setPositiveButton(R.string.album, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ImageUtil.pickImage(activity);
			}
		}).setNegativeButton(R.string.take_photo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ImageUtil.captureImage(activity, current);
			}
		}).show();
	}

	public static void sendWechatPay(Context context, String appId, String partnerId, String prepayId, String noncestr, String key) {
		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		// Fixed package value, and it is part of the signed fields below.
		req.packageValue = "Sign=WXPay";
		req.nonceStr = noncestr;
		// Seconds since the epoch: for example 1700000000123 ms becomes "1700000000".
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
		// Fields are added in ascending key order, and that list order is what buildQueryString
		// receives, so a new field must be inserted in its sorted place.
		List<BasicNameValuePair> signParams = new LinkedList<BasicNameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
		// The merchant key is appended after the joined fields as "&key=...".
		String source = RequestSigner.buildQueryString(signParams) + "&key=" + key;
		// The signature is the MD5 hex of that string, uppercased.
		req.sign = RequestSigner.md5Hex(source).toUpperCase();
		IWXAPI api = WXAPIFactory.createWXAPI(context, req.appId);
		// The app id is registered before sending; the payment outcome is not returned here.
		api.registerApp(req.appId);
		api.sendReq(req);
	}
}
