/*
 * Gives static access to the "vehicle_pref" SharedPreferences, mirroring UserPrefs. It lazily
 * caches one SharedPreferences and one shared Editor, and every write commits synchronously.
 * saveVehicleInfo replaces all stored values from a vehicle JSON, and clearVehicle empties the
 * file. Readers get "" for missing keys. User data lives in a separate file and is not touched
 * here.
 */
package com.obmetra.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;

public class VehiclePrefs {
    /**
     * Created from the first Context passed in; later contexts do not replace it.
     */
    public static SharedPreferences vehiclePrefs;
    /**
     * A single Editor is shared by every writer, so uncommitted puts from one caller go out with
     * the next commit by any caller.
     */
    public static SharedPreferences.Editor vehicleEditor;

    public static SharedPreferences getVehiclePrefs(Context context) {
        if (vehiclePrefs == null) {
            vehiclePrefs = context.getSharedPreferences("vehicle_pref", Context.MODE_PRIVATE);
        }
        return vehiclePrefs;
    }

    public static SharedPreferences.Editor getVehicleEditor(Context context) {
        if (vehicleEditor == null) {
            vehicleEditor = getVehiclePrefs(context).edit();
        }
        return vehicleEditor;
    }

    /**
     * An empty id means no vehicle is stored.
     */
    public static String getVehicleId(Context context) {
        return getVehiclePrefs(context).getString("vehicle_id", "");
    }

    public static String getVehicleString(Context context, String key) {
        return getVehiclePrefs(context).getString(key, "");
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public static boolean putVehicleString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getVehicleEditor(context);
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Keys and values are paired by index, so values must be at least as long as keys or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static boolean putVehicleStrings(Context context, String[] keys, String[] values) {
        SharedPreferences.Editor editor = getVehicleEditor(context);
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        return editor.commit();
    }

    /**
     * When the parse yields no object, it returns false and posts "url_request_exception" to the
     * handler. Malformed text makes parseObject throw, and this method does not catch that.
     */
    public static boolean saveVehicleInfo(Context context, String infoAsJson, Handler handler) {
        JSONObject jsonObject = JSONObject.parseObject(infoAsJson);
        if (jsonObject == null) {
            if (handler != null) {
                Message message = new Message();
                message.obj = "url_request_exception";
                handler.sendMessage(message);
            }
            return false;
        }

        SharedPreferences.Editor editor = getVehicleEditor(context);
        // Clearing and committing first removes the previous vehicle's keys before the new ones
        // are written.
        editor.clear();
        editor.commit();

        // Each field is stored only if present, so an absent one reads back as "". The JSON names
        // map to different keys: car_num to vehicle_num, memo to vehicle_description, car_status
        // to vehicle_busy_status, uname to vehicle_owner_name, resident to vehicle_resident_city
        // and range to vehicle_delivery_scope.
        infoAsJson = jsonObject.getString("type");
        if (infoAsJson != null) {
            editor.putString("vehicle_type", infoAsJson);
        }

        infoAsJson = jsonObject.getString("car_num");
        if (infoAsJson != null) {
            editor.putString("vehicle_num", infoAsJson);
        }

        infoAsJson = jsonObject.getString("status");
        if (infoAsJson != null) {
            editor.putString("vehicle_status", infoAsJson);
        }

        infoAsJson = jsonObject.getString("weight");
        if (infoAsJson != null) {
            editor.putString("vehicle_weight", infoAsJson);
        }

        infoAsJson = jsonObject.getString("length");
        if (infoAsJson != null) {
            editor.putString("vehicle_length", infoAsJson);
        }

        infoAsJson = jsonObject.getString("id");
        if (infoAsJson != null) {
            editor.putString("vehicle_id", infoAsJson);
        }

        infoAsJson = jsonObject.getString("memo");
        if (infoAsJson != null) {
            editor.putString("vehicle_description", infoAsJson);
        }

        infoAsJson = jsonObject.getString("car_status");
        if (infoAsJson != null) {
            editor.putString("vehicle_busy_status", infoAsJson);
        }

        infoAsJson = jsonObject.getString("uname");
        if (infoAsJson != null) {
            editor.putString("vehicle_owner_name", infoAsJson);
        }

        infoAsJson = jsonObject.getString("img");
        if (infoAsJson != null) {
            editor.putString("vehicle_img", infoAsJson);
        }

        infoAsJson = jsonObject.getString("resident");
        if (infoAsJson != null) {
            editor.putString("vehicle_resident_city", infoAsJson);
        }

        infoAsJson = jsonObject.getString("range");
        if (infoAsJson != null) {
            editor.putString("vehicle_delivery_scope", infoAsJson);
        }
        return editor.commit();
    }

    /**
     * 清空车辆信息
     */
    public static boolean clearVehicle(Context context) {
        // Removes every key in vehicle_pref through the shared Editor and returns the commit
        // result.
        SharedPreferences.Editor editor = getVehicleEditor(context);
        editor.clear();
        return editor.commit();
    }
}
