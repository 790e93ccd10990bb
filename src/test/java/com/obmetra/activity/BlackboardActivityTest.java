package com.obmetra.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;
import zxm.func.wheel.WheelView;

import static com.obmetra.activity.DriverSession.rowText;
import static com.obmetra.activity.DriverSession.rows;
import static com.obmetra.activity.DriverSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlackboardActivityTest extends AppTest {
    private static final int OK = com.melrora.myandroidutil.R.id.popupwindow_ok;

    private static void pickEnd(BlackboardActivity activity, int province) {
        activity.findViewById(R.id.end2).performClick();
        View picker = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) picker.findViewById(com.melrora.myandroidutil.R.id.province)).setCurrentItem(province);
        picker.findViewById(OK).performClick();
    }

    @Test
    public void filtersByDestinationAndOpensTheDetailWithCoins() throws Exception {
        DriverSession.login(5);
        BlackboardActivity activity = Robolectric.setupActivity(BlackboardActivity.class);
        ListView list = activity.findViewById(R.id.footloadlistview);
        waitFor(() -> rows(list) == 2);

        // the placeholder "不限" first, then 北京, 上海, 天津, 河北, 山东, 江苏, 浙江, 广东, 河南
        pickEnd(activity, 9);
        assertEquals("河南", text(activity, R.id.end2));
        waitFor(() -> rows(list) == 1);
        assertTrue(rowText(list, 0, R.id.origin).endsWith("河南省-洛阳市-西工区"));
        // the first delivery time, "in a week", is the same filter as none: the list stays
        activity.findViewById(R.id.delivery_time2).performClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(OK).performClick();
        assertEquals(activity.getString(R.string.in_a_week), text(activity, R.id.delivery_time2));
        assertEquals(1, rows(list));
        // the destination changed again while the page of the one before is still coming: only the last one's rows show
        pickEnd(activity, 0);
        pickEnd(activity, 9);
        waitFor(() -> rows(list) == 1);
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(1, rows(list));

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SourceDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DriverSession.sourceId("中原"), next.getStringExtra("source_id"));
    }
}
