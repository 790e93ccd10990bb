/*
 * Lets the user cancel one order, named by the "source_id" extra, by picking a preset reason or
 * typing one. onClick_cancelOrder checks the reason and the network, disables the confirm button,
 * and sends the token, id and reason on a new thread. handler restores the button and acts on the
 * reply: on success a dialog that cannot be dismissed shows the server's text, and its button
 * broadcasts a list-refresh action, sets RESULT_OK and finishes. A login failure opens the login
 * screen, and other failures show an error dialog.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;

import java.net.URLEncoder;

import app.update.HttpGetTask;
import app.util.NetworkUtil;

public class CancelOrderActivity extends AppCompatActivity{
    
    private RadioGroup reasonGroup;
    private EditText otherReasonInput;
    private Button  confirmButton;
    
    /**
     * Replaced in onCreate by the intent's "source_id" extra.
     */
    private String  sourceId = "";
    /**
     * Last reason the group reported as checked; until the group reports a change it points at the
     * first preset reason.
     */
    private int selectedReasonId = R.id.cancel_reason_1;
    
    private Handler handler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            // Skips replies that arrive while the screen is closing.
            if (isFinishing())
                return;
            
            // Restored before any branch, so every reply, successful or not, allows another
            // submit.
            confirmButton.setEnabled(true);
            confirmButton.setText(R.string.cancel_order_confirm);
            
            String str = msg.obj.toString();
            
            // A failed request arrives as this marker text.
            if ("url_request_exception".equals(str)) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), CancelOrderActivity.this);
                return;
            }
            
            try {
                // 返回内容是Json类型
                JSONObject json = JSONObject.parseObject(str);
                String status = json.getString("status");
                String message = json.getString("msg");
                
                // With status "1", msg decides the outcome and data holds the text to show; with
                // any other status, msg itself is shown.
                if ("1".equals(status)) {
                    String data = json.getString("data");
                    if ("success".equals(message)) {
                        
                        new AlertDialog.Builder(CancelOrderActivity.this)
                        .setTitle(R.string.dialog_default_title)
                        .setCancelable(false)
                        .setMessage(data)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sent only after the user acknowledges, so other screens holding
                                // the list can reload it.
                                sendBroadcast(new Intent("com.baixun.carslocation.refresh_driver_receive_source_list"));
                                // Tells the calling screen that the order was cancelled.
                                CancelOrderActivity.this.setResult(RESULT_OK);
                                CancelOrderActivity.this.finish();
                            }
                        })
                        .show();
                        
                    } else if ("userfail".equals(message)) {
                        AppHelper.startLoginActivity(CancelOrderActivity.this, data);
                        
                    } else {
                        AppHelper.showErrorDialog(data, CancelOrderActivity.this);
                    }
                    
                } else {
                    AppHelper.showErrorDialog(message, CancelOrderActivity.this);
                }
                
            } catch (Exception e) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), CancelOrderActivity.this);
                AppHelper.reportException(str, e);
            }
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.ds_activity_cancel_order);
        
        this.setTitle(R.string.cancel_order);
        
        sourceId = this.getIntent().getStringExtra("source_id");
        
        initViews();
        
    }
    
    private void initViews(){
        
        reasonGroup = (RadioGroup)findViewById(R.id.logout_vehicle_reason);
        // The free-text box is shown only while "other" is checked.
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId){
                
                selectedReasonId = checkedId;
                if (checkedId == R.id.cancel_reason_other) {
                    
                    otherReasonInput.setVisibility(View.VISIBLE);
                    
                }else {
                    
                    otherReasonInput.setVisibility(View.GONE);
                }
            }
        });
        otherReasonInput = (EditText)findViewById(R.id.other_reason);
        confirmButton = (Button)findViewById(R.id.cancel_order);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        if (item.getItemId() == android.R.id.home) {
            
            this.finish();
            
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    public void onClick_cancelOrder(View view){
        
        String reason;
        // The "other" case reads the group's current checked id and rejects an empty typed reason;
        // preset reasons send the label of the tracked radio button.
        if (R.id.cancel_reason_other == reasonGroup.getCheckedRadioButtonId()) {
            reason = otherReasonInput.getText().toString();
            if (reason.isEmpty()) {
                Toast.makeText(this, R.string.cancel_order_reason_input_hint, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            reason = ((RadioButton)findViewById(selectedReasonId)).getText().toString();
        }
        
        // -1 means no network is available
        if (NetworkUtil.getNetworkType(this) == -1) {
            
            // Nothing is sent without a network, and the button stays enabled.
            Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
            
            return;
        }
        
        // Disabled while the request is in flight to block duplicate submissions; handler
        // re-enables it.
        confirmButton.setEnabled(false);
        confirmButton.setText(R.string.submitting);
        
        String urlString = "?token=" + UserPrefs.getUserToken(this);
        urlString += "&id=" + sourceId;
        // The reason is URL-encoded because it may be free text typed by the user.
        urlString += "&type=sure&memo=" + URLEncoder.encode(reason);
        
        new Thread(new HttpGetTask("https://api.cargo.example/returnOrder.html", urlString, handler)).start();
    }
}
