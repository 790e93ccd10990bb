package com.obmetra.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.baixun.carslocation.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.State;
import testsupport.AppTest;
import zxm.view.listview.FootLoadListView;

import static com.obmetra.activity.ConsignorMainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VehicleListActivityTest extends AppTest {

    @Before
    public void resetState() {
        ConsignorMainActivityTest.reset();
    }

    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static VehicleListActivity open(String length) {
        Intent intent = new Intent().putExtra("vehicle_type", "").putExtra("vehicle_length", length)
                .putExtra("latitude", 34.7512).putExtra("longitude", 113.6135);
        return Robolectric.buildActivity(VehicleListActivity.class, intent).setup().get();
    }

    @Test
    public void pagesVehiclesByDistanceAndOpensDetail() {
        State.User owner = State.addUser("13900000008", "abc123");
        State.Vehicle last = null;
        for (int i = 1; i <= 10; i++) {
            last = State.addVehicle(owner, "厢式货车", String.format("豫D%05d", i), "10", "9.6");
            last.lat = 34.7512 + i * 0.01;
            last.lng = 113.6135;
        }
        VehicleListActivity activity = open("");
        FootLoadListView list = activity.findViewById(R.id.footloadlistview);
        waitFor(() -> rows(list) == 10);
        View first = row(list, 0);
        assertEquals("豫A12345", text(first, R.id.license_number));
        assertEquals("0.0km", text(first, R.id.distance));
        assertEquals("9.6米", text(first, R.id.vehicle_length));

        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.setSelection(9);
        waitFor(() -> rows(list) == 11);
        assertEquals("豫D00010", text(row(list, 10), R.id.license_number));
        list.performItemClick(null, 10, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(last.id), detail.getStringExtra("vehicle_id"));
    }

    @Test
    public void lengthTextIsSentAsRange() {
        State.Vehicle big = State.addVehicle(State.addUser("13900000008", "abc123"), "平板车", "豫E00001", "30", "17.5");
        big.lat = 34.76;
        big.lng = 113.62;
        FootLoadListView list = open("13米以上").findViewById(R.id.footloadlistview);
        waitFor(() -> rows(list) == 1);
        assertEquals("豫E00001", text(row(list, 0), R.id.license_number));

        FootLoadListView ranged = open("9-10").findViewById(R.id.footloadlistview);
        waitFor(() -> rows(ranged) == 1);
        assertEquals("豫A12345", text(row(ranged, 0), R.id.license_number));
    }
}
