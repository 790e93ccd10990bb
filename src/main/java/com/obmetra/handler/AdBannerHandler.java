/*
 * Turns an advertisement reply from an HTTP request into a banner. On a successful reply it sizes
 * the given ImageView and loads the ad image into it, and only after loading does it show the view
 * and make it clickable. A click sends a counting request on a new thread and opens the ad link in
 * WebpageActivity. Replies that arrive after the activity starts finishing are ignored.
 */
package com.obmetra.handler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.obmetra.activity.WebpageActivity;
import com.obmetra.tool.AppHelper;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import app.update.HttpGetTask;
import app.util.ScreenUtil;

//广告
public class AdBannerHandler extends Handler{

	private Activity activity;
	private ImageView adImage;
	
	public AdBannerHandler(Activity activity, ImageView adImage){
		this.activity = activity;
		this.adImage = adImage;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(activity.isFinishing()){
			return;
		}
		
		// A failed request arrives as the url_request_exception marker and leaves the banner
		// untouched.
		String result = msg.obj.toString();
		if("url_request_exception".equals(result)){
			return;
		}
		
		try{
			JSONObject json = JSONObject.parseObject(result);
			String state = json.getString("status");
			String message = json.getString("msg");
			// The banner appears only when status is 1 and msg is success; any other reply is
			// dropped silently.
			if("1".equals(state)){
				String data = json.getString("data");
				if("success".equals(message)){
					final JSONObject ad = JSONObject.parseObject(data);
					String imageUrl = ad.getString("img");
					if(!TextUtils.isEmpty(imageUrl)){
						// The height keeps an 800:230 ratio to the screen width, so a screen 1080
						// px wide gives 1080*230/800 = 310 with integer division.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getScreenWidth(activity) * 230 / 800);//广告高度800*230
						params.setMargins(0, ScreenUtil.dp2px(activity, 10), 0, 0);
						adImage.setLayoutParams(params);
						AppHelper.displayImage(activity, imageUrl, adImage, new SimpleImageLoadingListener(){
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);
								adImage.setVisibility(View.VISIBLE);
								adImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										String url = ad.getString("url");
										String adId = ad.getString("id");
										// Without a url nothing happens. The counting request also
										// needs an id, but a missing id does not stop the page
										// from opening.
										if(!TextUtils.isEmpty(url)){
											if(!TextUtils.isEmpty(adId)){
												String params = "?id=" + adId;
												new Thread(new HttpGetTask("http://api.freightapp.example/countAds.html", params, null)).start();//统计广告浏览次数
											}
											Intent intent = new Intent(activity, WebpageActivity.class);
											intent.putExtra("target_url", url);
											activity.startActivity(intent);
										}
									}
								});
							}
						});
					}
				}
			}
		}
		catch(Exception e){
			// Parse failures are reported together with the raw reply text.
			AppHelper.reportException(result, e);
		}
	}
}
