/*
 * Tests that the vehicle list loads vehicles near a fixed point page by page and opens a vehicle's
 * detail. The open helper starts the list with an empty type, the given length and fixed
 * coordinates, and returns its FootLoadListView.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.State;
import zxm.view.listview.FootLoadListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VehicleListActivityTest extends ConsignorTestBase {

    private static FootLoadListView open(String length) {
        // These coordinates are the same base point that the added vehicles are offset from.
        Intent intent = new Intent().putExtra("vehicle_type", "").putExtra("vehicle_length", length)
                .putExtra("latitude", 34.7512).putExtra("longitude", 113.6135);
        return Robolectric.buildActivity(VehicleListActivity.class, intent).setup().get().findViewById(R.id.footloadlistview);
    }

    @Test
    public void pagesVehiclesByDistanceAndOpensDetail() {
        State.User owner = State.addUser("13900000008", "abc123");
        State.Vehicle last = null;
        // Vehicle i sits i*0.01 degrees north of the query point, so a larger i is farther away;
        // vehicle 10 gets plate 豫D0000 + 9 = 豫D00009.
        for (int i = 1; i <= 10; i++) {
            last = State.addVehicle(owner, "厢式货车", "豫D0000" + (i - 1), "10", "9.6");
            last.lat = 34.7512 + i * 0.01;
            last.lng = 113.6135;
        }
        FootLoadListView list = open("");
        // The first page holds 10 rows, and the nearest is 豫A12345 at 0.0km, so the farthest added
        // vehicle falls off that page.
        waitFor(() -> rows(list) == 10);
        View first = row(list, 0);
        assertEquals("豫A12345 0.0km 9.6米", text(first, R.id.license_number) + " " + text(first, R.id.distance)
                + " " + text(first, R.id.vehicle_length));
        // a drag to the last row loads the next page
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // With the scroll state set to touch-scroll, selecting row 9, the last row, triggers the
        // footer load of the next page.
        list.setSelection(9);
        waitFor(() -> rows(list) == 11);
        // The eleventh row (index 10) is vehicle 10, the farthest one.
        assertEquals("豫D00009", text(row(list, 10), R.id.license_number));
        list.performItemClick(null, 10, 0);
        Intent detail = shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
        assertEquals(VehicleDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the vehicle id as a string under vehicle_id.
        assertEquals(String.valueOf(last.id), detail.getStringExtra("vehicle_id"));
    }

}
