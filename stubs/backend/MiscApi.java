// Part of the backend replacement (stand-in for the app's server): constants, ads, update check, crash reports, pages, images.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer.Raw;
import backend.State.User;

import static backend.BackendServer.fail;
import static backend.BackendServer.html;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.png;
import static backend.BackendServer.route;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MiscApi {

    /** A test's call: the crash reports received, oldest first. */
    public static List<String> errorLogs() {
        synchronized (State.class) {
            return new ArrayList<>(State.errorLogs);
        }
    }

    static void register() {
        route("/getConstant.html", q -> {
            String value = State.constants.get(q.get("key"));
            return value == null ? fail("参数错误") : ok(value);
        });
        route("/startPic.html", q -> {
            JSONObject ad = State.ads.get("start");
            return ad == null ? fail("暂无广告") : ok(obj("img", ad.get("img"), "url", ad.get("url")));
        });
        route("/getAds.html", q -> {
            JSONObject ad = State.ads.get("banner");
            return ad == null ? fail("暂无广告") : ok(obj("id", ad.get("id"), "img", ad.get("img"), "url", ad.get("url")));
        });
        route("/countAds.html", q -> {
            for (JSONObject ad : State.ads.values()) {
                if (ad.getString("id").equals(q.get("id"))) {
                    ad.put("count", ad.getIntValue("count") + 1);
                    return ok("ok");
                }
            }
            return fail("广告不存在");
        });
        route("/data/upgrade/version.txt", q -> new Raw("text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<update><version>" + State.versionCode + "</version><name>" + State.versionName + "</name>"
                + "<url>http://api.example/data/upgrade/app.apk</url></update>").getBytes(UTF_8)));
        route("/data/upgrade/app.apk", q -> new Raw("application/vnd.android.package-archive",
                ("update package " + State.versionName).getBytes(UTF_8)));
        route("/uploadErrorLog.html", q -> {
            if (!q.files.containsKey("file")) return fail("没有报告");
            State.errorLogs.add(new String(q.files.get("file"), UTF_8));
            return ok("ok");
        });
        route("/", q -> {
            User u = q.user();
            return html("货运分享", "<p>" + (u == null ? "请先登录" : u.username + "，欢迎来到分享圈") + "</p><p>位置："
                    + q.get("lat") + "," + q.get("lng") + "</p>");
        });
        route("/o/simple.jsp", q -> html("应用下载", "<p>" + q.get("pkgname") + "</p>"));
        route("/images/", q -> {
            int hash = q.path.hashCode();
            return new Raw("image/png", q.path.contains("mark") ? png(40, 20, 0x2080ff) : png(160, 100, hash & 0x7f7f7f | 0x404040));
        });
        route("/upload/", q -> {
            byte[] bytes = State.uploads.get(q.path);
            return bytes == null ? null : new Raw("image/jpeg", bytes);
        });
    }
}
