/*
 * Checks the consignor's collected-vehicles list under Robolectric. It logs in, seeds one busy
 * vehicle into the user's collected set in the backend State and waits for it to show as a row. It
 * then stops the list, collects a second vehicle from the vehicle detail screen and brings the
 * list back, expecting the new vehicle first. Finally it checks that a row click starts the detail
 * screen.
 */
package com.obmetra.activity;

import android.content.Intent;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.State;
import zxm.view.listview.FootLoadListView;

import static org.junit.Assert.assertEquals;

public class CollectVehicleListActivityTest extends ConsignorTestBase {

    @Test
    public void favouriteAddedOnDetailShowsOnReturnAndOpensDetail() {
        loginConsignor();
        State.user("13800000002").collected.add(busyVehicle());
        ActivityController<CollectVehicleListActivity> controller = Robolectric.buildActivity(CollectVehicleListActivity.class).setup();
        FootLoadListView list = controller.get().findViewById(R.id.footloadlistview);
        waitFor(() -> rows(list) == 1);
        // The phone number shows with its middle four digits masked, and the carStatus "1" set by
        // busyVehicle shows as 忙碌.
        assertEquals("139****0005 忙碌", text(row(list, 0), R.id.tel) + " " + text(row(list, 0), R.id.vehicle_status));

        controller.pause().stop();
        // vehicle 2 is the seeded 豫A12345
        VehicleDetailActivity detail = VehicleDetailActivityTest.open(new Intent().putExtra("vehicle_id", "2"));
        detail.findViewById(R.id.collect).performClick();
        confirm();
        // Running the stopped list back through restart, start and resume is what makes it fetch
        // again, so the wait expects the new favourite as a second row.
        controller.restart().start().resume();
        waitFor(() -> rows(list) == 2);
        assertEquals("豫A12345", text(row(list, 0), R.id.license_number));
        list.performItemClick(null, 0, 0);
        assertEquals(VehicleDetailActivity.class.getName(), started(controller.get()));
    }
}
