/*
 * Tests registration by SMS code, running each case on the in-memory backend in State. requestCode
 * opens the register screen through the login screen's register button, enters a mobile number and
 * asks for a code. fill then submits one attempt per call, and lastSms reads the gateway's record
 * to pull out the six-digit code. The cases cover a full registration that ends back at login,
 * refusal of bad input, a number that is already registered, and the agreement link. lastSms is
 * public, and the reset-password test uses it too.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTest {
    /**
     * An unregistered number: the refusal test asserts State holds no user for it afterwards.
     */
    private static final String MOBILE = "13900000009";


    /** The last text the SMS gateway was asked to send to mobile, and the digits in it. */
    public static String[] lastSms(String mobile) {
        // Blocks until the gateway holds at least one message whose recipient, the first element
        // of each entry, equals mobile.
        waitFor(() -> State.sms().stream().anyMatch(s -> s[0].equals(mobile)));
        List<String[]> sent = State.sms();
        // Reads the last entry in the whole list, whatever number it went to; its second element
        // is the message text.
        String text = sent.get(sent.size() - 1)[1];
        // Takes the first run of six digits: a text holding "… 482913 …" yields "482913". If there
        // is none, the assertion fails and prints the text.
        Matcher m = Pattern.compile("\\d{6}").matcher(text);
        assertTrue(text, m.find());
        return new String[]{text, m.group()};
    }

    /** Register screen opened from the login screen, with a verification code requested for mobile. */
    private static RegisterActivity requestCode(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        // Uses the exact intent the login screen started, so any extras it set reach the register
        // screen.
        Intent intent = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((EditText) register.findViewById(R.id.input_mobilephone)).setText(mobile);
        register.findViewById(R.id.get_verification_code).performClick();
        return register;
    }

    /**
     * Each call makes one submission, so a caller can read the toast for that attempt straight
     * after.
     */
    private static void fill(RegisterActivity register, String code, String password, boolean agree) {
        ((EditText) register.findViewById(R.id.input_verification_code)).setText(code);
        ((EditText) register.findViewById(R.id.input_password)).setText(password);
        ((CheckBox) register.findViewById(R.id.check_agreement)).setChecked(agree);
        register.findViewById(R.id.submit).performClick();
    }

    @Test
    public void registerWithSmsCodeThenLogin() {
        RegisterActivity register = requestCode(MOBILE);
        Button codeButton = register.findViewById(R.id.get_verification_code);
        String[] sms = lastSms(MOBILE);
        assertTrue(sms[0].contains(register.getString(R.string.app_name)));
        // Sending is asynchronous, so the test waits for the sent toast before checking the
        // button.
        waitFor(() -> register.getString(R.string.verification_code_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(codeButton.isEnabled());
        // While the countdown runs, the button is disabled and its label is a number of seconds
        // followed by the retry text.
        assertTrue(codeButton.getText().toString().matches("\\d+秒后重新获取"));

        fill(register, sms[1], "newpass1", true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(register.getString(R.string.register_success), shadowOf(dialog).getMessage().toString());
        // A successful submit stores the password on the backend user for this number.
        assertEquals("newpass1", State.user(MOBILE).password);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition is already true; the call only gives waitFor one pass after the dialog
        // click before started activities are read.
        waitFor(() -> true);
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    @Test
    public void formRefusesWrongCodeBadPasswordAndUntickedAgreement() {
        RegisterActivity register = requestCode(MOBILE);
        String code = lastSms(MOBILE)[1];

        // Picks a code certain to differ from the real one: 654321 when the real code is 123456,
        // otherwise 123456.
        fill(register, code.equals("123456") ? "654321" : "123456", "newpass1", true);
        assertEquals(register.getString(R.string.report_mobile_or_verification_code_error), ShadowToast.getTextOfLatestToast());
        // "short" breaks the password rule, while "newpass1" passes it, as the first test shows.
        fill(register, code, "short", true);
        assertEquals(register.getString(R.string.password_regular_hint), ShadowToast.getTextOfLatestToast());
        fill(register, code, "newpass1", false);
        assertEquals(register.getString(R.string.check_agreement_hint), ShadowToast.getTextOfLatestToast());
        // None of the three refused submissions created a user.
        assertNull(State.user(MOBILE));
    }

    @Test
    public void registeredNumberOffersResetPassword() {
        // State already has a user for this number, so asking for a code brings up a dialog
        // instead of sending an SMS.
        RegisterActivity register = requestCode("13800000001");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该手机号已注册，可以找回密码", shadowOf(dialog).getMessage().toString());
        assertEquals(register.getString(R.string.call_customer_service),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // No SMS was sent, and the code button stays usable for another number.
        assertTrue(State.sms().isEmpty());
        assertTrue(register.findViewById(R.id.get_verification_code).isEnabled());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Pressing neutral opens a second dialog; waiting for a different latest dialog tells the
        // two apart.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("4000000000"));

        // The first dialog's positive button still works after the second appears, and it leads to
        // the reset-password screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(ResetPasswordActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreementLinkOpensSoftwareProtocol() {
        // Opened on its own, not through login, since only the link is under test.
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        register.findViewById(R.id.read_agreement).performClick();
        assertEquals(SoftwareProtocolActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }
}
