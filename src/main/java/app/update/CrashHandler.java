/*
 * Turns uncaught exceptions into uploaded text reports. init stores the Context and upload address
 * and puts this object in place as the process default handler. On a crash, buildCrashReport
 * collects the time, package version, Build fields and stack traces, and also sets the fileName
 * field. uncaughtException then reads fileName to start a MultipartTask that sends the report as
 * one string part.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.Logger;

/**
 * Process-wide crash reporter: builds a text report, uploads it on a new thread, then, once the
 * upload has ended, hands the crash on to the handler that was installed before it.
 */
public class CrashHandler implements UncaughtExceptionHandler {
    /**
     * Handler found when init ran. When it is null, the upload thread is not waited for and the
     * crash is not passed on.
     */
    private UncaughtExceptionHandler defaultHandler;
    private Context context;
    private String uploadUrl = "";
    /**
     * Written by buildCrashReport and read right after it in uncaughtException, so the report has
     * to be built before the upload task is created. If the package lookup fails, it keeps its
     * earlier value, which is null on the first crash.
     */
    private String fileName;
    
    private static CrashHandler instance;
    private CrashHandler() {
    }
    
    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }
    
    /**
     * Must run before a crash happens, because the report reads context and the upload reads
     * uploadUrl.
     */
    public void init(Context ctx, String url) {
        context = ctx; // 设置Context
        uploadUrl = url; // 设置上传的地址
        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    
    public void uncaughtException(Thread thread, Throwable ex) {

        // A null Throwable returns at once: there is no report, no upload and no hand-off.
        if (ex == null)
            return;
        String content = buildCrashReport(context, ex);

        // 上传到服务器
        Thread upload = new Thread(new MultipartTask(uploadUrl, "", null, content, fileName, null));
        upload.start();
        // 如果系统提供了默认的异常处理器，则交给系统去处理. That handler may end the process, so it
        // waits for the upload to end.
        if (defaultHandler != null && thread != null) {
            try {
                upload.join();
            } catch (InterruptedException e) {
            }
            defaultHandler.uncaughtException(thread, ex);
        }
    }
    
    /**
     * 创建错误报告
     */
    private String buildCrashReport(Context ctx, Throwable ex) {
        StringBuffer sb = new StringBuffer();

        // 错误发生的时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String crashTime = sdf.format(new Date());
        sb.append("crashTime" + "=" + crashTime + "\n");
        sb.append("\n\n");

        // 程序相关信息
        try {
            String pkgName = ctx.getPackageName();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                sb.append("packageName" + "=" + pkgName + "\n");
                sb.append("versionName" + "=" + pi.versionName + "\n");
                sb.append("versionCode" + "=" + pi.versionCode + "\n");
                sb.append("\n\n");

                // 错误文件的文件名由包名、版本名和发生时间组成
                fileName = pkgName + "_" + pi.versionName + "_" + crashTime + ".txt";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(this, e.getMessage());
        }

        // 类型Build中定义的字段
        Field[] fs = Build.class.getDeclaredFields();
        // get(null) reads static fields. A field that cannot be read, or whose value is null,
        // throws; it is logged and skipped so the rest of the report still gets built.
        for (Field f : fs) {
            try {
                f.setAccessible(true);
                sb.append(f.getName() + "=" + f.get(null).toString() + "\n");
            } catch (Exception e) {
                Logger.logError(this, e.toString());
            }
        }
        sb.append("\n\n");

        // 错误信息
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // ex's own trace is printed first, then each cause down the chain is printed as its own
        // trace.
        ex.printStackTrace(pw);
        // 循环输出cause
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        sb.append(sw.toString());

        Logger.logError(this, sb.toString());
        return sb.toString();
    }
}
