// Stand-in for ShareSDK's OnekeyShare: keeps what is shared; show records it instead of opening a dialog.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OnekeyShare {
    private static Map<String, String> lastShare;
    private final Map<String, String> values = new HashMap<String, String>();

    // No platform is authorised here, so there is no single sign-on to turn off.
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        values.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        values.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        values.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        values.put("imageUrl", imageUrl);
    }

    public void setImagePath(String imagePath) {
        values.put("imagePath", imagePath);
    }

    public void setUrl(String url) {
        values.put("url", url);
    }

    public void setComment(String comment) {
        values.put("comment", comment);
    }

    public void setSite(String site) {
        values.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        values.put("siteUrl", siteUrl);
    }

    public void show(Context context) {
        lastShare = new HashMap<String, String>(values);
    }

    // Test hook (not in the SDK): the last share shown, keyed by setter name ("title", "text", ...), or null.
    public static Map<String, String> getLastShare() {
        return lastShare;
    }
}
