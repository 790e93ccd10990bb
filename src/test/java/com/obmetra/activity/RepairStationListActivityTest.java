/*
 * Tests the nearest-first list of repair stations: paging, image loading into rows, and opening a
 * detail screen. Twelve stations go into State beside those it already holds, and the user's
 * position is saved before the screen starts.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.State;
import testsupport.AppTest;
import zxm.view.listview.FootLoadListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RepairStationListActivityTest extends AppTest {

    @Test
    public void pagesNearestStationsLoadsVisibleImagesAndOpensDetail() {
        State.Station first = State.addStation("测试维修站0", 34.90, 113.62);
        // The added stations step north by 0.01 degree, from 34.90 up to 35.01.
        for (int i = 1; i < 12; i++) {
            State.addStation("测试维修站" + i, 34.90 + i * 0.01, 113.62);
        }
        LocationState.saveLocation("郑州公路港", 34.7512, 113.6135, "河南省", "郑州市", "中原区", "建设西路");
        RepairStationListActivity activity = Robolectric.setupActivity(RepairStationListActivity.class);
        FootLoadListView list = activity.findViewById(R.id.footloadlistview);
        // The footer row is subtracted, so the count covers stations only; the first page holds
        // 10.
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 10);
        // A station that State already holds ranks nearest, ahead of the ones added here.
        assertEquals("中原汽修服务站", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        ImageView pic = list.getChildAt(0).findViewById(R.id.pic);
        // A width of 160 shows that the first row's image has finished loading.
        waitFor(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 160);
        // the first row's view bound again to the second visible station takes that station's picture
        Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        Object secondUrl = list.getChildAt(1).findViewById(R.id.pic).getTag();
        // Binding position 1 into row 0's view stands in for a recycled view. The tag must switch
        // to the second URL and a new bitmap must replace the old one.
        list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals(secondUrl, pic.getTag());
        waitFor(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap() != shown);

        activity.onLoadMore();
        // The second page brings the total to 15 and triggers the all-loaded toast.
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 15);
        assertEquals("已全部加载", ShadowToast.getTextOfLatestToast());

        // Position 3 holds the first added station, so three stations sort ahead of it.
        list.performItemClick(null, 3, 3);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RepairStationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(first.id), detail.getStringExtra("repair_station_id"));
    }
}
