package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baixun.carslocation.R;
import com.obmetra.config.AppFlags;
import com.obmetra.config.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConsignorMainActivityTest extends AppTest {

    @Before
    public void resetState() {
        reset();
    }

    /** Fresh server state, no cached preferences, the app in consignor mode. */
    static void reset() {
        State.reset();
        UserPrefs.userPrefs = null;
        UserPrefs.userEditor = null;
        AppFlags.appMode = 2;
    }

    static void loginConsignor() {
        LoginActivityTest.login(new Intent(), "13800000002", "abc123");
    }

    /** A busy vehicle of a new driver 13900000005, near the seeded one. */
    static State.Vehicle busyVehicle() {
        State.Vehicle v = State.addVehicle(State.addUser("13900000005", "abc123"), "平板车", "豫B54321", "20", "13");
        v.lat = 34.76;
        v.lng = 113.62;
        v.carStatus = "1";
        return v;
    }

    /** The consignor home as the app starts in consignor mode, once its vehicles are on the map. */
    static ConsignorMainActivity startHome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        ConsignorMainActivity home = Robolectric.buildActivity(ConsignorMainActivity.class, intent).setup().get();
        waitFor(() -> !vehicleMarkers(home).isEmpty() && idle(home));
        return home;
    }

    static boolean idle(Activity a) {
        return a.findViewById(R.id.loading).getVisibility() == View.GONE;
    }

    static BaiduMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.bmapView)).getMap();
    }

    static List<Marker> vehicleMarkers(Activity a) {
        List<Marker> markers = new ArrayList<>();
        for (Marker m : map(a).getMarkers()) if (m.getExtraInfo() != null) markers.add(m);
        return markers;
    }

    static LatLng position(Activity a) {
        for (Marker m : map(a).getMarkers()) if (m.getIcon().resourceId == R.drawable.ds_ic_26) return m.getPosition();
        return null;
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void numberedMarkerOpensVehicleCardAndDetail() {
        ConsignorMainActivity home = startHome();
        assertTrue(text(home.getWindow().getDecorView(), R.id.location).startsWith("当前位置："));
        Marker marker = vehicleMarkers(home).get(0);
        assertEquals(R.drawable.ds_ic_marker_1_blue, marker.getIcon().resourceId);

        assertTrue(map(home).performMarkerClick(marker));
        ViewPager pager = latestPopup().getContentView().findViewById(R.id.viewpager);
        View card = (View) pager.getAdapter().instantiateItem((View) pager, 0);
        assertEquals("豫A12345", text(card, R.id.license_number));
        assertEquals("空闲", text(card, R.id.vehicle_status));
        assertEquals("13800000001", text(card, R.id.tel));
        card.performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(VehicleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(card.getTag(), detail.getStringExtra("vehicle_id"));

        float zoom = map(home).getMapStatus().zoom;
        home.findViewById(R.id.subtract).performClick();
        assertEquals(zoom - 1, map(home).getMapStatus().zoom, 0.01);
    }

    @Test
    public void filtersListAndLoginGatedEntries() {
        ConsignorMainActivity home = startHome();
        home.findViewById(R.id.vehicle_type).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SetVehicleTypeActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("SUPPORT_UNLIMITED", false));
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT", "不限"));
        waitFor(() -> idle(home));
        assertEquals(1, vehicleMarkers(home).size());
        home.findViewById(R.id.vehicle_length).performClick();
        pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SetVehicleLengthActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT", "13米以上"));
        waitFor(() -> idle(home));
        assertEquals("13米以上", text(home.getWindow().getDecorView(), R.id.vehicle_length));
        assertTrue(vehicleMarkers(home).isEmpty());

        home.findViewById(R.id.list).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(VehicleListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("13米以上", list.getStringExtra("vehicle_length"));
        assertEquals(position(home).latitude, list.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(position(home).longitude, list.getDoubleExtra("longitude", 0), 1e-9);

        home.findViewById(R.id.publish_source).performClick();
        assertEquals(PublishSourceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.collect).performClick();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(CollectVehicleListActivity.class, login.getSerializableExtra("next_activity"));
        loginConsignor();
        home.findViewById(R.id.consignor_center).performClick();
        assertEquals(ConsignorCenterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reloadsOnlyAfterMovingMoreThan3kmAndFollowsSearches() {
        State.Vehicle other = State.addVehicle(State.addUser("13900000006", "abc123"), "厢式货车", "豫C11111", "10", "9.6");
        other.lat = 34.7912;
        other.lng = 113.6135;
        ConsignorMainActivity home = startHome();
        LatLng start = position(home);
        map(home).setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(start.latitude + 0.01, start.longitude)));
        waitFor(() -> idle(home));
        assertEquals(start.latitude, position(home).latitude, 1e-9);

        map(home).setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(other.lat, other.lng)));
        waitFor(() -> position(home).latitude == other.lat && idle(home) && vehicleMarkers(home).size() == 2);

        home.findViewById(R.id.vehicle_length).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT", "13米以上"));
        waitFor(() -> idle(home));
        ((EditText) home.findViewById(R.id.keyword)).setText("郑州");
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        ListView results = (ListView) latestPopup().getContentView();
        View first = results.getAdapter().getView(0, null, results);
        assertEquals("郑州站", ((TextView) first).getText().toString());
        results.performItemClick(first, 0, 0);
        assertEquals(34.7456, position(home).latitude, 1e-9);
        waitFor(() -> idle(home));

        ((EditText) home.findViewById(R.id.keyword)).setText("桐柏北路");
        home.findViewById(R.id.search).performClick();
        waitFor(() -> Math.abs(position(home).latitude - 34.7605) < 1e-9 && idle(home));
    }
}
