package com.obmetra.activity;

import android.content.Intent;

import com.baixun.carslocation.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;
import zxm.view.listview.FootLoadListView;

import static com.obmetra.activity.ConsignorMainActivityTest.text;
import static com.obmetra.activity.VehicleListActivityTest.row;
import static com.obmetra.activity.VehicleListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConsignorCenterActivityTest extends AppTest {

    @Before
    public void resetState() {
        ConsignorMainActivityTest.reset();
    }

    @Test
    public void showsUserAndPublishedSourcesWithEntries() {
        ConsignorMainActivityTest.loginConsignor();
        ConsignorCenterActivity center = Robolectric.buildActivity(ConsignorCenterActivity.class).setup().get();
        assertEquals("李老板", text(center.getWindow().getDecorView(), R.id.user_nickname));
        assertEquals("0金币 0银币", text(center.getWindow().getDecorView(), R.id.user_money));
        FootLoadListView list = center.findViewById(R.id.order_msg);
        waitFor(() -> rows(list) == 2);
        assertEquals("河南省-郑州市-金水区→湖北省-武汉市-江汉区", text(row(list, 0), R.id.address));
        assertEquals("家具5方", text(row(list, 0), R.id.description));
        assertEquals("进行中", text(row(list, 0), R.id.status));

        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(center).getNextStartedActivity();
        assertEquals(ConsignorOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        ConsignorOrderDetailActivity order = ConsignorOrderDetailActivityTest.open(detail);
        assertEquals("钢材10吨", text(order.getWindow().getDecorView(), R.id.goods));

        center.findViewById(R.id.user_money).performClick();
        assertEquals(GoldRechargeOnlineActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        shadowOf(center).clickMenuItem(R.id.more);
        assertEquals(ConsignorMoreSettingActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
    }
}
