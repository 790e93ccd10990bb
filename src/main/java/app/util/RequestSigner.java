/*
 * Builds the request signature. The parameters are joined into a query string in the order given,
 * hashed with MD5 and written as hex. The Map overload copies the entries into a list first, so
 * its order is the map's iteration order.
 */
package app.util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The "sign" request parameter: the MD5 of the other parameters as "k1=v1&k2=v2", in their order. */
public class RequestSigner {

    public static String sign(List<? extends NameValuePair> params) {
        return md5Hex(buildQueryString(params));
    }

    public static String sign(Map<String, String> params) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return sign(list);
    }

    /**
     * Names and values are joined without URL encoding. A null value is written as "null", and an
     * empty list gives an empty string, which still hashes.
     */
    public static String buildQueryString(List<? extends NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair.getName()).append('=').append(pair.getValue());
        }
        return sb.toString();
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of text. */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes each byte non-negative and %02x pads it to exactly two
                // hex digits, so the 16-byte digest becomes 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
