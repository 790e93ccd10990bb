/*
 * Checks the driver more-settings screen, opened from the seeded driver's home menu. The first
 * test dials the service line after a confirm dialog, switches to consignor mode, and cancels the
 * vehicle. The cancel is checked through the last backend record, the CloseAppActivity start and
 * the emptied VehiclePrefs. The second test sets State.versionCode and versionName to go through
 * the update checker's three outcomes: already latest, a version that cannot be compared, and a
 * newer one that starts a download and fails to install.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.baixun.carslocation.R;
import com.obmetra.config.AppFlags;
import com.obmetra.config.VehiclePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import backend.State;
import testsupport.AppTest;

import static com.obmetra.activity.DriverMainActivityTest.click;
import static com.obmetra.activity.DriverSession.login;
import static com.obmetra.activity.DriverMainActivityTest.ok;
import static com.obmetra.activity.DriverMainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverMoreSettingActivityTest extends AppTest {

    /** The seeded driver's more settings, opened from the home menu. */
    private static DriverMoreSettingActivity open() throws Exception {
        login("13800000001");
        DriverMainActivity home = DriverMainActivityTest.home();
        shadowOf(home).clickMenuItem(R.id.more);
        // The settings screen is built from the intent the menu started, so it gets the same
        // extras as in the app.
        return Robolectric.buildActivity(DriverMoreSettingActivity.class, started(home, DriverMoreSettingActivity.class)).setup().get();
    }

    private static String lib(DriverMoreSettingActivity activity, int id, String arg) {
        // Fills the single placeholder of a string resource, as the library does when it builds
        // its dialog and toast messages.
        return String.format(activity.getString(id), arg);
    }

    @Test
    public void callsServiceLineSwitchesModeAndCancelsVehicle() throws Exception {
        DriverMoreSettingActivity activity = open();
        activity.findViewById(R.id.call_centre).performClick();
        // The dial question carries the service number, and confirming it starts a tel: intent.
        ok(lib(activity, com.melrora.myandroidutil.R.string.quest_dial, "4000000000"));
        assertEquals("tel:4000000000", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, R.string.driver_switch_consignor);
        // The switch to consignor sets mode 2, and it is put back to 1 before the checks that
        // follow.
        assertEquals(2, AppFlags.appMode);
        AppFlags.appMode = 1;
        started(activity, ConsignorMainActivity.class);

        // The id is read before cancelling, because a successful cancel leaves VehiclePrefs empty.
        String vehicleId = VehiclePrefs.getVehicleId(activity);
        // a reason picked in a dialog that is cancelled; the next one is confirmed with its first reason
        click(activity, R.string.driver_logout_vehicle);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.findViewById(R.id.logout_reason_2).performClick();
        // The negative button closes the first dialog, so reason 2 picked in it must not reach the
        // server.
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(activity, R.string.driver_logout_vehicle);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ok("车辆已注销");
        // records is a private static list in State, read by reflection, and its last entry is the
        // most recent backend call.
        List<String> records = ReflectionHelpers.getStaticField(State.class, "records");
        // The entry names the logout_reason_sold reason, the first in the list, not the reason
        // picked in the cancelled dialog.
        assertEquals("cancelCar " + vehicleId + " " + activity.getString(R.string.logout_reason_sold), records.get(records.size() - 1));
        started(activity, CloseAppActivity.class);
        assertTrue(VehiclePrefs.getVehicleId(activity).isEmpty());
    }

    @Test
    public void updateCheckerSaysSameVersionOrDownloadsNewer() throws Exception {
        DriverMoreSettingActivity activity = open();
        click(activity, R.string.driver_check_update);
        String latest = lib(activity, com.melrora.myandroidutil.R.string.report_latestVersion_already, "1.0");
        // With the backend's version equal to the app's 1.0, the checker only toasts that the app
        // is up to date.
        waitFor(() -> latest.equals(ShadowToast.getTextOfLatestToast()));

        // A version code of 1.1 makes the comparison fail, so the checker toasts the compare error
        // instead of asking.
        State.versionCode = "1.1";
        activity = Robolectric.setupActivity(DriverMoreSettingActivity.class);
        click(activity, R.string.driver_check_update);
        String compareFail = activity.getString(com.melrora.myandroidutil.R.string.report_compareLatestVersionInfo_fail);
        waitFor(() -> compareFail.equals(ShadowToast.getTextOfLatestToast()));

        State.versionCode = "2";
        State.versionName = "2.0";
        activity = Robolectric.setupActivity(DriverMoreSettingActivity.class);
        click(activity, R.string.driver_check_update);
        // A newer version 2 gives an update question naming 2.0, and confirming it starts the
        // download behind a ProgressDialog.
        ok(lib(activity, com.melrora.myandroidutil.R.string.quest_update, "2.0"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        String fail = activity.getString(com.melrora.myandroidutil.R.string.report_installLatestApk_fail);
        waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        // The install fails, but a progress above zero shows the download had started before it
        // did.
        assertTrue(progress.getProgress() > 0);
    }
}
