/*
 * Drives the driver's user screen under Robolectric, first inside DriverMainActivity and then
 * inside a bare Activity. It checks that the busy toggle, the nickname dialog and the
 * delivery-scope editor reach the backend and show its answers, and that a portrait pick survives
 * its host being destroyed. Each step clicks a view, then waitFor runs the main looper until the
 * backend's answer has been applied, because HTTP work finishes on other threads. The second test
 * saves instance state while the gallery is open and rebuilds a new Activity from it, so the
 * result reaches a fragment restored from state.
 */
package com.obmetra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.activity.DriverSession;
import com.obmetra.activity.DriverMainActivity;
import com.obmetra.activity.DriverMainActivityTest;
import com.obmetra.activity.SetDeliveryScopeActivity;
import com.obmetra.config.VehiclePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserFragmentTest extends AppTest {

    /**
     * Reads a view's current text by id; the cast fails if the id does not name a TextView in the
     * activity's layout.
     */
    private static String text(DriverMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editsStatusNicknameAndDeliveryScope() throws Exception {
        // The home screen loads a vehicle only for a logged-in user; a non-empty vehicle id in
        // VehiclePrefs shows that loading has finished.
        DriverSession.login("13800000001");
        ActivityController<DriverMainActivity> home = Robolectric.buildActivity(DriverMainActivity.class).setup();
        DriverMainActivity activity = home.get();
        waitFor(() -> !VehiclePrefs.getVehicleId(activity).isEmpty());
        activity.findViewById(R.id.main_user).performClick();
        // The hint asking for vehicle photos appears once the user data is rendered, so the money
        // assertion after it reads loaded values.
        waitFor(() -> text(activity, R.id.hint).contains("上传车辆照片"));
        assertEquals("0金币 0银币", text(activity, R.id.user_money));

        // The active network is kept before it is cleared so it can be put back; with none, the
        // toggle click must send nothing and leave the button clickable.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.vehicle_state_tb).performClick();
        assertTrue(activity.findViewById(R.id.vehicle_state_tb).isClickable()); // offline: nothing sent, still usable
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.vehicle_state_tb).performClick();
        // Busy status is stored as "1" in VehiclePrefs only once the backend accepts the change,
        // and the label shows the busy string after that.
        waitFor(() -> "1".equals(VehiclePrefs.getVehicleString(activity, "vehicle_busy_status")));
        assertEquals(activity.getString(R.string.busy), text(activity, R.id.vehicle_state_tv));

        activity.findViewById(R.id.user_nickname).performClick();
        // The nickname click opens an AlertDialog with an EditText; confirming it sends the name,
        // and the label changes only after the answer.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("王师傅");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "王师傅".equals(text(activity, R.id.user_nickname)));

        activity.findViewById(R.id.delivery_scope).performClick();
        // Robolectric records the started intent without opening the screen, so the intent is
        // taken back through DriverMainActivityTest.started and the screen is built by hand; its
        // input comes prefilled with the seeded scope.
        SetDeliveryScopeActivity scope = Robolectric.buildActivity(SetDeliveryScopeActivity.class,
                DriverMainActivityTest.started(activity, SetDeliveryScopeActivity.class)).setup().get();
        EditText scopeInput = scope.findViewById(R.id.delivery_scope);
        assertEquals("郑州-洛阳-开封", scopeInput.getText().toString());
        scopeInput.setText("郑州-新乡");
        scope.findViewById(R.id.submit).performClick();
        waitFor(scope::isFinishing);
        // The home screen rereads the scope only when it returns to the foreground, so the label
        // is checked after a full pause-to-resume cycle.
        home.pause().stop().restart().start().resume();
        assertEquals("郑州-新乡", text(activity, R.id.delivery_scope));
    }

    @Test
    public void aFragmentRecreatedWhileTheGalleryIsOpenCropsThePickedImage() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // commitNow attaches the fragment at once, so its portrait view exists before the click.
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, new UserFragment()).commitNow();
        host.get().findViewById(R.id.user_portrait).performClick();
        // Confirming the portrait dialog starts the gallery pick for a result; its intent is kept
        // so it can be answered after the restart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent pick = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        Bundle state = new Bundle();
        host.saveInstanceState(state).pause().stop().destroy(); // the process dies; the fragment comes back from its state
        // setup(state) restores the fragment from the saved bundle into a new Activity, so the
        // pick result arrives at an instance that never made the request.
        Activity again = Robolectric.buildActivity(Activity.class).setup(state).get();
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The restored fragment must still take the pick as its own and go on to start the crop
        // with request code 10002.
        assertEquals(10002, shadowOf(again).getNextStartedActivityForResult().requestCode);
    }
}
