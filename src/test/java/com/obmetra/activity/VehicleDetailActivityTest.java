/*
 * Tests for the vehicle detail screen, which is opened with the vehicle's id as a string extra.
 * They cover the favourite toggle with its confirm dialogs, dialing, error reports, masking of the
 * phone number, and refusal to navigate to an invalid position. The login, vehicle, text, message
 * and confirm helpers come from ConsignorTestBase.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.view.View;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleDetailActivityTest extends ConsignorTestBase {

    /** The detail screen once its data is shown. */
    static VehicleDetailActivity open(Intent intent) {
        VehicleDetailActivity detail = Robolectric.buildActivity(VehicleDetailActivity.class, intent).setup().get();
        // The scroll view R.id.sv turning visible is the sign that the vehicle's data has arrived
        // and been bound, so callers can read fields straight away.
        waitFor(() -> detail.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        return detail;
    }

    @Test
    public void favouriteCallAndReportError() {
        loginConsignor();
        State.Vehicle v = busyVehicle();
        // The id is passed as a string, which is the form the screen reads from the extra.
        VehicleDetailActivity detail = open(new Intent().putExtra("vehicle_id", String.valueOf(v.id)));
        assertEquals("豫B54321 13米 20吨 忙碌", text(detail, R.id.license_number) + " " + text(detail, R.id.vehicle_length)
                + " " + text(detail, R.id.vehicle_load) + " " + text(detail, R.id.vehicle_status));

        // The first tap only asks for confirmation, and confirm() then yields the result dialog;
        // after a successful favourite the button text flips to "取消收藏".
        detail.findViewById(R.id.collect).performClick();
        assertEquals("确定收藏该车辆吗？", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("收藏成功", message(confirm()));
        assertEquals("取消收藏", text(detail, R.id.collect));
        assertTrue(State.user("13800000002").collected.contains(v));
        // The second tap toggles back and empties the user's collected list.
        detail.findViewById(R.id.collect).performClick();
        assertEquals("已取消收藏", message(confirm()));
        assertTrue(State.user("13800000002").collected.isEmpty());

        detail.findViewById(R.id.call).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(detail).getNextStartedActivity().getAction());
        detail.findViewById(R.id.report_error).performClick();
        // The report dialog is a list, and item 1 is chosen before confirming.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("感谢您的反馈，我们会尽快核实", message(confirm()));
        // A second report confirmed without picking an item appends the last record, in the form
        // "report <id> <reason>".
        detail.findViewById(R.id.report_error).performClick();
        confirm();
        assertEquals("report " + v.id + " 电话号码错误", State.records().get(State.records().size() - 1));
    }

    @Test
    public void busyPhoneIsMaskedExceptFromOwnOrderDetail() {
        State.Vehicle v = busyVehicle();
        // A NaN latitude makes the position invalid, so navigate shows a toast instead of starting
        // anything.
        v.lat = Double.NaN;
        Intent intent = new Intent().putExtra("vehicle_id", String.valueOf(v.id));
        VehicleDetailActivity plain = open(intent);
        // The number of a busy vehicle keeps its first three and last four digits, so 13900000005
        // is shown as 139****0005.
        assertEquals("139****0005", text(plain, R.id.tel));
        plain.findViewById(R.id.navigate).performClick();
        assertEquals("车辆位置无效，无法导航", ShadowToast.getTextOfLatestToast());
        // The same intent with back_activity set to ConsignorOrderDetailActivity shows the full
        // number; the vehicle_id extra stays the same.
        intent.putExtra("back_activity", ConsignorOrderDetailActivity.class);
        assertEquals("13900000005", text(open(intent), R.id.tel));
    }
}
