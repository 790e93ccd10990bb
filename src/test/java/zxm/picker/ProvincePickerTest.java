package zxm.picker;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melrora.myandroidutil.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;
import zxm.func.wheel.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProvincePickerTest extends AppTest {

    private Activity activity;
    private LinearLayout root;

    private TextView field() {
        if (activity == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            root = new LinearLayout(activity);
            activity.setContentView(root);
        }
        TextView field = new TextView(activity);
        root.addView(field);
        return field;
    }

    @Test
    public void wheelOfProvincesWritesTheChosenOne() {
        TextView field = field();
        PopupWindow popup = new ProvincePicker(activity, null).show(field, "选择省份");
        assertTrue(popup.isShowing());
        assertEquals(0.4f, activity.getWindow().getAttributes().alpha, 0f);
        assertEquals("选择省份", ((TextView) popup.getContentView().findViewById(R.id.popupwindow_title)).getText().toString());

        ((WheelView) popup.getContentView().findViewById(R.id.province)).setCurrentItem(2);
        popup.getContentView().findViewById(R.id.popupwindow_ok).performClick();

        assertEquals("天津", field.getText().toString());
        assertFalse(popup.isShowing());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
    }

    @Test
    public void unlimitedEntryShowsTheLabelAndWritesNothing() {
        TextView field = field();
        ProvincePicker picker = new ProvincePicker(activity, "全国");
        PopupWindow popup = picker.show(field, null);
        popup.getContentView().findViewById(R.id.popupwindow_ok).performClick();
        assertEquals("", field.getText().toString());

        TextView other = field();
        assertTrue(picker.show(other, "再选") == popup);
        ((WheelView) popup.getContentView().findViewById(R.id.province)).setCurrentItem(1);
        popup.getContentView().findViewById(R.id.popupwindow_ok).performClick();
        assertEquals("北京", other.getText().toString());
        assertEquals("", field.getText().toString());
    }
}
