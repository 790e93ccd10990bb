// Part of the backend replacement (stand-in for the app's server): repair stations and the place search.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import backend.BackendServer.Req;
import backend.State.Station;

import static backend.BackendServer.fail;
import static backend.BackendServer.html;
import static backend.BackendServer.img;
import static backend.BackendServer.meters;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.route;

class StationApi {

    static void register() {
        route("/getStation.html", q -> {
            List<Station> sorted = new ArrayList<>(State.stations);
            if (q.located()) {
                sorted.sort(Comparator.comparingDouble(s -> meters(q.num("lat"), q.num("lng"), s.lat, s.lng)));
            }
            List<JSONObject> out = new ArrayList<>();
            for (Station s : sorted) out.add(json(s, q));
            return page(out, q.page());
        });
        route("/getStationDetail.html", q -> {
            Station s = State.station(q.get("id"));
            if (s == null) return fail("维修站不存在");
            JSONObject o = json(s, q);
            JSONArray pics = new JSONArray();
            pics.add(img("station" + s.id + ".png"));
            pics.add(img("station" + s.id + "b.png"));
            o.put("pic", pics);
            o.put("telphone", s.tel);
            o.put("zizhi", s.zizhi);
            o.put("range", s.range);
            o.put("servertime", s.serverTime);
            return ok(o);
        });
        route("/gpsRecord.html", q -> {
            State.records.add("gps " + q.get("type") + " " + q.get("id"));
            return ok("记录成功");
        });
        route("/mapAddressSearch.html", q -> {
            String keyword = q.get("keyword");
            if (keyword.isEmpty()) return fail("请输入关键字");
            JSONArray found = new JSONArray();
            for (JSONObject p : State.places) if (p.getString("name").contains(keyword)) found.add(p);
            for (Station s : State.stations) {
                if (s.title.contains(keyword)) found.add(obj("name", s.title, "lat", s.lat, "lng", s.lng));
            }
            return ok(found);
        });
        route("/index.php/repair/enter.html", q -> html("维修站入驻",
                "<p>欢迎维修站加入平台。请拨打客服电话 " + State.constants.get("telphone") + " 办理入驻。</p>"));
    }

    private static JSONObject json(Station s, Req q) {
        return obj("id", s.id, "title", s.title, "shorttitle", s.shortTitle, "address", s.address,
                "distance", q.distance(s.lat, s.lng), "img", img("station" + s.id + ".png"), "lat", s.lat, "lng", s.lng,
                "mark", img("mark" + s.id + ".png"), "default", s.isDefault ? 1 : 0, "color", s.color);
    }
}
