/*
 * Shows the result of a payment after the payment SDK opens this screen. onCreate and onNewIntent
 * both pass their intent to handleIntent, which calls onResp with the outcome. The message
 * includes the static orderNo, which must be set before the payment starts.
 */
package com.baixun.carslocation.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.config.WeChatConfig;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果，由微信 SDK 打开
 */
public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    /**
     * 正在支付的订单号，由 GoldRechargeOnlineActivity 设置
     */
    public static String orderNo;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_wxpay_entry);
        setTitle(R.string.pay_result);

        api = WXAPIFactory.createWXAPI(this, WeChatConfig.wxAppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when this instance is reused for a later result.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Only responses are used here; incoming requests are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode 0 是支付成功，其余（-1 出错、-2 取消）都是未支付
        int result = resp.errCode == 0 ? R.string.pay_result_paid : R.string.pay_result_not_paid;
        ((TextView) findViewById(R.id.pay_result)).setText(getString(result, orderNo));
    }

    public void onClick_finish(View view) {
        finish();
    }
}
