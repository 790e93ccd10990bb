/*
 * Drives the online coin recharge screen against the test backend, with the seeded driver logged
 * in holding 8 coins. Each test opens the screen and waits until its content and price hint have
 * loaded. The tests then check the shown balance and price, how the total follows the typed count,
 * the WeChat pay path and its two refusals, the links to the ledger and record lists, and the
 * reload offered when the price can't be read. Orders are read back from the backend's user state
 * to prove whether one was made.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.baixun.carslocation.wxapi.WXPayEntryActivity;
import com.obmetra.config.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoldRechargeOnlineActivityTest extends AppTest {
    static final String MOBILE = "13800000001";

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        DriverSession.login(8);
        // The pay entry screen's order number is a static field, so it is cleared here to keep an
        // order number left by one test from matching another test's order.
        WXPayEntryActivity.orderNo = null;
    }

    /** The recharge screen once its price has loaded. */
    private static GoldRechargeOnlineActivity open() {
        GoldRechargeOnlineActivity a = Robolectric.setupActivity(GoldRechargeOnlineActivity.class);
        waitFor(() -> a.findViewById(R.id.content).isShown() && !text(a, R.id.hint).isEmpty());
        return a;
    }

    /**
     * Registers a package under WeChat's package name with Robolectric's package manager, so the
     * screen's installed check finds it; tests that skip this get the not-installed refusal.
     */
    private static void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog shown while a request runs also counts as the latest dialog, so it is
        // reported as null to let callers keep waiting for the real message.
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static List<?> orders() {
        return State.user(MOBILE).payOrders;
    }

    @Test
    public void showsBalancePriceAndMemoAndTotalFollowsCount() {
        GoldRechargeOnlineActivity a = open();
        assertEquals("8金币 0银币", text(a, R.id.my_gold));
        assertEquals("1.0", text(a, R.id.price));
        // With the default count the total is 5.0 at a price of 1.0; typing 12 below gives 12 ×
        // 1.0 = 12.0.
        assertEquals("5.0", text(a, R.id.total_price));
        assertEquals("1金币=1元，抢单一次消耗1金币。", text(a, R.id.hint).trim());

        ((EditText) a.findViewById(R.id.gold_num)).setText("12");
        assertEquals("12.0", text(a, R.id.total_price));
    }

    @Test
    public void wechatPayMakesUnpaidOrderAndCoinsStay() {
        installWechat();
        GoldRechargeOnlineActivity a = open();
        ((EditText) a.findViewById(R.id.gold_num)).setText("3");
        a.findViewById(R.id.weixin_recharge).performClick();
        waitFor(() -> latestDialogMessage() != null);
        // 3 coins at 1.0 each gives a total of 3.00; by now the backend holds the order, and the
        // static order number must match it.
        assertEquals("购买3个金币，需支付3.00元", latestDialogMessage());
        Map<?, ?> order = (Map<?, ?>) orders().get(0);
        assertEquals(order.get("order_no"), WXPayEntryActivity.orderNo);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), result.getComponent().getClassName());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get();
        // Nothing was paid, so the entry screen reports the order unpaid, and neither the backend
        // balance nor the saved gold_coin value moves from 8.
        assertEquals("订单" + order.get("order_no") + "未支付", text(entry, R.id.pay_result));
        assertEquals("未支付", order.get("pay_status"));
        assertEquals(8, State.user(MOBILE).money);
        assertEquals("8", UserPrefs.getUserString(a, "gold_coin"));
    }

    @Test
    public void ledgerAndRecordButtonsOpenTheirLists() {
        GoldRechargeOnlineActivity a = open();
        a.findViewById(R.id.money_list).performClick();
        // getNextStartedActivity takes the intent off the queue, so the second check sees only the
        // start caused by the second click.
        assertEquals(GoldListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.recharge_record).performClick();
        assertEquals(GoldRechargeRecordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fewerThanOneCoinIsRefused() {
        installWechat();
        GoldRechargeOnlineActivity a = open();
        ((EditText) a.findViewById(R.id.gold_num)).setText("0");
        a.findViewById(R.id.weixin_recharge).performClick();
        assertEquals(a.getString(R.string.report_recharge_error_for_less_than_one), latestDialogMessage());
        assertTrue(orders().isEmpty());
    }

    @Test
    public void withoutWechatNoOrderIsMade() {
        GoldRechargeOnlineActivity a = open();
        a.findViewById(R.id.weixin_recharge).performClick();
        assertEquals(a.getString(R.string.report_recharge_error_for_wechat_not_installed), latestDialogMessage());
        assertTrue(orders().isEmpty());
    }

    @Test
    public void unreadablePriceOffersReload() throws Exception {
        // A ratio that isn't a number makes the screen offer a reload button instead of its
        // content.
        State.constants.put("ratio", "一元");
        GoldRechargeOnlineActivity a = Robolectric.setupActivity(GoldRechargeOnlineActivity.class);
        waitFor(() -> a.findViewById(R.id.reload).isShown());
        assertEquals(a.getString(R.string.reload), text(a, R.id.reload));

        State.constants.put("ratio", "2");
        a.findViewById(R.id.reload).performClick();
        waitFor(() -> "2.0".equals(text(a, R.id.price)));
        // After the reload the price reads 2.0, and the default count of 5 gives 5 × 2.0 = 10.0.
        assertEquals("10.0", text(a, R.id.total_price));
    }
}
