package com.obmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;

import backend.State;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/** The seeded driver logged in as the app does it: the backend's login answer kept in the user's saved data. */
public class DriverSession {
    public static final String MOBILE = "13800000001";

    /** The seeded driver with coins given only through the backend's test call, no position known yet. */
    public static void login(int coins) throws Exception {
        State.setMoney(MOBILE, coins);
        LocationState.saveLocation("", Double.MIN_VALUE, Double.MIN_VALUE, "", "", "", "");
        login(MOBILE);
    }

    /** The user of mobile (added when missing) logged in: the login answer saved as the app saves it. */
    public static State.User login(String mobile) throws Exception {
        if (State.user(mobile) == null) State.addUser(mobile, "abc123");
        String answer = get("https://api.freight.example/userLogin.html?mobile=" + mobile + "&password=abc123");
        UserPrefs.saveUserInfo(RuntimeEnvironment.getApplication(), JSONObject.parseObject(answer).getString("data"), "abc123", null);
        return State.user(mobile);
    }

    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** The id of the first listed source whose origin contains the text. */
    public static String sourceId(String origin) throws Exception {
        JSONArray list = JSONObject.parseObject(get("https://server.example/getOrder.html?token=" + token())).getJSONArray("data");
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString("send_address").contains(origin)) return list.getJSONObject(i).getString("id");
        }
        throw new AssertionError("no source from " + origin);
    }

    public static void take(String sourceId) throws Exception {
        get("https://api.cargo.example/userOrders.html?token=" + token() + "&id=" + sourceId);
    }

    /** Delivers a payload through the push SDK stand-in's test call and runs the receiver. */
    public static void push(String mobile, String type, String value, String silver) {
        JSONObject payload = new JSONObject().fluentPut("mobile", mobile).fluentPut("type", type).fluentPut("value", value);
        PushManager.deliver(RuntimeEnvironment.getApplication(), payload.fluentPut("silver", silver).toJSONString().getBytes(UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** A text of a list row as the adapter binds it. */
    public static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Presses the positive button of the latest dialog and runs the click it posts. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog, or "" when none was shown. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String token() {
        return UserPrefs.getUserToken(RuntimeEnvironment.getApplication());
    }
}
