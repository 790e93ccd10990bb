/*
 * Tests uploading a vehicle photo chosen from the album. A driver with one vehicle is set up, then
 * the picture screen is opened from the home screen's started intent. The test walks the pick and
 * crop results by hand, writing real JPEG files for each. It ends by checking that the uploaded
 * address reached both the backend vehicle and the local preferences.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.config.VehiclePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.State;
import testsupport.AppTest;

import static com.obmetra.activity.DriverSession.login;
import static com.obmetra.activity.DriverMainActivityTest.ok;
import static com.obmetra.activity.DriverMainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SetVehiclePicActivityTest extends AppTest {

    /** Writes a photo where the uri points. */
    public static Uri photo(Uri uri) throws Exception {
        // uri must be a file URI, since its path is opened directly. An 800 by 600 bitmap is
        // written as a JPEG at quality 90.
        try (FileOutputStream out = new FileOutputStream(new File(uri.getPath()))) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    @Test
    public void uploadsCroppedAlbumPhotoAndShowsSample() throws Exception {
        State.Vehicle vehicle = State.addVehicle(login("13900000006"), "厢式货车", "豫A00006", "10", "9.6");
        DriverMainActivity home = DriverMainActivityTest.home();
        // ok is handed the upload-hint text, and started gives the intent home launched for the
        // picture screen.
        ok(home.getString(R.string.abbr_vehicle_img_upload_hint));
        ActivityController<SetVehiclePicActivity> controller = Robolectric.buildActivity(SetVehiclePicActivity.class,
                started(home, SetVehiclePicActivity.class)).setup();

        controller.get().findViewById(R.id.upload_pic).performClick();
        // Confirming the dialog leads to the album pick intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the screen is made again while the album is open
        SetVehiclePicActivity activity = controller.recreate().get();
        // -1 is Activity.RESULT_OK. The picked image is a real file in the cache directory, so the
        // screen can read it before cropping.
        shadowOf(activity).receiveResult(pick, -1, new Intent().setData(photo(Uri.fromFile(new File(activity.getCacheDir(), "a.jpg")))));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The crop request names its output location; writing a photo there acts as a crop app's
        // result.
        photo((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(crop, -1, null);
        // Uploading is asynchronous. The wait ends once the vehicle's img holds an upload address
        // equal to the one saved in the vehicle preferences.
        waitFor(() -> vehicle.img.startsWith("http://www.freight.example/upload/")
                && vehicle.img.equals(VehiclePrefs.getVehicleString(activity, "vehicle_img")));

        TextView lookSample = activity.findViewById(R.id.look_sample);
        lookSample.performClick();
        waitFor(() -> activity.findViewById(R.id.check_pic).getVisibility() == View.VISIBLE);
        // With a picture uploaded, the sample link's label changes to the look-at-my-upload text.
        assertEquals(activity.getString(R.string.look_my_upload_pic), lookSample.getText().toString());
    }
}
