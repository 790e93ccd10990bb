/*
 * Tests the source list that a driver opens to take orders. open waits until the list shows two
 * sources. A tap opens source details when the source is open and the driver has coins, shows a
 * toast and opens nothing with 0, and opens the received screen for the driver's own taken order.
 * Opening the list also marks the driver's order messages read in MessageContentProvider.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.contentprovider.MessageContentProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTest;

import static com.obmetra.activity.DriverSession.MOBILE;
import static com.obmetra.activity.DriverSession.rowText;
import static com.obmetra.activity.DriverSession.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SourceListActivityTest extends AppTest {

    private ListView open(SourceListActivity activity) {
        ListView list = activity.findViewById(R.id.footloadlistview);
        // The backend supplies two sources, so two rows mean loading is done.
        waitFor(() -> rows(list) == 2);
        return list;
    }

    @Test
    public void marksOrderMessagesReadAndOpensAnOpenOrderWithCoins() throws Exception {
        DriverSession.login(5);
        // An unread order message is pushed so the test can check that opening the list marks it
        // read.
        DriverSession.push(MOBILE, "order_notify", "附近有新货源", null);

        SourceListActivity activity = Robolectric.setupActivity(SourceListActivity.class);
        ListView list = open(activity);
        assertEquals(0, activity.getContentResolver().query(MessageContentProvider.CONTENT_URI, null,
                "msg_type='order_notify' and MSG_IS_READ=0", null, null).getCount());
        // An open source shows the take-order label on its button.
        assertEquals(activity.getString(R.string.receive_order), rowText(list, 0, R.id.btn));

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SourceDetailActivity.class.getName(), next.getComponent().getClassName());
        // The source_id passed on is the id of the JSON item at that row.
        assertEquals(((JSONObject) list.getAdapter().getItem(0)).getString("id"), next.getStringExtra("source_id"));
    }

    @Test
    public void anOpenOrderStaysClosedWithNoCoins() throws Exception {
        // With 0 the tap only shows the coin-shortage toast and starts nothing.
        DriverSession.login(0);
        SourceListActivity activity = Robolectric.setupActivity(SourceListActivity.class);
        shadowOf(open(activity)).performItemClick(0);
        assertEquals(activity.getString(R.string.report_gold_coin_insufficient), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theDriversOwnTakenOrderOpensAsReceived() throws Exception {
        DriverSession.login(5);
        String id = DriverSession.sourceId("中原");
        DriverSession.take(id);
        SourceListActivity activity = Robolectric.setupActivity(SourceListActivity.class);
        ListView list = open(activity);
        // Both sources are listed, so the taken one sits at whichever of the two rows has its id.
        int position = ((JSONObject) list.getAdapter().getItem(0)).getString("id").equals(id) ? 0 : 1;
        // The driver's own taken source shows the taken-by-yourself label.
        assertEquals(activity.getString(R.string.received_order_by_yourself), rowText(list, position, R.id.btn));

        shadowOf(list).performItemClick(position);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceivedOrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("source_id"));
    }
}
