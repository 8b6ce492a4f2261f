// Stand-in for the app's server: the data it keeps in memory (seeded from seed.json) and the work behind each action.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    /** Growth points needed per user level. */
    private static final int LEVEL_SIZE = 100;
    /** Host the QR socket line names for a head picture (ContestFragment loads it as is). */
    private static final String HEAD_ROOT = "http://www.sportqr.example/vrbicycle";
    private static final String[] LOGIN_FIELDS = {"userLongitude", "userLatitude", "userMailbox", "userAppVersion",
            "userAppVersionNumber", "userPhoneBrands", "userPhoneModel"};
    private static final String[] PROFILE_FIELDS = {"userId", "userNickName", "userPhone", "userLogo", "userSex",
            "userAge", "userSignature", "userHeight", "userWeight", "userGrowthValue"};

    private static final class Record {
        int recordId;
        String userId;
        String type;
        int vrId;
        long time;
        double aveSpeed;
        double consumptionCalories;
        double cyclingDistance;
        double maximumSpeed;
        long endMs;
        String sportType;
        int growth;
        final Map<String, String> device = new LinkedHashMap<>();
    }

    private String defaultLogo;
    private JsonArray sceneTypes;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> vrScenes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> videoScenes = new LinkedHashMap<>();
    private final Map<String, JsonObject> versions = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final List<JsonObject> deviceUses = new ArrayList<>();
    private final Map<String, Integer> fileSizes = new LinkedHashMap<>();
    private int nextRecordId;

    /** Drops everything stored and loads the seed file again. */
    synchronized void load(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8))
                .getAsJsonObject();
        users.clear();
        vrScenes.clear();
        videoScenes.clear();
        versions.clear();
        records.clear();
        deviceUses.clear();
        fileSizes.clear();
        nextRecordId = 1;
        defaultLogo = seed.get("defaultLogo").getAsString();
        sceneTypes = seed.getAsJsonArray("sceneTypes");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.put(e.getAsJsonObject().get("userId").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("vrScenes")) {
            JsonObject s = e.getAsJsonObject();
            vrScenes.put(s.get("vrId").getAsInt(), s);
            fileSizes.put(s.get("vrFileLocation").getAsString(), s.get("vrFileSize").getAsInt());
            fileSizes.put(s.get("unity2DFileLocation").getAsString(), s.get("unity2DFileSize").getAsInt());
            fileSizes.put(s.get("unity3DFileLocation").getAsString(), s.get("unity3DFileSize").getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("videoScenes")) {
            JsonObject s = e.getAsJsonObject();
            videoScenes.put(s.get("scenesId").getAsInt(), s);
            fileSizes.put(s.get("fileTvLocation").getAsString(), s.get("fileSize").getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            versions.put(v.get("id").getAsString(), v);
            fileSizes.put(v.get("recommendVersionLocation").getAsString(),
                    v.get("recommendVersionLocationFileSize").getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("records")) {
            JsonObject o = e.getAsJsonObject();
            Record r = new Record();
            r.recordId = nextRecordId++;
            r.userId = o.get("userId").getAsString();
            r.type = o.get("type").getAsString();
            r.vrId = o.get("vrId").getAsInt();
            r.time = o.get("time").getAsLong();
            r.aveSpeed = o.get("aveSpeed").getAsDouble();
            r.consumptionCalories = o.get("consumptionCalories").getAsDouble();
            r.cyclingDistance = o.get("cyclingDistance").getAsDouble();
            r.maximumSpeed = o.get("maximumSpeed").getAsDouble();
            try {
                r.endMs = parseDateTime(o.get("endDate").getAsString());
            } catch (ParseException bad) {
                throw new IOException("bad endDate in " + seedFile, bad);
            }
            r.sportType = o.get("sportType").getAsString();
            records.add(r);
        }
    }

    /** The device uses reported (blueRecord), oldest first. */
    synchronized JsonArray deviceUses() {
        JsonArray list = new JsonArray();
        for (JsonObject use : deviceUses) {
            list.add(use.deepCopy());
        }
        return list;
    }

    /** Size of the placeholder file at this path, or null if the seed names no such file. */
    synchronized Integer fileSize(String path) {
        return fileSizes.get(path);
    }

    /** Whether a stored scene, scene type or user names this picture. */
    synchronized boolean isPicture(String path) {
        Set<String> pictures = new HashSet<>();
        pictures.add(defaultLogo);
        for (JsonElement t : sceneTypes) {
            pictures.add(t.getAsJsonObject().get("typeLogo").getAsString());
        }
        for (JsonObject u : users.values()) {
            pictures.add(u.get("userLogo").getAsString());
        }
        for (JsonObject s : vrScenes.values()) {
            for (String k : new String[]{"tvExplodedView", "tvViewOne", "tvViewTwo", "tvViewThree", "vrCarouselFigure"}) {
                pictures.add(s.get(k).getAsString());
            }
        }
        for (JsonObject s : videoScenes.values()) {
            for (String k : new String[]{"tvExplodedView", "tvViewOne", "tvViewTwo", "tvViewThree", "carouselFigure"}) {
                pictures.add(s.get(k).getAsString());
            }
        }
        return pictures.contains(path);
    }

    /**
     * The line the QR socket sends when user userId signs in by phone: "userId<nickname<headUrl", or
     * "false" without a user id. An unknown id is stored as a new user on its first sign-in.
     */
    synchronized String qrSignIn(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            return "false";
        }
        JsonObject u = users.get(userId);
        if (u == null) {
            u = new JsonObject();
            u.addProperty("userId", userId);
            u.addProperty("userNickName", "扫码用户" + userId);
            u.addProperty("userPhone", "");
            u.addProperty("userLogo", defaultLogo);
            u.addProperty("userSex", "1");
            u.addProperty("userAge", "20");
            u.addProperty("userSignature", "");
            u.addProperty("userHeight", 170);
            u.addProperty("userWeight", 60);
            u.addProperty("userGrowthValue", 0);
            users.put(userId, u);
        }
        return userId + "<" + u.get("userNickName").getAsString() + "<" + HEAD_ROOT + u.get("userLogo").getAsString();
    }

    /** Does the work of one action and gives the whole reply envelope. */
    synchronized JsonObject call(String action, Map<String, String> p) {
        switch (action) {
            case "login":
                return login(p);
            case "getVrType":
                return ok(sceneTypes.deepCopy());
            case "typeVrScenes": {
                JsonArray list = new JsonArray();
                for (JsonObject s : vrScenes.values()) {
                    if (s.get("vrType").getAsString().equals(p.get("vrType"))) {
                        list.add(s.deepCopy());
                    }
                }
                return ok(list);
            }
            case "userMsg":
            case "userVersion": {
                JsonObject u = users.get(p.get("userId"));
                if (u == null) {
                    return fail("用户不存在！");
                }
                if (action.equals("userVersion")) {
                    u.addProperty("clientType", p.get("type"));
                    u.addProperty("clientBuild", p.get("build"));
                }
                return ok(profile(u));
            }
            case "query": {
                JsonObject s = vrScenes.get(Integer.valueOf(p.get("vrId")));
                return s == null ? fail("该场景不存在！") : ok(s.deepCopy());
            }
            case "getDayOfRecord":
                return dayOfRecord(p);
            case "heatTwoScenes": {
                JsonArray list = new JsonArray();
                for (JsonObject s : videoScenes.values()) {
                    list.add(s.deepCopy());
                }
                return ok(list);
            }
            case "saveOnceRecord":
            case "saveOfflineRecord":
                return saveRecord(p, action.equals("saveOfflineRecord"));
            case "todayMileage":
                return mileage(startOfDay(System.currentTimeMillis()), "userTodayMileage");
            case "weekMileage":
                return mileage(startOfWeek(System.currentTimeMillis()), "userWeekMileage");
            case "totalMileage":
                return mileage(Long.MIN_VALUE, "userTotalMileage");
            case "blueRecord": {
                JsonObject use = new JsonObject();
                for (String k : new String[]{"blueName", "blueMac", "userId", "recordType"}) {
                    use.addProperty(k, p.get(k));
                }
                deviceUses.add(use);
                JsonObject reply = ok(new JsonPrimitive("保存成功"));
                reply.addProperty("param", p.get("param"));
                return reply;
            }
            case "checkBlue":
                // The device-validity (expiry) check stays in force: every device is refused.
                return ok(new JsonPrimitive("false"));
            case "scenesTotalRanking":
                return sceneRanking(p);
            case "getVersionNumber": {
                JsonObject v = versions.get(p.get("id"));
                return v == null ? fail("没有该平台的版本信息！") : ok(v.deepCopy());
            }
            case "getAthleticRecord":
                return athleticRecord(p);
            default:
                return fail("不支持的请求：" + action);
        }
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject u = null;
        for (JsonObject c : users.values()) {
            if (c.get("userPhone").getAsString().equals(p.get("userPhone"))) {
                u = c;
            }
        }
        if (u == null || !u.has("userPassword") || !u.get("userPassword").getAsString().equals(p.get("userPassword"))) {
            return fail("手机号或密码错误，请重新输入！");
        }
        for (String k : LOGIN_FIELDS) {
            u.addProperty(k, p.get(k));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "success");
        reply.add("userMsg", profile(u));
        return reply;
    }

    private JsonObject dayOfRecord(Map<String, String> p) {
        List<Record> mine = new ArrayList<>();
        for (Record r : records) {
            if (r.userId.equals(p.get("userId"))) {
                mine.add(r);
            }
        }
        mine.sort(Comparator.comparingLong((Record r) -> r.endMs).thenComparingInt(r -> r.recordId).reversed());
        int pageNum = Integer.parseInt(p.get("pageNum"));
        int pageSize = Integer.parseInt(p.get("pageSize"));
        JsonArray list = new JsonArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(mine.size(), pageNum * pageSize); i++) {
            list.add(toJson(mine.get(i)));
        }
        return ok(list);
    }

    private JsonObject saveRecord(Map<String, String> p, boolean offline) {
        String userId = p.get("userId");
        if (!users.containsKey(userId)) {
            return fail("用户不存在！");
        }
        long endMs;
        try {
            // The app URL-encodes endDate before the client encodes it again; the second decode
            // leaves a plain "yyyy-MM-dd HH:mm:ss" unchanged.
            endMs = parseDateTime(URLDecoder.decode(p.get("endDate"), StandardCharsets.UTF_8));
        } catch (ParseException e) {
            return fail("结束时间格式有误：" + p.get("endDate"));
        }
        Record r = null;
        for (Record c : records) {
            if (c.userId.equals(userId) && c.endMs == endMs) {
                r = c;
            }
        }
        if (r == null) {
            r = new Record();
            r.recordId = nextRecordId++;
            r.userId = userId;
            r.type = p.get("type");
            r.vrId = offline ? (int) number(p.get("vrId")) : 0;
            r.time = (long) number(p.get("time"));
            r.aveSpeed = number(p.get("aveSpeed"));
            r.consumptionCalories = number(p.get("consumptionCalories"));
            r.cyclingDistance = number(p.get("cyclingDistance"));
            r.maximumSpeed = number(p.get("maximumSpeed"));
            r.endMs = endMs;
            r.sportType = p.get("sportType");
            for (String k : new String[]{"blueName", "blueMac", "client", "longitudeLatitude"}) {
                r.device.put(k, p.get(k));
            }
            // One growth point per started kilometre, at least one per saved session.
            r.growth = Math.max(1, (int) Math.ceil(r.cyclingDistance));
            JsonObject u = users.get(userId);
            u.addProperty("userGrowthValue", u.get("userGrowthValue").getAsInt() + r.growth);
            records.add(r);
        }
        JsonObject reply = ok(toJson(r));
        reply.addProperty("growth", String.valueOf(r.growth));
        return reply;
    }

    /** Rows for 43/44/45: distance per user over records ending at or after from, top 20, largest first. */
    private JsonObject mileage(long from, String field) {
        JsonArray list = new JsonArray();
        List<Map.Entry<String, Double>> sums = sums(from, Long.MAX_VALUE, null, 0);
        for (Map.Entry<String, Double> e : sums.subList(0, Math.min(20, sums.size()))) {
            JsonObject u = users.get(e.getKey());
            JsonObject row = new JsonObject();
            row.addProperty("userId", e.getKey());
            row.addProperty("userLogo", u.get("userLogo").getAsString());
            row.addProperty("userNickName", u.get("userNickName").getAsString());
            row.addProperty(field, String.valueOf(round(e.getValue())));
            list.add(row);
        }
        return ok(list);
    }

    private JsonObject sceneRanking(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Double> e : sums(Long.MIN_VALUE, Long.MAX_VALUE, p.get("type"), Integer.parseInt(p.get("vrId")))) {
            JsonObject u = users.get(e.getKey());
            JsonObject row = new JsonObject();
            row.addProperty("cyclingDistance", round(e.getValue()));
            row.addProperty("userName", u.get("userNickName").getAsString());
            row.addProperty("userLogo", u.get("userLogo").getAsString());
            list.add(row);
        }
        return ok(list);
    }

    /** 55: users ranked by distance over the day, week or all time around nowDate, one page, and the asker's own row. */
    private JsonObject athleticRecord(Map<String, String> p) {
        long now;
        try {
            now = new SimpleDateFormat("yyyy-MM-dd").parse(p.get("nowDate")).getTime();
        } catch (ParseException e) {
            return fail("日期格式有误：" + p.get("nowDate"));
        }
        long from;
        long to;
        switch (p.get("dateType")) {
            case "1":
                from = startOfDay(now);
                to = addDays(from, 1);
                break;
            case "2":
                from = startOfWeek(now);
                to = addDays(from, 7);
                break;
            default:
                from = Long.MIN_VALUE;
                to = Long.MAX_VALUE;
                break;
        }
        List<Map.Entry<String, Double>> sums = sums(from, to, null, 0);
        int pageNum = Integer.parseInt(p.get("pageNum"));
        int pageSize = Integer.parseInt(p.get("pageSize"));
        JsonArray list = new JsonArray();
        JsonObject user = new JsonObject();
        user.addProperty("userId", p.get("userId"));
        user.addProperty("rowNum", 0);
        user.addProperty("totalKm", 0);
        for (int i = 0; i < sums.size(); i++) {
            JsonObject u = users.get(sums.get(i).getKey());
            JsonObject row = new JsonObject();
            row.addProperty("userId", sums.get(i).getKey());
            row.addProperty("userName", u.get("userNickName").getAsString());
            row.addProperty("userNickName", u.get("userNickName").getAsString());
            row.addProperty("userLogo", u.get("userLogo").getAsString());
            row.addProperty("totalKm", round(sums.get(i).getValue()));
            row.addProperty("rowNum", i + 1);
            if (i >= (pageNum - 1) * pageSize && i < pageNum * pageSize) {
                list.add(row);
            }
            if (sums.get(i).getKey().equals(p.get("userId"))) {
                user = row.deepCopy();
            }
        }
        JsonObject reply = ok(list);
        reply.add("user", user);
        return reply;
    }

    /**
     * Distance per user over the records ending in [from, to), optionally only those of one scene
     * (type "vr"/"2d" and vrId), largest first.
     */
    private List<Map.Entry<String, Double>> sums(long from, long to, String type, int vrId) {
        Map<String, Double> sums = new LinkedHashMap<>();
        for (Record r : records) {
            if (r.endMs >= from && r.endMs < to && (type == null || (type.equals(r.type) && vrId == r.vrId))) {
                sums.merge(r.userId, r.cyclingDistance, Double::sum);
            }
        }
        List<Map.Entry<String, Double>> list = new ArrayList<>(sums.entrySet());
        list.sort(Map.Entry.<String, Double>comparingByValue().reversed());
        return list;
    }

    private JsonObject profile(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : PROFILE_FIELDS) {
            o.add(k, u.get(k));
        }
        int growth = u.get("userGrowthValue").getAsInt();
        int level = growth / LEVEL_SIZE + 1;
        o.addProperty("levelId", level);
        o.addProperty("nextLevelExp", level * LEVEL_SIZE - growth);
        return o;
    }

    private JsonObject toJson(Record r) {
        JsonObject o = new JsonObject();
        o.addProperty("recordId", r.recordId);
        o.addProperty("userId", r.userId);
        o.addProperty("aveSpeed", r.aveSpeed);
        o.addProperty("consumptionCalories", r.consumptionCalories);
        o.addProperty("cyclingDistance", r.cyclingDistance);
        o.addProperty("maximumSpeed", r.maximumSpeed);
        o.add("createDate", myDate(r.endMs - r.time));
        o.add("endDate", myDate(r.endMs));
        o.addProperty("recordType", (int) number(r.sportType));
        o.addProperty("vrId", r.vrId);
        JsonObject scene = "vr".equals(r.type) ? vrScenes.get(r.vrId) : videoScenes.get(r.vrId);
        if (scene != null) {
            o.addProperty("vrName", scene.get("vr".equals(r.type) ? "vrName" : "scenesName").getAsString());
        }
        return o;
    }

    /** A date in the shape of a java.util.Date bean, as the app's MyDate reads it. */
    private static JsonObject myDate(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        JsonObject o = new JsonObject();
        o.addProperty("date", c.get(Calendar.DAY_OF_MONTH));
        o.addProperty("day", c.get(Calendar.DAY_OF_WEEK) - 1);
        o.addProperty("hours", c.get(Calendar.HOUR_OF_DAY));
        o.addProperty("minutes", c.get(Calendar.MINUTE));
        o.addProperty("month", c.get(Calendar.MONTH));
        o.addProperty("seconds", c.get(Calendar.SECOND));
        o.addProperty("time", ms);
        o.addProperty("timezoneOffset", -(c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000);
        o.addProperty("year", c.get(Calendar.YEAR) - 1900);
        return o;
    }

    private static long parseDateTime(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
    }

    private static long startOfDay(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Start of the week (Monday) holding ms. */
    private static long startOfWeek(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(ms));
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return c.getTimeInMillis();
    }

    private static long addDays(long ms, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private static double number(String text) {
        return text == null || text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static JsonObject ok(JsonElement msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        o.add("msg", msg);
        return o;
    }

    private static JsonObject fail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "fail");
        o.addProperty("msg", text);
        return o;
    }
}
