/*
 * Collects steps shared by the consignor screen tests. The test hook sets consignor mode before
 * each test. The helpers log in the seeded consignor, add a busy vehicle to State, read text from
 * views, and read dialog messages, list rows and the latest popup. started and confirm both move
 * past what they read: started consumes the next started activity, and confirm waits past any
 * progress dialog to the dialog that follows.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obmetra.config.AppFlags;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.State;
import testsupport.AppTest;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the consignor screens' tests. */
public abstract class ConsignorTestBase extends AppTest {

    /** The app in consignor mode (AppTest resets the rest). */
    @Before
    public void consignorMode() {
        // Mode 2 is consignor mode; driver tests use 1.
        AppFlags.appMode = 2;
    }

    static void loginConsignor() {
        // Login runs through the real login screen helper, so prefs and session are set as in the
        // app.
        LoginActivityTest.login(new Intent(), "13800000002", "abc123");
    }

    /** A busy vehicle 豫B54321 of a new driver 13900000005. */
    static State.Vehicle busyVehicle() {
        // The vehicle belongs to a newly added driver, so it is separate from the seeded vehicle.
        State.Vehicle v = State.addVehicle(State.addUser("13900000005", "abc123"), "平板车", "豫B54321", "20", "13");
        v.lat = 34.76;
        v.lng = 113.62;
        // carStatus "1" is the value the screens show as 忙碌.
        v.carStatus = "1";
        return v;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searching from the decor view also finds views outside the content area, such as those
        // in the action bar.
        return text(a.getWindow().getDecorView(), id);
    }

    static String started(Activity a) {
        // Each call takes one started intent off the queue, so consecutive calls check consecutive
        // starts, and a call with nothing started fails with a NullPointerException.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Confirms the latest dialog and answers the dialog that follows it. */
    static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static int rows(ListView list) {
        // Footer views, such as a load-more footer, count in the adapter, so they are subtracted
        // to count data rows only.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so the row reflects the current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
