package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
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

    private static void selfDefine(SetVehicleLengthActivity activity, String min, String max) {
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 6, 6);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.origin)).setText(min);
        ((EditText) dialog.findViewById(R.id.end)).setText(max);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void returnsUnlimitedOrSelfDefinedRange() {
        SetVehicleLengthActivity activity = Robolectric.setupActivity(SetVehicleLengthActivity.class);
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.unlimited), shadowOf(activity).getResultIntent().getStringExtra("RESULT"));

        activity = Robolectric.setupActivity(SetVehicleLengthActivity.class);
        selfDefine(activity, "8", "5");
        assertEquals(activity.getString(R.string.report_vehicle_length_error), ShadowToast.getTextOfLatestToast());
        selfDefine(activity, "5", "8");
        assertEquals("5-8", shadowOf(activity).getResultIntent().getStringExtra("RESULT"));
    }

    @Test
    public void withoutUnlimitedOrSelfDefinedShowsHintAndPlainLengths() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("SUPPORT_UNLIMITED", false).putExtra("SUPPORT_SELF_DEFINED", false);
        SetVehicleLengthActivity activity = Robolectric.buildActivity(SetVehicleLengthActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint).getVisibility());
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.less_than_5m), shadowOf(activity).getResultIntent().getStringExtra("RESULT"));
    }
}
