/*
 * Tests the first tab of the driver home: a map of repair stations, with a card popup per station
 * marker, zoom, a toggle that hides the stations, relocation, a join link, numbered petrol-station
 * markers with navigation, and sharing. Setup logs in, clears the static share and navigation
 * records, builds DriverMainActivity, waits for the three station markers and drains the started
 * intents. Several tests read or feed the fragment's private fields by reflection, so the field
 * names used here must match the fragment's.
 */
package com.obmetra.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baixun.carslocation.R;
import com.obmetra.activity.DriverMainActivity;
import com.obmetra.activity.DriverSession;
import com.obmetra.activity.RepairStationDetailActivity;
import com.obmetra.activity.RepairStationListActivity;
import com.obmetra.activity.WebpageActivity;
import com.obmetra.config.ApiUrls;
import com.obmetra.config.LocationState;
import com.obmetra.tool.AppHelper;
import com.obmetra.tool.LocationHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.State;
import cn.sharesdk.onekeyshare.OnekeyShare;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver home's first tab, as DriverMainActivity opens it for a logged-in driver. */
public class RepairStationMapFragmentTest extends AppTest {
    /**
     * Rebuilt for each test in the setup method; every test reads the fragment through it.
     */
    private DriverMainActivity activity;
    private BaiduMap map;

    @Before
    public void openMapTab() throws Exception {
        DriverSession.login(0);
        LocationHelper.stopLocation(RuntimeEnvironment.getApplication());
        // Both static fields hold the last share and the last navigation option, so they are reset
        // so that earlier tests cannot satisfy this test's checks.
        ReflectionHelpers.setStaticField(OnekeyShare.class, "lastShare", null);
        ReflectionHelpers.setStaticField(BaiduMapNavigation.class, "lastOption", null);
        activity = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        map = ((MapView) activity.findViewById(R.id.bmapView)).getMap();
        // The tab counts as ready only once all three station markers are present.
        waitFor(() -> stationMarkers().size() == 3);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    private List<Marker> stationMarkers() {
        List<Marker> list = new ArrayList<>();
        // Station markers carry extra info; the current-location marker has none and is left out.
        for (Marker m : map.getMarkers()) if (m.getExtraInfo() != null) list.add(m);
        return list;
    }

    private Object field(String name) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            // The value comes from the first RepairStationMapFragment found among the activity's
            // fragments; null is returned if there is none.
            if (f instanceof RepairStationMapFragment) return ReflectionHelpers.getField(f, name);
        }
        return null;
    }

    private String started() {
        // Reading the class name of an empty queue fails with an exception rather than returning
        // null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void stationMarkerOpensItsCardThenDetailOrList() {
        assertEquals("当前位置：" + LocationState.locationAddress, DriverSession.text(activity, R.id.location));
        Marker marker = stationMarkers().get(0);
        // The icon bitmap loads asynchronously, so the click waits until it is present.
        waitFor(() -> marker.getIcon().bitmap != null);

        assertTrue(map.performMarkerClick(marker));
        PopupWindow popup = (PopupWindow) field("popupWindow");
        assertTrue(popup.isShowing());
        ViewPager pager = popup.getContentView().findViewById(R.id.viewpager);
        // The pager in the popup opens at the marker's "index" extra, and markerViews holds the
        // card for that same index.
        assertEquals(marker.getExtraInfo().getInt("index"), pager.getCurrentItem());
        View card = ((List<View>) field("markerViews")).get(pager.getCurrentItem());
        assertTrue(((TextView) card.findViewById(R.id.name)).getText().length() > 0);

        card.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RepairStationDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The card's tag holds the station id, which is passed on as repair_station_id.
        assertEquals(card.getTag(), detail.getStringExtra("repair_station_id"));
        card.findViewById(R.id.text_list).performClick();
        assertEquals(RepairStationListActivity.class.getName(), started());
    }

    @Test
    public void zoomToggleRelocateAndJoin() {
        float zoom = map.getMapStatus().zoom;
        activity.findViewById(R.id.add).performClick();
        // add zooms in one level and subtract undoes it; 0.01 is the float tolerance.
        assertEquals(zoom + 1, map.getMapStatus().zoom, 0.01);
        activity.findViewById(R.id.subtract).performClick();
        assertEquals(zoom, map.getMapStatus().zoom, 0.01);

        Marker marker = stationMarkers().get(0);
        activity.findViewById(R.id.repair_station).performClick();
        // The repair_station toggle removes every marker, and tapping the removed marker is still
        // handled but opens no popup.
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.performMarkerClick(marker));
        assertNull(field("popupWindow"));

        activity.findViewById(R.id.origin).performClick();
        // origin first shows "正在定位…" and then restores the address label and the three station
        // markers.
        assertEquals("正在定位…", DriverSession.text(activity, R.id.location));
        waitFor(() -> DriverSession.text(activity, R.id.location).startsWith("当前位置：") && stationMarkers().size() == 3);
        // the current-location marker first, then a station: the popup still closes on a tap outside it
        for (Marker m : map.getMarkers()) if (m.getExtraInfo() == null) assertTrue(map.performMarkerClick(m));
        // The station popup has a background and is outside-touchable, so a tap outside it closes
        // it even after the location marker was tapped.
        assertTrue(map.performMarkerClick(stationMarkers().get(0)));
        PopupWindow popup = (PopupWindow) field("popupWindow");
        assertTrue(popup.isShowing() && popup.isOutsideTouchable() && popup.getBackground() != null);

        activity.findViewById(R.id.join).performClick();
        // peek leaves the intent in the queue, so started() then reads that same intent.
        assertEquals(ApiUrls.repairUrl, shadowOf(activity).peekNextStartedActivity().getStringExtra("target_url"));
        assertEquals(WebpageActivity.class.getName(), started());
    }

    private static Message answer(List<?> stations) {
        Message msg = Message.obtain();
        // The body has the shape the stations handler parses: status "1", a msg and a data array.
        msg.obj = "{\"status\":\"1\",\"msg\":\"success\",\"data\":" + JSON.toJSONString(stations) + "}";
        return msg;
    }

    @Test
    public void iconsOfAnEarlierLoadAreDroppedAfterASmallerReload() throws Exception {
        // The fragment's private handler, station array and marker list are used directly to
        // replay two server answers.
        Handler stationsHandler = (Handler) field("stationsHandler");
        JSONArray three = (JSONArray) field("stations");
        List<Marker> markers = (List<Marker>) field("markers");
        // The full three-station answer is followed by one holding only the third station; both
        // lists are cleared before each answer.
        for (List<?> stations : List.of(three, three.subList(2, 3))) {
            // cleared as refreshStations does, then the answer: the icons of the three are still on their way
            markers.clear();
            ((List<?>) field("markerViews")).clear();
            stationsHandler.handleMessage(answer(stations));
        }
        // The single marker's icon must be loaded; the short sleep and drain give any late icons
        // from the three-station answer the time to arrive.
        waitFor(() -> markers.get(0).getIcon().bitmap != null);
        Thread.sleep(300);
        waitFor(() -> true);
        // Only the marker of the smaller reload remains, so late icons from the earlier load add
        // no markers.
        assertEquals(1, markers.size());
    }

    @Test
    public void petrolStationsShowNumberedAndOfferNavigation() {
        activity.findViewById(R.id.petrol_station).performClick();
        waitFor(() -> !map.getMarkers().isEmpty() && map.getMarkers().get(0).getIcon().assetName != null);
        Marker first = map.getMarkers().get(0);
        // Petrol markers use numbered asset icons, and the first is Icon_mark1.png.
        assertEquals("Icon_mark1.png", first.getIcon().assetName);
        for (Marker m : map.getMarkers()) assertTrue(m.getIcon().assetName.startsWith("Icon_mark"));

        assertTrue(map.performMarkerClick(first));
        waitFor(() -> DriverSession.dialogMessage().contains("是否导航到这里？"));
        PoiInfo poi = null;
        // The tapped marker's place is found by matching latitude in PoiInfo.places().
        for (PoiInfo p : PoiInfo.places()) if (p.location.latitude == first.getPosition().latitude) poi = p;
        assertEquals("加油站", poi.category);
        // The dialog starts with "name: address" and asks whether to navigate there.
        assertTrue(DriverSession.dialogMessage().startsWith(poi.name + ": " + poi.address));
        DriverSession.confirm();
        // Confirming sets the navigation end name to the place's address and the end point to its
        // location.
        assertEquals(poi.address, BaiduMapNavigation.getLastOption().getEndName());
        assertEquals(poi.location.longitude, BaiduMapNavigation.getLastOption().getEndPoint().longitude, 1e-9);

        activity.findViewById(R.id.repair_station).performClick();
        // Switching back to repair stations brings back the three station markers and their popup.
        waitFor(() -> stationMarkers().size() == 3);
        assertTrue(map.performMarkerClick(stationMarkers().get(0)));
        assertTrue(((PopupWindow) field("popupWindow")).isShowing());
    }

    @Test
    public void shareSendsTheServerTitleOrTheDefaultWithLinkAndLogo() {
        activity.findViewById(R.id.share).performClick();
        waitFor(() -> OnekeyShare.getLastShare() != null);
        Map<String, String> share = OnekeyShare.getLastShare();
        // The first share uses the server's share title, the app's store link, and a non-empty
        // logo image file.
        assertEquals("找车找货，就用货运通", share.get("title"));
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.baixun.carslocation", share.get("url"));
        assertTrue(new File(share.get("imagePath")).length() > 0);

        ((Map<String, String>) ReflectionHelpers.getStaticField(State.class, "constants")).remove("sharetitle");
        activity.findViewById(R.id.share).performClick();
        // A new share map is recorded for each share, so a change of reference shows the second
        // share happened.
        waitFor(() -> OnekeyShare.getLastShare() != share);
        assertEquals(activity.getString(R.string.default_share_title), OnekeyShare.getLastShare().get("title"));

        // A direct shareContent call passes its own title and url through unchanged.
        AppHelper.shareContent(activity, "货源", "钢材10吨", "http://share.freightapp.example/", "http://www.freight.example/images/a.png");
        assertEquals("货源", OnekeyShare.getLastShare().get("title"));
        assertEquals("http://share.freightapp.example/", OnekeyShare.getLastShare().get("url"));
    }
}
