/*
 * Edits a vehicle's delivery scope. onCreate fills the field from VehiclePrefs. onClick_submit
 * checks the input, the network and the stored vehicle id, then posts a signed request on a
 * background thread through HttpPostTask while a progress dialog shows. The reply reaches handler
 * on the main thread, which dismisses the dialog, saves the new scope locally only on success and
 * closes the screen. A "userfail" reply sends the user to log in, and other failures show an error
 * dialog.
 */
package com.obmetra.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.tool.AppHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.update.HttpPostTask;
import app.util.NetworkUtil;
import app.util.RequestSigner;

/**
 * 修改车辆的配送范围
 */
public class SetDeliveryScopeActivity extends AppCompatActivity {

    private EditText scopeInput;
    /**
     * Kept from the submit so that, on success, the handler stores the exact trimmed text that was
     * sent, not whatever the field holds when the reply arrives.
     */
    private String scope;
    /**
     * Created on each submit and dismissed when the reply is handled.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_set_delivery_scope);
        setTitle(R.string.update_delivery_scope);

        scopeInput = (EditText) findViewById(R.id.delivery_scope);
        scopeInput.setText(VehiclePrefs.getVehicleString(this, "vehicle_delivery_scope"));
    }

    public void onClick_submit(View view) {
        scope = scopeInput.getText().toString().trim();
        // Input made only of whitespace also counts as empty, because it is trimmed first.
        if (scope.isEmpty()) {
            Toast.makeText(this, R.string.request_delivery_scope, Toast.LENGTH_SHORT).show();
            return;
        }
        if (NetworkUtil.getNetworkType(this) == -1) {
            Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
            return;
        }
        String id = VehiclePrefs.getVehicleId(this);
        // With no stored vehicle id the request cannot name a vehicle, so the login screen opens
        // with a message instead.
        if (id.isEmpty()) {
            AppHelper.startLoginActivity(this, R.string.request_login_for_empty_id);
            return;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The scope is URL-encoded with the platform default charset before signing, so the
        // signature covers the encoded form.
        params.add(new BasicNameValuePair("range", URLEncoder.encode(scope)));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("token", UserPrefs.getUserToken(this)));
        // sign goes last and covers range, id and token in that order.
        params.add(new BasicNameValuePair("sign", RequestSigner.sign(params)));
        // This form of show makes the dialog non-cancelable, so Back does not close it while the
        // request runs.
        progressDialog = ProgressDialog.show(this, getString(R.string.dialog_title), getString(R.string.submitting));
        new Thread(new HttpPostTask("https://service.example/editCar.html", "", params, handler)).start();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the screen has started closing is ignored.
            if (isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            String result = msg.obj.toString();
            if ("url_request_exception".equals(result)) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), SetDeliveryScopeActivity.this);
                return;
            }
            try {
                JSONObject object = JSONObject.parseObject(result);
                String status = object.getString("status");
                String msgResult = object.getString("msg");
                if ("1".equals(status)) {
                    String data = object.getString("data");
                    // Only "success" stores the scope and closes the screen. "userfail" opens the
                    // login screen with data as its message, and any other msg shows data as an
                    // error.
                    if ("success".equals(msgResult)) {
                        VehiclePrefs.putVehicleString(SetDeliveryScopeActivity.this, "vehicle_delivery_scope", scope);
                        Toast.makeText(SetDeliveryScopeActivity.this, R.string.update_success, Toast.LENGTH_SHORT).show();
                        finish();
                    } else if ("userfail".equals(msgResult)) {
                        AppHelper.startLoginActivity(SetDeliveryScopeActivity.this, data);
                    } else {
                        AppHelper.showErrorDialog(data, SetDeliveryScopeActivity.this);
                    }
                } else {
                    AppHelper.showErrorDialog(msgResult, SetDeliveryScopeActivity.this);
                }
            } catch (Exception e) {
                // A reply that cannot be parsed shows the generic network error and is reported
                // with its raw text.
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), SetDeliveryScopeActivity.this);
                AppHelper.reportException(result, e);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
