// Part of the backend replacement (stand-in for the app's server): its data in memory, the seeds, and a test's calls.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static backend.BackendServer.img;
import static backend.BackendServer.obj;

public class State {

    public static class User {
        public int id;
        public String mobile, password, token = "", imToken = "", clientid = "";
        public String username, sex = "", qq = "", address = "", headImg = "";
        public int money, silver;
        public final List<Vehicle> collected = new ArrayList<>();
        public final List<JSONObject> coinRecords = new ArrayList<>(), payOrders = new ArrayList<>();
    }

    public static class Vehicle {
        public int id;
        public User owner;
        public String type, carNum, weight, length, status = "0", carStatus = "0";
        public String memo = "", uname = "", img = "", resident = "", range = "", address = "";
        public double lat = Double.NaN, lng = Double.NaN;
    }

    /** A cargo source; status "1" open, "2" taken by driver, "3" completed. */
    public static class Source {
        public int id;
        public User owner, driver;
        public String send = "", end = "", memo = "", img = "", length = "", type = "", status = "1";
        public double lat = Double.NaN, lng = Double.NaN;
        public long time = System.currentTimeMillis() / 1000;
    }

    public static class Station {
        public int id;
        public String title, shortTitle, address, tel = "0371-60000000", zizhi = "二类维修企业";
        public String range = "货车维修、保养、轮胎", serverTime = "08:00-20:00", color = "#ff6600";
        public double lat, lng;
        public boolean isDefault;
    }

    public static class Group {
        public String id, name, alias;
        public final List<User> members = new ArrayList<>();
    }

    static final List<User> users = new ArrayList<>();
    static final List<Vehicle> vehicles = new ArrayList<>();
    static final List<Source> sources = new ArrayList<>();
    static final List<Station> stations = new ArrayList<>();
    static final List<Group> groups = new ArrayList<>();
    /** Ads by position: "start" for the splash, "banner" for the rest; each with id, img, url and count. */
    public static final Map<String, JSONObject> ads = new LinkedHashMap<>();
    public static final Map<String, String> constants = new HashMap<>();
    static final List<JSONObject> places = new ArrayList<>();
    static final List<String[]> sms = new ArrayList<>();
    static final List<String> errorLogs = new ArrayList<>(), records = new ArrayList<>();
    static final Map<String, byte[]> uploads = new HashMap<>();
    public static String versionCode = "1";
    public static String versionName = "1.0";
    private static int nextId;

    static {
        reset();
    }

    /** Drops everything and lays the seeds again. */
    public static synchronized void reset() {
        for (List<?> l : new List<?>[]{users, vehicles, sources, stations, groups, places, sms, errorLogs, records}) l.clear();
        ads.clear();
        constants.clear();
        uploads.clear();
        versionCode = "1";
        versionName = "1.0";
        nextId = 1;
        User driver = addUser("13800000001", "abc123");
        driver.username = "张师傅";
        driver.sex = "男";
        Vehicle v = addVehicle(driver, "厢式货车", "豫A12345", "10", "9.6");
        v.memo = "常跑郑州周边";
        v.resident = "郑州市";
        v.range = "郑州-洛阳-开封";
        v.img = img("vehicle.png");
        v.lat = 34.7512;
        v.lng = 113.6135;
        v.address = "河南省郑州市中原区建设西路";
        User consignor = addUser("13800000002", "abc123");
        consignor.username = "李老板";
        addStation("中原汽修服务站", 34.755, 113.62).isDefault = true;
        addStation("二七货车维修中心", 34.73, 113.64);
        addStation("金水快修店", 34.78, 113.66);
        Source s = addSource(consignor, "河南省-郑州市-中原区", "河南省-洛阳市-西工区", "钢材10吨");
        s.length = "9.6";
        s.type = "厢式货车";
        s.lat = 34.7512;
        s.lng = 113.6135;
        addSource(consignor, "河南省-郑州市-金水区", "湖北省-武汉市-江汉区", "家具5方").length = "4.2";
        addGroup("司机交流群", "sjjlq", driver.mobile, consignor.mobile);
        ads.put("start", obj("id", "1", "img", img("ad_start.png"), "url", "http://www.freight.example/", "count", 0));
        ads.put("banner", obj("id", "2", "img", img("ad_banner.png"), "url", "http://www.freight.example/", "count", 0));
        constants.put("statement", "<p>用户协议：使用本软件即表示您同意遵守平台规则，如实填写车辆与货源信息。</p>");
        constants.put("telphone", "4000000000");
        constants.put("frequency", "600");
        constants.put("sharetitle", "找车找货，就用货运通");
        constants.put("servicealert", "<p>客服时间：每天 08:00-20:00</p>");
        constants.put("memberalert", "<p>上传车辆照片并通过审核后，货主可以更快找到您。</p>");
        constants.put("carDemoPic", img("car_demo.png"));
        constants.put("ratio", "1");
        constants.put("getmoneymemo", "<p>1金币=1元，抢单一次消耗1金币。</p>");
        for (Object[] p : new Object[][]{{"郑州站", 34.7456, 113.6581}, {"郑州东站", 34.7567, 113.7722},
                {"二七广场", 34.7536, 113.6606}, {"郑州公路港", 34.7512, 113.6135}}) {
            places.add(obj("name", p[0], "lat", p[1], "lng", p[2]));
        }
    }

    public static synchronized User addUser(String mobile, String password) {
        User u = new User();
        u.id = nextId++;
        u.mobile = mobile;
        u.password = password;
        u.username = mobile;
        users.add(u);
        return u;
    }

    public static synchronized User user(String mobile) {
        for (User u : users) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    /** Sets a user's gold coins, keeping a coin record of the change. */
    public static synchronized void setMoney(String mobile, int money) {
        User u = user(mobile);
        coin(u, money - u.money, "充值");
    }

    /** The texts the SMS gateway was asked to send: {mobile, content}, oldest first. */
    public static synchronized List<String[]> sms() {
        return new ArrayList<>(sms);
    }

    /** What the app had recorded (reports, calls, cancellations, navigations), oldest first. */
    public static synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    public static synchronized Vehicle addVehicle(User owner, String type, String carNum, String weight, String length) {
        Vehicle v = new Vehicle();
        v.id = nextId++;
        v.owner = owner;
        v.type = type;
        v.carNum = carNum;
        v.weight = weight;
        v.length = length;
        v.uname = owner.username;
        vehicles.add(v);
        return v;
    }

    public static synchronized Source addSource(User owner, String from, String to, String memo) {
        Source s = new Source();
        s.id = nextId++;
        s.owner = owner;
        s.send = from;
        s.end = to;
        s.memo = memo;
        sources.add(0, s);
        return s;
    }

    public static synchronized Station addStation(String title, double lat, double lng) {
        Station s = new Station();
        s.id = nextId++;
        s.title = title;
        s.shortTitle = title.substring(0, 2);
        s.address = "河南省郑州市" + title;
        s.lat = lat;
        s.lng = lng;
        stations.add(s);
        return s;
    }

    public static synchronized Group addGroup(String name, String alias, String... mobiles) {
        Group g = new Group();
        g.id = String.valueOf(nextId++);
        g.name = name;
        g.alias = alias;
        for (String m : mobiles) g.members.add(user(m));
        groups.add(g);
        return g;
    }

    static User byToken(String token) {
        for (User u : users) if (!token.isEmpty() && token.equals(u.token)) return u;
        return null;
    }

    static User byId(String id) {
        for (User u : users) if (String.valueOf(u.id).equals(id)) return u;
        return null;
    }

    static Vehicle vehicleOf(User u) {
        for (Vehicle v : vehicles) if (v.owner == u) return v;
        return null;
    }

    static Vehicle vehicle(String id) {
        for (Vehicle v : vehicles) if (String.valueOf(v.id).equals(id)) return v;
        return null;
    }

    static Source source(String id) {
        for (Source s : sources) if (String.valueOf(s.id).equals(id)) return s;
        return null;
    }

    static Station station(String id) {
        for (Station s : stations) if (String.valueOf(s.id).equals(id)) return s;
        return null;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Keeps uploaded image bytes and answers their address. */
    static String upload(byte[] bytes) {
        String path = "/upload/" + (nextId++) + ".jpg";
        uploads.put(path, bytes);
        return "http://www.freight.example" + path;
    }

    static void coin(User u, int delta, String title) {
        u.money += delta;
        u.coinRecords.add(0, obj("add_time", System.currentTimeMillis() / 1000, "type", delta < 0 ? "支出" : "收入",
                "money", Math.abs(delta), "money_type", "金币", "title", title));
    }

    static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }
}
