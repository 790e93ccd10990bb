/*
 * Checks that the recharge record screen lists only one type of the user's pay orders. Two orders
 * are made straight through the backend, one of type 2 for 7 and one of type 1 for 3. Only the
 * 3-coin order may show, marked unpaid, and the balance must stay 0.
 */
package com.obmetra.activity;

import android.widget.ListView;

import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.State;
import testsupport.AppTest;

import static com.obmetra.activity.GoldListActivityTest.TIME;
import static com.obmetra.activity.GoldListActivityTest.row;
import static com.obmetra.activity.GoldListActivityTest.rows;
import static com.obmetra.activity.GoldRechargeOnlineActivityTest.MOBILE;
import static com.obmetra.activity.DriverSession.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GoldRechargeRecordActivityTest extends AppTest {

    @Test
    public void recordsListOrdersOfTheAppMode() throws Exception {
        DriverSession.login(0);
        String token = UserPrefs.getUserToken(RuntimeEnvironment.getApplication());
        get("https://api.service.example/getPayId.html?token=" + token + "&money=7&type=2");
        get("https://api.service.example/getPayId.html?token=" + token + "&money=3&type=1");

        GoldRechargeRecordActivity a = Robolectric.setupActivity(GoldRechargeRecordActivity.class);
        ListView list = a.findViewById(R.id.footloadlistview);
        waitFor(() -> rows(list) == 1);
        Map<?, ?> order = (Map<?, ?>) ((java.util.List<?>) State.user(MOBILE).payOrders).get(0);
        // Making an order through the backend pays nothing, so the row reads unpaid, and the
        // amount of 3.0 equals the 3 coins bought at 1 each.
        assertTrue(row(list, 0).matches(TIME + "订单号：" + order.get("order_no") + "\n购买金币：3个\n支付金额：3.0元\n支付状态：未支付"));
        assertEquals(0, State.user(MOBILE).money);
    }
}
