package zxm.view.listview;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrora.myandroidutil.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HeadFootLoadListViewTest extends AppTest {

    private final List<String> calls = new ArrayList<>();
    private HeadFootLoadListView list;

    @Before
    public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new HeadFootLoadListView(activity);
        list.setOnLoadListener(new HeadFootLoadListView.LoadListener() {
            public void onRefresh() { calls.add("refresh"); }
            public void onLoadMore() { calls.add("more"); }
            public void onScrollEnd(int first, int last) { calls.add("end " + first + "-" + last); }
        });
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, int y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String headerTip() {
        return ((TextView) list.getChildAt(0).findViewById(R.id.tip)).getText().toString();
    }

    @Test
    public void pullDownPastTheHeaderRefreshes() {
        assertTrue(calls.get(0).startsWith("end 0-"));
        assertTrue(list.getChildAt(0).getPaddingTop() < 0);
        touch(MotionEvent.ACTION_DOWN, 20);
        touch(MotionEvent.ACTION_MOVE, 40);
        assertEquals("下拉刷新", headerTip());
        touch(MotionEvent.ACTION_MOVE, 250);
        assertEquals("松开刷新", headerTip());
        touch(MotionEvent.ACTION_UP, 250);
        assertEquals("正在刷新…", headerTip());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.arrow).getVisibility());
        assertTrue(calls.contains("refresh"));

        // The refresh done, the header hides and the next pull refreshes again.
        list.finishRefresh();
        assertTrue(list.getChildAt(0).getPaddingTop() < 0);
        calls.clear();
        touch(MotionEvent.ACTION_DOWN, 20);
        touch(MotionEvent.ACTION_MOVE, 40);
        touch(MotionEvent.ACTION_MOVE, 250);
        touch(MotionEvent.ACTION_UP, 250);
        assertTrue(calls.contains("refresh"));
    }

    @Test
    public void scrollingToTheEndLoadsMore() {
        list.removeFooterView(list.footerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!calls.contains("more"));
        list.setSelection(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("more"));
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("正在加载…", ((TextView) list.footerView.findViewById(R.id.tip)).getText().toString());
    }

    @Test
    public void shortPullHidesTheHeaderAgain() {
        touch(MotionEvent.ACTION_DOWN, 20);
        touch(MotionEvent.ACTION_MOVE, 40);
        touch(MotionEvent.ACTION_MOVE, 60);
        touch(MotionEvent.ACTION_UP, 60);
        assertEquals("下拉刷新", headerTip());
        assertTrue(list.getChildAt(0).getPaddingTop() < 0);
        assertTrue(!calls.contains("refresh"));
    }

    @Test
    public void stoppedFooterLoadStaysQuietAtTheEnd() {
        list.setStopFootLoad(true);
        list.removeFooterView(list.footerView);
        list.setSelection(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFooterViewsCount());
        assertTrue(!calls.contains("more"));
    }
}
