/*
 * Tests password reset by SMS. openFromLogin reaches the reset screen from the login screen's
 * forgot-password button, enters a mobile number and requests a new password. A registered number
 * gets an SMS whose six digits are the new password; using them logs the driver in and starts the
 * screen named in next_activity. An unregistered number gets only a dialog.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResetPasswordActivityTest extends AppTest {


    private static ResetPasswordActivity openFromLogin(String mobile) {
        // The login screen is given next_activity, and the success path ends by starting
        // UpdatePasswordActivity.
        Intent intent = new Intent().putExtra("next_activity", UpdatePasswordActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) reset.findViewById(R.id.input_mobilephone)).setText(mobile);
        reset.findViewById(R.id.get_new_password).performClick();
        return reset;
    }

    @Test
    public void newPasswordBySmsLogsInAndOpensNextActivity() {
        ResetPasswordActivity reset = openFromLogin("13800000001");
        // Reuses the register test's reader; its second element is the six digits in the text.
        String[] sms = RegisterActivityTest.lastSms("13800000001");
        assertTrue(sms[0].contains(reset.getString(R.string.part_new_password_sms_template)));
        waitFor(() -> reset.getString(R.string.new_password_sent).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) reset.findViewById(R.id.input_new_password)).setText(sms[1]);
        reset.findViewById(R.id.reset).performClick();
        // Finishing marks the end of login, after which the stored values are checked.
        waitFor(reset::isFinishing);

        State.User user = State.user("13800000001");
        assertEquals(sms[1], user.password);
        // The backend user's token and the new password must both be saved in the app's user
        // preferences.
        assertEquals(user.token, UserPrefs.getUserToken(reset));
        assertEquals(sms[1], UserPrefs.getUserString(reset, "user_password"));
        assertEquals(UpdatePasswordActivity.class.getName(),
                shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unregisteredNumberGetsNoPassword() {
        // No user exists for this number, so a dialog appears, no SMS is sent and the button stays
        // enabled.
        ResetPasswordActivity reset = openFromLogin("13900000009");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该手机号未注册", shadowOf(dialog).getMessage().toString());
        assertTrue(State.sms().isEmpty());
        assertTrue(reset.findViewById(R.id.get_new_password).isEnabled());
    }
}
