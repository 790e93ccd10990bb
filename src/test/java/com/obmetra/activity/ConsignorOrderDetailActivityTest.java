/*
 * Checks the consignor order detail screen against sources created in State. The source helper
 * logs in, adds a source with the given status and driver, and returns an intent with its id. The
 * open helper waits until the detail's scroll view is visible, which marks a finished load. One
 * test covers a taken order with a driver card that opens the vehicle detail with an unmasked
 * phone number. The other cancels a source after confirmation and checks that reopening it reports
 * the source as gone.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConsignorOrderDetailActivityTest extends ConsignorTestBase {

    static ConsignorOrderDetailActivity open(Intent intent) {
        ConsignorOrderDetailActivity order = Robolectric.buildActivity(ConsignorOrderDetailActivity.class, intent).setup().get();
        // R.id.sv becomes visible only once the source has loaded.
        waitFor(() -> order.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        return order;
    }

    private static Intent source(String status, State.User driver) {
        // Login happens here, so each test that builds a source also has a session.
        loginConsignor();
        State.Source s = State.addSource(State.user("13800000002"), "河南省-郑州市-二七区", "河南省-开封市-龙亭区", "水泥30吨");
        s.status = status;
        s.driver = driver;
        s.length = "13";
        // The id goes as a string extra, which is the type the screen reads for source_id.
        return new Intent().putExtra("source_id", String.valueOf(s.id));
    }

    @Test
    public void takenOrderShowsDriverCardOpeningUnmaskedDetail() {
        // Status "2" with a driver set shows as 已接单 and fills in that driver's vehicle card.
        ConsignorOrderDetailActivity order = open(source("2", busyVehicle().owner));
        assertEquals("已接单 河南省-郑州市-二七区→河南省-开封市-龙亭区 13", text(order, R.id.order_status) + " "
                + text(order, R.id.order_origin) + " " + text(order, R.id.vehicle_length));
        assertEquals("豫B54321 忙碌", text(order, R.id.license_number) + " " + text(order, R.id.vehicle_status));

        order.findViewById(R.id.driver_info).performClick();
        Intent intent = shadowOf(order).getNextStartedActivity();
        // The detail intent names this class as back_activity, so the vehicle detail can return
        // here.
        assertEquals(ConsignorOrderDetailActivity.class, intent.getSerializableExtra("back_activity"));
        // Opened from an order, the vehicle detail shows the driver's number in full, unlike the
        // masked numbers in the collected list.
        assertEquals("13900000005", text(VehicleDetailActivityTest.open(intent), R.id.tel));
    }

    @Test
    public void cancelAfterConfirmationRemovesSource() {
        Intent intent = source("1", null);
        // Status "1" with no driver shows as 进行中 and has a cancel menu item.
        ConsignorOrderDetailActivity order = open(intent);
        assertEquals("进行中", text(order, R.id.order_status));
        shadowOf(order).clickMenuItem(R.id.cancel_order);
        assertEquals("确定取消这条货源吗？", message(ShadowAlertDialog.getLatestAlertDialog()));
        // confirm presses the question's positive button and returns the result dialog that
        // follows the progress dialog.
        AlertDialog done = confirm();
        assertEquals("货源已取消", message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(order::isFinishing);
        // The same intent is used again, so the new screen asks for the id that was just
        // cancelled.
        Robolectric.buildActivity(ConsignorOrderDetailActivity.class, intent).setup();
        // The new screen's dialog is told apart from the earlier result dialog by identity.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != done);
        assertEquals("货源不存在", message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
