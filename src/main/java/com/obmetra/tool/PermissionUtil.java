/*
 * Groups runtime permissions and provides helpers that find which are not granted and then either
 * request those or show PermissionDialog. findDeniedPermissions is the shared check.
 * requestPermissions asks the system for the missing ones, while ensurePermissions only shows the
 * hint dialog and never asks. A true result means every listed permission is already granted.
 */
package com.obmetra.tool;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    public static String[] fileStoragePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Twelve permissions; allPermissions below is the same set with CAMERA added.
     */
    public static String[] basePermissions = new String[]{
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,

            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String[] allPermissions = new String[]{
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,

            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static List<String> findDeniedPermissions(Activity activity,
                                                     String... permission) {

        // Keeps the order given and any duplicates; an empty argument list yields an empty list.
        List<String> deniedList = new ArrayList<String>();

        for (String value : permission) {
            // Any result other than PERMISSION_GRANTED counts as denied.
            if (ContextCompat.checkSelfPermission(activity, value) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(value);
            }
        }

        return deniedList;
    }

    public static boolean requestPermissions(Activity activity, int requestCode, String... permission) {

        List<String> deniedList = findDeniedPermissions(activity, permission);

        if (deniedList.size() > 0) {
            // Only the denied ones are requested: passing cameraPermissions with storage already
            // granted asks for CAMERA alone. The answer arrives later in the activity's
            // onRequestPermissionsResult with requestCode.
            ActivityCompat.requestPermissions(activity, deniedList.toArray(new
                    String[deniedList.size()]), requestCode);
            // false means a request is pending, not that it was refused; callers continue in the
            // result callback.
            return false;
        }
        return true;
    }

    private static boolean checkPermissions(Activity activity, boolean showAlert, int
            permissionNameResId, String... permissions) {

        List<String> deniedList = findDeniedPermissions(activity, permissions);

        if (deniedList.size() > 0) {
            // With showAlert false, a denial just returns false without telling the user.
            if (showAlert)
                PermissionDialog.showPermissionDialog(activity, permissionNameResId);
            return false;
        }
        return true;
    }

    public static boolean ensurePermissions(Activity activity, int
            permissionNameResId, String... permissions) {
        // Always shows the dialog on denial, which leads to the settings rather than the system
        // request prompt.
        return checkPermissions(activity, true, permissionNameResId,
                permissions);
    }
}
