/*
 * Downloads the software agreement text and shows it as HTML, with the text view doubling as a
 * tap-to-reload control. loadAgreement checks connectivity, then runs an HTTP GET on a background
 * thread whose reply reaches handler on the main thread. onClick_reload resets the view and calls
 * loadAgreement again. The view is made clickable only in the failure states, so a tap retries
 * only after a load has failed.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obmetra.tool.AppHelper;
import com.melrora.myandroidutil.R;

import app.update.HttpGetTask;
import app.util.Logger;
import app.util.NetworkUtil;

public class SoftwareProtocolActivity extends AppCompatActivity {
    private TextView agreementView;
    private ProgressBar loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This app's resources are fully qualified because the imported R is the utility
        // library's, used here only for the network error string.
        setContentView(com.baixun.carslocation.R.layout.ds_activity_software_protocol);
        setTitle(com.baixun.carslocation.R.string.check_agreement);

        initViews();
        loadAgreement();
    }

    private void initViews() {
        agreementView = findViewById(com.baixun.carslocation.R.id.agreement);
        loadingView = findViewById(com.baixun.carslocation.R.id.loading);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug(SoftwareProtocolActivity.this, data.getData() + "");
    }

    private void loadAgreement() {
        // A network type of -1 is handled as no connection: no request is sent and the view shows
        // the clickable reload hint at once.
        if (NetworkUtil.getNetworkType(this) == -1) {
            Toast.makeText(this, com.baixun.carslocation.R.string.request_open_net, Toast.LENGTH_SHORT).show();
            loadingView.setVisibility(View.GONE);
            agreementView.setText(Html.fromHtml(getString(com.baixun.carslocation.R.string.click_reload_hint)));
            agreementView.setClickable(true);
            return;
        }

        String parameters = "?key=statement";
        Runnable task = new HttpGetTask("http://backend.example/getConstant.html", parameters, handler);
        new Thread(task).start();
    }

    public void onClick_reload(View view) {
        // Clears the old hint and disables clicks first, so repeated taps cannot start several
        // requests while one is running.
        loadingView.setVisibility(View.VISIBLE);
        agreementView.setText("");
        agreementView.setClickable(false);
        loadAgreement();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply arriving after finish is dropped so the views of a closing screen are not
            // touched.
            if (isFinishing())
                return;

            loadingView.setVisibility(View.GONE);

            String json = msg.obj.toString();
            // The string url_request_exception is handled as a network failure: an error dialog
            // plus the reload hint.
            if ("url_request_exception".equals(json)) {
                AppHelper.showErrorDialog(getString(R.string.report_net_error), SoftwareProtocolActivity.this);
                agreementView.setText(Html.fromHtml(getString(com.baixun.carslocation.R.string.click_reload_hint)));
                agreementView.setClickable(true);
                return;
            }

            try {
                JSONObject jsonObject = JSONObject.parseObject(json);
                String status = jsonObject.getString("status");
                String msgString = jsonObject.getString("msg");
                // Only status "1" with msg "success" renders data as HTML; a different status
                // shows msg as plain text, and status "1" with another msg leaves the view as it
                // was.
                if ("1".equals(status)) {
                    String data = jsonObject.getString("data");
                    if ("success".equals(msgString)) {
                        agreementView.setText(Html.fromHtml(data));
                        agreementView.setClickable(false);
                    }
                } else {
                    agreementView.setText(msgString);
                }
            } catch (Exception e) {
                // Parse failures restore the clickable reload hint and report the raw reply.
                agreementView.setText(Html.fromHtml(getString(com.baixun.carslocation.R.string.click_reload_hint)));
                agreementView.setClickable(true);

                AppHelper.showErrorDialog(getString(R.string.report_net_error), SoftwareProtocolActivity.this);
                AppHelper.reportException(json, e);
            }
        }
    };
}
