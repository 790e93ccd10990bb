/*
 * Shows short toasts and alert dialogs. Both dialog methods start from the private builder, which
 * sets the title and message and adds an icon only for a positive resource id, and then each adds
 * its own buttons. The GPS dialog first checks the location provider and returns without showing
 * anything while GPS is already on.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

public class AlertUtil {

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showDefaultMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** iconRes <= 0 means no icon. */
    public static void showDialog(Context context, String title, String message, int iconRes) {
        // A null listener on OK means the button only dismisses the dialog.
        builder(context, title, message, iconRes).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Asks the user to turn GPS on, and opens the location settings; nothing is shown while GPS is on. */
    public static void showGpsSettingsDialog(final Activity activity, String title, String message, int iconRes) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager is treated the same as GPS being off, so the dialog still
        // appears.
        if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        builder(activity, title, message, iconRes)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings screen, and the dialog closes after
                        // the click. Cancel has a null listener and only dismisses.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private static AlertDialog.Builder builder(Context context, String title, String message, int iconRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (iconRes > 0) {
            builder.setIcon(iconRes);
        }
        return builder;
    }
}
