/*
 * Reads this app's runtime state from the ActivityManager. It scans the running services and
 * matches one by class name, or scans the running app processes and matches one by this process's
 * pid.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class ProcessUtil {

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // className must be fully qualified, because it is compared with the ComponentName's
            // class name.
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The name of this process, or null when it is not listed. */
    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
