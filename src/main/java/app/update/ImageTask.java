/*
 * Fetches an image with HTTP GET and decodes it to a Bitmap on the thread that runs it. It sends
 * the result to the Handler under the caller's what code, so one Handler can tell several image
 * requests apart. On a non-200 status or an exception, obj is url_request_exception instead.
 */
package app.update;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.Logger;

public class ImageTask implements Runnable {
    private String url;
    private String query;
    private Handler handler;
    private int what;
    
    public ImageTask(String url, String query, int what, Handler handler) {
        this.url = url;
        this.query = query;
        this.handler = handler;
        this.what = what;
    }

    public void run() {
        Message msg = Message.obtain();
        HttpURLConnection conn = null;
        try {
            Logger.logDebug(this, "请求url=" + url + query);
            URL remote = new URL(url + query);
            conn = (HttpURLConnection) remote.openConnection();
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            int statusCode = conn.getResponseCode();
            if (statusCode == 200) {
                InputStream is = conn.getInputStream();
                // decodeStream returns null when it cannot decode the bytes as an image, and that
                // null is sent like a normal result.
                msg.obj = BitmapFactory.decodeStream(is);
                Logger.logDebug(this, "内容=" + msg.obj);
                is.close();
                conn.disconnect();
            } else {
                msg.obj = "url_request_exception";
                Logger.logError(this, "响应状态码不是200，而是" + statusCode);
                conn.disconnect();
            }
        } catch (Exception ex) {
            msg.obj = "url_request_exception";
            Logger.logException(this, ex);
            if (conn != null)
                conn.disconnect();
        }
        // Set after the try, so failure messages carry the same code as successes.
        msg.what = what;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
}
