// Part of the backend replacement (stand-in for the app's server): accounts, login, profile and the SMS gateway.
package backend;

import com.alibaba.fastjson.JSONObject;

import backend.BackendServer.Req;
import backend.State.User;

import static backend.BackendServer.answer;
import static backend.BackendServer.fail;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.route;
import static backend.BackendServer.userfail;

class AccountApi {

    static void register() {
        route("/userLogin.html", q -> {
            User u = State.user(q.get("mobile"));
            if (u == null) return fail("该手机号未注册");
            if (!u.password.equals(q.text("password"))) return fail("密码错误");
            return signIn(u, q);
        });
        route("/checkUserReg.html", q -> State.user(q.get("mobile")) != null
                ? ok("该手机号已注册，可以找回密码")
                : answer("unregistered", "该手机号未注册"));
        route("/userReg.html", q -> {
            String mobile = q.get("mobile"), password = q.text("password");
            if (!mobile.matches("1\\d{10}") || password.isEmpty()) return fail("请填写正确的手机号和密码");
            if (State.user(mobile) != null) return fail("该手机号已注册");
            State.addUser(mobile, password);
            return ok("注册成功");
        });
        route("/userLoginByCode.html", q -> {
            User u = State.user(q.get("mobile"));
            if (u == null) return fail("该手机号未注册");
            if (q.text("password").isEmpty()) return fail("请填写密码");
            u.password = q.text("password");
            return signIn(u, q);
        });
        route("/editPassword.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            if (!u.password.equals(q.text("oldpwd"))) return fail("原密码错误");
            if (q.text("newpwd").isEmpty()) return fail("请填写新密码");
            u.password = q.text("newpwd");
            return ok("密码修改成功");
        });
        route("/userExit.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            u.token = "";
            return ok("已退出登录");
        });
        route("/userBindClientId.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            u.clientid = q.get("clientid");
            return ok("绑定成功");
        });
        route("/editUserInfo.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            if (q.text("username").isEmpty()) return fail("请填写昵称");
            u.username = q.text("username");
            u.sex = q.text("sex");
            u.qq = q.text("qq");
            u.address = q.text("address");
            return ok("资料修改成功");
        });
        route("/editUserPic.html", q -> {
            User u = q.user();
            if (u == null) return userfail();
            if (!q.files.containsKey("file")) return fail("请选择头像图片");
            u.headImg = State.upload(q.files.get("file"));
            return ok(obj("head_img", u.headImg));
        });
        route("/webservice/sms.php", q -> {
            if (!"Submit".equals(q.get("method"))) return obj("code", 0, "msg", "method error");
            if (!q.get("mobile").matches("1\\d{10}")) return obj("code", 0, "msg", "手机号码格式不正确");
            if (q.get("content").isEmpty()) return obj("code", 0, "msg", "短信内容不能为空");
            State.sms.add(new String[]{q.get("mobile"), q.get("content")});
            return obj("code", 2, "msg", "提交成功", "smsid", State.sms.size());
        });
    }

    private static JSONObject signIn(User u, Req q) {
        u.token = State.newToken();
        if (!q.get("clientid").isEmpty()) u.clientid = q.get("clientid");
        return ok(obj("id", u.id, "username", u.username, "mobile", u.mobile, "sex", u.sex, "address", u.address,
                "token", u.token, "qq", u.qq, "money", u.money, "silver", u.silver, "head_img", u.headImg));
    }
}
