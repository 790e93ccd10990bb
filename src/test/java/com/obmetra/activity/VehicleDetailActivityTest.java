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
import org.robolectric.shadows.ShadowToast;

import backend.State;
import testsupport.AppTest;

import static com.obmetra.activity.ConsignorMainActivityTest.busyVehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleDetailActivityTest extends AppTest {

    @Before
    public void resetState() {
        ConsignorMainActivityTest.reset();
    }

    /** The detail screen once its data is shown. */
    static VehicleDetailActivity open(Intent intent) {
        VehicleDetailActivity detail = Robolectric.buildActivity(VehicleDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        return detail;
    }

    static String text(VehicleDetailActivity detail, int id) {
        return ConsignorMainActivityTest.text(detail.getWindow().getDecorView(), id);
    }

    /** Confirms the latest dialog and waits for the next one. */
    static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void favouriteCallAndReportError() {
        ConsignorMainActivityTest.loginConsignor();
        State.Vehicle v = busyVehicle();
        VehicleDetailActivity detail = open(new Intent().putExtra("vehicle_id", String.valueOf(v.id)));
        assertEquals("豫B54321", text(detail, R.id.license_number));
        assertEquals("13米", text(detail, R.id.vehicle_length));
        assertEquals("20吨", text(detail, R.id.vehicle_load));
        assertEquals("忙碌", text(detail, R.id.vehicle_status));

        detail.findViewById(R.id.collect).performClick();
        assertEquals("确定收藏该车辆吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("收藏成功", shadowOf(confirm()).getMessage().toString());
        assertEquals("取消收藏", text(detail, R.id.collect));
        assertTrue(State.user("13800000002").collected.contains(v));
        detail.findViewById(R.id.collect).performClick();
        assertEquals("已取消收藏", shadowOf(confirm()).getMessage().toString());
        assertEquals("收藏车辆", text(detail, R.id.collect));
        assertTrue(State.user("13800000002").collected.isEmpty());

        detail.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());

        detail.findViewById(R.id.report_error).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("感谢您的反馈，我们会尽快核实", shadowOf(confirm()).getMessage().toString());
    }

    @Test
    public void busyPhoneIsMaskedExceptFromOwnOrderDetail() {
        State.Vehicle v = busyVehicle();
        v.lat = Double.NaN;
        Intent intent = new Intent().putExtra("vehicle_id", String.valueOf(v.id));
        VehicleDetailActivity plain = open(intent);
        assertEquals("139****0005", text(plain, R.id.tel));
        plain.findViewById(R.id.navigate).performClick();
        assertEquals("车辆位置无效，无法导航", ShadowToast.getTextOfLatestToast());

        VehicleDetailActivity fromOrder = open(intent.putExtra("back_activity", ConsignorOrderDetailActivity.class));
        assertEquals("13900000005", text(fromOrder, R.id.tel));
    }
}
