/*
 * Shows a paged list of repair stations near the current location. requestStations increments
 * pageNumber and fetches that page on a new thread. responseHandler appends the stations,
 * refreshes the adapter and tells FootLoadListView whether more pages remain. Every failed reply
 * decrements pageNumber, so the next load-more asks for the same page again. Images load lazily:
 * convert loads only rows inside the last range reported by onScrollEnd, and onScrollEnd finds the
 * other rows' image views by their URL tag. Tapping a row opens RepairStationDetailActivity with
 * that station's id.
 */
package com.obmetra.activity;

import android.content.Intent;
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
import com.obmetra.config.LocationState;
import com.obmetra.tool.AppHelper;

import app.update.HttpGetTask;
import zxm.adapter.holder.ViewHolder;
import zxm.adapter.ViewHolderAdapter;
import zxm.view.listview.FootLoadListView;

import java.util.ArrayList;
import java.util.List;

public class RepairStationListActivity extends AppCompatActivity implements FootLoadListView.LoadListener{
    /**
     * Stations from all loaded pages, in arrival order. The adapter reads this list directly, and
     * the item click indexes it by position.
     */
    private List<JSONObject> stations = new ArrayList<>();
    private ViewHolderAdapter adapter;
    /**
     * Number of the last requested page. It becomes 1 on the first request and is rolled back by
     * one on every failed reply.
     */
    private int pageNumber = 0;
    private FootLoadListView listView;
    /**
     * The range is first-inclusive and last-exclusive, as both loops use it. Both start at 0, so
     * before the first onScrollEnd no row is in range and every image row gets the placeholder and
     * a tag.
     */
    private int firstVisibleIndex;
    private int lastVisibleIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ds_footloadlistview);
        setTitle(R.string.repair_station_list);

        initList();
        requestStations();
    }

    private void initList(){
        // Null fields are replaced with empty strings, so a recycled row never keeps the previous
        // station's text.
        adapter = new ViewHolderAdapter<JSONObject>(this, stations, R.layout.ds_item_repair_station) {
            @Override
            public void convert(ViewHolder holder, JSONObject station) {
                String distance = station.getString("distance");
                if(distance==null){
                    distance = "";
                }
                ((TextView)holder.findView(R.id.distance)).setText(distance);

                String title = station.getString("title");
                if(title==null){
                    title = "";
                }
                ((TextView)holder.findView(R.id.name)).setText(title);

                String address = station.getString("address");
                if(address==null){
                    address = "";
                }
                ((TextView)holder.findView(R.id.address)).setText(address);

                String img = station.getString("img");
                ImageView picView = (ImageView) holder.findView(R.id.pic);
                if(!TextUtils.isEmpty(img)){
                    // For a row outside the visible range, the placeholder is shown and the tag is
                    // set to the URL, so onScrollEnd can find the view with findViewWithTag. For a
                    // row inside the range, the image is loaded only when the tag differs, meaning
                    // the row was recycled from another station or has not been loaded yet.
                    if(!(holder.getPosition()>=firstVisibleIndex && holder.getPosition()<lastVisibleIndex)){
                        picView.setImageResource(R.drawable.ds_ic_6);
                        picView.setTag(station.getString("img"));
                    }else if(!img.equals(picView.getTag())){//复用了别的维修站的行
                        picView.setTag(img);
                        AppHelper.displayImage(RepairStationListActivity.this,img,picView);
                    }
                }else{
                    // With no image URL, the tag is cleared so findViewWithTag can never match
                    // this recycled row.
                    picView.setImageResource(R.drawable.ds_ic_24);
                    picView.setTag(null);
                }
            }
        };
        
        listView = (FootLoadListView) findViewById(R.id.footloadlistview);
        listView.setAdapter(adapter);
        listView.setOnLoadListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RepairStationListActivity.this,RepairStationDetailActivity.class);
                JSONObject jo = stations.get(position);
                intent.putExtra("repair_station_id", jo.getString("id"));
                startActivity(intent);
            }
        });
    }

    private Handler responseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(RepairStationListActivity.this.isFinishing())
                return;

            String response = msg.obj.toString();

            // After a failed request the page number is rolled back, and the footer shows the
            // slide-to-reload hint.
            if("url_request_exception".equals(response)){//请求异常
                RepairStationListActivity.this.pageNumber --;
                listView.finishLoadWithMessage(false,null,RepairStationListActivity.this.getString(R.string.slide_reload_hint));
                return;
            }

            try{
                JSONObject json = JSONObject.parseObject(response);
                String status = json.getString("status");
                String errorMessage = json.getString("msg");
                if("1".equals(status)){//请求成功返回
                    final String data = json.getString("data");
                    if("success".equals(errorMessage)){
                        // Each station object of this page is appended to the end of the shared
                        // list.
                        JSONArray ja = JSONObject.parseArray(data);
                        for(int i=0;i<ja.size();i++){
                            stations.add(ja.getJSONObject(i));
                        }
                        // "totalpage" is compared with the page just received. With totalpage 3,
                        // page 2 leaves foot loading on, while page 3 shows "all loaded" and stops
                        // further loads.
                        int totalPage = json.getIntValue("totalpage");
                        //有下一页
                        if(totalPage>RepairStationListActivity.this.pageNumber){
                            RepairStationListActivity.this.listView.finishLoadWithMessage(true,null,null);
                        }else{//没有下一页,关闭自动加载更多
                            RepairStationListActivity.this.listView.finishLoadWithMessage(true,null,
                                    RepairStationListActivity.this.getString(R.string.all_loaded));
                            RepairStationListActivity.this.listView.setStopFootLoad(true);
                        }
                        RepairStationListActivity.this.adapter.notifyDataSetChanged();
                    }else if("userfail".equals(errorMessage)){//用户登录异常
                        listView.finishLoadWithMessage(false,null,null);
                        RepairStationListActivity.this.pageNumber--;
                        AppHelper.startLoginActivity(RepairStationListActivity.this,data);
                    }else{
                        listView.finishLoadWithMessage(false,null,RepairStationListActivity.this.getString(R.string.slide_reload_hint));
                        RepairStationListActivity.this.pageNumber--;
                    }
                }else{
                    listView.finishLoadWithMessage(false,null,RepairStationListActivity.this.getString(R.string.slide_reload_hint));
                    RepairStationListActivity.this.pageNumber--;
                }
            }catch(Exception e){
                listView.finishLoadWithMessage(false,null,RepairStationListActivity.this.getString(R.string.slide_reload_hint));
                RepairStationListActivity.this.pageNumber--;
                AppHelper.reportException(response,e);
            }
        }
    };

    @Override
    public void onLoadMore() {
        requestStations();
    }

    @Override
    public void onScrollEnd(int firstVisibleIndex,int lastVisibleIndex) {
        this.firstVisibleIndex = firstVisibleIndex;
        this.lastVisibleIndex = lastVisibleIndex;
        for(int i=firstVisibleIndex;i<lastVisibleIndex;i++){
            JSONObject jo = stations.get(i);
            String url = jo.getString("img");
            if(!TextUtils.isEmpty(url)){
                ImageView picView = (ImageView) listView.findViewWithTag(url);
                if(picView!=null){
                    AppHelper.displayImage(this,url,picView);
                }
            }
        }
    }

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
     * Pre-increments the page, so the first call sends page=1. The coordinates are sent as
     * LocationState holds them, with no check for the unknown sentinel.
     */
    private void requestStations(){
        String params = "?lng="+ LocationState.locationLongitude+"&lat="+LocationState.locationLatitude+"&page="
                +(++pageNumber);
        Thread thread = new Thread(new HttpGetTask("http://backend.example/getStation.html",params,responseHandler));
        thread.start();
    }
}
