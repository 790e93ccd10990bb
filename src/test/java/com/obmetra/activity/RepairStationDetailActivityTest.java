/*
 * Tests the repair-station detail screen against a station that each test adds to State, with the
 * user's position saved as a fixed point. open starts the screen with the station id as an extra,
 * and click taps a view by its visible label. The cases cover the displayed fields and picture
 * paging, call and navigate actions (each recorded in State), an unknown id, and navigation
 * without a usable position.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.view.View;

import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RepairStationDetailActivityTest extends AppTest {
    /**
     * Set fresh before every test, so each test reads its own station id.
     */
    private State.Station station;

    @Before
    public void addStation() {
        station = State.addStation("测试汽修厂", 34.76, 113.62);
        // The saved position gives the screen something to measure distance from and to navigate
        // with.
        LocationState.saveLocation("郑州公路港", 34.7512, 113.6135, "河南省", "郑州市", "中原区", "建设西路");
    }

    static RepairStationDetailActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepairStationDetailActivity.class)
                .putExtra("repair_station_id", id);
        return Robolectric.buildActivity(RepairStationDetailActivity.class, intent).setup().get();
    }

    private static void click(RepairStationDetailActivity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects views whose text contains label. The first match is tapped,
        // and an empty result throws IndexOutOfBoundsException.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void showsTheStationAndPagesItsPictures() {
        RepairStationDetailActivity a = open(String.valueOf(station.id));
        waitFor(() -> a.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        assertEquals("测试汽修厂", DriverSession.text(a, R.id.name));
        // The expected address is a province, a city and the station name joined together.
        assertEquals("河南省郑州市测试汽修厂", DriverSession.text(a, R.id.address));
        assertEquals(station.tel, DriverSession.text(a, R.id.tel));
        assertEquals(station.zizhi, DriverSession.text(a, R.id.aptitude));
        assertEquals(station.range, DriverSession.text(a, R.id.range));
        assertEquals(station.serverTime, DriverSession.text(a, R.id.time));
        // Only the unit is checked, since the distance depends on the computed gap between the two
        // points.
        assertTrue(DriverSession.text(a, R.id.distance).endsWith("km"));

        // Paging starts on the first picture with last hidden. One step forward reaches the end,
        // so next hides; stepping back restores the start.
        View next = a.findViewById(R.id.next), last = a.findViewById(R.id.last);
        assertEquals(View.GONE, last.getVisibility());
        next.performClick();
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, last.getVisibility());
        last.performClick();
        assertEquals(View.GONE, last.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void callAndNavigateAreRecordedThenHandedOn() {
        RepairStationDetailActivity a = open(String.valueOf(station.id));
        waitFor(() -> a.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        // Reads State's private static records list by reflection. The screen's actions add
        // entries such as "call 2 " followed by the station id.
        List<String> records = ReflectionHelpers.getStaticField(State.class, "records");

        click(a, "拨打电话");
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + station.tel, dial.getDataString());
        // The dial intent is started at once, but the record is written asynchronously, so the
        // test waits for it.
        waitFor(() -> records.contains("call 2 " + station.id));

        click(a, "导航");
        assertEquals("河南省郑州市测试汽修厂", BaiduMapNavigation.getLastOption().getEndName());
        // The end point must match the station's latitude of 34.76 within 1e-9.
        assertEquals(34.76, BaiduMapNavigation.getLastOption().getEndPoint().latitude, 1e-9);
        waitFor(() -> records.contains("gps 2 " + station.id));
    }

    @Test
    public void unknownStationShowsTheServerMessage() {
        // 9999 is not an id that State has, so the server answers with a message and the detail
        // view stays hidden.
        RepairStationDetailActivity a = open("9999");
        waitFor(() -> DriverSession.dialogMessage().equals("维修站不存在"));
        assertEquals(View.GONE, a.findViewById(R.id.sv).getVisibility());
    }

    @Test
    public void navigationNeedsTheUsersPosition() {
        RepairStationDetailActivity a = open(String.valueOf(station.id));
        waitFor(() -> a.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        // With latitude set to Double.MIN_VALUE, the screen treats the user's position as invalid,
        // as the toast check shows.
        LocationState.locationLatitude = Double.MIN_VALUE;
        // Clearing lastOption first means a null afterwards proves that no navigation was started.
        ReflectionHelpers.setStaticField(BaiduMapNavigation.class, "lastOption", null);
        click(a, "导航");
        assertEquals(a.getString(R.string.report_user_coordinate_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(null, BaiduMapNavigation.getLastOption());
    }
}
