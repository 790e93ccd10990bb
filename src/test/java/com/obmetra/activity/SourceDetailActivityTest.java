/*
 * Tests the source-detail screen for a driver logged in with 5 and a position saved beside the
 * source's origin. The screen loads the source by id, then the test uses the phone, navigation and
 * take-order buttons in order. Taking the order starts the received-order screen, finishes this
 * one and sends a refresh broadcast.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.view.View;

import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;

import static com.obmetra.activity.DriverSession.confirm;
import static com.obmetra.activity.DriverSession.dialogMessage;
import static com.obmetra.activity.DriverSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SourceDetailActivityTest extends AppTest {

    @Test
    public void showsTheSourceCallsNavigatesAndTakesTheOrder() throws Exception {
        DriverSession.login(5);
        // This saved position sits 1.7 km from the source's origin, as the distance check below
        // expects.
        LocationState.saveLocation("当前位置", 34.7356, 113.6135, "郑州市", "", "", "");
        String id = DriverSession.sourceId("中原");
        SourceDetailActivity activity = Robolectric.buildActivity(SourceDetailActivity.class,
                new Intent().putExtra("source_id", id)).setup().get();
        waitFor(() -> activity.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        // Origin and destination are each written as province-city-district, joined by an arrow.
        assertEquals("河南省-郑州市-中原区→河南省-洛阳市-西工区", text(activity, R.id.order_origin));
        assertEquals("1.7km", text(activity, R.id.distance));
        // The ad view turns visible separately from the main content, so it gets its own wait.
        waitFor(() -> activity.findViewById(R.id.ad).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.tel).performClick();
        assertEquals("tel:13800000002", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.navigate).performClick();
        // Navigation asks for confirmation before it starts, so the end name can be checked only
        // after that.
        confirm();
        assertEquals("河南省-郑州市-中原区", BaiduMapNavigation.getLastOption().getEndName());

        activity.findViewById(R.id.receive_order).performClick();
        // The result comes back as a dialog whose message begins "抢单成功", and confirming it moves
        // on.
        waitFor(() -> dialogMessage().startsWith("抢单成功"));
        confirm();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceivedOrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("source_id"));
        assertTrue(activity.isFinishing());
        // The taken order must also reach the driver's received list, through the refresh
        // broadcast.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "com.baixun.carslocation.refresh_driver_receive_source_list".equals(i.getAction())));
    }
}
