/*
 * Runs the payment result screen on the intent AppHelper.sendWechatPay starts, checking that it
 * shows the static orderNo as not paid, re-reads it when a new intent arrives, and finishes from
 * its finish button.
 */
package com.baixun.carslocation.wxapi;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.tool.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WXPayEntryActivityTest extends AppTest {

    @Test
    public void weChatAnswerShowsOrderNotPaidAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        WXPayEntryActivity.orderNo = "202501011200001";
        AppHelper.sendWechatPay(app, "wx0000000000000000", "1900000000", "wx1", "nonce", "key");
        // The intent started by the pay call is delivered as the answer to WXPayEntryActivity.
        Intent answer = shadowOf(app).getNextStartedActivity();
        ActivityController<WXPayEntryActivity> controller = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        WXPayEntryActivity entry = controller.get();
        TextView result = entry.findViewById(R.id.pay_result);
        assertEquals("订单202501011200001未支付", result.getText().toString());

        WXPayEntryActivity.orderNo = "202501011200002";
        // orderNo is read again on each delivered intent, not only at creation.
        controller.newIntent(answer);
        assertEquals("订单202501011200002未支付", result.getText().toString());

        entry.findViewById(R.id.finish).performClick();
        assertTrue(entry.isFinishing());
    }
}
