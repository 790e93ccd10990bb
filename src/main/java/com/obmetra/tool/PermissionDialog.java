/*
 * Shows a non-cancellable hint dialog saying a permission is needed, with a button that opens the
 * settings through PermissionSettings.
 */
package com.obmetra.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.baixun.carslocation.R;

public class PermissionDialog {

    public static void showPermissionDialog(final Context context,
                                            int permissionNameResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.hint);
        // request_permission is a format string whose placeholder receives the display name from
        // permissionNameResId.
        builder.setMessage(String.format(context
                .getString(R.string.request_permission), context
                .getString(permissionNameResId)));
        // Cancel only closes the dialog; no callback reports the choice.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.set,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionSettings.openSettings(context);
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

}
