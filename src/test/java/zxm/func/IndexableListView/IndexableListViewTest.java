package zxm.func.IndexableListView;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IndexableListViewTest extends AppTest {

    private static final String[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("");

    /** Three names per letter, so section i starts at row 3 * i. */
    static class NameAdapter extends ArrayAdapter<String> implements SectionIndexer {
        NameAdapter(Activity activity, List<String> names) {
            super(activity, android.R.layout.simple_list_item_1, names);
        }

        public Object[] getSections() { return LETTERS; }
        public int getPositionForSection(int section) { return 3 * section; }
        public int getSectionForPosition(int position) { return position / 3; }
    }

    private IndexableListView list;
    private long time = 1000;

    @Before
    public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> names = new ArrayList<>();
        for (String letter : LETTERS) {
            for (int i = 1; i <= 3; i++) {
                names.add(letter + "名" + i);
            }
        }
        list = new IndexableListView(activity);
        list.setAdapter(new NameAdapter(activity, names));
        list.setFastScrollEnabled(true);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        time += 10;
        list.dispatchTouchEvent(MotionEvent.obtain(1000, time, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fling() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 120);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 300);
    }

    /** Touches the bar at the right edge on the given letter (bar 20 dp wide, 10 dp in from each edge). */
    private void tapLetter(int index) {
        float density = list.getResources().getDisplayMetrics().density;
        float top = 20 * density;
        float section = (list.getHeight() - 2 * top) / LETTERS.length;
        touch(MotionEvent.ACTION_DOWN, list.getWidth() - 20 * density, top + (index + 0.5f) * section);
        touch(MotionEvent.ACTION_UP, list.getWidth() - 20 * density, top + (index + 0.5f) * section);
    }

    @Test
    public void touchingALetterOfTheShownBarJumpsToItsSection() {
        fling();
        tapLetter(12);
        assertEquals(36, list.getFirstVisiblePosition());
        assertEquals("M名1", list.getItemAtPosition(list.getFirstVisiblePosition()));
    }

    @Test
    public void barEnabledAgainOnTheLaidOutListJumpsToo() {
        list.setFastScrollEnabled(false);
        list.setFastScrollEnabled(true);
        fling();
        tapLetter(12);
        assertEquals(36, list.getFirstVisiblePosition());
    }

    @Test
    public void hiddenBarIgnoresTouches() {
        tapLetter(12);
        assertEquals(0, list.getFirstVisiblePosition());

        fling();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tapLetter(12);
        assertEquals(0, list.getFirstVisiblePosition());
    }
}
