/*
 * Posts params as a URL-encoded form to baseUrl+path on the thread that runs it. It hands the
 * response text to the Handler, or url_request_exception on a non-200 status or any exception. As
 * in HttpGetTask, what stays 0 and the client is shut down in finally before the message goes out.
 */
package app.update;

import android.os.Handler;
import android.os.Message;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import app.util.Logger;

public class HttpPostTask implements Runnable {
    private String baseUrl;
    private String path;
    private List<? extends NameValuePair> params;
    private Handler handler;

    public HttpPostTask(String url, String path, List<? extends NameValuePair> params, Handler handler) {
        this.baseUrl = url;
        this.path = path;
        this.params = params;
        this.handler = handler;
    }

    public void run() {
        Message msg = Message.obtain();
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(baseUrl + path);
            Logger.logDebug(this, "请求url=" + baseUrl + path);
            Logger.logDebug(this, "post参数=" + params);
            // With null params, the POST is sent with no body.
            if (params != null) {
                // Names and values are encoded as UTF-8 form data, so for example a value a b goes
                // out as a+b.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                httpPost.setEntity(entity);
            }
            HttpResponse resp = client.execute(httpPost);
            if (resp.getStatusLine().getStatusCode() == 200) {
                // Unlike HttpGetTask, no charset is passed here, so EntityUtils decides the
                // decoding from the response it gets.
                String responseText = EntityUtils.toString(resp.getEntity());
                msg.obj = responseText;
                Logger.logDebug(this, "返回结果长度=" + responseText.length() + "，内容=" + responseText);
            } else {
                msg.obj = "url_request_exception";
                Logger.logError(this, "响应状态码不是200，而是" + resp.getStatusLine().getStatusCode());
            }
        } catch (Exception ex) {
            msg.obj = "url_request_exception";
            Logger.logException(this, ex);
        } finally {
            client.getConnectionManager().shutdown();
        }

        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
}
