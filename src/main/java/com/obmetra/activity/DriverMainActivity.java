package com.obmetra.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.broadcastReceiver.ShareMsgBroadcastReceiver;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.contentprovider.MessageContentProvider;
import com.obmetra.fragment.FindShareFragment;
import com.obmetra.fragment.MessageFragment;
import com.obmetra.fragment.RepairStationMapFragment;
import com.obmetra.fragment.UserFragment;
import com.obmetra.service.LocationService;
import com.obmetra.tool.AppHelper;
import com.obmetra.tool.ImManager;
import com.obmetra.tool.PermissionUtil;

import app.update.HttpGetTask;
import app.util.AlertUtil;
import app.util.Logger;
import app.util.ProcessUtil;
import zxm.view.textview.BadgeView;

public class DriverMainActivity extends AppCompatActivity {

    private FragmentManager fragmentManager = getFragmentManager();
    private Fragment[] fragments = new Fragment[4];
    private int[] tabIds = new int[]{ R.id.main_map, R.id.main_message, R.id.main_find, R.id.main_user };

    public static Fragment currentFragment;

    private RadioGroup radioGroup;
    private BadgeView badgeView;

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (DriverMainActivity.this.isFinishing()) return;

            String result = msg.obj.toString();

            if ("url_request_exception".equals(result)) return;

            try {
                JSONObject jsonObj = JSONObject.parseObject(result);

                String status = jsonObj.getString("status");
                String message = jsonObj.getString("msg");

                if (!"1".equals(status)) {
                    AppHelper.showErrorDialog(message, DriverMainActivity.this);

                } else {
                    String data = jsonObj.getString("data");

                    //success：请求成功
                    if ("success".equals(message)){
                        boolean saveResult = VehiclePrefs.saveVehicleInfo(DriverMainActivity.this, data, handler);
                        if (!saveResult) return;

                        boolean isRunning = ProcessUtil.isServiceRunning(DriverMainActivity.this, LocationService.class.getName());

                        if (!isRunning) {
                            Logger.logDebug(handler, "---------------------------服务已开启" + LocationService.class.getName());

                            Intent intent = new Intent(DriverMainActivity.this, LocationService.class);

                            startService(intent);
                        }

                        Logger.logDebug(handler, "---------------------------服务已开启2222222");

                        AppHelper.startTrace(DriverMainActivity.this, VehiclePrefs.getVehicleString(DriverMainActivity.this, "vehicle_num"));

                        String vehicleType = VehiclePrefs.getVehicleString(DriverMainActivity.this, "vehicle_type");
                        String vehicleLength = VehiclePrefs.getVehicleString(DriverMainActivity.this, "vehicle_length");
                        String vehicleWeight = VehiclePrefs.getVehicleString(DriverMainActivity.this, "vehicle_weight");

                        try {
                            if (vehicleType == null || "货车".equals(vehicleType) || vehicleLength == null || Double.parseDouble(vehicleLength) < 1
                                    || Double.parseDouble(vehicleLength) > 25 || vehicleWeight == null
                                    || Double.parseDouble(vehicleWeight) <= 0 || Double.parseDouble(vehicleWeight) > 100){
                                showEditVehicleDialog();
                            }

                        } catch (NumberFormatException e) {
                            showEditVehicleDialog();
                        }

                        String vehicleImgPath = VehiclePrefs.getVehicleString(DriverMainActivity.this, "vehicle_img");

                        if (TextUtils.isEmpty(vehicleImgPath)){
                            showPictureUploadDialog();
                        }

                    } else if ("userfail".equals(message)) {
                        AppHelper.startLoginActivity(DriverMainActivity.this, data);

                    } else {
                        showAccessDialog();
                    }
                }
            } catch (Exception e) {
                AppHelper.reportException(result, e);
            }
        }
    };

    // Updates the unread badge; the message table is only queried again for non-IM broadcasts or on first use
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        int unreadCount = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int unreadImCount = ImManager.unreadCount;

            if (!"com.baixun.carslocation.receive_rong_message".equals(action)
                    || "com.baixun.carslocation.receive_rong_message".equals(action) && unreadCount == -1){

                Cursor cursor = getContentResolver().query(MessageContentProvider.CONTENT_URI, null,
                        "( msg_type=? or msg_type=? ) and target_mobile=? and MSG_IS_READ=?",
                        new String[]{"sys_msg", "order_notify",
                                UserPrefs.getUserString(DriverMainActivity.this, "user_mobile"), "0"}, null);

                if (cursor != null){
                    unreadCount = cursor.getCount();
                    cursor.close();

                } else {
                    unreadCount = 0;
                }
            }

            int unreadAllCount = unreadImCount + unreadCount;

            if (unreadAllCount == 0){
                if (badgeView != null) {
                    badgeView.setVisibility(View.GONE);
                }

            } else {
                if (badgeView == null){
                    RadioButton radioButton = (RadioButton) findViewById(R.id.main_message);

                    badgeView = new BadgeView(DriverMainActivity.this);
                    badgeView.setTargetView(radioButton);
                    badgeView.setBadgeGravity(((FrameLayout.LayoutParams) radioButton.getLayoutParams()).gravity);
                    badgeView.setBadgeMargin(65, 2, 0, 0);
                }

                badgeView.setVisibility(View.VISIBLE);
                badgeView.setBadgeCount(unreadAllCount);
            }
        }
    };

    private ShareMsgBroadcastReceiver shareMsgReceiver;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_driver_main);

        initTabs();

        shareMsgReceiver = new ShareMsgBroadcastReceiver(findViewById(R.id.main_find));

        registerReceiver(messageReceiver, new IntentFilter("com.baixun.carslocation.receive_system_message"));

        registerReceiver(messageReceiver, new IntentFilter("com.baixun.carslocation.receive_source_message"));

        registerReceiver(messageReceiver, new IntentFilter("com.baixun.carslocation.receive_rong_message"));

        registerReceiver(shareMsgReceiver, new IntentFilter("com.baixun.carslocation.receive_share_message"));

        sendBroadcast(new Intent("com.baixun.carslocation.receive_system_message"));

        sendBroadcast(new Intent("com.baixun.carslocation.receive_share_message"));


        String token =  UserPrefs.getUserToken(this);

        if (token.isEmpty()) {
            AppHelper.startLoginActivity(this, R.string.request_login);

        } else {
            String parameter =  "?token=" + token;

            new Thread(new HttpGetTask("https://api.example/getCarsInfo.html", parameter, handler)).start();

            AlertUtil.showGpsSettingsDialog(this, getString(R.string.dialog_title), getString(R.string.request_gps_open), -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        PermissionUtil.requestPermissions(this, 10009, PermissionUtil.allPermissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10009){
            PermissionUtil.ensurePermissions(this, R.string.app_need, PermissionUtil.allPermissions);
        }
    }

    private void initTabs(){
        radioGroup = (RadioGroup) findViewById(R.id.main_radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showFragment(checkedId);
            }
        });
        ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
    }

    public void onClick_RadioButton(View view) {
        int actionViewId = view.getId();

        if (radioGroup.getCheckedRadioButtonId() != actionViewId){
            radioGroup.check(actionViewId);
        }

        if (actionViewId == R.id.main_find) {
            if (shareMsgReceiver.badgeView != null && shareMsgReceiver.badgeView.getVisibility() == View.VISIBLE) {
                startActivity(new Intent(this, MyFindShareActivity.class));
            }
        }
    }

    private void showFragment(int tabId){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < tabIds.length; i++){
            if (tabIds[i] == tabId){
                if (fragments[i] == null){
                    switch (tabId){
                        case R.id.main_map: fragments[i] = new RepairStationMapFragment(); break;
                        case R.id.main_message: fragments[i] = new MessageFragment(); break;
                        case R.id.main_find: fragments[i] = new FindShareFragment(); break;
                        case R.id.main_user: fragments[i] = new UserFragment(); break;
                    }
                    ft.add(R.id.main_framelayout, fragments[i]);

                    currentFragment = fragments[i];

                } else {
                    ft.show(fragments[i]);

                    currentFragment = fragments[i];
                }
            } else {
                if (fragments[i] != null){
                    ft.hide(fragments[i]);
                }
            }
        }
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ds_activity_driver_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.more) {
            startActivity(new Intent(this, DriverMoreSettingActivity.class));
            return true;

        } else if (id == R.id.publish){
            startActivity(new Intent(this, MyFindShareActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(messageReceiver);

        unregisterReceiver(shareMsgReceiver);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    private void showPictureUploadDialog(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.abbr_vehicle_img_upload_hint)
                .setPositiveButton(R.string.upload_pic, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(DriverMainActivity.this, SetVehiclePicActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.next_time, null)
                .show();
    }

    private void showEditVehicleDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title)
                .setCancelable(false)
                .setMessage(R.string.request_complete_vehicle)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(DriverMainActivity.this, DriverEditVehicleActivity.class);
                        intent.putExtra("forced_do", true);
                        startActivity(intent);
                    }
                })
                .show();
    }

    private void showAccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title)
                .setCancelable(false)
                .setMessage(R.string.enter_driver_access_hint)
                .setPositiveButton(R.string.register_vehicle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface backDialog, int which) {
                        Intent intent = new Intent(DriverMainActivity.this, DriverEditVehicleActivity.class);
                        intent.putExtra("is_add_vehicle", true);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.close_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface backDialog, int which) {
                        AppHelper.logout(DriverMainActivity.this);
                    }
                })
                .setNeutralButton(R.string.switch_account, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface backDialog, int which) {
                        AppHelper.logoutToDriverMain(DriverMainActivity.this);
                    }
                })
                .show();
    }
}
