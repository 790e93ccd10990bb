/*
 * Sends a multipart/form-data POST to url+path on the thread that runs it and passes the response
 * text to the Handler, or url_request_exception on any exception. run writes the form fields
 * first, chosen by the type of params, then the file data, chosen by the type of data, then the
 * closing boundary. fileName pairs with data: a String for a String or InputStream, and a list of
 * names for a list of streams. The Handler may be null, which is what CrashHandler passes.
 */
package app.update;

import android.os.Handler;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

import app.util.Logger;

public class MultipartTask implements Runnable {
    private Handler handler;
    /**
     * Each part opens with --***** and a CRLF and ends with a CRLF after its content; the body
     * closes with --*****-- and a CRLF. Example: string abc named r.txt goes out as the boundary
     * line, the Content-Disposition line, a blank line, abc, then the closing line.
     */
    private final String lineEnd = "\r\n";
    private final String twoHyphens = "--";
    private final String boundary = "*****";

    private String url;
    private String path;
    /**
     * A TreeMap of String to String or a List of NameValuePair. Any other type writes no fields.
     */
    private Object params;
    /**
     * A String, an InputStream or an ArrayList of InputStream. Any other type writes no file part,
     * so only the closing boundary is sent.
     */
    private Object data;
    private Object fileName;

    public MultipartTask(String url, String path, Object params, Object data, Object fileName, Handler handler) {
        this.url = url;
        this.path = path;
        this.params = params;
        this.data = data;
        this.fileName = fileName;
        this.handler = handler;
    }

    @Override
    public void run() {
        Message msg = Message.obtain();
        HttpURLConnection conn = null;

        try {
            Logger.logDebug(this, "请求url=" + url + path);
            URL remote = new URL(url + path);
            conn = (HttpURLConnection) remote.openConnection();
            conn.setDoInput(true);// 允许输入
            conn.setDoOutput(true);// 允许输出
            conn.setUseCaches(false);// 不使用Cache
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // getOutputStream connects, so every request property has to be set before this line.
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());

            // 添加post参数
            if (params != null) {
                Logger.logDebug(this, "post参数=" + params.toString());
                if (params instanceof TreeMap<?, ?>) {
                    writeMapParts(os);
                } else if (params instanceof List<?>) {
                    writeNameValueParts(os);
                }
            }

            // 添加上传的数据
            if (data != null) {
                if (data instanceof String) {
                    writeStringPart(os);
                } else if (data instanceof InputStream) {
                    writeStreamPart(os);
                } else if (data instanceof ArrayList<?>) {
                    writeStreamListParts(os);
                }
            }

            os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            os.flush();
            os.close();

            // For a 4xx or 5xx status, getInputStream throws, so the error string is sent instead
            // of the server's reply.
            InputStreamReader is = new InputStreamReader(conn.getInputStream(), "utf-8");
            int ch;
            StringBuffer sb = new StringBuffer();
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
            is.close();
            conn.disconnect();

            Logger.logDebug(this, "响应内容长度=" + sb.length() + "，内容=" + sb.toString());
            msg.obj = sb.toString();
        } catch (Exception ex) {
            msg.obj = "url_request_exception";
            Logger.logException(this, ex);
            if (conn != null)
                conn.disconnect();
        }
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * 上传字符串
     * 
     * @param os
     * @throws IOException
     */
    private void writeStringPart(DataOutputStream os) throws IOException {
        String stringData = (String) data;

        os.writeBytes(twoHyphens + boundary + lineEnd);
        os.writeBytes("Content-Disposition:form-data;name=file;filename=" + (String) fileName
                + lineEnd);
        os.writeBytes(lineEnd);
        os.write(stringData.getBytes("UTF-8"));
        os.writeBytes(lineEnd);
    }

    /**
     * 上传数据流
     * 
     * @param os
     * @throws IOException
     */
    private void writeStreamPart(DataOutputStream os) throws IOException {
        // The caller's stream is read to its end and closed here after copying.
        InputStream is = (InputStream) data;

        os.writeBytes(twoHyphens + boundary + lineEnd);
        os.writeBytes("Content-Disposition:form-data;name=file;filename=" + (String) fileName
                + lineEnd);
        os.writeBytes(lineEnd);
        byte[] buffer = new byte[1024];
        while (true) {
            int len = is.read(buffer);
            if (len == -1)
                break;
            os.write(buffer, 0, len);
        }
        os.writeBytes(lineEnd);
        is.close();
    }

    /**
     * 上传数据流列表
     * 
     * @param os
     * @throws IOException
     */
    private void writeStreamListParts(DataOutputStream os) throws IOException {
        // fileName must be a list with at least as many names as there are streams. A shorter list
        // throws IndexOutOfBoundsException, which run turns into the error message. Parts are
        // named file0, file1 and so on by index.
        ArrayList<InputStream> dataList = (ArrayList<InputStream>) data;
        ArrayList<String> fileNameList = (ArrayList<String>) fileName;
        for (int i = 0; i < dataList.size(); i++) {
            os.writeBytes(twoHyphens + boundary + lineEnd);
            os.writeBytes("Content-Disposition:form-data;name=file" + i + ";filename="
                    + fileNameList.get(i) + lineEnd);
            os.writeBytes(lineEnd);
            byte[] buffer = new byte[1024];

            InputStream is = dataList.get(i);
            while (true) {
                int len = is.read(buffer);
                if (len == -1)
                    break;
                os.write(buffer, 0, len);
            }

            os.writeBytes(lineEnd);
            is.close();
        }
    }

    /**
     * 上传参数
     * 
     * @param os
     * @throws IOException
     */
    private void writeNameValueParts(DataOutputStream os) throws IOException {
        // A null value makes getBytes throw, which ends the upload with the error message.
        for (NameValuePair param : (List<NameValuePair>) params) {
            os.writeBytes(twoHyphens + boundary + lineEnd);
            os.writeBytes("Content-Disposition: form-data;name=\"" + param.getName() + "\"" + lineEnd);
            os.writeBytes(lineEnd);
            os.write(param.getValue().getBytes("UTF-8"));
            os.writeBytes(lineEnd);
        }
    }

    /**
     * 上传参数
     * 
     * @param os
     * @throws IOException
     */
    private void writeMapParts(DataOutputStream os) throws IOException {
        // A TreeMap iterates in key order, so the fields go out sorted by name.
        for (Map.Entry<String, String> item : ((Map<String, String>) params).entrySet()) {
            os.writeBytes(twoHyphens + boundary + lineEnd);
            os.writeBytes("Content-Disposition: form-data;name=\"" + item.getKey() + "\"" + lineEnd);
            os.writeBytes(lineEnd);
            os.write(item.getValue().getBytes("UTF-8"));
            os.writeBytes(lineEnd);
        }
    }
}
