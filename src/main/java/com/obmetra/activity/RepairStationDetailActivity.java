/*
 * Shows one repair station's details, loaded from the backend by the id passed in the launching
 * intent. onCreate reads the id and calls loadDetail, which runs an HttpGetTask on a new thread
 * with detailHandler as its reply handler. On success that handler fills the views, stores the
 * coordinates and the picture URL array, and only then requests an ad banner. The picture buttons
 * step through picUrls using picIndex. The call and navigate buttons log the action to the backend
 * on a separate thread before dialing or starting navigation.
 */
package com.obmetra.activity;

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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obmetra.config.ApiUrls;
import com.obmetra.config.LocationState;
import com.obmetra.config.WeChatConfig;
import com.obmetra.handler.AdBannerHandler;
import com.obmetra.tool.AppHelper;

import app.update.HttpGetTask;
import app.util.NetworkUtil;
import app.util.PhoneDialer;

public class RepairStationDetailActivity extends AppCompatActivity {

    private ProgressBar loadingProgress;
    private TextView reloadHint;
    /**
     * Double.MIN_VALUE marks a coordinate as not yet known. fillDetail replaces it only when the
     * response has a non-empty value, and onClick_navigate refuses to navigate while either
     * coordinate still holds it.
     */
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private String stationId = "";
    private TextView addressView;
    private ImageView picView;
    /**
     * Picture URLs parsed from the "pic" key. picIndex is the position of the picture on screen,
     * and it starts at 0 because fillDetail shows the first picture.
     */
    private JSONArray picUrls;
    private int picIndex = 0;
    /**
     * Both picture buttons are looked up in fillDetail, not initViews, and nextPicButton is looked
     * up only when there are at least two pictures.
     */
    private ImageView lastPicButton;
    private ImageView nextPicButton;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_repair_station_detail);
        setTitle(R.string.repair_station_detail);

        // Views must be bound before loadDetail, because detailHandler uses loadingProgress and
        // reloadHint when the reply arrives.
        initViews();

        Intent intent= getIntent();
        stationId = intent.getStringExtra("repair_station_id");
        loadDetail();
    }

    private void initViews(){
        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        reloadHint = (TextView) findViewById(R.id.reload);
    }

    /**
     * Returns without a request when getNetworkType reports -1 or the province is empty, so no ad
     * view is filled. Otherwise AdBannerHandler gets the reply and the R.id.ad image view.
     */
    private void loadAd(){
        //检查网络连接
        if(NetworkUtil.getNetworkType(this) == -1){
            return;//无网络
        }else if(TextUtils.isEmpty(LocationState.locationProvince)){
            return;
        }
        final String url = "http://backend.example/getAds.html";
        String params = "?province="+LocationState.locationProvince;
        Thread thread = new Thread(new HttpGetTask(url,params,new AdBannerHandler(this,
                (ImageView)findViewById(R.id.ad))));
        thread.start();
    }

    /**
     * Latitude and longitude are added only when both LocationState values differ from the
     * Double.MIN_VALUE sentinel, so the query is either "?id=<id>" or
     * "?id=<id>&lat=<lat>&lng=<lng>". The request runs off the main thread, and detailHandler
     * receives the reply.
     */
    private void loadDetail(){
        final String url = "http://backend.example/getStationDetail.html";
        String params = "?id="+stationId;
        if(LocationState.locationLatitude!=Double.MIN_VALUE && LocationState.locationLongitude!=Double.MIN_VALUE){
            params += "&lat="+LocationState.locationLatitude;
            params += "&lng="+LocationState.locationLongitude;
        }
        Thread thread = new Thread(new HttpGetTask(url,params,detailHandler));
        thread.start();
    }

    /**
     * Receives the response text in msg.obj. It returns early when the activity is finishing, so
     * views of a closing screen are not touched.
     */
    private Handler detailHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(isFinishing())
                return;

            // The spinner is hidden for every outcome after the finishing check: failure, error
            // dialog or filled detail.
            loadingProgress.setVisibility(View.GONE);
            String response = msg.obj.toString();

            // The reply "url_request_exception" means the request itself failed. The reload hint
            // is shown, and onClick_reload repeats the request.
            if("url_request_exception".equals(response)){//请求异常
                reloadHint.setVisibility(View.VISIBLE);
                reloadHint.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
                return;
            }
            try{
                JSONObject json = JSONObject.parseObject(response);
                String status = json.getString("status");
                String errorMessage = json.getString("msg");

                // Status "1" with msg "success" means data holds the station JSON. Status "1" with
                // any other msg shows data as the error text. Any other status shows msg.
                if("1".equals(status)){//请求成功返回
                    final String data = json.getString("data");
                    if("success".equals(errorMessage)){
                        fillDetail(data);
                        //after display detail, load ad
                        loadAd();
                    }else{
                        AppHelper.showErrorDialog(data,RepairStationDetailActivity.this);
                    }
                }else{
                    AppHelper.showErrorDialog(errorMessage,RepairStationDetailActivity.this);
                }
            }catch(Exception e){
                reloadHint.setVisibility(View.VISIBLE);
                reloadHint.setText(Html.fromHtml(getString(R.string.click_reload_hint)));
                AppHelper.reportException(response,e);
            }
        }

        // Reveals the scroll container and binds each text view only when its key is present.
        // Absent keys leave whatever the layout already shows.
        private void fillDetail(String data){
            JSONObject jo = JSONObject.parseObject(data);
            findViewById(R.id.sv).setVisibility(View.VISIBLE);

            picView = (ImageView) findViewById(R.id.pic);
            picUrls = JSONArray.parseArray(jo.getString("pic"));
            // With one picture no step button is revealed. With two or more, only "next" appears,
            // because picIndex 0 has nothing before it.
            if(picUrls!=null && picUrls.size() > 0){
                if(picUrls.size() > 1){
                    nextPicButton = (ImageView) findViewById(R.id.next);
                    nextPicButton.setVisibility(View.VISIBLE);
                }
                lastPicButton = (ImageView) findViewById(R.id.last);

                AppHelper.displayImageWithOptions(RepairStationDetailActivity.this,picUrls.getString(0),picView,new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The rotation animation starts in onLoadingStarted and is cleared on both
                        // completion and failure, so the spinning image always stops.
                        view.clearAnimation();
                        super.onLoadingComplete(imageUri,view,loadedImage);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        view.clearAnimation();
                        super.onLoadingFailed(imageUri,view,failReason);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Animation rotateAnimation = AnimationUtils.loadAnimation(RepairStationDetailActivity.this,R.anim.rotate_ds_ic_6);
                        view.setAnimation(rotateAnimation);
                        rotateAnimation.start();
                    }
                });
            }else{
                // A missing or empty "pic" array shows a fixed placeholder drawable instead.
                picView.setImageResource(R.drawable.ds_ic_24);
            }

            addressView = (TextView) findViewById(R.id.address);
            String address = jo.getString("address");
            if(address!=null){
                addressView.setText(address);
            }

            String mobile = jo.getString("telphone");
            if(mobile!=null){
                TextView tel = (TextView) findViewById(R.id.tel);
                tel.setText(mobile);
            }

            TextView distanceView = (TextView) findViewById(R.id.distance);
            String distance = jo.getString("distance");
            // An absent distance or exactly "0" hides the view. For example "0" becomes GONE,
            // while "1.5" is shown.
            if(distance!=null && !distance.equals("0")){
                distanceView.setText(distance);
            }else{
                distanceView.setVisibility(View.GONE);
            }

            String name = jo.getString("title");
            if(name!=null){
                TextView nameView = (TextView) findViewById(R.id.name);
                nameView.setText(name);
            }

            String aptitude = jo.getString("zizhi");
            if(aptitude!=null){
                TextView aptitudeView = (TextView) findViewById(R.id.aptitude);
                aptitudeView.setText(aptitude);
            }

            String range = jo.getString("range");
            if(range!=null){
                TextView rangeView = (TextView) findViewById(R.id.range);
                rangeView.setText(range);
            }

            String time = jo.getString("servertime");
            if(time!=null){
                TextView timeView = (TextView) findViewById(R.id.time);
                timeView.setText(time);
            }

            // These stored coordinates are used only by onClick_navigate. Double.parseDouble
            // throws on non-numeric text, and handleMessage's catch handles that.
            String lat = jo.getString("lat");
            if(!TextUtils.isEmpty(lat)){
                latitude = Double.parseDouble(lat);
            }
            String lng = jo.getString("lng");
            if(!TextUtils.isEmpty(lng)){
                longitude = Double.parseDouble(lng);
            }
        }
    };
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the screen back into its loading state, then sends the same detail request again.
     */
    public void onClick_reload(View v){
        loadingProgress.setVisibility(View.VISIBLE);
        reloadHint.setVisibility(View.GONE);
        loadDetail();
    }

    /**
     * Decrements picIndex before reading the URL, so from index 2 it shows index 1. It hides
     * itself on reaching 0 and always re-shows "next", since a later picture now exists.
     */
    public void onClick_lasePic(View v){
        AppHelper.displayImageWithOptions(RepairStationDetailActivity.this,picUrls.getString(--picIndex),picView,new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                view.clearAnimation();
                super.onLoadingComplete(imageUri,view,loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                view.clearAnimation();
                super.onLoadingFailed(imageUri,view,failReason);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Animation rotateAnimation = AnimationUtils.loadAnimation(RepairStationDetailActivity.this,R.anim.rotate_ds_ic_6);
                view.setAnimation(rotateAnimation);
                rotateAnimation.start();
            }
        });
        if(picIndex==0){
            v.setVisibility(View.GONE);
        }
        nextPicButton.setVisibility(View.VISIBLE);
    }

    /**
     * Increments picIndex before reading the URL. With 3 pictures, going from index 1 to 2 equals
     * size-1, so the button hides. "Last" is re-shown because an earlier picture now exists.
     */
    public void onClick_nextPic(View v){
        AppHelper.displayImageWithOptions(RepairStationDetailActivity.this,picUrls.getString(++picIndex),picView,new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                view.clearAnimation();
                super.onLoadingComplete(imageUri,view,loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                view.clearAnimation();
                super.onLoadingFailed(imageUri,view,failReason);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Animation rotateAnimation = AnimationUtils.loadAnimation(RepairStationDetailActivity.this,R.anim.rotate_ds_ic_6);
                view.setAnimation(rotateAnimation);
                rotateAnimation.start();
            }
        });
        if(picIndex==(picUrls.size()-1)){
            v.setVisibility(View.GONE);
        }
        lastPicButton.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the call with type=2, comefrom=2 and the push client id on a new thread with a null
     * handler, so no reply is processed. The dialer opens at once with the number shown in
     * R.id.tel.
     */
    public void onClick_call(View v){
        final String url = ApiUrls.callRecordUrl;
        String params = "?type=2&id="+stationId+"&comefrom=2&mch_code=" + WeChatConfig.pushClientId;
        Thread thread = new Thread(new HttpGetTask(url,params,null));
        thread.start();

        PhoneDialer.dial(this,((TextView) findViewById(R.id.tel)).getText().toString());
    }

    /**
     * The navigation record is sent before the coordinate check, so a refused navigation is still
     * logged. navigateTo gets the shown address text and the stored coordinates.
     */
    public void onClick_navigate(View v){
        final String url = "http://backend.example/gpsRecord.html";
        String params = "?type=2&id="+stationId+"&comefrom=2";
        Thread thread = new Thread(new HttpGetTask(url,params,null));
        thread.start();

        if(longitude==Double.MIN_VALUE || latitude==Double.MIN_VALUE){
            Toast.makeText(this,R.string.report_repair_station_coordinate_invalid,Toast.LENGTH_SHORT).show();
            return;
        }
        AppHelper.navigateTo(this,addressView.getText().toString(),latitude,longitude);
    }
}
