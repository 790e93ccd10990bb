package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.baixun.carslocation.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.State;
import testsupport.AppTest;

import static com.obmetra.activity.ConsignorMainActivityTest.busyVehicle;
import static com.obmetra.activity.ConsignorMainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConsignorOrderDetailActivityTest extends AppTest {

    @Before
    public void resetState() {
        ConsignorMainActivityTest.reset();
        ConsignorMainActivityTest.loginConsignor();
    }

    static ConsignorOrderDetailActivity open(Intent intent) {
        ConsignorOrderDetailActivity order = Robolectric.buildActivity(ConsignorOrderDetailActivity.class, intent).setup().get();
        waitFor(() -> order.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        return order;
    }

    private static Intent source(String status, State.User driver) {
        State.Source s = State.addSource(State.user("13800000002"), "河南省-郑州市-二七区", "河南省-开封市-龙亭区", "水泥30吨");
        s.status = status;
        s.driver = driver;
        s.length = "13";
        return new Intent().putExtra("source_id", String.valueOf(s.id));
    }

    @Test
    public void takenOrderShowsDriverCardOpeningUnmaskedDetail() {
        State.Vehicle v = busyVehicle();
        ConsignorOrderDetailActivity order = open(source("2", v.owner));
        View root = order.getWindow().getDecorView();
        assertEquals("已接单", text(root, R.id.order_status));
        assertEquals("河南省-郑州市-二七区→河南省-开封市-龙亭区", text(root, R.id.order_origin));
        assertEquals("13", text(root, R.id.vehicle_length));
        assertEquals("豫B54321", text(root, R.id.license_number));
        assertEquals("忙碌", text(root, R.id.vehicle_status));

        order.findViewById(R.id.driver_info).performClick();
        Intent intent = shadowOf(order).getNextStartedActivity();
        assertEquals(ConsignorOrderDetailActivity.class, intent.getSerializableExtra("back_activity"));
        assertEquals("13900000005", VehicleDetailActivityTest.text(VehicleDetailActivityTest.open(intent), R.id.tel));
    }

    @Test
    public void cancelAfterConfirmationRemovesSource() {
        Intent intent = source("1", null);
        ConsignorOrderDetailActivity order = open(intent);
        assertEquals("进行中", text(order.getWindow().getDecorView(), R.id.order_status));
        shadowOf(order).clickMenuItem(R.id.cancel_order);
        assertEquals("确定取消这条货源吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AlertDialog done = VehicleDetailActivityTest.confirm();
        assertEquals("货源已取消", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(order::isFinishing);

        Robolectric.buildActivity(ConsignorOrderDetailActivity.class, intent).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != done);
        assertEquals("货源不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
