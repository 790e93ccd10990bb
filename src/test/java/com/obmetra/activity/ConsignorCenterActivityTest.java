package com.obmetra.activity;

import android.content.Intent;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import zxm.view.listview.FootLoadListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConsignorCenterActivityTest extends ConsignorTestBase {

    @Test
    public void showsUserAndPublishedSourcesWithEntries() {
        loginConsignor();
        ConsignorCenterActivity center = Robolectric.buildActivity(ConsignorCenterActivity.class).setup().get();
        assertEquals("李老板 0金币 0银币", text(center, R.id.user_nickname) + " " + text(center, R.id.user_money));
        FootLoadListView list = center.findViewById(R.id.order_msg);
        waitFor(() -> rows(list) == 2);
        // Row 0 joins origin and destination with an arrow, then adds the goods description and
        // the status text the list maps the source's status to.
        assertEquals("河南省-郑州市-金水区→湖北省-武汉市-江汉区 家具5方 进行中", text(row(list, 0), R.id.address) + " "
                + text(row(list, 0), R.id.description) + " " + text(row(list, 0), R.id.status));

        // Position 1 is the second source; its intent is handed to the order detail helper so the
        // detail screen loads and shows that source's goods.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(center).getNextStartedActivity();
        assertEquals("钢材10吨", text(ConsignorOrderDetailActivityTest.open(detail), R.id.goods));
        center.findViewById(R.id.user_money).performClick();
        assertEquals(GoldRechargeOnlineActivity.class.getName(), started(center));
        shadowOf(center).clickMenuItem(R.id.more);
        assertEquals(ConsignorMoreSettingActivity.class.getName(), started(center));
    }
}
