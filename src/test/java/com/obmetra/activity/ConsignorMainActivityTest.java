/*
 * Drives the consignor home map under Robolectric. startHome follows the real start path through
 * WelcomeActivity and waits until vehicle markers are drawn and the loading view is gone. The
 * helpers tell markers apart: vehicle markers carry extra info, and the current-position marker
 * has the ds_ic_26 icon. pick clicks a filter and answers the picker request it started, then
 * waits for the reload. The tests cover marker cards and detail, filters and login-gated entries,
 * a filter answer that arrives while another reload is pending, the 3 km reload threshold, and
 * keyword search.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import backend.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ConsignorMainActivityTest extends ConsignorTestBase {

    /** The consignor home as the app starts in consignor mode, once its vehicles are on the map. */
    static ConsignorMainActivity startHome() {
        // The home is built from the intent WelcomeActivity started, so it carries whatever that
        // start flow put into it.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        ConsignorMainActivity home = Robolectric.buildActivity(ConsignorMainActivity.class, intent).setup().get();
        // Both conditions are needed: markers alone may belong to a reload still in flight, and a
        // hidden loading view alone may come before the first answer.
        waitFor(() -> !vehicleMarkers(home).isEmpty() && idle(home));
        return home;
    }

    static boolean idle(Activity a) {
        // Every reload shows R.id.loading; GONE marks the end of one.
        return a.findViewById(R.id.loading).getVisibility() == View.GONE;
    }

    static BaiduMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.bmapView)).getMap();
    }

    static List<Marker> vehicleMarkers(Activity a) {
        List<Marker> markers = new ArrayList<>();
        // Markers without extra info, such as the current-position marker, are left out, so the
        // size counts vehicles only.
        for (Marker m : map(a).getMarkers()) if (m.getExtraInfo() != null) markers.add(m);
        return markers;
    }

    /** Where the current-position marker stands. */
    static double positionLat(Activity a) {
        // NaN is returned when no position marker exists, so any equality check against it fails
        // instead of matching 0.
        for (Marker m : map(a).getMarkers()) if (m.getIcon().resourceId == R.drawable.ds_ic_26) return m.getPosition().latitude;
        return Double.NaN;
    }

    private static void pick(Activity a, int id, String result) {
        a.findViewById(id).performClick();
        // The filter's picker is not run; its request is taken and answered directly with RESULT,
        // as the picker would return it.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("RESULT", result));
        waitFor(() -> idle(a));
    }

    @Test
    public void numberedMarkerOpensVehicleCardAndDetail() {
        ConsignorMainActivity home = startHome();
        assertTrue(text(home, R.id.location).startsWith("当前位置："));
        Marker marker = vehicleMarkers(home).get(0);
        // The first vehicle gets the blue marker numbered 1.
        assertEquals(R.drawable.ds_ic_marker_1_blue, marker.getIcon().resourceId);
        map(home).performMarkerClick(marker);
        ViewPager pager = latestPopup().getContentView().findViewById(R.id.viewpager);
        // instantiateItem builds page 0 of the popup's pager, which is the card for the clicked
        // vehicle.
        View card = (View) pager.getAdapter().instantiateItem((View) pager, 0);
        assertEquals("豫A12345 空闲 13800000001", text(card, R.id.license_number) + " "
                + text(card, R.id.vehicle_status) + " " + text(card, R.id.tel));
        card.performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(VehicleDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The card's tag holds the vehicle id that the detail intent carries.
        assertEquals(card.getTag(), detail.getStringExtra("vehicle_id"));

        float zoom = map(home).getMapStatus().zoom;
        home.findViewById(R.id.subtract).performClick();
        // The subtract button lowers the zoom by exactly one level.
        assertEquals(zoom - 1, map(home).getMapStatus().zoom, 0.01);
    }

    @Test
    public void filtersListAndLoginGatedEntries() {
        ConsignorMainActivity home = startHome();
        pick(home, R.id.vehicle_type, "不限");
        // With type 不限 only the one seeded vehicle matches; adding length 13米以上 leaves none,
        // because that vehicle is shorter.
        assertEquals(1, vehicleMarkers(home).size());
        pick(home, R.id.vehicle_length, "13米以上");
        assertTrue(vehicleMarkers(home).isEmpty());

        home.findViewById(R.id.list).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals("13米以上", list.getStringExtra("vehicle_length"));
        // The list screen receives the active length filter and the current-position latitude, so
        // it queries the same area.
        assertEquals(positionLat(home), list.getDoubleExtra("latitude", 0), 1e-9);

        home.findViewById(R.id.publish_source).performClick();
        assertEquals(PublishSourceActivity.class.getName(), started(home));
        home.findViewById(R.id.collect).performClick();
        // Collect is gated by login: without a session it opens LoginActivity, while
        // publish_source opens directly.
        assertEquals(LoginActivity.class.getName(), started(home));
        loginConsignor();
        home.findViewById(R.id.consignor_center).performClick();
        assertEquals(ConsignorCenterActivity.class.getName(), started(home));
    }

    @Test
    public void aFilterChosenWhileAReloadIsPendingShowsOnlyTheLatestAnswer() throws InterruptedException {
        ConsignorMainActivity home = startHome();
        home.findViewById(R.id.vehicle_type).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("RESULT", "不限"));
        // The sleep lets the first filter's answer reach the main queue before the second filter
        // is picked, so two answers are pending in order and only the later one may decide the
        // markers.
        Thread.sleep(500);// its answer waits in the main queue, ahead of the next one
        pick(home, R.id.vehicle_length, "13米以上");
        assertTrue(vehicleMarkers(home).isEmpty());
    }

    @Test
    public void reloadsOnlyAfterMovingMoreThan3kmAndFollowsSearches() {
        // A second vehicle is placed at a point of its own so that a reload near it shows two
        // vehicles.
        State.Vehicle other = State.addVehicle(State.addUser("13900000006", "abc123"), "厢式货车", "豫C11111", "10", "9.6");
        other.lat = 34.7912;
        other.lng = 113.6135;
        ConsignorMainActivity home = startHome();
        double start = positionLat(home);
        // A shift of 0.01 degrees of latitude is about 1.1 km, under the 3 km threshold, so the
        // position marker must not move.
        map(home).setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(start + 0.01, other.lng)));
        waitFor(() -> idle(home));
        assertEquals(start, positionLat(home), 1e-9);
        map(home).setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(other.lat, other.lng)));
        // Moving to the other vehicle's point is a large enough move to reload, so the position
        // follows and both vehicles appear.
        waitFor(() -> positionLat(home) == other.lat && idle(home) && vehicleMarkers(home).size() == 2);

        pick(home, R.id.vehicle_length, "13米以上");
        ((EditText) home.findViewById(R.id.keyword)).setText("郑州");
        // Typing a keyword opens a suggestion popup without pressing search.
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        ListView results = (ListView) latestPopup().getContentView();
        View first = results.getAdapter().getView(0, null, results);
        assertEquals("郑州站", ((TextView) first).getText().toString());
        results.performItemClick(first, 0, 0);
        // Choosing a suggestion moves the position marker to that place's latitude at once.
        assertEquals(34.7456, positionLat(home), 1e-9);
        waitFor(() -> idle(home));

        ((EditText) home.findViewById(R.id.keyword)).setText("桐柏北路");
        // The search button runs a search on the typed text, and the wait expects the position to
        // move to the found latitude.
        home.findViewById(R.id.search).performClick();
        waitFor(() -> Math.abs(positionLat(home) - 34.7605) < 1e-9 && idle(home));
    }
}
