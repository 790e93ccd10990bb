/*
 * Tests that an incoming SMS fills a form field: the verification code on the register screen and
 * the new password on the reset screen. Each test triggers the SMS from the screen, takes the
 * message text and the expected value from RegisterActivityTest.lastSms, and feeds the text back
 * as a platform SMS_RECEIVED broadcast. A message lacking the app's name tag or the expected
 * template changes nothing.
 */
package com.obmetra.broadcastReceiver;

import android.content.Intent;
import android.widget.EditText;

import com.baixun.carslocation.R;
import com.obmetra.activity.RegisterActivity;
import com.obmetra.activity.RegisterActivityTest;
import com.obmetra.activity.ResetPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import testsupport.AppTest;

import static org.junit.Assert.assertEquals;

public class SmsBroadcastReceiverTest extends AppTest {


    /** An incoming SMS as the radio hands it over: a 3GPP SMS-DELIVER PDU in UCS-2. */
    private static void receiveSms(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // 0x00 means no SMSC address follows, and 0x04 is the SMS-DELIVER first octet.
        pdu.write(0x00);
        pdu.write(0x04);
        // The sender length counts digits and 0x81 is the address type; both come before the
        // packed digits.
        pdu.write(sender.length());
        pdu.write(0x81);
        // Digits are stored two per octet with their nibbles swapped, and an odd count is padded
        // with F: "10690000000" becomes "10690000000F", whose first pair gives 0x01, second 0x96
        // and last 0xF0.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // Protocol id 0x00 and coding 0x08 (UCS-2), then seven timestamp octets, then the user
        // data length in bytes as one octet.
        pdu.writeBytes(new byte[]{0x00, 0x08, 0x52, 0x21, 0x61, 0x01, 0x02, 0x03, 0x23, (byte) body.length});
        pdu.writeBytes(body);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        waitFor(() -> true);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void verificationCodeFromSmsFillsRegisterForm() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.input_mobilephone)).setText("13900000009");
        register.findViewById(R.id.get_verification_code).performClick();
        // The array holds the sent text at index 0 and the value the form should receive at index
        // 1.
        String[] sms = RegisterActivityTest.lastSms("13900000009");

        receiveSms("10690000000", sms[0]);
        assertEquals(sms[1], text(register, R.id.input_verification_code));
    }

    @Test
    public void newPasswordFromSmsFillsResetForm() {
        ResetPasswordActivity reset = Robolectric.setupActivity(ResetPasswordActivity.class);
        ((EditText) reset.findViewById(R.id.input_mobilephone)).setText("13800000001");
        reset.findViewById(R.id.get_new_password).performClick();
        String[] sms = RegisterActivityTest.lastSms("13800000001");

        receiveSms("10690000000", sms[0]);
        assertEquals(sms[1], text(reset, R.id.input_new_password));
    }

    @Test
    public void smsWithoutAppNameOrTemplateIsIgnored() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        // The first message lacks the 【app name】 tag, and the second has the tag but not the
        // template, so the field stays empty.
        receiveSms("10690000001", "您的验证码是：123456，请勿泄露。");
        receiveSms("10690000001", "【" + register.getString(R.string.app_name) + "】订单123456已送达");
        assertEquals("", text(register, R.id.input_verification_code));
    }
}
