/*
 * Robolectric tests for the change-password screen, run as a user logged in before each test. The
 * submit helper fills the old, new and repeated password fields and taps submit. Input refused on
 * the device shows a toast and raises no dialog, while the server's answer arrives later as an
 * alert dialog. A successful change is checked in the backend State, in the saved user
 * preferences, and by a fresh login with the new password.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UpdatePasswordActivityTest extends AppTest {
    private UpdatePasswordActivity screen;

    @Before
    public void loginAndOpen() {
        // The login has to happen before the screen is built, and "abc123" is the old password the
        // tests submit later.
        LoginActivityTest.login(new Intent(), "13800000001", "abc123");
        screen = Robolectric.setupActivity(UpdatePasswordActivity.class);
    }

    /**
     * Each call overwrites all three fields before the tap, so no value carries over from an
     * earlier call.
     */
    private void submit(String oldPassword, String newPassword, String repeat) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.repeat_new_password)).setText(repeat);
        screen.findViewById(R.id.submit).performClick();
    }

    @Test
    public void changePasswordThenLogInAgain() {
        submit("abc123", "newpass1", "newpass1");
        // The server's answer shows up as a dialog only after the request completes, so the test
        // waits for it instead of reading it at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密码修改成功", shadowOf(dialog).getMessage().toString());
        // The backend copy and the locally saved password must both hold the new value once the
        // success dialog is shown.
        assertEquals("newpass1", State.user("13800000001").password);
        assertEquals("newpass1", UserPrefs.getUserString(screen, "user_password"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition is already true; the call is used only for the processing that waitFor
        // does before it returns, so the next started activity can be read.
        waitFor(() -> true);
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Exactly NEW_TASK and CLEAR_TASK are set, so the login screen replaces the whole task and
        // nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals(screen.getString(R.string.request_login), ShadowToast.getTextOfLatestToast());

        // The second login succeeds only with "newpass1", which proves the change took effect on
        // the server.
        LoginActivity again = LoginActivityTest.login(login, "13800000001", "newpass1");
        assertEquals(WelcomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void formAndServerRefuseBadInput() {
        // Each of the first three submits fails a check on the device and shows its own hint
        // toast: empty old password, the too-short "new", and the mismatched repeat.
        submit("", "newpass1", "newpass1");
        assertEquals(screen.getString(R.string.old_password_input_hint), ShadowToast.getTextOfLatestToast());
        submit("abc123", "new", "new");
        assertEquals(screen.getString(R.string.password_regular_hint), ShadowToast.getTextOfLatestToast());
        submit("abc123", "newpass1", "newpass2");
        assertEquals(screen.getString(R.string.report_inconsistent_passowrd_error), ShadowToast.getTextOfLatestToast());
        // No dialog exists after the three refusals, so none of them sent a request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // "wrong1" passes the device checks and reaches the server, which refuses it and leaves
        // the stored password as "abc123".
        submit("wrong1", "newpass1", "newpass1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("原密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("abc123", State.user("13800000001").password);
    }
}
