/*
 * Gives static access to the "user_pref" SharedPreferences. It lazily caches one SharedPreferences
 * and one Editor, and every writer here reuses that Editor and commits synchronously. saveUserInfo
 * replaces all stored values from a login JSON, and resetUser clears them while optionally keeping
 * mobile and password. Readers get "" for missing keys.
 */
package com.obmetra.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;

public class UserPrefs {
    /**
     * Created from the first Context passed in; later contexts do not replace it.
     */
    public static SharedPreferences userPrefs;
    /**
     * A single Editor is shared by every writer, so uncommitted puts from one caller go out with
     * the next commit by any caller.
     */
    public static SharedPreferences.Editor userEditor;

    public static SharedPreferences getUserPrefs(Context context) {
        if (userPrefs == null) {
            userPrefs = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        }
        return userPrefs;
    }

    public static SharedPreferences.Editor getUserEditor(Context context) {
        if (userEditor == null) {
            userEditor = getUserPrefs(context).edit();
        }
        return userEditor;
    }

    /**
     * An empty token means no user is logged in, which is how ConnectionBroadcastReceiver decides
     * not to start location.
     */
    public static String getUserToken(Context context) {
        return getUserPrefs(context).getString("user_token", "");
    }

    public static String getUserString(Context context, String key) {
        return getUserPrefs(context).getString(key, "");
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public static boolean putUserString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getUserEditor(context);
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Keys and values are paired by index, so values must be at least as long as keys or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static boolean putUserStrings(Context context, String[] keys, String[] values) {
        SharedPreferences.Editor editor = getUserEditor(context);
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        return editor.commit();
    }

    /**
     * When the parse yields no object, it returns false and posts "url_request_exception" to the
     * handler, the same string other handlers treat as a failed request. Malformed text makes
     * parseObject throw, and this method does not catch that.
     */
    public static boolean saveUserInfo(Context context, String infoAsJson, String password, Handler handler) {
        JSONObject jsonObject = JSONObject.parseObject(infoAsJson);
        if (jsonObject == null) {
            if (handler != null) {
                Message message = new Message();
                message.obj = "url_request_exception";
                handler.sendMessage(message);
            }
            return false;
        }

        SharedPreferences.Editor editor = getUserEditor(context);
        // Clearing and committing first wipes the previous user's keys before the new ones are
        // written.
        editor.clear();
        editor.commit();

        editor.putString("user_password", password);

        // infoAsJson is reused as a temporary. Each field is written only if present, so an absent
        // one stays missing after the clear and reads back as "". money maps to gold_coin and
        // silver to silver_coin, the same keys PushBroadcastReceiver updates.
        infoAsJson = jsonObject.getString("username");
        if (infoAsJson != null) {
            editor.putString("user_name", infoAsJson);
        }

        infoAsJson = jsonObject.getString("mobile");
        if (infoAsJson != null) {
            editor.putString("user_mobile", infoAsJson);
        }

        infoAsJson = jsonObject.getString("sex");
        if (infoAsJson != null) {
            editor.putString("user_sex", infoAsJson);
        }

        infoAsJson = jsonObject.getString("address");
        if (infoAsJson != null) {
            editor.putString("user_address", infoAsJson);
        }

        infoAsJson = jsonObject.getString("token");
        if (infoAsJson != null) {
            editor.putString("user_token", infoAsJson);
        }

        infoAsJson = jsonObject.getString("qq");
        if (infoAsJson != null) {
            editor.putString("user_qq", infoAsJson);
        }

        infoAsJson = jsonObject.getString("money");
        if (infoAsJson != null) {
            editor.putString("gold_coin", infoAsJson);
        }

        infoAsJson = jsonObject.getString("silver");
        if (infoAsJson != null) {
            editor.putString("silver_coin", infoAsJson);
        }

        infoAsJson = jsonObject.getString("head_img");
        if (infoAsJson != null) {
            editor.putString("user_head_img", infoAsJson);
        }
        return editor.commit();
    }

    /**
     * 清除用户信息，可选保留手机号和密码
     */
    public static boolean resetUser(Context context, boolean keepUserNameAndPassword) {
        // Mobile and password are read before the clear wipes them. getUserString returns "" for
        // missing keys, so with keep set both keys are written back, possibly as empty strings.
        String username = null;
        String password = null;
        SharedPreferences.Editor editor = getUserEditor(context);
        if (keepUserNameAndPassword) {
            username = getUserString(context, "user_mobile");
            password = getUserString(context, "user_password");
        }
        // Clear and commit run before the kept values are put back, so only those two keys survive
        // the final commit.
        editor.clear();
        editor.commit();
        if (keepUserNameAndPassword) {
            // 保留手机号和密码
            if (username != null && password != null) {
                editor.putString("user_mobile", username);
                editor.putString("user_password", password);
            }
        }
        return editor.commit();
    }
}
