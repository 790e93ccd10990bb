/*
 * Shows a paged list of cargo orders filtered by origin, destination, delivery time and vehicle
 * length, and takes each filter value from the text of one of four radio buttons. loadOrders
 * increments page, builds a query from the token, page, filters and last known location, and
 * fetches it on a new thread; the reply reaches handler, which appends rows or rolls page back.
 * Changing a filter calls resetList, which empties the list and bumps listVersion, so replies to
 * earlier requests are dropped. Tapping an order opens its detail screen only when the user's
 * stored gold coin count is positive.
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
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import zxm.adapter.ViewHolderAdapter;
import zxm.adapter.holder.ViewHolder;
import zxm.picker.RegionPicker;
import zxm.picker.SingleWheelPicker;
import app.update.HttpGetTask;
import zxm.view.listview.FootLoadListView;

public class BlackboardActivity extends AppCompatActivity implements FootLoadListView.LoadListener{
    
    /**
     * Each button's displayed text is its filter value; empty text means that filter is not
     * applied.
     */
    private RadioButton originButton;
    private RadioButton endButton;
    private RadioButton deliveryTimeButton;
    private RadioButton vehicleLengthButton;
    /**
     * Shared by the origin and end buttons and created on first use.
     */
    private RegionPicker    regionPicker;
    private SingleWheelPicker orderTimePicker;
    private ViewHolderAdapter<JSONObject> adapter;
    private FootLoadListView listView;
    /**
     * Filter text captured when a picker opens, compared with the button's text when it closes to
     * decide whether to reload.
     */
    private String          lastDeliveryTime;
    private String          lastVehicleLength;
    
    private final int       vehicleLengthRequestCode = 1;
    /**
     * Number of the last page requested; raised before each request and lowered again on any
     * failure, so the next load asks for the same page.
     */
    private int page = 0;
    // counts the list's resets; a page requested before the last one is dropped when it comes
    private int listVersion = 0;
    /**
     * Backing list of the adapter; handler appends to it, and item clicks read it by position.
     */
    private List<JSONObject> orders = new ArrayList<JSONObject>();
    /**
     * Processes the reply text of one page request; loadOrders forwards replies here only when no
     * reset happened in between.
     */
    private Handler         handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // A reply can arrive after the screen is closing, when updating the list is no longer
            // wanted.
            if (isFinishing())
                return;
            String result = msg.obj.toString();
            // A failed request comes back as this marker text instead of a server reply.
            if ("url_request_exception".equals(result)) {
                page--;
                listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
                return;
            }
            
            try {
                JSONObject json = JSONObject.parseObject(result);
                String status = json.getString("status");
                String info = json.getString("msg");
                // Only status "1" carries data; msg then tells success, an expired login
                // ("userfail", whose data goes to the login screen) and other server messages
                // apart.
                if ("1".equals(status)) {
                    String data = json.getString("data");
                    if ("success".equals(info)) {
                        JSONArray jsonArr = JSONObject.parseArray(data);
                        for (int i = 0; i < jsonArr.size(); i++) {
                            orders.add(jsonArr.getJSONObject(i));
                        }
                        // For example, with totalpage 3, page 2 leaves more to load, while after
                        // page 3 the test 3 > 3 fails, so the "all loaded" text is shown and
                        // footer loading stops.
                        int totalPage = json.getIntValue("totalpage");
                        if (totalPage > page)
                            listView.finishLoadWithMessage(true, null, null);
                        else {
                            listView.finishLoadWithMessage(true, null, getString(R.string.all_loaded));
                            listView.setStopFootLoad(true);
                        }
                        
                        // orders is the adapter's own list, so this redraws with the appended
                        // rows.
                        adapter.notifyDataSetChanged();
                        
                    } else if ("userfail".equals(info)) {
                        listView.finishLoadWithMessage(false, null, null);
                        page--;
                        AppHelper.startLoginActivity(BlackboardActivity.this, data);
                        
                    } else {
                        // The server's data text is passed to the footer together with the reload
                        // hint.
                        listView.finishLoadWithMessage(false, data, getString(R.string.slide_reload_hint));
                        page--;
                    }
                    
                } else {
                    
                    listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
                    page--;
                }
                
            } catch (Exception e) {
                
                // Any parse error or missing field counts as a failed page, and the raw reply is
                // reported along with the exception.
                listView.finishLoadWithMessage(false, null, getString(R.string.slide_reload_hint));
                page--;
                AppHelper.reportException(result, e);
            }
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.ds_activity_blackboard);
        
        this.setTitle(R.string.blackboard_source);
        
        // Runs after initViews because loadOrders reads the filter buttons' text.
        initViews();
        
        loadOrders();
    }
    
    private void initViews(){
        
        RadioGroup statePanel = (RadioGroup)findViewById(R.id.rg);
        // Resets the arrow icon on every button except the checked one; the checked button's icon
        // is set by its own click handler.
        statePanel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    
                    View view = group.getChildAt(i);
                    if (view.getId() != checkedId) {
                        
                        ((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
                    }
                }
            }
        });
        originButton = (RadioButton)findViewById(R.id.origin2);
        endButton = (RadioButton)findViewById(R.id.end2);
        deliveryTimeButton = (RadioButton)findViewById(R.id.delivery_time2);
        vehicleLengthButton = (RadioButton)findViewById(R.id.vehicle_length2);
        
        // Fills one order row; a missing field leaves its view empty, except the address, which
        // shows whatever parts are present.
        adapter = new ViewHolderAdapter<JSONObject>(this, orders, R.layout.ds_item_6) {
            
            @Override
            public void convert(ViewHolder holder, JSONObject item) {
                
                String startAddress = item.getString("send_address");
                String endAddress = item.getString("end_address");
                StringBuilder address = new StringBuilder();
                if (startAddress != null) {
                    
                    address.append(startAddress);
                }
                if (!TextUtils.isEmpty(endAddress)) {
                    
                    // The dash is added only when there is a destination, giving origin + dash +
                    // destination, or just the origin.
                    address.append(BlackboardActivity.this.getString(R.string.dash2) + endAddress);
                }
                TextView originView = (TextView)holder.findView(R.id.origin);
                originView.setText(address.toString());
                
                TextView deliveryTimeView = (TextView)holder.findView(R.id.delivery_time);
                String sendTime = item.getString("add_time");
                if (!TextUtils.isEmpty(sendTime)) {
                    
                    deliveryTimeView.setText(sendTime);
                    
                }else {
                    
                    deliveryTimeView.setText("");
                }
                
                TextView vehicleLengthView = (TextView)holder.findView(R.id.vehicle_length);
                String carLength = item.getString("length");
                // A length of "0" is treated as unknown and shown blank.
                if (!TextUtils.isEmpty(carLength) && !carLength.equals("0")) {
                    
                    vehicleLengthView.setText(carLength);
                    
                }else {
                    
                    vehicleLengthView.setText("");
                }
                
                TextView goodsView = (TextView)holder.findView(R.id.goods);
                String goods = item.getString("memo");
                if (goods != null) {
                    
                    goodsView.setText(goods);
                    
                }else {
                    
                    goodsView.setText("");
                }
                
                TextView distView = (TextView)holder.findView(R.id.dist);
                distView.setVisibility(View.VISIBLE);
                String mileage = item.getString("distance");
                if (!TextUtils.isEmpty(mileage)) {
                    
                    distView.setText(mileage);
                    
                }else {
                    
                    distView.setText("");
                }
            }
        };
        
        listView = (FootLoadListView)findViewById(R.id.footloadlistview);
        listView.setAdapter(adapter);
        listView.setOnLoadListener(this);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // The clicked position is used directly as an index into orders.
                JSONObject order = orders.get(position);
                
                String goldCoin = UserPrefs.getUserString(BlackboardActivity.this, "gold_coin");
                int gold_coin = 0;
                try{
                    // Stored coin text that is not a number, including when none is stored, shows
                    // an error toast and opens nothing.
                    gold_coin = Integer.parseInt(goldCoin);
                    
                } catch(NumberFormatException e){
                    
                    Toast.makeText(BlackboardActivity.this, R.string.report_gold_coin_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Zero or a negative count shows the "insufficient" toast instead of the detail
                // screen.
                if (gold_coin > 0) {
                    
                    Intent intent = new Intent(BlackboardActivity.this, SourceDetailActivity.class);
                    intent.putExtra("source_id", order.getString("id"));
                    startActivity(intent);
                    
                }else {
                    
                    Toast.makeText(BlackboardActivity.this, R.string.report_gold_coin_insufficient, Toast.LENGTH_SHORT).show();
                }
            }
            
        });
    }

    /**
     * Not needed here; FootLoadListView.LoadListener requires it.
     */
    @Override
    public void onScrollEnd(int firstVisible, int lastVisible) {

    }

    /**
     * Called by the list footer; fetches the next page with the current filters.
     */
    @Override
    public void onLoadMore() {
        
        loadOrders();
    }
    
    /**
     * Builds the query part passed to HttpGetTask together with the base URL; for example, page 2
     * with no filters and no location gives "?token=…&page=2".
     */
    private void loadOrders(){
        
        String urlString = "?token=" + UserPrefs.getUserToken(this);
        page++;
        urlString += "&page=" + page;
        
        String startProvince = originButton.getText().toString();
        if (!startProvince.isEmpty()) {
            
            // Spaces in the region text become hyphens before URL encoding, so a value like "A B"
            // is sent as "A-B".
            urlString += "&start=" + URLEncoder.encode(startProvince.replace(" ", "-"));
        }
        String endProvince = endButton.getText().toString();
        if (!endProvince.isEmpty()) {
            
            urlString += "&end=" + URLEncoder.encode(endProvince.replace(" ", "-"));
        }
        String sendTime = deliveryTimeButton.getText().toString();
        // Both empty text and "in a week" send no sendTime, "in three days" sends 3, "today" sends
        // 1, and any other label sends nothing.
        if (!sendTime.isEmpty() && !sendTime.equals(getString(R.string.in_a_week))) {
            
            if (sendTime.equals(getString(R.string.in_three_days)))
                urlString += "&sendTime=3";
            else if (sendTime.equals(getString(R.string.in_today)))
                urlString += "&sendTime=1";
        }
        String carLength = vehicleLengthButton.getText().toString();
        if (!carLength.isEmpty()) {
            
            urlString += "&length=";
            // "More than 13m" becomes "13,-1" and "less than 5m" becomes "0,5"; any other label
            // has its dash string replaced with a comma, so a range label reads low,high.
            if (carLength.equals(getString(R.string.more_than_13m)))
                carLength = "13,-1";
            else if (carLength.equals(getString(R.string.less_than_5m)))
                carLength = "0,5";
            else
                carLength = carLength.replace(getString(R.string.dash), ",");
            urlString += carLength;
        }
        // Double.MIN_VALUE marks an unknown coordinate, and the position is sent only when both
        // coordinates are known.
        if (LocationState.locationLatitude != Double.MIN_VALUE && LocationState.locationLongitude != Double.MIN_VALUE)
            urlString += "&lat=" + LocationState.locationLatitude + "&lng=" + LocationState.locationLongitude;
        
        // Captured at send time so that a reply is forwarded only if no reset has happened since;
        // for example, if page 2 is requested at version 0 and a filter change moves the version
        // to 1, the page-2 rows are dropped instead of being appended to the new list.
        final int version = listVersion;
        new Thread(new HttpGetTask("https://api.cargo.example/getRangeOrder.html", urlString, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (version == listVersion)
                    handler.handleMessage(msg);
            }
        })).start();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // The up button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            
            this.finish();
            
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Clears the list for a new filter: page 0 makes the next loadOrders ask for page 1, and the
     * version bump discards replies still in flight.
     */
    private void resetList(){
        
        page = 0;
        listVersion++;
        orders.clear();
        adapter.notifyDataSetChanged();
        listView.restartLoading();
    }

    /**
     * Remembers the origin text, shows the picker with a down arrow, and on dismissal restores the
     * arrow and reloads only if the button's text changed.
     */
    public void onClick_origin(View view){
        
        final String originProvince = originButton.getText().toString();
        originButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_down);
        if (regionPicker == null) {
            
            regionPicker = new RegionPicker(this, getString(R.string.unlimited));
        }
        regionPicker.show((TextView)view, getString(R.string.request_selete_origin));
        // The callback is replaced on every opening because the picker is shared with the end
        // button and each opening compares against its own starting text.
        regionPicker.setDismissCallback(new RegionPicker.RegionPickerDismissCallback() {
            
            @Override
            public void onDismiss() {
                originButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
                String newProvince = originButton.getText().toString();
                if (!originProvince.equals(newProvince)) {
                    
                    resetList();
                }
            }
        }); 
    }
    
    /**
     * Same flow as onClick_origin, but for the destination button.
     */
    public void onClick_end(View view){
        
        final String endProvince = endButton.getText().toString();
        endButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_down);
        if (regionPicker == null) {
            
            regionPicker = new RegionPicker(this, getString(R.string.unlimited));
        }
        regionPicker.show((TextView)view, getString(R.string.request_selete_end));
        regionPicker.setDismissCallback(new RegionPicker.RegionPickerDismissCallback() {
            
            @Override
            public void onDismiss() {
                endButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
                String newProvince = endButton.getText().toString();
                if (!endProvince.equals(newProvince)) {
                    
                    resetList();
                }
            }
        }); 
    }
    
    /**
     * The picker and its callback are created once, so the starting text is kept in a field that
     * each opening refreshes instead of in a captured local.
     */
    public void onClick_deliveryTime(View view){
        
        lastDeliveryTime = deliveryTimeButton.getText().toString();
        deliveryTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_down);
        if (orderTimePicker == null) {
            
            orderTimePicker = new SingleWheelPicker(this, getResources().getStringArray(R.array.order_time));
            orderTimePicker.setDismissCallback(new SingleWheelPicker.SingleWheelDismissCallback() {

                @Override
                public void onDismiss() {
                    deliveryTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
                    String deliveryTime = deliveryTimeButton.getText().toString();
                    if (!lastDeliveryTime.equals(deliveryTime)) {
                        
                        // An empty selection and "in a week" mean the same filter
                        if (lastDeliveryTime.isEmpty() && deliveryTime.equals(getString(R.string.in_a_week)))
                            return;
                        resetList();
                    }
                }         
            });
        }
        orderTimePicker.show((TextView)view, getString(R.string.request_selete_order_time));
    }
    
    public void onClick_vehicleLength(View view){
        
        // The length is chosen in a separate activity, and the result is handled in
        // onActivityResult.
        lastVehicleLength = vehicleLengthButton.getText().toString();
        vehicleLengthButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_down);
        startActivityForResult(new Intent(this, SetVehicleLengthActivity.class), vehicleLengthRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any result other than OK, such as backing out, only restores the arrow; this runs before
        // the request code is checked.
        if (resultCode != RESULT_OK) {
            vehicleLengthButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
            return;
        }
        
        if (requestCode == vehicleLengthRequestCode) {
            
            if (data != null) {
                
                String result = data.getStringExtra("RESULT");
                // Picking "unlimited" clears the text, which loadOrders treats as no length
                // filter.
                if (getString(R.string.unlimited).equals(result)) {
                    
                    vehicleLengthButton.setText("");
                    
                }else {
                    
                    vehicleLengthButton.setText(result);
                }
                
                String newLength = vehicleLengthButton.getText().toString();
                // Compares with the text captured in onClick_vehicleLength; an unchanged choice
                // keeps the current list.
                if (!lastVehicleLength.equals(newLength)) {
                    
                    resetList();
                }
            }
            vehicleLengthButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
        }
    }
}
