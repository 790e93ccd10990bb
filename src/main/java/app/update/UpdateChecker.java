/*
 * Checks a server for a newer build of this app and can download and install it. checkUpdate
 * fetches a version XML on a new thread, and versionHandler passes the text to parseUpdateInfo.
 * parseUpdateInfo reads the keys version, name and url into updateInfo and sends the comparison to
 * compareHandler. A newer version leads to a prompt, or to a background download when silent is
 * set; downloadHandler turns DownloadTask's messages into progress updates and, on completion, a
 * signer check and install. The Handlers are created with the object, so it must be built on a
 * thread with a Looper, and every callback runs on that thread.
 */
package app.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.melrora.myandroidutil.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import app.util.AlertUtil;
import app.util.FileUtil;
import app.util.Logger;
import app.util.XmlParser;

public class UpdateChecker {
    /**
     * what codes only need to be distinct within one Handler: UPDATE_MAX_PROGRESS and NEW_VERSION
     * both use 1, but they go to downloadHandler and compareHandler.
     */
    static final int DOWNLOAD_OK = 3; // 下载完成
    private static final int NEW_VERSION = 1; // 可以更新
    static final int UPDATE_PROGRESS = 2; // 下载进行中
    static final int UPDATE_MAX_PROGRESS = 1; // 设置进度最大值
    /**
     * Shares 0 with the what of DownloadTask's error message. downloadHandler checks for the
     * url_request_exception string first, so the two never mix.
     */
    private static final int CREATE_SD_DIR_FAIL = 0; // 创建SD卡目录失败
    private static final int DOWNLOAD_FAIL = 4; // 下载apk失败

    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Filled by parseUpdateInfo. startDownload and showUpdateDialog read url and name from it and
     * run only after a NEW_VERSION result.
     */
    private HashMap<String, String> updateInfo; // 最新版本信息
    private String url;
    /**
     * showErrors controls the check failures and the already-latest notice.
     */
    private boolean showErrors;
    private boolean silent;
    
    public UpdateChecker(Context ctx, String url, boolean showErrors, boolean silent) {
        this.context = ctx;
        this.url = url;
        this.showErrors = showErrors;
        this.silent = silent;
    }

    /**
     * 开始检查
     */
    public void checkUpdate() {
        // The result comes back through versionHandler on the thread that created this object.
        new Thread(new HttpGetTask(url, "", versionHandler)).start();
    }

    // 解析最新版本信息并与当前版本比较
    private void parseUpdateInfo(String xml) {
        InputStream is;
        PackageInfo info;
        
        try {
            is = new ByteArrayInputStream(xml.getBytes());
            // 用XmlParser解析版本信息
            updateInfo = XmlParser.parseToMap(is);
            // 当前应用的包信息
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ex) {
            // -1 covers an XML parse failure and missing package info, as well as a missing or
            // non-numeric version below.
            compareHandler.sendEmptyMessage(-1);
            Logger.logError(this, ex.toString());
            return;
        }
        
        // 当前应用的版本号
        int currentVersionCode = info.versionCode;
        // A null map sends nothing, so no notice or prompt follows.
        if (updateInfo != null) {
            // 获取最新的版本号
            int newVersionCode;
            try {
                newVersionCode = Integer.valueOf(updateInfo.get("version")).intValue();
            } catch (NumberFormatException ex) {
                compareHandler.sendEmptyMessage(-1);
                return;
            }
            // Example: server version 12 against installed versionCode 11 sends NEW_VERSION. A
            // server version of 11 or lower sends what 0 with the installed versionName for the
            // up-to-date notice.
            if (newVersionCode > currentVersionCode) {
                // 当服务端上的最新版本大于当前版本
                compareHandler.sendEmptyMessage(NEW_VERSION);
            } else {
                // 否则直接通知已经是最新版本
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = info.versionName;
                compareHandler.sendMessage(msg);
            }
        }
    }
    
    // 提示用户更新
    private void showUpdateDialog() {
        try {
            new AlertDialog.Builder(context).setTitle(R.string.dialog_default_title)
                .setMessage(String.format(context.getString(R.string.quest_update), updateInfo.get("name")))
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 开始下载
                        startDownload(false);
                    }
                }).setNegativeButton(R.string.no_thanks, null).show();
        } catch (Exception ex) {
        }
    }
    
    /**
     * 开始下载安装包
     * 
     * @param background true后台下载，false前台下载
     */
    private void startDownload(boolean background) {
        // A null directory is reported as CREATE_SD_DIR_FAIL. Otherwise the APK is saved as the
        // package name plus .apk, and it overwrites any earlier download there.
        String parentDirPath = FileUtil.getAppDirectory(context, "/download/");
        if (parentDirPath != null) {
            String savePath = parentDirPath + context.getPackageName() + ".apk";
            // 开启下载任务
            DownloadTask downloadTask = new DownloadTask(updateInfo.get("url"), "", savePath,
                    downloadHandler);
            new Thread(downloadTask).start();
            // A background download shows no dialog. downloadHandler then skips progress updates
            // but still installs on DOWNLOAD_OK.
            if (!background) {
                // 开启进度条对话框
                showProgressDialog(downloadTask);
            }
        } else {
            downloadHandler.sendEmptyMessage(CREATE_SD_DIR_FAIL);
        }
    }

    private void showProgressDialog(final DownloadTask downloadTask) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setMessage(context.getString(R.string.updating));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress is set in percent, so the maximum is 100 whatever the file size; the megabyte
        // counts appear only in the number format text.
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.background_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Only hides the dialog. The download goes on, later progress messages are
                        // skipped because isShowing is false, and the install still runs on
                        // completion.
                        progressDialog.dismiss(); // 后台下载
                    }
                });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // DownloadTask stops after its current chunk, and no DOWNLOAD_OK follows,
                        // so nothing is installed.
                        downloadTask.cancelled = true;
                    }
                });
        progressDialog.show();
    }
    
    /**
     * 安装应用
     * 
     * @param path
     */
    private void installApk(String path) {
        File file = new File(path);
        // A missing file, or one that fails hasSameSigner and is deleted, is reported as
        // DOWNLOAD_FAIL instead of opening the installer.
        if (!file.exists()) {
            // 下载失败
            downloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            return;
        }
        // 安装包必须与当前应用的包名和签名一致
        if (!hasSameSigner(path)) {
            file.delete();
            downloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            return;
        }
        // 安装应用
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file:///" + path),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    /**
     * Returns true only when the archive's package name matches this app and its set of signatures
     * equals the installed app's set, in any order. An unreadable archive, an empty signature list
     * or any exception gives false.
     */
    private boolean hasSameSigner(String path) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0)
                return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception ex) {
            Logger.logError(this, ex.toString());
            return false;
        }
    }
    
    // 版本更新检查
    private Handler versionHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Failure is recognised by the error string in obj; anything else is treated as the
            // XML text.
            if ("url_request_exception".equals(msg.obj)) {
                if (showErrors)
                    AlertUtil.showMessage(context, R.string.report_getLatestVersionInfo_fail);
            } else {
                // 解析返回的XML
                parseUpdateInfo(msg.obj.toString());
            }
        };
    };
    // 版本更新比较
    private Handler compareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: // Xml解析异常
                    if (showErrors)
                        AlertUtil.showMessage(context, R.string.report_compareLatestVersionInfo_fail);
                    break;
                case NEW_VERSION:
                    if (silent) {
                        // 静悄悄地下载
                        startDownload(true);
                    } else {
                        // 提醒升级应用
                        showUpdateDialog();
                    }
                    break;
                case 0:
                    if (showErrors) {
                        AlertUtil.showDefaultMessage(context, String.format(context.getString(R.string.report_latestVersion_already), msg.obj.toString()));
                    }
                    break;
            }
        }
    };
    private Handler downloadHandler = new Handler() {
        private int totalSize = 0;
        private double totalSizeMb;
        public void handleMessage(Message msg) {
            // Download errors are shown unless the check is silent with showErrors off, so that
            // combination fails without a message.
            if ("url_request_exception".equals(msg.obj)) {
                if (showErrors || !silent)
                    AlertUtil.showMessage(context, R.string.report_downloadLatestApk_fail);
                // 如果正在显示进度对话框，则取消它
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } else {
                switch (msg.what) {
                    case CREATE_SD_DIR_FAIL: // 创建SD卡上的目录失败
                        AlertUtil.showMessage(context, R.string.report_createSdcardPath_fail);
                        break;
                    case UPDATE_MAX_PROGRESS:
                        // 更新进度条最大值，准备下载
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // Example: a length of 2097152 bytes gives a totalSizeMb of 2.0 and
                            // the label 0M/2.0M.
                            totalSize = Integer.parseInt(msg.obj.toString());
                            totalSizeMb = (double) totalSize / 1024 / 1024;
                            progressDialog.setProgressNumberFormat(String.format("0M/%1.1fM", totalSizeMb));
                        }
                        break;
                    case UPDATE_PROGRESS:
                        // 更新进度条进度
                        if (progressDialog != null && progressDialog.isShowing()) {
                            int progressSize = Integer.parseInt(msg.obj.toString());
                            // Example: 524288 of 2097152 bytes gives 25 percent and the label
                            // 0.5M/2.0M.
                            progressDialog.setProgress((int) ((float) progressSize / totalSize  * 100));
                            progressDialog.setProgressNumberFormat(String.format("%1.1fM/%2.1fM", (double) progressSize / 1024 / 1024, totalSizeMb));
                        }
                        break;
                    case DOWNLOAD_FAIL: // 下载失败
                        AlertUtil.showMessage(context, R.string.report_installLatestApk_fail);
                        break;
                    case DOWNLOAD_OK: // 下载完成
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        // obj is the save path that DownloadTask sent.
                        installApk(msg.obj.toString());
                        break;
                }
            }
        };
    };
}
