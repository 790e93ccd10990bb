/*
 * Downloads a file with HTTP GET to savePath on the thread that runs it and reports to a Handler.
 * It first sends the content length as UPDATE_MAX_PROGRESS, then the running byte count after each
 * read as UPDATE_PROGRESS, and the save path as DOWNLOAD_OK at end of stream. Another thread can
 * stop the loop through cancelled. A non-200 status or any exception sends a message whose obj is
 * url_request_exception.
 */
package app.update;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.Logger;

public class DownloadTask implements Runnable {
    private String url;
    private String query;
    private Handler handler;
    /**
     * Written from another thread, such as the progress dialog's cancel button, and read after
     * each chunk is written; volatile makes that write visible to the loop. After a cancel, the
     * loop ends without DOWNLOAD_OK, and the file holds only what was written so far.
     */
    public volatile boolean cancelled = false;
    private String savePath;
    
    public DownloadTask(String url, String query, String savePath, Handler handler) {
        this.url = url;
        this.query = query;
        this.handler = handler;
        this.savePath = savePath;
    }
    
    public void run() {
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        try {
            Logger.logDebug(this, "请求url=" + url + query);
            URL remote = new URL(url + query);
            conn = (HttpURLConnection) remote.openConnection();
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            int statusCode = conn.getResponseCode();
            if (statusCode == 200) {
                // getContentLength gives -1 when the server sends no length, and that value is
                // passed on unchanged.
                int total = conn.getContentLength();
                // 设置最大值
                Message msgMaxProgress = Message.obtain();
                msgMaxProgress.obj = total;
                msgMaxProgress.what = UpdateChecker.UPDATE_MAX_PROGRESS;
                handler.sendMessage(msgMaxProgress);

                InputStream is = conn.getInputStream();
                File file = new File(savePath);
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int count = 0;

                while (true) {
                    int read = is.read(buffer);
                    if (read > 0)
                        count += read;

                    // 更新进度
                    Message msgUpdateProgress = Message.obtain();
                    msgUpdateProgress.obj = count;
                    msgUpdateProgress.what = UpdateChecker.UPDATE_PROGRESS;
                    handler.sendMessage(msgUpdateProgress);

                    if (read > 0) {
                        fos.write(buffer, 0, read);
                    } else {
                        // 下载完成
                        Message msgDownLoadOk = Message.obtain();
                        msgDownLoadOk.obj = savePath;
                        msgDownLoadOk.what = UpdateChecker.DOWNLOAD_OK;
                        handler.sendMessage(msgDownLoadOk);
                        break;
                    }
                    if (cancelled) {
                        break;
                    }
                }

                fos.close();
                is.close();
                conn.disconnect();
            } else {
                // what stays 0 here. The receiver tells this case apart by the obj string, not by
                // what.
                Message msgError = Message.obtain();
                msgError.obj = "url_request_exception";
                handler.sendMessage(msgError);
                Logger.logError(this, "响应状态码不是200，而是" + statusCode);
            }
        } catch (Exception ex) {
            Message msgError = Message.obtain();
            msgError.obj = "url_request_exception";
            handler.sendMessage(msgError);
            Logger.logException(this, ex);
            if (conn != null)
                conn.disconnect();
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
    }
}
