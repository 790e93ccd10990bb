/*
 * Drives the driver's order-cancel flow under Robolectric: a taken source is cancelled from its
 * received-order screen, and the cancel screen requires text for the "other" reason. DriverSession
 * sets up the logged-in driver and data, and waitFor polls until asynchronous replies have updated
 * the views.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTest;

import static com.obmetra.activity.DriverSession.confirm;
import static com.obmetra.activity.DriverSession.dialogMessage;
import static com.obmetra.activity.DriverSession.rowText;
import static com.obmetra.activity.DriverSession.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CancelOrderActivityTest extends AppTest {

    @Test
    public void cancelsWithAReasonRefreshesTheListAndClosesBothScreens() throws Exception {
        DriverSession.login(5);
        String id = DriverSession.sourceId("中原");
        // Taking the source first lets it open as a received order that can be cancelled.
        DriverSession.take(id);
        ActivityController<SourceListActivity> listScreen = Robolectric.buildActivity(SourceListActivity.class).setup();
        ListView list = listScreen.get().findViewById(R.id.footloadlistview);
        waitFor(() -> rows(list) == 2);
        ReceivedOrderActivity received = Robolectric.buildActivity(ReceivedOrderActivity.class,
                new Intent().putExtra("source_id", id)).setup().get();
        waitFor(() -> received.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        received.findViewById(R.id.cancel_order).performClick();
        // Cancel opens the cancel screen for a result; the test waits for that request and builds
        // the screen from its intent.
        waitFor(() -> shadowOf(received).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult forResult = shadowOf(received).getNextStartedActivityForResult();
        // The list screen is stopped during the cancel so its restart below shows whether it
        // reloads.
        listScreen.pause().stop();

        CancelOrderActivity cancel = Robolectric.buildActivity(CancelOrderActivity.class, forResult.intent).setup().get();
        cancel.findViewById(R.id.cancel_reason_2).performClick();
        cancel.findViewById(R.id.cancel_order).performClick();
        waitFor(() -> dialogMessage().equals("订单已取消"));
        confirm();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());

        // Passing RESULT_OK back makes the received-order screen finish too.
        shadowOf(received).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertTrue(received.isFinishing());
        // Runs pending main-thread work before the list restarts.
        shadowOf(Looper.getMainLooper()).idle();
        listScreen.start();
        // After restart both rows, the cancelled source included, must show the receive-order
        // button again.
        waitFor(() -> rows(list) == 2 && listScreen.get().getString(R.string.receive_order).equals(rowText(list, 1, R.id.btn))
                && listScreen.get().getString(R.string.receive_order).equals(rowText(list, 0, R.id.btn)));
    }

    @Test
    public void anotherReasonMustBeTyped() throws Exception {
        DriverSession.login(5);
        CancelOrderActivity cancel = Robolectric.buildActivity(CancelOrderActivity.class,
                new Intent().putExtra("source_id", DriverSession.sourceId("中原"))).setup().get();
        cancel.findViewById(R.id.cancel_reason_other).performClick();
        assertEquals(View.VISIBLE, cancel.findViewById(R.id.other_reason).getVisibility());
        cancel.findViewById(R.id.cancel_order).performClick();
        // Without typed text a toast asks for the reason, the button stays enabled and no dialog
        // opens.
        assertEquals(cancel.getString(R.string.cancel_order_reason_input_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(cancel.findViewById(R.id.cancel_order).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
