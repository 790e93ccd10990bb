package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.config.VehiclePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.State;
import testsupport.AppTest;

import static com.obmetra.activity.DriverMainActivityTest.dialogSaying;
import static com.obmetra.activity.DriverMainActivityTest.login;
import static com.obmetra.activity.DriverMainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DriverEditVehicleActivityTest extends AppTest {

    /** Runs the picker the edit screen started and hands its result back. */
    private static void pick(Activity editor, Class<? extends Activity> picker, java.util.function.Consumer<Activity> choose) {
        Intent intent = started(editor, picker);
        Activity activity = Robolectric.buildActivity(picker, intent).setup().get();
        choose.accept(activity);
        shadowOf(editor).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    @Test
    public void registersVehicleWithPickedTypePlateAndCity() {
        login("13900000009");
        Intent add = new Intent(Intent.ACTION_MAIN).putExtra("is_add_vehicle", true);
        DriverEditVehicleActivity activity = Robolectric.buildActivity(DriverEditVehicleActivity.class, add).setup().get();
        activity.findViewById(R.id.vehicle_type).performClick();
        pick(activity, SetVehicleTypeActivity.class, t -> ((GridView) t.findViewById(R.id.gridview)).performItemClick(null, 2, 2));
        activity.findViewById(R.id.license_number).performClick();
        pick(activity, SetLicenseNumberActivity.class, p -> {
            ((EditText) p.findViewById(R.id.license_number)).setText("豫b54321");
            p.findViewById(R.id.submit).performClick();
        });
        ((EditText) activity.findViewById(R.id.vehicle_length)).setText("9.6");
        ((EditText) activity.findViewById(R.id.vehicle_load)).setText("12");
        activity.findViewById(R.id.resident_city).performClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupwindow_ok).performClick();
        assertEquals("北京 北京", ((TextView) activity.findViewById(R.id.resident_city)).getText().toString());

        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> dialogSaying(activity.getString(R.string.register_vehicle_success)) != null);
        assertEquals("厢式货车", VehiclePrefs.getVehicleString(activity, "vehicle_type"));
        assertEquals("豫B54321", VehiclePrefs.getVehicleString(activity, "vehicle_num"));
        assertEquals("北京 北京", VehiclePrefs.getVehicleString(activity, "vehicle_resident_city"));
    }

    @Test
    public void formChecksThenEditSaves() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        login("13800000001");
        DriverMainActivityTest.home();
        DriverEditVehicleActivity activity = Robolectric.setupActivity(DriverEditVehicleActivity.class);
        EditText length = activity.findViewById(R.id.vehicle_length);
        EditText load = activity.findViewById(R.id.vehicle_load);
        assertEquals("9.6", length.getText().toString());
        length.setText("25.5");
        activity.findViewById(R.id.submit).performClick();
        assertEquals(activity.getString(R.string.report_vehicle_length_overlong_error), ShadowToast.getTextOfLatestToast());
        length.setText("13");
        load.setText("0");
        activity.findViewById(R.id.submit).performClick();
        assertEquals(activity.getString(R.string.report_vehicle_load_too_light_error), ShadowToast.getTextOfLatestToast());
        load.setText("100");
        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> dialogSaying(activity.getString(R.string.update_success)) != null);
        assertEquals("13", VehiclePrefs.getVehicleString(activity, "vehicle_length"));
    }

    @Test
    public void checkedVehicleShowsLockedForm() {
        State.addVehicle(login("13900000007"), "厢式货车", "豫A00007", "10", "9.6").status = "1";
        DriverMainActivityTest.home();
        DriverEditVehicleActivity activity = Robolectric.setupActivity(DriverEditVehicleActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.submit).getVisibility());
        assertFalse(activity.findViewById(R.id.vehicle_load).isEnabled());
        assertEquals(activity.getString(R.string.checked), ((TextView) activity.findViewById(R.id.label)).getText().toString());
    }
}
