// Part of the backend replacement (stand-in for the app's server): cargo sources and the orders drivers take.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer.Req;
import backend.State.Source;
import backend.State.User;
import backend.State.Vehicle;

import static backend.BackendServer.answer;
import static backend.BackendServer.coord;
import static backend.BackendServer.fail;
import static backend.BackendServer.ok;
import static backend.BackendServer.obj;
import static backend.BackendServer.page;
import static backend.BackendServer.route;
import static backend.BackendServer.userfail;

class SourceApi {

    static void register() {
        route("/addGoods.html", q -> {
            User u = q.user();
            if (u == null && !q.get("token").isEmpty()) return userfail();
            if (u == null) {
                if (!q.get("mobile").matches("1\\d{10}") || q.get("password").isEmpty()) return fail("请填写手机号和验证码");
                u = State.user(q.get("mobile"));
                if (u == null) u = State.addUser(q.get("mobile"), q.get("password"));
            }
            if (q.get("province").isEmpty()) return fail("请选择起点");
            String send = q.get("province") + (q.get("street").isEmpty() ? "" : "-" + q.get("street"));
            Source s = State.addSource(u, send, q.get("end_province"), q.get("memo"));
            s.length = q.get("length");
            s.type = q.get("cartype");
            s.lat = q.num("lat");
            s.lng = q.num("lng");
            if (q.files.containsKey("file")) s.img = State.upload(q.files.get("file"));
            return ok("货源发布成功");
        });
        route("/getGoodsLists.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            List<JSONObject> out = new ArrayList<>();
            for (Source s : State.sources) if (s.owner == u) out.add(json(s, q, u));
            return page(out, q.page());
        });
        route("/getGoodsDetail.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Source s = State.source(q.get("id"));
            if (s == null || s.owner != u) return fail("货源不存在");
            JSONObject o = json(s, q, u);
            Vehicle v = s.driver == null ? null : State.vehicleOf(s.driver);
            if (v != null) o.put("carinfo", VehicleApi.json(v, q));
            return ok(o);
        });
        route("/cancelOrder.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Source s = State.source(q.get("id"));
            if (s == null || s.owner != u) return fail("货源不存在");
            State.sources.remove(s);
            return ok("货源已取消");
        });
        route("/getOrder.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            List<JSONObject> out = new ArrayList<>();
            for (Source s : State.sources) out.add(json(s, q, u));
            return page(out, q.page());
        });
        route("/getRangeOrder.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            double[] len = range(q.get("length"));
            long since = System.currentTimeMillis() / 1000 - 86400L * (q.get("sendTime").isEmpty() ? 7 : (int) q.num("sendTime"));
            List<JSONObject> out = new ArrayList<>();
            for (Source s : State.sources) {
                double[] has = range(s.length.contains(",") ? s.length : s.length + "," + s.length);
                if ("1".equals(s.status) && s.time >= since && matches(s.send, q.get("start")) && matches(s.end, q.get("end"))
                        && (len == null || has == null || has[0] <= len[1] && has[1] >= len[0])) {
                    JSONObject o = json(s, q, u);
                    o.put("add_time", State.date(s.time));
                    out.add(o);
                }
            }
            return page(out, q.page());
        });
        route("/getOrderDetail.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Source s = State.source(q.get("id"));
            return s == null ? fail("货源不存在") : ok(json(s, q, u));
        });
        route("/userOrders.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Source s = State.source(q.get("id"));
            if (s == null) return fail("货源不存在");
            if (!"1".equals(s.status)) return fail("该货源已被抢");
            if (State.vehicleOf(u) == null) return fail("请先登记车辆");
            if (u.money < 1) return fail("金币不足，请先充值");
            State.coin(u, -1, "抢单 " + s.id);
            s.driver = u;
            s.status = "2";
            return ok("抢单成功，请尽快联系货主");
        });
        route("/returnOrder.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Source s = State.source(q.get("id"));
            if (s == null || s.driver != u) return answer("fail", "您没有接这个订单");
            if (!"sure".equals(q.get("type"))) return ok("可以取消该订单");
            s.driver = null;
            s.status = "1";
            State.records.add("returnOrder " + s.id + " " + q.text("memo"));
            return ok("订单已取消");
        });
    }

    static JSONObject json(Source s, Req q, User viewer) {
        return obj("id", s.id, "send_address", s.send, "end_address", s.end, "memo", s.memo, "img", s.img,
                "length", s.length, "type", s.type, "order_status", s.status, "add_time", s.time,
                "self", s.driver != null && s.driver == viewer ? "1" : "0", "mobile", s.owner.mobile,
                "lat", coord(s.lat), "lng", coord(s.lng), "distance", q.distance(s.lat, s.lng));
    }

    /** "min,max" (max -1: no upper bound) as two numbers, or null. */
    static double[] range(String minMax) {
        String[] p = minMax.split(",");
        double min = VehicleApi.parse(p[0]), max = p.length > 1 ? VehicleApi.parse(p[1]) : Double.NaN;
        if (Double.isNaN(min) || Double.isNaN(max)) return null;
        return new double[]{min, max < 0 ? Double.MAX_VALUE : max};
    }

    /** Every part of a "province-city-district" filter, "不限" aside, is found in the address. */
    private static boolean matches(String address, String filter) {
        for (String part : filter.split("-")) if (!part.isEmpty() && !part.equals("不限") && !address.contains(part)) return false;
        return true;
    }
}
