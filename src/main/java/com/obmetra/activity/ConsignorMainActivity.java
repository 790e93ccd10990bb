/*
 * Drives the consignor's home map. It waits for a location broadcast, centres the Baidu map there
 * and asks the server for nearby vehicles. For each vehicle it draws a marker and builds an info
 * card, and the cards are paged in a popup that opens when a marker is clicked. A location fix, a
 * picked search suggestion, a geocoded search, a filter change or a map drag of more than 3 km
 * each end in loadVehicles. loadVehicles clears the old markers and cards, then starts an
 * HttpGetTask whose answer reaches vehicleHandler only if no newer request has started. mapView is
 * set to null in onDestroy, and the receiver and both handlers check it so late callbacks do
 * nothing.
 */
package com.obmetra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baixun.carslocation.R;
import com.obmetra.broadcastReceiver.RongMsgBroadcastReceiver;
import com.obmetra.broadcastReceiver.ShareMsgBroadcastReceiver;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;
import com.obmetra.tool.LocationHelper;
import com.obmetra.tool.PermissionUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import zxm.adapter.ViewHolderAdapter;
import zxm.adapter.holder.ViewHolder;
import app.update.HttpGetTask;
import app.util.NetworkUtil;
import app.util.ScreenUtil;

/**
 * 货主页面
 */
public class ConsignorMainActivity extends AppCompatActivity implements OnGetGeoCoderResultListener {
    /**
     * Also serves as the liveness flag: locationReceiver, searchHandler and vehicleHandler return
     * early once onDestroy has set it to null.
     */
    private MapView mapView;
    private BaiduMap baiduMap;
    private RongMsgBroadcastReceiver rongReceiver;
    private ShareMsgBroadcastReceiver shareReceiver;
    private GeoCoder geoCoder;
    /**
     * Loaded in onCreate from R.array.marker_icon and recycled in onDestroy. Slot 0 is the
     * unnumbered icon for a car_status "1" vehicle. For the n-th vehicle (n from 1 to 10), slots
     * 3n, 3n+1 and 3n+2 hold its status "1", selected and other icons, so the tenth vehicle uses
     * 30, 31 and 32.
     */
    private TypedArray markerIcons;
    /**
     * Set in onPageSelected so that, when another page is chosen, this marker's icon can be put
     * back from selectedIcon.
     */
    private Marker selectedMarker;//当前选中的车辆标注
    private BitmapDescriptor selectedIcon;//为保持列表页面的标注图标颜色, 需要记录被替换为选定图标的标注之前的图标
    private ProgressBar loadingBar;
    private TextView locationView;//当前地址文本控件
    private TextView vehicleTypeView;//车型设置
    private TextView vehicleLengthView;//车长设置
    private TextView listButton;//车辆列表
    private EditText keywordInput;//地址搜索输入框
    private PopupWindow searchPopup;//地址搜索popup list
    private ListView searchListView;
    /**
     * Built together with searchPopup on the first search answer and bound directly to
     * searchResults, so updates go through clearing and refilling that list followed by
     * notifyDataSetChanged.
     */
    private ViewHolderAdapter<JSONObject> searchAdapter;
    /**
     * Null until the first location fix and again after onClick_origin; loadVehicles,
     * search-suggestion picks and geocode results all do nothing while it is null.
     */
    private LatLng currentLatLng;//当前位置经纬度
    /**
     * vehiclePopup, vehiclePager, vehiclePopupView and vehiclePagerAdapter are created together on
     * the first marker click and reused after that.
     */
    private PopupWindow vehiclePopup;//车辆信息popup
    private ViewPager vehiclePager;
    private View vehiclePopupView;
    private PagerAdapter vehiclePagerAdapter;
    /**
     * Request codes for the two picker activities, matched against requestCode in
     * onActivityResult.
     */
    private final int requestVehicleType = 1;
    private final int requestVehicleLength = 2;
    /**
     * Stays true until a location broadcast carries a non-empty locationAddress. onClick_origin sets it
     * back to true to locate again.
     */
    private boolean locating = true;//是否在定位中
    /**
     * Filled in reverse of server order, so for N vehicles element k is server item N-1-k;
     * onPageSelected undoes this with size - position - 1.
     */
    private List<Marker> vehicleMarkers = new ArrayList<Marker>();
    /**
     * Cleared around each programmatic setText, because setText fires onTextChanged at once and
     * would otherwise start a new search for the name just picked.
     */
    private boolean searchEnabled = true;//地址搜索input是否生效
    private List<JSONObject> searchResults = new ArrayList<JSONObject>();
    /**
     * Kept in server order: element k is server item k, which matches the "index" stored in each
     * vehicle marker's extra info and the pager position.
     */
    private List<View> vehicleViews = new ArrayList<View>();//每辆车的信息视图
    /**
     * Counts the vehicle requests, so an answer is shown only when no later request has started:
     * loadVehicles clears the lists for the latest one.
     */
    private int vehicleRequests;

    /**
     * initMap runs first because it looks up the views that the receivers and handlers use. The
     * receivers are registered before the two sendBroadcast calls so the badge receivers run once
     * at start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_consignor_main);
        initMap();//初始化地图和控件
        this.markerIcons = this.getResources().obtainTypedArray(R.array.marker_icon);
        this.shareReceiver = new ShareMsgBroadcastReceiver(this.findViewById(R.id.find));
        this.rongReceiver = new RongMsgBroadcastReceiver(this.findViewById(R.id.chat));
        this.registerReceiver(this.rongReceiver, new IntentFilter("com.baixun.carslocation.receive_rong_message"));//融云接收者广播
        this.registerReceiver(this.shareReceiver, new IntentFilter("com.baixun.carslocation.receive_share_message"));//信息共享货源 发布接收者广播
        this.registerReceiver(this.locationReceiver, new IntentFilter("com.baixun.carslocation.notify_new_address"));//新地址 接收者广播
        LocationHelper.requestLocation(this);//定位

        sendBroadcast(new Intent("com.baixun.carslocation.receive_rong_message"));
        sendBroadcast(new Intent("com.baixun.carslocation.receive_share_message"));
    }

    /**
     * Acts only while locating is true. An empty address shows the failure text and leaves
     * locating set, so the next broadcast can try again. The first non-empty address enables the
     * list and filter controls, animates the map to that point at zoom 14, clears locating so
     * later broadcasts leave the map alone, and loads vehicles.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mapView == null || isFinishing()) {
                return;
            }
            if (locating) {//定位中
                if (TextUtils.isEmpty(LocationState.locationAddress)) {//无法定位
                    locationView.setText(R.string.consignor_lacate_fail);
                } else {//定位成功
                    locationView.setText(getString(R.string.current_location) + LocationState.locationAddress);
                    currentLatLng = new LatLng(LocationState.locationLatitude, LocationState.locationLongitude);
                    listButton.setEnabled(true);
                    vehicleLengthView.setEnabled(true);
                    vehicleTypeView.setEnabled(true);
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(currentLatLng).zoom(14.0f).build()));

                    locating = false;//下面开始获取当前位置的车辆信息

                    loadVehicles();
                }
            }
        }
    };//收到新地址以后的接收者

    /**
     * Created in a field initializer on the main thread, so results that HttpGetTask posts from
     * its worker thread are handled on the UI thread.
     */
    private Handler searchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mapView == null || isFinishing()) {
                return;
            }
            String result = msg.obj.toString();
            // This exact string is what both handlers treat as a failed request rather than a JSON
            // body.
            if ("url_request_exception".equals(result)) {//网络请求异常
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), ConsignorMainActivity.this);
                return;
            }
            try {
                JSONObject jsonResult = JSONObject.parseObject(result);

                String status = jsonResult.getString("status");
                String message = jsonResult.getString("msg");
                // Results are shown only for status "1" with msg "success"; status "1" with any
                // other msg does nothing.
                if ("1".equals(status)) {//请求成功

                    String data = jsonResult.getString("data");//数据
                    if ("success".equals(message)) {//查询成功
                        if (showSearchResults(data)) {
                            return;
                        }
                    }
                } else {//请求失败
                    AppHelper.showErrorDialog(message, ConsignorMainActivity.this);
                }
            } catch (Exception e) {//解析出错
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), ConsignorMainActivity.this);
                AppHelper.reportException(result, e);
            }
        }

        // Replaces the contents of searchResults with the data array. The first call builds the
        // list view, its click handling, the popup and the adapter; later calls reuse the popup
        // and only notify the adapter. It returns true on reuse and false after the first build,
        // and handleMessage ends after it in both cases.
        private boolean showSearchResults(String data) {
            JSONArray jsonData = JSONArray.parseArray(data);
            searchResults.clear();
            for (int i = 0; i < jsonData.size(); i++) {
                searchResults.add(jsonData.getJSONObject(i));
            }
            if (searchPopup != null) {
                searchAdapter.notifyDataSetChanged();
                searchPopup.showAtLocation(searchListView, Gravity.TOP | Gravity.LEFT,
                        ScreenUtil.dp2px(ConsignorMainActivity.this, 60),
                        ScreenUtil.dp2px(ConsignorMainActivity.this, 50) + ScreenUtil.getStatusBarHeight(ConsignorMainActivity.this));
                return true;
            }
            searchListView = (ListView) getLayoutInflater().inflate(R.layout.ds_listview, null);
            searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Picks are ignored until a location is known.
                    if (currentLatLng == null) {//未获取到当前位置
                        return;
                    }
                    JSONObject jsonItem = searchResults.get(position);
                    Double lng = jsonItem.getDouble("lng");
                    Double lat = jsonItem.getDouble("lat");
                    // A suggestion without coordinates falls back to geocoding its name through
                    // onClick_search, whose listener reloads vehicles when a result comes back.
                    if (lng == null || lat == null) {//经纬度获取失败
                        searchEnabled = false;
                        keywordInput.setText(((TextView) view).getText());
                        searchEnabled = true;
                        searchPopup.dismiss();
                        onClick_search(null);
                        return;
                    }
                    // With coordinates, the map is cleared of old markers, the picked place
                    // becomes the centre and is marked, and vehicles are loaded around it.
                    currentLatLng = new LatLng(lat, lng);
                    baiduMap.clear();
                    baiduMap.addOverlay(new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ds_ic_26)));
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(currentLatLng));
                    searchEnabled = false;
                    keywordInput.setText(((TextView) view).getText());
                    searchEnabled = true;
                    searchPopup.dismiss();
                    loadVehicles();
                }
            });
            // The width is the screen width minus 120 dp. The popup is placed 60 dp from the left
            // and 50 dp plus the status bar height from the top.
            searchPopup = new PopupWindow(searchListView, ScreenUtil.getScreenWidth(ConsignorMainActivity.this) - ScreenUtil.dp2px(ConsignorMainActivity.this, 120), ViewGroup.LayoutParams.WRAP_CONTENT);
            searchAdapter = new ViewHolderAdapter<JSONObject>(ConsignorMainActivity.this, searchResults, R.layout.ds_textview2) {
                @Override
                public void convert(ViewHolder holder, JSONObject item) {
                    TextView nameView = (TextView) holder.findView(R.id.textview);
                    String name = item.getString("name");
                    // A null name is set to an empty string so a recycled row does not keep the
                    // previous item's text.
                    if (name == null) {
                        nameView.setText("");
                    } else {
                        nameView.setText(name);
                    }
                }
            };
            searchListView.setAdapter(searchAdapter);
            // A background drawable together with outside-touchable lets a touch outside the popup
            // dismiss it.
            searchPopup.setBackgroundDrawable(new BitmapDrawable());
            searchPopup.setOutsideTouchable(true);
            searchPopup.showAtLocation(searchListView, Gravity.TOP | Gravity.LEFT,
                    ScreenUtil.dp2px(ConsignorMainActivity.this, 60),
                    ScreenUtil.dp2px(ConsignorMainActivity.this, 50) + ScreenUtil.getStatusBarHeight(ConsignorMainActivity.this));

            return false;
        }
    };

    /**
     * Reached only through the request-number check in loadVehicles, so it handles the newest
     * request's answer only. The loading bar is hidden first, on every path including failures.
     */
    private Handler vehicleHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mapView == null || isFinishing()) {
                return;
            }
            loadingBar.setVisibility(View.GONE);
            String result = msg.obj.toString();
            if ("url_request_exception".equals(result)) {//网络请求异常
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), ConsignorMainActivity.this);
                return;
            }
            try {
                JSONObject jsonResult = JSONObject.parseObject(result);

                String status = jsonResult.getString("status");
                String message = jsonResult.getString("msg");

                if ("1".equals(status)) {//请求成功
                    String data = jsonResult.getString("data");
                    if ("success".equals(message)) {//查询成功
                        JSONArray jsonData = JSONArray.parseArray(data);

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        // The loop runs from the last item to the first. addVehicleView reads item
                        // size-i-1 and addVehicleMarker reads item i. For N=3, i runs 2, 1, 0,
                        // which gives cards for items 0, 1, 2 and markers for items 2, 1, 0.
                        for (int i = jsonData.size() - 1; i >= 0; i--) {
                            addVehicleView(jsonData, i);//创建车辆信息View，以便查看车辆信息
                            addVehicleMarker(jsonData, builder, i);
                        }
                        // Zooms and pans so the bounds built from every vehicle marker fit on
                        // screen.
                        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));//使所有车辆标注都显示在地图中
                        // Setting the adapter again makes the pager rebuild its pages from the
                        // refilled vehicleViews. Before the first marker click the adapter is
                        // null, and the click handler attaches it.
                        if (vehiclePagerAdapter != null) {
                            vehiclePager.setAdapter(vehiclePagerAdapter);//刷新车辆信息页
                        }

                    } else {//查询失败
                        // When msg is not "success", the data field is shown as the error text.
                        AppHelper.showErrorDialog(data, ConsignorMainActivity.this);
                    }
                } else {//请求失败
                    AppHelper.showErrorDialog(message, ConsignorMainActivity.this);
                }
            } catch (Exception e) {//解析出错
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), ConsignorMainActivity.this);
                AppHelper.reportException(result, e);
            }
        }

        // Chooses the icon from the item's index and car_status. For example, i=0 uses slot 3 when
        // status is "1" and slot 5 otherwise, and any i of 10 or more uses slot 0 or the plain
        // blue icon. The stored "index" is the server item index, which is also the pager page of
        // that vehicle's card.
        private void addVehicleMarker(JSONArray jsonData, LatLngBounds.Builder builder, int i) {
            JSONObject jsonItem = jsonData.getJSONObject(i);
            BitmapDescriptor ic;
            String status = jsonItem.getString("car_status");
            if (i > 9) {//前10辆以外的车辆使用不带序号的图标
                if (status != null && "1".equals(status)) {//工作状态
                    ic = BitmapDescriptorFactory.fromResource(markerIcons.getResourceId(0, 0));
                } else {
                    ic = BitmapDescriptorFactory.fromResource(R.drawable.ds_ic_marker_0_blue);
                }
            } else {//前10辆车使用带序号的图标
                if (status != null && "1".equals(status)) {//工作状态
                    ic = BitmapDescriptorFactory.fromResource(markerIcons.getResourceId((i + 1) * 3, 0));
                } else {
                    ic = BitmapDescriptorFactory.fromResource(markerIcons.getResourceId((i + 1) * 3 + 2, 0));
                }
            }
            // lat and lng arrive as strings and go through Double.parseDouble. A missing or
            // non-numeric value throws, the catch in handleMessage shows the error dialog, and the
            // remaining items are skipped, while markers already added stay on the map.
            MarkerOptions option = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(jsonItem.getString("lat")), Double.parseDouble(jsonItem.getString("lng"))))
                    .zIndex(9).icon(ic);
            Marker marker = (Marker) baiduMap.addOverlay(option);//车辆标注
            // Every vehicle position is fed to the bounds builder used for the final map fit.
            builder.include(marker.getPosition());
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            marker.setExtraInfo(bundle);
            vehicleMarkers.add(marker);
        }

        // Builds one vehicle card. The vehicle id goes into the view tag, which the click listener
        // reads to open VehicleDetailActivity.
        private void addVehicleView(JSONArray jsonData, int i) {
            JSONObject jsonItem = jsonData.getJSONObject(jsonData.size() - i - 1);
            View v = getLayoutInflater().inflate(R.layout.ds_item_vehicle, null);
            v.setTag(jsonItem.getString("id"));//车辆 id
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ConsignorMainActivity.this, VehicleDetailActivity.class);
                    intent.putExtra("vehicle_id", v.getTag().toString());//车辆信息详情 id
                    startActivity(intent);
                }
            });

            String vehicleNumber = jsonItem.getString("car_num");//车号
            if (vehicleNumber != null) {
                ((TextView) v.findViewById(R.id.license_number)).setText(vehicleNumber);
            }

            String phone = jsonItem.getString("mobile");
            if (phone == null) {
                phone = "";
            }
            String status = jsonItem.getString("car_status");
            TextView statusUi = (TextView) v.findViewById(R.id.vehicle_status);//车辆状态
            if (status != null && "1".equals(status)) {//忙碌
                statusUi.setText(R.string.busy);
                statusUi.setTextColor(Color.RED);
                // Any run of 3+4+4 digits has its middle four hidden, for example 13812345678
                // becomes 138****5678.
                if (!phone.isEmpty()) {//手机号非空，隐藏中间四位
                    phone = phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                }
            } else {//空闲
                statusUi.setText(R.string.leisure);
                // Any status other than "1" gets the leisure text in opaque dark green,
                // 0xFF007A00.
                statusUi.setTextColor(0xFF007A00);
            }

            ((TextView) v.findViewById(R.id.tel)).setText(phone);//电话

            String vehicleLength = jsonItem.getString("length");
            if (vehicleLength != null) {
                ((TextView) v.findViewById(R.id.vehicle_length)).setText(vehicleLength + getString(R.string.mi));
            }

            String distance = jsonItem.getString("distance");
            if (distance != null) {
                ((TextView) v.findViewById(R.id.distance)).setText(distance);//汽车距离
            }

            String address = jsonItem.getString("address");
            if (address != null) {
                ((TextView) v.findViewById(R.id.vehicle_address)).setText(address);//车辆地址
            }

            String img = jsonItem.getString("img");
            // The image is loaded only when the URL is non-empty, so cards without one keep the
            // layout's default picture.
            if (!TextUtils.isEmpty(img)) {//车辆图片
                AppHelper.displayImageWithOptions(ConsignorMainActivity.this, img, (ImageView) v.findViewById(R.id.vehicle_pic));
            }
            vehicleViews.add(v);//车辆信息视图，包括：车牌号、距离等信息
        }
    };

    /**
     * Sets up the map and its listeners, the geocoder and the view references; onCreate needs all
     * of these before it registers the receivers.
     */
    private void initMap() {
        this.mapView = (MapView) this.findViewById(R.id.bmapView);
        this.mapView.showZoomControls(false);
        this.baiduMap = mapView.getMap();
        // Shows the my-location layer in NORMAL mode with direction enabled and the SDK's default
        // marker, because the custom marker is null.
        this.baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
        this.baiduMap.setMyLocationEnabled(true);
        this.baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            public void onMapStatusChangeStart(MapStatus status) {

            }

            public void onMapStatusChange(MapStatus status) {

            }

            // DistanceUtil returns metres. Moving the centre by 2 km does nothing, while moving it
            // by 4 km adopts the new centre and reloads. The recentring inside loadVehicles
            // targets currentLatLng itself, so its distance is 0.
            public void onMapStatusChangeFinish(MapStatus status) {
                if (currentLatLng == null) {//未获取当前经纬度
                    return;
                }
                LatLng point = status.target;
                double distance = DistanceUtil.getDistance(currentLatLng, point);//当前中心点与地图位移后中心点的距离
                if (distance > 3000) {//位移超过阈值，刷新位置
                    currentLatLng = point;
                    loadVehicles();
                }
            }
        });
        this.baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.setToTop();
                // Once the popup exists, later clicks only switch its page and show it again.
                if (vehiclePopup != null) {//已创建车辆信息Popup，直接显示
                    Bundle bundle = marker.getExtraInfo();
                    // Markers without extra info, such as the current-position marker, are
                    // consumed without opening anything.
                    if (bundle == null) {//非车辆标注
                        return true;
                    }
                    int index = bundle.getInt("index", -1);
                    if (index == -1) {//处理异常
                        return true;
                    }
                    vehiclePager.setCurrentItem(index);
                    vehiclePopup.showAtLocation(vehiclePopupView, Gravity.BOTTOM | Gravity.LEFT,
                            ScreenUtil.dp2px(ConsignorMainActivity.this, 10),
                            ScreenUtil.dp2px(ConsignorMainActivity.this, 50));
                    return true;
                }
                // On the first click the popup is built. Its width is the screen width minus 20 dp
                // and its height is the viewpager_height dimension.
                vehiclePopupView = getLayoutInflater().inflate(R.layout.ds_popup_viewpager, null);
                vehiclePopup = new PopupWindow(vehiclePopupView, ScreenUtil.getScreenWidth(ConsignorMainActivity.this) - ScreenUtil.dp2px(ConsignorMainActivity.this, 20),
                        (int) (ConsignorMainActivity.this.getResources().getDimension(R.dimen.viewpager_height)));//生成一个新的汽车信息 popupwindow
                vehiclePager = (ViewPager) vehiclePopupView.findViewById(R.id.viewpager);
                vehiclePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Maps the page back to its marker, puts back the previous selection's
                        // saved icon, saves this marker's icon and then marks it as selected.
                        // markerIndex > size-11 holds exactly when position < 10. For those pages
                        // the numbered selected slot 3(position+1)+1 is used, for example slot 4
                        // for page 0; later pages use the plain blue icon.
                        int markerIndex = vehicleMarkers.size() - position - 1;
                        Marker marker = vehicleMarkers.get(markerIndex);
                        //更改点击列表中车辆时对应的车辆标注图标
                        if (selectedMarker != null && selectedIcon != null) {
                            selectedMarker.setIcon(selectedIcon);
                        }
                        selectedIcon = marker.getIcon();
                        BitmapDescriptor ic;
                        if (markerIndex > vehicleMarkers.size() - 10 - 1) {
                            ic = BitmapDescriptorFactory.fromResource(markerIcons.getResourceId((position + 1) * 3 + 1, 0));
                        } else {
                            ic = BitmapDescriptorFactory.fromResource(R.drawable.ds_ic_marker_0_blue);
                        }
                        marker.setToTop();
                        marker.setIcon(ic);
                        selectedMarker = marker;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                // Each page is one of the vehicleViews themselves, so no page views are created
                // here.
                vehiclePagerAdapter = new PagerAdapter() {

                    @Override
                    public void destroyItem(View container, int position, Object object) {
                        // vehicleViews is cleared and refilled by loadVehicles while the pager may
                        // still hold older positions, so positions past the end are skipped.
                        if (position >= vehicleViews.size()) {
                            return;
                        }
                        ((ViewPager) container).removeView(vehicleViews.get(position));
                    }

                    @Override
                    public int getCount() {
                        return vehicleViews.size();
                    }

                    @Override
                    public Object instantiateItem(View container, int position) {
                        if (position >= vehicleViews.size()) {
                            return null;
                        }
                        ((ViewPager) container).addView(vehicleViews.get(position), 0);
                        return vehicleViews.get(position);
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        // Identity comparison works because instantiateItem returns the page view
                        // itself as its key.
                        return view == object;
                    }
                };
                vehiclePager.setAdapter(vehiclePagerAdapter);
                //点击车辆标注点
                Bundle bundle = marker.getExtraInfo();
                if (bundle == null) {
                    return true;
                }
                int index = bundle.getInt("index", -1);
                if (index == -1) {
                    return true;
                }
                vehiclePager.setCurrentItem(index);
                vehiclePopup.setBackgroundDrawable(new BitmapDrawable());
                vehiclePopup.setOutsideTouchable(true);
                vehiclePopup.showAtLocation(vehiclePopupView, Gravity.BOTTOM | Gravity.LEFT,
                        ScreenUtil.dp2px(ConsignorMainActivity.this, 10),
                        ScreenUtil.dp2px(ConsignorMainActivity.this, 50));
                return true;
            }
        });
        // Results arrive in onGetGeoCodeResult because the activity is the listener; the geocoder
        // is destroyed in onDestroy.
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        this.locationView = (TextView) this.findViewById(R.id.location);
        this.loadingBar = (ProgressBar) this.findViewById(R.id.loading);
        this.vehicleTypeView = (TextView) this.findViewById(R.id.vehicle_type);
        this.vehicleLengthView = (TextView) this.findViewById(R.id.vehicle_length);
        this.listButton = (TextView) this.findViewById(R.id.list);
        this.keywordInput = (EditText) this.findViewById(R.id.keyword);
        this.keywordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change of two or more characters starts its own HTTP search thread, and
                // each answer refreshes the same popup.
                if (!searchEnabled) {//输入框无效，说明选择地址后会自动填充
                    return;
                }
                if (TextUtils.isEmpty(s)) {//输入框内容为空
                    return;
                }
                if (s.length() < 2) {//输入内容长度小于2，减少查询
                    return;
                }
                searchAddress(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * With no network (type -1) the search is skipped without a message. The keyword is appended
     * to the query unchanged.
     */
    private void searchAddress(String keyword) {
        if (NetworkUtil.getNetworkType(this) == -1) {
            return;
        }
        new Thread(new HttpGetTask("http://api.carrier.example/mapAddressSearch.html",
                "?keyword=" + keyword,
                searchHandler)).start();
    }

    /**
     * Without a network a toast is shown; without a centre nothing happens. Otherwise the loading
     * bar is shown, the old markers, cards and overlays are dropped, the centre is marked again,
     * and a request is sent with the current filters.
     */
    private void loadVehicles() {
        if (NetworkUtil.getNetworkType(this) == -1) {
            Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
            return;
        }
        if (currentLatLng == null) {
            return;
        }
        //添加要查询的参数
        loadingBar.setVisibility(View.VISIBLE);
        vehicleMarkers.clear();
        baiduMap.clear();
        vehicleViews.clear();
        baiduMap.addOverlay(new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ds_ic_26)));
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(currentLatLng));

        // For a centre of lat 30.25 and lng 120.17 this gives "?lng=120.17&lat=30.25&page=1".
        // "&type=" and "&length=" are added only when their TextViews are non-empty.
        String params = "?lng=" + currentLatLng.longitude + "&lat=" + currentLatLng.latitude + "&page=1";
        String type = vehicleTypeView.getText().toString();
        if (!TextUtils.isEmpty(type)) {
            params += "&type=" + type;
        }
        //汽车长度的几个判断
        String length = vehicleLengthView.getText().toString();
        if (!TextUtils.isEmpty(length)) {
            // The over-13 m choice becomes "13,-1" and the under-5 m choice becomes "0,5". Any
            // other choice has its R.string.dash separator replaced by a comma, so a range of
            // lower, dash, upper is sent as "lower,upper".
            params += "&length=" + ( //选择的搜索汽车的长度
                    length.equals(getString(R.string.more_than_13m))//比13米长
                            ? "13,-1"
                            : length.equals(getString(R.string.less_than_5m))//比5米短
                            ? "0,5"
                            : length.replace(getString(R.string.dash), ",")//其他，将分隔符替换为逗号
            );
        }
        //添加完请求参数新建线程，获取当前位置附近的车辆信息
        final int request = ++vehicleRequests;
        new Thread(new HttpGetTask("http://api.carrier.example/getCarsList.html", //获取附近的车辆列表
                params,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (request == vehicleRequests) {//之前请求的结果不再显示
                            vehicleHandler.handleMessage(msg);
                        }
                    }
                })).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {//正常返回
            if (requestCode == requestVehicleType) {//车型信息
                String vehicleType = data.getStringExtra("RESULT");
                if (vehicleType.equals(getString(R.string.unlimited))) {
                    vehicleTypeView.setText("");//车型不限
                } else {
                    vehicleTypeView.setText(vehicleType);
                }
                loadVehicles();
            } else if (requestCode == requestVehicleLength) {//车长信息
                String vehicleLength = data.getStringExtra("RESULT");
                if (vehicleLength.equals(getString(R.string.unlimited))) {
                    vehicleLengthView.setText("");//车长不限
                } else {
                    vehicleLengthView.setText(vehicleLength);
                }
                loadVehicles();
            }
        }
    }

    //跳转分享货源界面，先进行相关操作
    public void onClick_find(View view) {
        if (UserPrefs.getUserToken(this).isEmpty()) {//token验证
            AppHelper.startLoginActivity(this, FindShareActivity.class, R.string.request_login);
        } else if (shareReceiver.badgeView != null && shareReceiver.badgeView.getVisibility() == View.VISIBLE) {//判断是否有在等待中的共享，为是则跳转进行分享等待页面
            Intent intent = new Intent(this, MyFindShareActivity.class);
            intent.putExtra("back_activity", FindShareActivity.class);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, FindShareActivity.class));
        }
    }

    public void onClick_chat(View view) {
        // Group conversations open only for a logged-in user and only when RongIM has an instance.
        if (UserPrefs.getUserToken(this).isEmpty()) {//token验证
            AppHelper.startLoginActivity(this, R.string.request_login);
        } else if (RongIM.getInstance() != null) {
            RongIM.getInstance().startSubConversationList(this, Conversation.ConversationType.GROUP);
        }
    }

    public void onClick_collect(View view) {
        AppHelper.startActivityOrLogin(this, CollectVehicleListActivity.class, R.string.request_login);
    }

    //跳转货源发布
    public void onClick_publishSource(View v) {
        startActivity(new Intent(this, PublishSourceActivity.class));
    }

    public void onClick_share(View view) {
        AppHelper.fetchShareConstants(this);
    }

    public void onClick_vehicleType(View view) {
        Intent intent = new Intent(this, SetVehicleTypeActivity.class);
        // SUPPORT_UNLIMITED lets the type picker offer the "unlimited" answer that
        // onActivityResult turns into empty text.
        intent.putExtra("SUPPORT_UNLIMITED", true);
        startActivityForResult(intent, requestVehicleType);
    }

    public void onClick_vehicleLength(View view) {
        Intent intent = new Intent(this, SetVehicleLengthActivity.class);
        startActivityForResult(intent, requestVehicleLength);
    }

    public void onClick_search(View view) {
        String address = this.keywordInput.getText().toString();
        // The whole input is passed as both the city and the address. A successful result moves
        // the centre and reloads in onGetGeoCodeResult.
        if (address.length() < 2) {//输入地址长度少于 2位不查询
            return;
        } else {
            //根据城市和详细地址获取经纬度
            geoCoder.geocode(new GeoCodeOption().city(address).address(address));
        }
    }

    public void onClick_consignorCenter(View view) {
        AppHelper.startActivityOrLogin(this, ConsignorCenterActivity.class, R.string.request_login);
    }

    //车辆列表页面
    public void onClick_list(View v) {
        // Passes the current filter texts and centre coordinates. The list button is enabled only
        // once locationReceiver has a fix and is disabled again by onClick_origin.
        Intent intent = new Intent(this, VehicleListActivity.class);
        intent.putExtra("vehicle_type", vehicleTypeView.getText().toString());
        intent.putExtra("vehicle_length", vehicleLengthView.getText().toString());
        intent.putExtra("latitude", currentLatLng.latitude);
        intent.putExtra("longitude", currentLatLng.longitude);
        startActivity(intent);
    }

    /**
     * 点击onClick_origin 返回到原始坐标，并进行定位
     **/
    public void onClick_origin(View view) {
        // Returns to the not-located state: the centre is cleared, the list and filter controls
        // are disabled, and locating is set again. The next address broadcast then recentres and
        // reloads.
        locationView.setText(R.string.locating);
        currentLatLng = null;
        this.listButton.setEnabled(false);
        this.vehicleLengthView.setEnabled(false);
        this.vehicleTypeView.setEnabled(false);
        locating = true;
        LocationHelper.requestLocation(this);
    }

    /**
     * 地图控制 【-】 功能
     **/
    public void onClick_subtract(View view) {
        //地图缩小
        baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
    }

    /**
     * 地图控制 【+】 功能
     **/
    public void onClick_add(View view) {
        //地图放大
        baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
    }

    @Override
    protected void onPause() {
        // MapView lifecycle calls are forwarded as the Baidu map SDK requires.
        this.mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        this.mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs at every start with request code 10009; the answer comes back in
        // onRequestPermissionsResult.
        PermissionUtil.requestPermissions(this, 10009, PermissionUtil.allPermissions);
    }

    /**
     * 权限申请结果，获得权限后重新定位
     **/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10009:
                // When the permissions are confirmed, locating starts again through
                // onClick_origin.
                if (PermissionUtil.ensurePermissions(this, R.string.app_need, PermissionUtil.allPermissions)) {
                    onClick_origin(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the three receivers registered in onCreate. Setting mapView to null makes
        // pending receiver and handler callbacks return early. After recycle, markerIcons must not
        // be read again.
        this.unregisterReceiver(this.locationReceiver);
        this.unregisterReceiver(this.rongReceiver);
        this.unregisterReceiver(this.shareReceiver);
        this.baiduMap.setMyLocationEnabled(false);
        this.mapView.onDestroy();
        this.mapView = null;
        this.geoCoder.destroy();
        this.markerIcons.recycle();
        super.onDestroy();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        // A failed or empty geocode shows a toast. A result that arrives before the first location
        // fix is ignored; otherwise it becomes the new centre and vehicles are reloaded.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, R.string.sorry_no_result, Toast.LENGTH_LONG).show();
            return;
        }
        if (currentLatLng == null) {//未获取到当前位置
            return;
        }
        currentLatLng = result.getLocation();
        loadVehicles();
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
    }

    //返回键回到桌面
    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of finishing, so this activity stays alive in
        // the background.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }
}
