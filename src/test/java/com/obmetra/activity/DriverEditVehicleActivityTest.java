/*
 * Checks the driver's vehicle edit screen in add mode and in edit mode. pick takes the picker
 * activity the editor started, runs it with its own intent, lets the given step choose, and
 * returns its result code and intent to the editor. submit fills length and load and presses
 * submit. In add mode the type, plate and city pickers feed a registration saved to VehiclePrefs.
 * In edit mode the form rejects a length that is too long and a load that is too light before
 * saving.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.config.VehiclePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import testsupport.AppTest;

import static com.obmetra.activity.DriverMainActivityTest.dialog;
import static com.obmetra.activity.DriverSession.login;
import static com.obmetra.activity.DriverMainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DriverEditVehicleActivityTest extends AppTest {

    /** Runs the picker the edit screen started and hands its result back. */
    private static void pick(Activity editor, Class<? extends Activity> picker, Consumer<Activity> choose) {
        // started drains the editor's started activities up to the picker, so any earlier starts
        // are discarded.
        Intent intent = started(editor, picker);
        Activity activity = Robolectric.buildActivity(picker, intent).setup().get();
        choose.accept(activity);
        // The result goes back with the same intent that started the picker, which is how the
        // editor matches it to its request.
        shadowOf(editor).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    private static void submit(Activity activity, String length, String load) {
        ((EditText) activity.findViewById(R.id.vehicle_length)).setText(length);
        ((EditText) activity.findViewById(R.id.vehicle_load)).setText(load);
        activity.findViewById(R.id.submit).performClick();
    }

    @Test
    public void registersVehicleWithPickedTypePlateAndCity() throws Exception {
        login("13900000009");
        // is_add_vehicle puts the screen in registration mode rather than editing an existing
        // vehicle.
        Intent add = new Intent(Intent.ACTION_MAIN).putExtra("is_add_vehicle", true);
        DriverEditVehicleActivity activity = Robolectric.buildActivity(DriverEditVehicleActivity.class, add).setup().get();
        activity.findViewById(R.id.vehicle_type).performClick();
        // Grid position 2 is the type saved later as 厢式货车.
        pick(activity, SetVehicleTypeActivity.class, t -> ((GridView) t.findViewById(R.id.gridview)).performItemClick(null, 2, 2));
        activity.findViewById(R.id.license_number).performClick();
        pick(activity, SetLicenseNumberActivity.class, p -> {
            ((EditText) p.findViewById(R.id.license_number)).setText("豫b54321");
            p.findViewById(R.id.submit).performClick();
        });
        activity.findViewById(R.id.resident_city).performClick();
        // Pressing OK on the city popup without scrolling keeps its first entries, saved as 北京 北京.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupwindow_ok).performClick();
        submit(activity, "9.6", "12");
        waitFor(() -> dialog(activity.getString(R.string.register_vehicle_success)) != null);
        assertEquals("厢式货车", VehiclePrefs.getVehicleString(activity, "vehicle_type"));
        assertEquals("豫B54321", VehiclePrefs.getVehicleString(activity, "vehicle_num"));
        assertEquals("北京 北京", VehiclePrefs.getVehicleString(activity, "vehicle_resident_city"));
    }

    @Test
    public void formChecksThenEditSaves() throws Exception {
        login("13800000001");
        // Loading the home first fills VehiclePrefs with the seeded vehicle, so the editor opens
        // in edit mode with its plate.
        DriverMainActivityTest.home();
        DriverEditVehicleActivity activity = Robolectric.setupActivity(DriverEditVehicleActivity.class);
        assertEquals("豫A12345", ((TextView) activity.findViewById(R.id.license_number)).getText().toString());
        submit(activity, "25.5", "10");
        // A length of 25.5 is rejected with a toast before anything is sent.
        assertEquals(activity.getString(R.string.report_vehicle_length_overlong_error), ShadowToast.getTextOfLatestToast());
        submit(activity, "13", "0");
        // A load of 0 is rejected as too light, while 100 is accepted with a length of 13.
        assertEquals(activity.getString(R.string.report_vehicle_load_too_light_error), ShadowToast.getTextOfLatestToast());
        submit(activity, "13", "100");
        waitFor(() -> dialog(activity.getString(R.string.update_success)) != null);
        assertEquals("13", VehiclePrefs.getVehicleString(activity, "vehicle_length"));
    }
}
