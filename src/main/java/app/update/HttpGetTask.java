/*
 * Fetches baseUrl+path with HTTP GET on the thread that runs it. It sends the body, decoded as
 * UTF-8, to the Handler, or the string url_request_exception on a non-200 status or any exception.
 * what is never set, so a receiver can tell failure only by that string.
 */
package app.update;

import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import app.util.Logger;

public class HttpGetTask implements Runnable {
    private String baseUrl;
    private String path;
    private Handler handler;
    
    public HttpGetTask(String url, String path, Handler handler) {
        this.baseUrl = url;
        this.path = path;
        this.handler = handler;
    }
    
    public void run() {
        Message msg = Message.obtain();
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            Logger.logDebug(this, "请求url=" + baseUrl + path);
            HttpGet httpget = new HttpGet(baseUrl + path);
            HttpResponse resp = client.execute(httpget);
            if (resp.getStatusLine().getStatusCode() == 200) {
                String responseText = EntityUtils.toString(resp.getEntity(), "utf-8");
                msg.obj = responseText;
                Logger.logDebug(this, "响应内容长度=" + responseText.length() + "，内容=" + responseText);
            } else {
                msg.obj = "url_request_exception";
                Logger.logError(this, "响应状态码不是200，而是" + resp.getStatusLine().getStatusCode());
            }
        } catch (Exception ex) {
            msg.obj = "url_request_exception";
            Logger.logException(this, ex);
        } finally {
            // Runs on success and on failure alike, so the client's connections are released
            // before the message is sent.
            client.getConnectionManager().shutdown();
        }
        
        // With a null handler, the request runs and its result is only logged.
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
}
