package com.obmetra.activity;

import android.content.Intent;

import com.baixun.carslocation.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.State;
import testsupport.AppTest;
import zxm.view.listview.FootLoadListView;

import static com.obmetra.activity.ConsignorMainActivityTest.busyVehicle;
import static com.obmetra.activity.ConsignorMainActivityTest.text;
import static com.obmetra.activity.VehicleListActivityTest.row;
import static com.obmetra.activity.VehicleListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CollectVehicleListActivityTest extends AppTest {

    @Before
    public void resetState() {
        ConsignorMainActivityTest.reset();
    }

    @Test
    public void favouriteAddedOnDetailShowsAfterReturnAndOpensDetail() {
        ConsignorMainActivityTest.loginConsignor();
        State.user("13800000002").collected.add(busyVehicle());
        ActivityController<CollectVehicleListActivity> controller = Robolectric.buildActivity(CollectVehicleListActivity.class).setup();
        CollectVehicleListActivity activity = controller.get();
        FootLoadListView list = activity.findViewById(R.id.footloadlistview);
        waitFor(() -> rows(list) == 1);
        assertEquals("139****0005", text(row(list, 0), R.id.tel));
        assertEquals("忙碌", text(row(list, 0), R.id.vehicle_status));

        controller.pause().stop();
        VehicleDetailActivity detail = VehicleDetailActivityTest.open(new Intent().putExtra("vehicle_id", "2"));
        detail.findViewById(R.id.collect).performClick();
        VehicleDetailActivityTest.confirm();
        controller.restart().start().resume();
        waitFor(() -> rows(list) == 2);
        assertEquals("豫A12345", text(row(list, 0), R.id.license_number));
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("vehicle_id"));
    }
}
