package com.obmetra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baixun.carslocation.R;
import com.obmetra.activity.DriverMainActivity;
import com.obmetra.activity.RepairStationDetailActivity;
import com.obmetra.activity.RepairStationListActivity;
import com.obmetra.activity.WebpageActivity;
import com.obmetra.config.ApiUrls;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;
import com.obmetra.tool.LocationHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.State;
import cn.sharesdk.onekeyshare.OnekeyShare;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RepairStationMapFragmentTest extends AppTest {
    private DriverMainActivity activity;
    private BaiduMap map;

    @Before
    public void openMapTab() {
        State.reset();
        State.user("13800000001").token = "map-token";
        UserPrefs.userPrefs = null;
        UserPrefs.userEditor = null;
        UserPrefs.putUserStrings(RuntimeEnvironment.getApplication(), new String[]{"user_token", "user_mobile"},
                new String[]{"map-token", "13800000001"});
        LocationHelper.stopLocation(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(OnekeyShare.class, "lastShare", null);
        ReflectionHelpers.setStaticField(BaiduMapNavigation.class, "lastOption", null);
        activity = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        map = ((MapView) activity.findViewById(R.id.bmapView)).getMap();
        waitFor(() -> stationMarkers().size() == 3);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    private List<Marker> stationMarkers() {
        List<Marker> list = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m.getExtraInfo() != null) list.add(m);
        return list;
    }

    private RepairStationMapFragment mapFragment() {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof RepairStationMapFragment) return (RepairStationMapFragment) f;
        }
        return null;
    }

    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void stationMarkerOpensItsCardThenDetailOrList() {
        TextView location = activity.findViewById(R.id.location);
        assertEquals("当前位置：" + LocationState.locationId, location.getText().toString());
        Marker marker = stationMarkers().get(0);
        waitFor(() -> marker.getIcon().bitmap != null);

        assertTrue(map.performMarkerClick(marker));
        Object fragment = mapFragment();
        PopupWindow popup = ReflectionHelpers.getField(fragment, "popupWindow");
        assertTrue(popup.isShowing());
        ViewPager pager = popup.getContentView().findViewById(R.id.viewpager);
        assertEquals(marker.getExtraInfo().getInt("index"), pager.getCurrentItem());
        List<View> cards = ReflectionHelpers.getField(fragment, "markerViews");
        View card = cards.get(pager.getCurrentItem());
        assertTrue(((TextView) card.findViewById(R.id.name)).getText().length() > 0);

        card.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RepairStationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(card.getTag(), detail.getStringExtra("repair_station_id"));
        card.findViewById(R.id.text_list).performClick();
        assertEquals(RepairStationListActivity.class.getName(), nextStarted());
    }

    @Test
    public void zoomRelocateAndJoin() {
        float zoom = map.getMapStatus().zoom;
        activity.findViewById(R.id.add).performClick();
        assertEquals(zoom + 1, map.getMapStatus().zoom, 0.01);
        activity.findViewById(R.id.subtract).performClick();
        assertEquals(zoom, map.getMapStatus().zoom, 0.01);

        TextView location = activity.findViewById(R.id.location);
        activity.findViewById(R.id.origin).performClick();
        assertEquals("正在定位…", location.getText().toString());
        waitFor(() -> location.getText().toString().startsWith("当前位置：") && stationMarkers().size() == 3);

        activity.findViewById(R.id.join).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebpageActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ApiUrls.repairUrl, web.getStringExtra("target_url"));
    }

    @Test
    public void petrolStationsShowNumberedAndOfferNavigation() {
        activity.findViewById(R.id.petrol_station).performClick();
        waitFor(() -> !map.getMarkers().isEmpty() && map.getMarkers().get(0).getIcon().assetName != null);
        Marker first = map.getMarkers().get(0);
        assertEquals("Icon_mark1.png", first.getIcon().assetName);
        for (Marker m : map.getMarkers()) assertTrue(m.getIcon().assetName.startsWith("Icon_mark"));

        assertTrue(map.performMarkerClick(first));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog
                .getLatestAlertDialog()).getMessage().toString().contains("是否导航到这里？"));
        PoiInfo poi = null;
        for (PoiInfo p : PoiInfo.places()) if (p.location.latitude == first.getPosition().latitude) poi = p;
        assertEquals("加油站", poi.category);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(poi.name + ": " + poi.address));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> BaiduMapNavigation.getLastOption() != null);
        NaviParaOption navi = BaiduMapNavigation.getLastOption();
        assertEquals(poi.address, navi.getEndName());
        assertEquals(poi.location.longitude, navi.getEndPoint().longitude, 1e-9);
    }

    @Test
    public void grayRepairButtonSwallowsStationTaps() {
        Marker marker = stationMarkers().get(0);
        activity.findViewById(R.id.repair_station).performClick();
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.performMarkerClick(marker));
        Object fragment = mapFragment();
        assertEquals(null, ReflectionHelpers.getField(fragment, "popupWindow"));
        activity.findViewById(R.id.repair_station).performClick();
        waitFor(() -> stationMarkers().size() == 3);
    }

    @Test
    public void shareSendsTheServerTitleWithLinkAndLogo() {
        activity.findViewById(R.id.share).performClick();
        waitFor(() -> OnekeyShare.getLastShare() != null);
        Map<String, String> share = OnekeyShare.getLastShare();
        assertEquals("找车找货，就用货运通", share.get("title"));
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.baixun.carslocation", share.get("url"));
        assertTrue(new File(share.get("imagePath")).length() > 0);
    }

    @Test
    public void withoutAServerTitleTheDefaultOneIsShared() {
        Map<String, String> constants = ReflectionHelpers.getStaticField(State.class, "constants");
        constants.remove("sharetitle");
        activity.findViewById(R.id.share).performClick();
        waitFor(() -> OnekeyShare.getLastShare() != null);
        assertEquals(activity.getString(R.string.default_share_title), OnekeyShare.getLastShare().get("title"));

        AppHelper.shareContent(activity, "货源", "钢材10吨", "http://share.freightapp.example/", "http://www.freight.example/images/a.png");
        assertEquals("货源", OnekeyShare.getLastShare().get("title"));
        assertEquals("http://share.freightapp.example/", OnekeyShare.getLastShare().get("url"));
    }
}
