/*
 * Reads incoming SMS PDUs and looks only at bodies that contain the app name. It tries the
 * new-password template first, then the verification-code template. The digits right after a
 * template are sent in a broadcast limited to this package, and the method returns after the first
 * code it finds.
 */
package com.obmetra.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.melrora.myandroidutil.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        // pdus is the standard extra holding one byte array per message part. Each part is checked
        // on its own.
        Object[] objects = (Object[]) bundle.get("pdus");
        SmsMessage[] messages = new SmsMessage[objects.length];
        for (int i = 0; i < objects.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) objects[i]);
            messages[i].getOriginatingAddress();

            String body = messages[i].getDisplayMessageBody();
            if (body == null || !body.contains(context.getString(R.string.app_name))) {
                continue;
            }

            String template = context.getString(com.baixun.carslocation.R.string.part_new_password_sms_template);
            if (body.contains(template)) {
                // The pattern is the template text followed by one or more digits, and replace
                // removes the template. For a body containing T123456 with template T, the extra
                // is 123456.
                Matcher m = Pattern.compile(template + "\\d+").matcher(body);
                // The return inside the loop means at most one code is sent per broadcast
                // delivery.
                while (m.find()) {
                    Intent broadcast = new Intent("com.baixun.carslocation.auto_input_verification_code");
                    // setPackage keeps the code inside this app's own receivers.
                    broadcast.setPackage(context.getPackageName());
                    broadcast.putExtra("verification_code", m.group().replace(template, ""));
                    context.sendBroadcast(broadcast);
                    return;
                }
            }

            // This second template is reached only when the first template is absent or has no
            // digits after it.
            template = context.getString(com.baixun.carslocation.R.string.part_verificationCode_sms_template);
            if (body.contains(template)) {
                Matcher m = Pattern.compile(template + "\\d+").matcher(body);
                while (m.find()) {
                    Intent broadcast = new Intent("com.baixun.carslocation.auto_input_verification_code");
                    broadcast.setPackage(context.getPackageName());
                    broadcast.putExtra("verification_code", m.group().replace(template, ""));
                    context.sendBroadcast(broadcast);
                    return;
                }
            }
        }
    }
}
