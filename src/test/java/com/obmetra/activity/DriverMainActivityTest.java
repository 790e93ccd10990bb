/*
 * Checks the driver home and provides helpers that other driver tests import. home starts the
 * screen and waits until either the enter-driver-access dialog shows or a vehicle id is stored,
 * which are the two outcomes of the car-info request. dialog, ok, click and started find dialogs
 * by message, views by text and started activities by class. The tests cover vehicle storage, the
 * location service start, the unread-message badge, the user tab and the permission-denied dialog,
 * plus the access dialog for a driver without a vehicle.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.contentprovider.MessageContentProvider;
import com.obmetra.fragment.UserFragment;
import com.obmetra.service.LocationService;
import com.obmetra.tool.PermissionUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import testsupport.AppTest;
import zxm.view.textview.BadgeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverMainActivityTest extends AppTest {

    /** The driver home, once getCarsInfo has answered. */
    public static DriverMainActivity home() {
        DriverMainActivity activity = Robolectric.setupActivity(DriverMainActivity.class);
        // A driver without a vehicle never gets a vehicle id, so the dialog is the other way the
        // wait can end.
        waitFor(() -> dialog(activity.getString(R.string.enter_driver_access_hint)) != null
                || !VehiclePrefs.getVehicleId(activity).isEmpty());
        return activity;
    }

    /** The last shown dialog with this message, or null. */
    public static AlertDialog dialog(String message) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The loop does not stop at the first match, so when several dialogs share a message
            // the last shown one is returned.
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) found = (AlertDialog) d;
        }
        return found;
    }

    /** Waits for the dialog with this message and presses its positive button. */
    public static void ok(String message) {
        waitFor(() -> dialog(message) != null);
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An always-true wait still lets queued main-thread work run once, so whatever the button
        // started has taken effect.
        waitFor(() -> true);
    }

    /** Clicks the view showing the text of stringId. */
    public static void click(Activity activity, int stringId) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        // Only the first view with that text is clicked; with no match, get(0) throws.
        views.get(0).performClick();
    }

    /** The next activity of the class named that the given one started. */
    public static Intent started(Activity activity, Class<?> target) {
        waitFor(() -> true);
        // Started intents are taken off the queue until one matches the target, and non-matching
        // ones are dropped along the way.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        // Reaching the end of the queue without a match fails the test, naming the class.
        throw new AssertionError(target.getSimpleName() + " not started");
    }

    @Test
    public void homeStoresVehicleStartsLocationAndSwitchesTabs() throws Exception {
        DriverSession.login("13800000001");
        DriverMainActivity activity = home();
        assertEquals("豫A12345", VehiclePrefs.getVehicleString(activity, "vehicle_num"));
        assertEquals(LocationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        ContentValues message = new ContentValues();
        message.put("msg_type", "sys_msg");
        message.put("target_mobile", "13800000001");
        message.put("MSG_IS_READ", 0);
        activity.getContentResolver().insert(MessageContentProvider.CONTENT_URI, message);
        // An unread sys_msg row for this driver is inserted, and then the broadcast tells the home
        // to recount.
        activity.sendBroadcast(new Intent("com.baixun.carslocation.receive_system_message"));
        ViewGroup messageTab = (ViewGroup) activity.findViewById(R.id.main_message).getParent();
        // The badge is added as a second child beside the message tab, so a child count of 2 marks
        // it, and it shows the count of 1.
        waitFor(() -> messageTab.getChildCount() == 2);
        assertEquals("1", ((BadgeView) messageTab.getChildAt(1)).getText().toString());

        activity.findViewById(R.id.main_user).performClick();
        // currentFragment is static, so it is read from the class and changes only after the tab
        // switch is handled.
        waitFor(() -> DriverMainActivity.currentFragment instanceof UserFragment);
        assertEquals("张师傅", ((TextView) activity.findViewById(R.id.user_nickname)).getText().toString());

        // An empty grant array for request 10009 counts as a refusal and raises the settings
        // dialog.
        activity.onRequestPermissionsResult(10009, PermissionUtil.allPermissions, new int[0]);
        assertNotNull(dialog("应用需要定位、相机、存储、电话和短信权限，请在设置中开启"));
    }

    @Test
    public void driverWithoutVehicleGetsAccessDialog() throws Exception {
        DriverSession.login("13900000009");
        DriverMainActivity activity = home();
        ok(activity.getString(R.string.enter_driver_access_hint));
        // Confirming the access dialog opens the vehicle editor in add mode.
        assertTrue(started(activity, DriverEditVehicleActivity.class).getBooleanExtra("is_add_vehicle", false));
    }
}
