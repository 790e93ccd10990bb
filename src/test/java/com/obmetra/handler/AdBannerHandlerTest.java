/*
 * Checks the ad banner on the repair-station detail screen: its height follows the screen width, a
 * tap opens the ad's URL in WebpageActivity, and the backend counts the click. Before each test a
 * station is added to the backend State, so the detail screen has an id to load.
 */
package com.obmetra.handler;

import android.content.Intent;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.baixun.carslocation.R;
import com.obmetra.activity.RepairStationDetailActivity;
import com.obmetra.activity.WebpageActivity;
import com.obmetra.config.LocationState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import app.util.ScreenUtil;
import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AdBannerHandlerTest extends AppTest {
    private String stationId;

    @Before
    public void addStation() {
        // The new station's numeric id is passed as a string, the form the detail screen reads
        // from its extra.
        stationId = String.valueOf(State.addStation("测试汽修厂", 34.76, 113.62).id);
    }

    private RepairStationDetailActivity openDetail() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RepairStationDetailActivity.class).putExtra("repair_station_id", stationId);
        RepairStationDetailActivity a = Robolectric.buildActivity(RepairStationDetailActivity.class, intent).setup().get();
        // The scroll view turns visible only after the station details have loaded, so the helper
        // returns a filled screen.
        waitFor(() -> a.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void adFitsTheScreenAndATapCountsAndOpensIt() {
        LocationState.saveLocation("郑州公路港", 34.7512, 113.6135, "河南省", "郑州市", "中原区", "建设西路");
        RepairStationDetailActivity a = openDetail();
        ImageView ad = a.findViewById(R.id.ad);
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        // The height keeps an 800:230 ratio to the width: on a 480-pixel-wide screen it is 480 *
        // 230 / 800 = 138, with integer division dropping any fraction.
        assertEquals(ScreenUtil.getScreenWidth(a) * 230 / 800, ad.getLayoutParams().height);

        ad.performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebpageActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.freight.example/", web.getStringExtra("target_url"));
        // The backend keeps ads in a private static map; the click is counted asynchronously, so
        // the banner's JSON is polled until it holds a count of 1.
        Map<String, Object> ads = ReflectionHelpers.getStaticField(State.class, "ads");
        waitFor(() -> String.valueOf(ads.get("banner")).contains("\"count\":1"));
    }
}
