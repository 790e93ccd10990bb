/*
 * Tests choosing a vehicle length, where a grid item either returns a value at once or opens a
 * dialog for a custom range. choose opens a fresh screen for each call and reads the RESULT extra,
 * or null when no result was set.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SetVehicleLengthActivityTest extends AppTest {

    private static String choose(int position, String min, String max) {
        SetVehicleLengthActivity activity = Robolectric.setupActivity(SetVehicleLengthActivity.class);
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, position, position);
        // A non-null min means the chosen item opens the range dialog; the two bounds are typed in
        // and confirmed.
        if (min != null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.origin)).setText(min);
            ((EditText) dialog.findViewById(R.id.end)).setText(max);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
        }
        return shadowOf(activity).getResultIntent() == null ? null : shadowOf(activity).getResultIntent().getStringExtra("RESULT");
    }

    @Test
    public void returnsChosenOrSelfDefinedLength() {
        // Item 0 gives "不限" and item 2 gives "5-8" directly. Item 6 with 5 and 8 builds "5-8",
        // while 8 and 5 sets no result and shows a toast.
        assertEquals("不限", choose(0, null, null));
        assertEquals("5-8", choose(2, null, null));
        assertEquals("5-8", choose(6, "5", "8"));
        assertEquals(null, choose(6, "8", "5"));
        assertEquals("最小车长须小于最大车长", ShadowToast.getTextOfLatestToast());
    }
}
