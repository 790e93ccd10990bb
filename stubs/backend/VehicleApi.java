// Part of the backend replacement (stand-in for the app's server): vehicles, their locations and favourites.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import backend.BackendServer.Req;
import backend.State.User;
import backend.State.Vehicle;

import static backend.BackendServer.answer;
import static backend.BackendServer.coord;
import static backend.BackendServer.fail;
import static backend.BackendServer.meters;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.route;
import static backend.BackendServer.userfail;

class VehicleApi {

    static void register() {
        route("/getCarsInfo.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Vehicle v = State.vehicleOf(u);
            return v == null ? answer("nocar", "您还没有登记车辆") : ok(json(v, q));
        });
        route("/addCar.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            if (State.vehicleOf(u) != null) return fail("您已登记过车辆");
            if (q.text("cartype").isEmpty() || q.text("carnum").isEmpty() || Double.isNaN(q.num("length"))
                    || Double.isNaN(q.num("weight"))) return fail("请填写完整的车辆信息");
            Vehicle v = State.addVehicle(u, q.text("cartype"), q.text("carnum"), q.get("weight"), q.get("length"));
            v.resident = q.text("resident");
            v.address = q.text("address");
            return ok(json(v, q));
        });
        route("/editCar.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Vehicle v = State.vehicle(q.get("id"));
            if (v == null || v.owner != u) return fail("车辆不存在");
            if (q.p.containsKey("cartype")) v.type = q.text("cartype");
            if (q.p.containsKey("carnum")) v.carNum = q.text("carnum");
            if (q.p.containsKey("weight")) v.weight = q.get("weight");
            if (q.p.containsKey("length")) v.length = q.get("length");
            if (q.p.containsKey("resident")) v.resident = q.text("resident");
            if (q.p.containsKey("memo")) v.memo = q.text("memo");
            if (q.p.containsKey("car_status")) v.carStatus = q.get("car_status");
            if (q.p.containsKey("username")) v.uname = q.text("username");
            if (q.p.containsKey("range")) v.range = q.text("range");
            return ok("修改成功");
        });
        route("/editCarPic.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Vehicle v = State.vehicle(q.get("id"));
            if (v == null || v.owner != u) return fail("车辆不存在");
            if (!q.files.containsKey("file")) return fail("请选择车辆照片");
            v.img = State.upload(q.files.get("file"));
            return ok(obj("img", v.img));
        });
        route("/cancelCar.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Vehicle v = State.vehicle(q.get("id"));
            if (v == null || v.owner != u) return fail("车辆不存在");
            State.vehicles.remove(v);
            for (User other : State.users) other.collected.remove(v);
            State.records.add("cancelCar " + v.id + " " + q.text("reson"));
            return ok("车辆已注销");
        });
        route("/updateCarLocation.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Vehicle v = State.vehicle(q.get("id"));
            if (v == null || v.owner != u) return fail("车辆不存在");
            if (Double.isNaN(q.num("lat")) || Double.isNaN(q.num("lng"))) return fail("坐标无效");
            v.lat = q.num("lat");
            v.lng = q.num("lng");
            v.address = q.text("address");
            return ok("位置已更新");
        });
        route("/getCarsList.html", q -> {
            double[] len = SourceApi.range(q.get("length"));
            String type = q.get("type");
            List<Vehicle> found = new ArrayList<>();
            for (Vehicle v : State.vehicles) {
                double l = parse(v.length);
                if (!Double.isNaN(v.lat) && (type.isEmpty() || type.equals("不限") || type.equals(v.type))
                        && (len == null || l >= len[0] && l <= len[1])) found.add(v);
            }
            if (q.located()) {
                found.sort(Comparator.comparingDouble(v -> meters(q.num("lat"), q.num("lng"), v.lat, v.lng)));
            }
            return page(list(found, q), q.page());
        });
        route("/getCarsDetail.html", q -> {
            Vehicle v = State.vehicle(q.get("id"));
            return v == null ? fail("车辆不存在") : ok(json(v, q));
        });
        route("/iscollection.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            return u.collected.contains(State.vehicle(q.get("id"))) ? answer("already", "已收藏") : answer("none", "未收藏");
        });
        route("/collection.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            Vehicle v = State.vehicle(q.get("id"));
            if (v == null) return fail("车辆不存在");
            if (u.collected.contains(v)) return answer("already", "您已收藏过该车辆");
            u.collected.add(0, v);
            return ok("收藏成功");
        });
        route("/cancelCollect.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            return u.collected.remove(State.vehicle(q.get("id"))) ? ok("已取消收藏") : answer("none", "您没有收藏该车辆");
        });
        route("/collectionList.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            return page(list(u.collected, q), q.page());
        });
        route("/userReport.html", q -> {
            if (q.user() == null) return userfail();
            if (State.vehicle(q.get("id")) == null) return fail("车辆不存在");
            State.records.add("report " + q.get("id") + " " + q.text("content"));
            return ok("感谢您的反馈，我们会尽快核实");
        });
        route("/callRecord.html", q -> {
            State.records.add("call " + q.get("type") + " " + q.get("id"));
            return ok("记录成功");
        });
    }

    static JSONObject json(Vehicle v, Req q) {
        return obj("id", v.id, "type", v.type, "car_num", v.carNum, "status", v.status, "weight", v.weight,
                "length", v.length, "memo", v.memo, "car_status", v.carStatus, "uname", v.uname, "img", v.img,
                "resident", v.resident, "range", v.range, "lat", coord(v.lat), "lng", coord(v.lng),
                "address", v.address, "mobile", v.owner.mobile, "distance", q.distance(v.lat, v.lng));
    }

    private static List<JSONObject> list(List<Vehicle> vehicles, Req q) {
        List<JSONObject> out = new ArrayList<>();
        for (Vehicle v : vehicles) out.add(json(v, q));
        return out;
    }

    static double parse(String number) {
        try {
            return Double.parseDouble(number);
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
