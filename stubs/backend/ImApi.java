// Part of the backend replacement (stand-in for the app's server): IM tokens, groups and members.
package backend;

import com.alibaba.fastjson.JSONArray;

import backend.State.Group;
import backend.State.User;

import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.route;
import static backend.BackendServer.userfail;

class ImApi {

    static void register() {
        route("/getRongToken.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            if (u.imToken.isEmpty()) u.imToken = State.newToken();
            return ok(u.imToken);
        });
        route("/getGroup.html", q -> {
            for (Group g : State.groups) {
                if (g.id.equals(q.get("id"))) {
                    JSONArray a = new JSONArray();
                    a.add(obj("group_id", g.id, "group_name", g.name, "alias", g.alias, "total", g.members.size()));
                    return ok(a);
                }
            }
            return fail("群组不存在");
        });
        route("/getUserInfo.html", q -> {
            User u = State.byId(q.get("id"));
            if (u == null) return fail("用户不存在");
            JSONArray a = new JSONArray();
            a.add(obj("id", String.valueOf(u.id), "username", u.username, "head_img", u.headImg));
            return ok(a);
        });
        // For the IM stand-in: which user an IM token belongs to.
        route("/rongCheckToken.html", q -> {
            for (User u : State.users) if (!u.imToken.isEmpty() && u.imToken.equals(q.get("token"))) return ok(String.valueOf(u.id));
            return fail("token无效");
        });
    }
}
