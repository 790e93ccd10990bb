package com.obmetra.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.AppFlags;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.handler.PhoneDialHandler;
import com.obmetra.tool.AppHelper;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import app.update.HttpGetTask;
import app.update.UpdateChecker;
import app.util.NetworkUtil;

public class DriverMoreSettingActivity extends AppCompatActivity {

    private View          popupView;
    private EditText      otherReasonInput;
    private RadioGroup    reasonGroup;
    private int           selectedReasonId = R.id.logout_reason_1;

    private ProgressDialog progressDialog;

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (DriverMoreSettingActivity.this.isFinishing()) return;

            progressDialog.dismiss();

            String result = msg.obj.toString();

            if ("url_request_exception".equals(result)) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), DriverMoreSettingActivity.this);

            } else {
                try {
                    JSONObject jsonObj = JSONObject.parseObject(result);

                    String status = jsonObj.getString("status");
                    String message = jsonObj.getString("msg");

                    if (!"1".equals(status)) {
                        AppHelper.showErrorDialog(message, DriverMoreSettingActivity.this);

                    } else {
                        String data = jsonObj.getString("data");

                        //success：请求成功
                        if ("success".equals(message)) {
                            new AlertDialog.Builder(DriverMoreSettingActivity.this)
                                    .setTitle(R.string.dialog_title)
                                    .setCancelable(false)
                                    .setMessage(data)
                                    .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppHelper.logout(DriverMoreSettingActivity.this);
                                        }
                                    }).show();

                        } else if ("userfail".equals(message)) {
                            AppHelper.startLoginActivity(DriverMoreSettingActivity.this, data);

                        } else {
                            AppHelper.showErrorDialog(data, DriverMoreSettingActivity.this);
                        }
                    }
                } catch (Exception e) {
                    AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), DriverMoreSettingActivity.this);

                    AppHelper.reportException(result, e);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_driver_more_setting);

        setTitle(R.string.more);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick_logoutVehicle(View view) {
        popupView = getLayoutInflater().inflate(R.layout.ds_popup_logout_vehicle, null);

        otherReasonInput = (EditText) popupView.findViewById(R.id.other_reason);
        reasonGroup = (RadioGroup) popupView.findViewById(R.id.logout_vehicle_reason);
        selectedReasonId = reasonGroup.getCheckedRadioButtonId();// 新对话框从默认选中的原因开始

        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedReasonId = checkedId;

                if (checkedId == R.id.logout_reason_other) {
                    otherReasonInput.setVisibility(View.VISIBLE);

                } else {
                    otherReasonInput.setVisibility(View.GONE);
                }
            }
        });

        new AlertDialog.Builder(this)
                .setTitle(R.string.logout_reason)
                .setView(popupView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String reason;

                        if (R.id.logout_reason_other == reasonGroup.getCheckedRadioButtonId()) {
                            reason = otherReasonInput.getText().toString();

                            if (reason.isEmpty()) {
                                Toast.makeText(DriverMoreSettingActivity.this, R.string.request_logout_reason, Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } else {
                            reason = ((RadioButton) popupView.findViewById(selectedReasonId)).getText().toString();
                        }

                        if (NetworkUtil.getNetworkType(DriverMoreSettingActivity.this) == -1){
                            Toast.makeText(DriverMoreSettingActivity.this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String token = UserPrefs.getUserToken(DriverMoreSettingActivity.this);

                        String id = VehiclePrefs.getVehicleId(DriverMoreSettingActivity.this);

                        if (id.isEmpty()) {
                            AppHelper.startLoginActivity(DriverMoreSettingActivity.this, R.string.request_login);

                        } else {
                            progressDialog = ProgressDialog.show(DriverMoreSettingActivity.this, getString(R.string.dialog_title), getString(R.string.logouting_vehicle));

                            String parameter =  "?token=" + token + "&id=" + id + "&reson=" + URLEncoder.encode(reason);

                            new Thread(new HttpGetTask("https://api.example/cancelCar.html", parameter, handler)).start();
                        }
                    }
                })
                .show();
    }

    public void onClick_updateApp(final View view) {
        view.setClickable(false);

        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DriverMoreSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);

                        timer.cancel();
                    }
                });
            }
        }, 1000);

        if (NetworkUtil.getNetworkType(this) == -1){
            Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
            return;
        }

        UpdateChecker updateChecker = new UpdateChecker(this, "http://api.example/data/upgrade/version.txt", true, false);
        updateChecker.checkUpdate();
    }

    public void onClick_editData(View view) {
        startActivity(new Intent(this, DriverEditVehicleActivity.class));
    }

    public void onClick_changePassword(View view) {
        startActivity(new Intent(this, UpdatePasswordActivity.class));
    }

    public void onClick_rechargeOnline(View view) {
        startActivity(new Intent(this, GoldRechargeOnlineActivity.class));
    }

    public void onClick_callCentre(View view) {
        if (NetworkUtil.getNetworkType(this) == -1){
            Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
            return;
        }

        TextView centreView = (TextView) findViewById(R.id.call_centre);
        centreView.setClickable(false);

        new Thread(new HttpGetTask("http://api.example/getConstant.html", "?key=telphone",
                new PhoneDialHandler(DriverMoreSettingActivity.this, false, centreView))).start();
    }

    public void onClick_switchAccess(View view) {
        AppFlags.appMode = 2;
        AppHelper.startActivityClearTop(this, ConsignorMainActivity.class);
    }

    public void onClick_switchAccount(View view) {
        AppHelper.logoutToDriverMain(this);
    }

    public void onClick_stopApp(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.request_share)
                .setPositiveButton(R.string.next_time, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AppHelper.logout(DriverMoreSettingActivity.this);
                    };
                })
                .setNegativeButton(R.string.now_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.fetchShareConstants(DriverMoreSettingActivity.this);
                    };
                })
                .show();
    }
}
