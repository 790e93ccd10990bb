/*
 * Checks the received-order screen for a source the logged-in driver has just taken. The test logs
 * in with 5, takes a source found by "中原" and opens the screen with that id. It then checks the
 * fields, the cancel button and the phone button in turn, all on the same activity.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.view.View;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import testsupport.AppTest;

import static com.obmetra.activity.DriverSession.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReceivedOrderActivityTest extends AppTest {

    @Test
    public void showsTheTakenOrderAndAsksToCancelIt() throws Exception {
        DriverSession.login(5);
        String id = DriverSession.sourceId("中原");
        DriverSession.take(id);
        ReceivedOrderActivity activity = Robolectric.buildActivity(ReceivedOrderActivity.class,
                new Intent().putExtra("source_id", id)).setup().get();
        // Fields are read only after sv turns visible, which is this test's sign that the order
        // has loaded.
        waitFor(() -> activity.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        assertEquals(id, text(activity, R.id.order_num));
        // The hint is formatted with "5", the same number given to login above.
        assertEquals(activity.getString(R.string.received_order_gold_coin_hint, "5"), text(activity, R.id.hint));

        activity.findViewById(R.id.cancel_order).performClick();
        // Peeking does not remove the recorded start, so the wait leaves it for the get call on
        // the next line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CancelOrderActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(id, next.intent.getStringExtra("source_id"));

        // Clearing the recorded starts means the next read returns the dial intent from the tel
        // tap, not a leftover.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.tel).performClick();
        assertEquals("tel:13800000002", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
