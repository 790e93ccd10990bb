// Part of the backend replacement (stand-in for the app's server): gold coins, their records and pay orders (never paid here).
package backend;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.State.User;

import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.route;
import static backend.BackendServer.userfail;

class CoinApi {

    static void register() {
        route("/getPayId.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            int money = (int) q.num("money");
            if (money < 1) return fail("请输入正确的金币数量");
            double fee = money * Double.parseDouble(State.constants.get("ratio"));
            String orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + u.id + u.payOrders.size();
            u.payOrders.add(0, obj("add_time", System.currentTimeMillis() / 1000, "order_no", orderNo, "pay_status", "未支付",
                    "total_fee", fee, "money", money, "type", q.get("type")));
            return ok(obj("order_no", orderNo, "total_fee", fee, "appid", "wx0000000000000000", "partnerid", "1900000000",
                    "prepayid", "wx" + orderNo, "noncestr", State.newToken(), "app_key", State.newToken()));
        });
        route("/getMoneyRecord.html", q -> {
            User u = q.user();
            return u == null ? userfail() : page(u.coinRecords, q.page());
        });
        route("/getPayRecord.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : u.payOrders) if (q.get("type").isEmpty() || q.get("type").equals(o.getString("type"))) out.add(o);
            return page(out, q.page());
        });
    }
}
