// Stand-in for the Getui push SDK's PushManager: hands the app's receiver a client id; tests deliver payloads.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();
    private static String clientId;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        context.sendBroadcast(intent(context).putExtra("action", 10002));
    }

    // Test hook (not in the SDK): a pass-through message from the push server.
    public static void deliver(Context context, byte[] payload) {
        context.sendBroadcast(intent(context).putExtra("action", 10001).putExtra("payload", payload));
    }

    // Sent to the app itself, with the action named by the manifest's PUSH_APPID meta-data.
    private static Intent intent(Context context) {
        try {
            String appId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("PUSH_APPID");
            return new Intent("com.igexin.sdk.action." + appId).setPackage(context.getPackageName())
                    .putExtra("clientid", clientId);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
