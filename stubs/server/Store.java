/*
 * Stand-in for the app backend's data and rules: accounts and sessions, children, classes, word
 * sets (homework), practice records, coins, rankings, messages, reports and uploads, kept in
 * memory; textbook content (catalogues, words, sentences, passages with their test papers, scenes,
 * songs, the intro video) comes from the seed file (system property server.seed, default
 * stubs/server/seed.json), and so do a teacher, parents whose children are in the teacher's class,
 * those children's coins of last week and their stickers. Every value read back is computed from
 * what was posted or seeded.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import server.Backend.ApiError;

final class Store {

    static final ZoneId ZONE = ZoneId.systemDefault();
    static final long DAY = 24L * 3600 * 1000;
    static final long LONG_POLL_MS = 55000L;

    // ---- entities ----

    static final class User {
        int id;
        String mobile;
        String name = "";
        String avatar = "";
        String accountType = "";
        String wxCode;
    }

    static final class Student {
        int id;
        String name;
        String avatar = "";
        String birthday = "";
        String studentCode;
        int ownerId;
        LinkedHashMap<Integer, String> guardians = new LinkedHashMap<>();
    }

    static final class Clazz {
        int id;
        String name;
        String joinCode;
        int ownerId;
        int catalogueId;
        long createdAt;
        List<Integer> teachers = new ArrayList<>();
        LinkedHashMap<Integer, String> members = new LinkedHashMap<>();
        List<Integer> requests = new ArrayList<>();
    }

    static final class Msg {
        int id;
        int classId;
        String type;
        String title;
        JSONObject payload;
        long at;
    }

    static final class WordSet {
        int id;
        String code;
        int catalogueId;
        int creatorId;
        List<Integer> classIds = new ArrayList<>();
        String practiceTypes = "";
        String sentencePtypes = "";
        JSONArray paragraphPtypes = new JSONArray();
        JSONArray findSomethingPtypes = new JSONArray();
        String dueDate;
        long createdAt;
        long updatedAt;
        boolean deleted;
    }

    static final class Progress {
        JSONObject gradeMap = new JSONObject(true);
        JSONObject coinMap = new JSONObject(true);
        long finishedAt;
        long updatedAt;
    }

    static final class Rec {
        int id;
        int sid;
        int wsId;
        int catId;
        String kind; // word, sentence, paragraph, findSomething
        String type;
        int itemId;
        int grade;
        int coins;
        int right;
        int wrong;
        boolean correct;
        Float evalScore;
        Object payload;
        long at;
        boolean pending; // a recording that came before its grade
    }

    static final class Srs {
        int wordId;
        boolean correct;
        int pass;
        int fail;
        int interval;
        long next;
        Set<String> types = new LinkedHashSet<>();
    }

    static final class Ledger {
        int sid;
        long at;
        int coins;
    }

    static final class Code {
        String code;
        int studentId;
        String kind;
        long expires;
    }

    static final class DevCode {
        int userId;
        long created;
    }

    static final class Result {
        int id;
        int sid;
        int pid;
        JSONArray payload;
        Float evalScore;
        long at;
    }

    static final class Upload {
        byte[] data;
        String type;
    }

    final String base;
    private final SecureRandom random = new SecureRandom();
    private final String uploadSecret = Long.toHexString(new SecureRandom().nextLong());
    private boolean released;

    // content
    private Map<Integer, JSONObject> catalogues;
    private Map<Integer, JSONObject> words;
    private Map<Integer, JSONObject> sentences;
    private Map<Integer, JSONObject> paragraphs;
    private Map<Integer, JSONObject> findSomethings;
    private Map<Integer, JSONObject> stickerKinds;
    private JSONArray links, videos, songs;

    // state
    private int seq;
    private Map<Integer, User> users;
    private Map<String, Integer> sessions;
    private Map<String, String> smsCodes;
    private Map<String, DevCode> devCodes;
    private Map<Integer, Student> students;
    private Map<String, Code> codes;
    private Map<Integer, Clazz> classes;
    private List<Msg> messages;
    private Map<String, Long> lastRead;
    private Map<Integer, WordSet> wordSets;
    private Map<String, Progress> progress;
    private Map<String, Progress> catProgress;
    private List<Rec> records;
    private Map<String, Srs> srs;
    private List<Ledger> ledger;
    private Map<Integer, Result> results;
    private Map<String, Upload> uploads;
    private Map<String, byte[]> blocks;
    private List<JSONObject> pushRegistrations;
    private List<JSONObject> deviceWarnings;
    private List<JSONObject> stickerAwards;

    Store(String base) {
        this.base = base;
        reset();
    }

    // =====================================================================================
    // seed
    // =====================================================================================

    synchronized void reset() {
        JSONObject seed;
        try {
            String path = System.getProperty("server.seed", "stubs/server/seed.json");
            seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed: " + e, e);
        }
        seed = (JSONObject) absolute(seed);
        catalogues = byId(seed.getJSONArray("catalogues"));
        words = byId(seed.getJSONArray("words"));
        sentences = byId(seed.getJSONArray("sentences"));
        paragraphs = byId(seed.getJSONArray("paragraphs"));
        findSomethings = byId(seed.getJSONArray("findSomethings"));
        stickerKinds = byId(seed.getJSONArray("stickers"));
        links = seed.getJSONArray("links");
        videos = seed.getJSONArray("videos");
        songs = seed.getJSONArray("songs");

        seq = 1000;
        users = new LinkedHashMap<>();
        sessions = new HashMap<>();
        smsCodes = new HashMap<>();
        devCodes = new HashMap<>();
        students = new LinkedHashMap<>();
        codes = new HashMap<>();
        classes = new LinkedHashMap<>();
        messages = new ArrayList<>();
        lastRead = new HashMap<>();
        wordSets = new LinkedHashMap<>();
        progress = new HashMap<>();
        catProgress = new HashMap<>();
        records = new ArrayList<>();
        srs = new LinkedHashMap<>();
        ledger = new ArrayList<>();
        results = new HashMap<>();
        uploads = new HashMap<>();
        blocks = new HashMap<>();
        pushRegistrations = new ArrayList<>();
        deviceWarnings = new ArrayList<>();
        stickerAwards = new ArrayList<>();

        long now = System.currentTimeMillis();
        for (JSONObject j : list(seed.getJSONArray("users"))) {
            User u = new User();
            u.id = j.getIntValue("id");
            u.mobile = j.getString("mobile");
            u.name = str(j.getString("name"));
            u.accountType = str(j.getString("accountType"));
            users.put(u.id, u);
        }
        for (JSONObject j : list(seed.getJSONArray("classes"))) {
            Clazz c = new Clazz();
            c.id = j.getIntValue("id");
            c.name = j.getString("name");
            c.joinCode = j.getString("joinCode");
            c.ownerId = j.getIntValue("ownerId");
            c.catalogueId = j.getIntValue("catalogueId");
            c.createdAt = now;
            c.teachers.add(c.ownerId);
            classes.put(c.id, c);
        }
        // seeded children: a guardian, a class, and coins earned on last week's Wednesday
        for (JSONObject j : list(seed.getJSONArray("students"))) {
            Student s = new Student();
            s.id = j.getIntValue("id");
            s.name = j.getString("name");
            s.studentCode = String.format("%06d", s.id);
            s.ownerId = j.getIntValue("ownerId");
            s.guardians.put(s.ownerId, j.getString("roleName"));
            students.put(s.id, s);
            classes.get(j.getIntValue("classId")).members.put(s.id, s.name);
            Ledger l = new Ledger();
            l.sid = s.id;
            l.at = weekStart(1) + 2 * DAY + 12 * 3600_000L;
            l.coins = j.getIntValue("lastWeekCoins");
            ledger.add(l);
        }
        // stickers the teacher awarded (no screen of the app awards any), oldest first
        for (JSONObject j : list(seed.getJSONArray("stickerAwards"))) {
            j.put("at", now - j.getIntValue("daysAgo") * DAY);
            stickerAwards.add(j);
        }
        for (JSONObject j : list(seed.getJSONArray("wordSets"))) {
            WordSet w = new WordSet();
            w.id = j.getIntValue("id");
            w.code = j.getString("shareCode");
            w.catalogueId = j.getIntValue("catalogueId");
            w.creatorId = j.getIntValue("creatorId");
            w.classIds.addAll(j.getJSONArray("classIds").toJavaList(Integer.class));
            w.practiceTypes = str(j.getString("practiceTypes"));
            w.sentencePtypes = str(j.getString("sentencePtypes"));
            if (j.getJSONArray("paragraphPtypes") != null) w.paragraphPtypes = j.getJSONArray("paragraphPtypes");
            if (j.getJSONArray("findSomethingPtypes") != null) w.findSomethingPtypes = j.getJSONArray("findSomethingPtypes");
            w.dueDate = j.containsKey("dueInDays") ? day(now + j.getIntValue("dueInDays") * DAY) : null;
            w.createdAt = now;
            w.updatedAt = now;
            wordSets.put(w.id, w);
            for (int cid : w.classIds) {
                newWordSetMessage(w, cid);
            }
        }
        notifyAll();
    }

    synchronized void release() {
        released = true;
        notifyAll();
    }

    /** Seed media paths ("/media/x.png") become absolute URLs on this server. */
    private Object absolute(Object o) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            JSONObject out = new JSONObject(true);
            for (Map.Entry<String, Object> e : j.entrySet()) out.put(e.getKey(), absolute(e.getValue()));
            return out;
        }
        if (o instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (Object x : (JSONArray) o) out.add(absolute(x));
            return out;
        }
        if (o instanceof String && ((String) o).startsWith("/media/")) return base + o;
        return o;
    }

    private static Map<Integer, JSONObject> byId(JSONArray a) {
        Map<Integer, JSONObject> m = new LinkedHashMap<>();
        for (JSONObject j : list(a)) m.put(j.getIntValue("id"), j);
        return m;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.size(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static List<String> csv(String s) {
        List<String> l = new ArrayList<>();
        if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
        return l;
    }

    private static List<Integer> ids(String s) {
        List<Integer> l = new ArrayList<>();
        if (s != null) {
            for (String x : s.replace("[", "").replace("]", "").split(",")) {
                if (!x.trim().isEmpty()) l.add(Integer.parseInt(x.trim()));
            }
        }
        return l;
    }

    static String rfc(long ms) {
        if (ms == 0) return null;
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").format(Instant.ofEpochMilli(ms).atZone(ZONE));
    }

    static String day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate().toString();
    }

    /** Monday 00:00 of the week `back` weeks before the current one. */
    static long weekStart(int back) {
        LocalDate monday = LocalDate.now(ZONE).with(DayOfWeek.MONDAY).minusWeeks(back);
        return monday.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    private String randomCode(String alphabet, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static JSONObject obj(Object... kv) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static JSONObject copy(JSONObject j) {
        return (JSONObject) j.clone();
    }

    // =====================================================================================
    // accounts
    // =====================================================================================

    synchronized User userByToken(String token) {
        Integer id = sessions.get(token);
        return id == null ? null : users.get(id);
    }

    synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(normMobile(mobile));
    }

    synchronized String sessionTokenOf(String mobile) {
        User u = userByMobile(normMobile(mobile));
        for (Map.Entry<String, Integer> e : sessions.entrySet()) {
            if (e.getValue() == u.id) return e.getKey();
        }
        return newSession(u);
    }

    private static String normMobile(String m) {
        if (m == null) return null;
        m = m.trim();
        if (m.startsWith("+86")) m = m.substring(3);
        else if (m.startsWith("86") && m.length() == 13) m = m.substring(2);
        return m;
    }

    private User userByMobile(String mobile) {
        for (User u : users.values()) if (mobile.equals(u.mobile)) return u;
        User u = new User();
        u.id = ++seq;
        u.mobile = mobile;
        users.put(u.id, u);
        return u;
    }

    private String newSession(User u) {
        String token = randomCode("0123456789abcdef", 32);
        sessions.put(token, u.id);
        return token;
    }

    private JSONObject brief(User u) {
        if (u == null) return obj("id", 0, "name", "", "nickName", "", "avatar", "");
        return obj("id", u.id, "name", u.name, "nickName", u.name, "avatar", u.avatar);
    }

    private JSONObject userJson(User u, String token) {
        JSONObject j = brief(u);
        j.put("mobile", u.mobile == null ? "" : u.mobile);
        j.put("accountType", u.accountType);
        j.put("flags", obj("logUserAction", false));
        JSONArray children = new JSONArray();
        for (Student s : students.values()) if (s.guardians.containsKey(u.id)) children.add(studentJson(s));
        j.put("children", children);
        if (token != null) j.put("sessionToken", token);
        return j;
    }

    private JSONObject loggedIn(User u) {
        return obj("user", userJson(u, newSession(u)));
    }

    synchronized JSONObject requestSmsCode(String mobile) {
        String m = normMobile(mobile);
        if (m == null || !m.matches("1\\d{10}|8888\\d{4}")) throw new ApiError(1001, "手机号码格式不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(m, code);
        System.out.println("sms code for " + mobile + ": " + code);
        return null;
    }

    synchronized JSONObject loginSms(String mobile, String code) {
        String m = normMobile(mobile);
        String expected = m == null ? null : smsCodes.get(m);
        if (expected == null || !expected.equals(code == null ? null : code.trim())) {
            throw new ApiError(1002, "验证码错误");
        }
        smsCodes.remove(m);
        return loggedIn(userByMobile(m));
    }

    synchronized JSONObject genDeviceLoginCode() {
        String code = randomCode("abcdefghijkmnpqrstuvwxyz23456789", 12);
        DevCode d = new DevCode();
        d.created = System.currentTimeMillis();
        devCodes.put(code, d);
        return obj("code", code);
    }

    /** Holds the request until another device approves the code, or server.longPollMs (default LONG_POLL_MS) pass. */
    synchronized JSONObject waitDeviceLoginResult(String code) {
        DevCode d = code == null ? null : devCodes.get(code);
        if (d == null) throw new ApiError(1004, "二维码已失效，请刷新");
        long end = System.currentTimeMillis() + Long.getLong("server.longPollMs", LONG_POLL_MS);
        while (d.userId == 0 && !released) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            if (devCodes.get(code) != d) return new JSONObject();
        }
        if (d.userId == 0) return new JSONObject();
        devCodes.remove(code);
        return loggedIn(users.get(d.userId));
    }

    /** The logged-in device that scans the QR code approves its code. */
    synchronized JSONObject approveDeviceLogin(User u, String code) {
        DevCode d = code == null ? null : devCodes.get(code.replaceFirst("^.*/", ""));
        if (d == null) throw new ApiError(1004, "二维码已失效，请刷新");
        d.userId = u.id;
        notifyAll();
        return null;
    }

    synchronized JSONObject loginWebWeixin(String code) {
        if (code == null) throw new ApiError(1001, "微信授权失败");
        User found = null;
        for (User u : users.values()) if (code.equals(u.wxCode)) found = u;
        if (found == null) {
            found = new User();
            found.id = ++seq;
            found.wxCode = code;
            found.name = "微信用户" + found.id;
            users.put(found.id, found);
        }
        return loggedIn(found);
    }

    synchronized JSONObject currentUser(User u, String token) {
        return obj("user", userJson(u, token));
    }

    synchronized JSONObject setName(User u, int userId, String name) {
        if (userId != 0 && userId != u.id) throw new ApiError(1003, "无权修改");
        if (name == null || name.trim().isEmpty()) throw new ApiError(1001, "名字不能为空");
        u.name = name.trim();
        return null;
    }

    synchronized JSONObject changeAccountType(User u, String type) {
        if (type == null) throw new ApiError(1001, "参数错误：accountType");
        u.accountType = type;
        return null;
    }

    synchronized JSONObject profiles(User u) {
        return obj("children", userJson(u, null).getJSONArray("children"));
    }

    // =====================================================================================
    // students
    // =====================================================================================

    private Student student(int sid) {
        Student s = students.get(sid);
        if (s == null) throw new ApiError(1004, "孩子不存在");
        return s;
    }

    /** A guardian of the student, or a teacher of one of its classes. */
    private Student studentFor(User u, int sid) {
        Student s = student(sid);
        if (s.guardians.containsKey(u.id)) return s;
        for (Clazz c : classes.values()) {
            if (c.members.containsKey(sid) && c.teachers.contains(u.id)) return s;
        }
        throw new ApiError(1003, "无权访问");
    }

    private JSONObject studentJson(Student s) {
        JSONObject j = obj("id", s.id, "name", s.name, "nickName", s.name, "avatar", s.avatar,
                "birthday", s.birthday.length() == 10 ? rfc(LocalDate.parse(s.birthday).atStartOfDay(ZONE).toInstant().toEpochMilli()) : s.birthday,
                "studentCode", s.studentCode, "ownerId", s.ownerId,
                "coins", coins(s.id, 0, Long.MAX_VALUE));
        JSONArray parents = new JSONArray();
        for (Map.Entry<Integer, String> g : s.guardians.entrySet()) {
            User p = users.get(g.getKey());
            if (p == null) continue;
            JSONObject pj = brief(p);
            pj.put("mobile", p.mobile == null ? "" : p.mobile);
            pj.put("roleName", g.getValue());
            parents.add(pj);
        }
        j.put("parents", parents);
        int mastered = 0, forgotten = 0;
        for (Map.Entry<String, Srs> e : srs.entrySet()) {
            if (!e.getKey().startsWith(s.id + ":")) continue;
            if (e.getValue().correct) mastered++;
            else forgotten++;
        }
        j.put("wordsProfile", obj("masteredWords", mastered, "forgottenWords", forgotten));
        return j;
    }

    synchronized JSONObject createStudent(User u, String name, String roleName, String avatar, String birthday) {
        if (name == null || name.trim().isEmpty()) throw new ApiError(1001, "请填写孩子的名字");
        Student s = new Student();
        s.id = ++seq;
        s.name = name.trim();
        s.avatar = str(avatar);
        s.birthday = str(birthday);
        s.studentCode = String.format("%06d", s.id);
        s.ownerId = u.id;
        s.guardians.put(u.id, roleName == null ? "家长" : roleName);
        students.put(s.id, s);
        return obj("student", studentJson(s));
    }

    synchronized JSONObject updateStudent(User u, int sid, String name, String avatar, String birthday) {
        Student s = student(sid);
        if (!s.guardians.containsKey(u.id)) throw new ApiError(1003, "无权修改");
        if (name != null && !name.trim().isEmpty()) s.name = name.trim();
        if (avatar != null) s.avatar = avatar;
        if (birthday != null) s.birthday = birthday;
        return obj("student", studentJson(s));
    }

    /** The owner deletes the child with all its data; another guardian only stops following it. */
    synchronized JSONObject deleteStudent(User u, int sid) {
        Student s = student(sid);
        if (!s.guardians.containsKey(u.id)) throw new ApiError(1003, "无权删除");
        if (s.ownerId != u.id) {
            s.guardians.remove(u.id);
            return null;
        }
        students.remove(sid);
        for (Clazz c : classes.values()) c.members.remove(sid);
        records.removeIf(r -> r.sid == sid);
        ledger.removeIf(l -> l.sid == sid);
        progress.keySet().removeIf(k -> k.startsWith(sid + ":"));
        catProgress.keySet().removeIf(k -> k.startsWith(sid + ":"));
        srs.keySet().removeIf(k -> k.startsWith(sid + ":"));
        codes.values().removeIf(c -> c.studentId == sid);
        stickerAwards.removeIf(a -> a.getIntValue("studentId") == sid);
        return null;
    }

    synchronized JSONObject genCode(User u, int sid, boolean invitation) {
        Student s = student(sid);
        if (!s.guardians.containsKey(u.id)) throw new ApiError(1003, "无权访问");
        Code c = new Code();
        do {
            c.code = invitation ? randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8) : randomCode("0123456789", 6);
        } while (codes.containsKey(c.code));
        c.studentId = sid;
        c.kind = invitation ? "invitation" : "dynamic";
        c.expires = System.currentTimeMillis() + (invitation ? 7 * DAY : 10 * 60 * 1000L);
        codes.put(c.code, c);
        JSONObject j = obj("code", c.code);
        if (invitation) j.put("inviteUrl", base + "/invite/" + c.code);
        return j;
    }

    private Student byCode(String code, String kind) {
        Code c = code == null ? null : codes.get(code.trim());
        if (c == null || !c.kind.equals(kind) || c.expires < System.currentTimeMillis() || !students.containsKey(c.studentId)) {
            throw new ApiError(1004, "二维码或邀请码已失效");
        }
        return students.get(c.studentId);
    }

    synchronized JSONObject findByCode(String code, String kind) {
        return obj("student", studentJson(byCode(code, kind)));
    }

    synchronized JSONObject follow(User u, String code, String kind) {
        Student s = byCode(code, kind);
        if (!s.guardians.containsKey(u.id)) s.guardians.put(u.id, "家长");
        return null;
    }

    synchronized JSONObject joinClassByCode(User u, int sid, String code, String nickName) {
        Student s = student(sid);
        if (!s.guardians.containsKey(u.id)) throw new ApiError(1003, "无权操作");
        Clazz c = classByCode(code);
        c.members.put(sid, nickName == null ? "" : nickName);
        return null;
    }

    synchronized JSONObject setClassNickName(User u, int cid, int sid, String nickName) {
        Clazz c = teacherClass(u, cid);
        if (!c.members.containsKey(sid)) throw new ApiError(1004, "学生不在班级中");
        c.members.put(sid, nickName == null ? "" : nickName);
        return null;
    }

    // =====================================================================================
    // classes
    // =====================================================================================

    private Clazz clazz(int cid) {
        Clazz c = classes.get(cid);
        if (c == null) throw new ApiError(1004, "班级不存在");
        return c;
    }

    private Clazz teacherClass(User u, int cid) {
        Clazz c = clazz(cid);
        if (!c.teachers.contains(u.id)) throw new ApiError(1003, "你不是这个班级的老师");
        return c;
    }

    /** A teacher of the class or a guardian of one of its students. */
    private Clazz visibleClass(User u, int cid) {
        Clazz c = clazz(cid);
        if (c.teachers.contains(u.id)) return c;
        for (int sid : c.members.keySet()) {
            Student s = students.get(sid);
            if (s != null && s.guardians.containsKey(u.id)) return c;
        }
        throw new ApiError(1003, "无权访问");
    }

    private Clazz classByCode(String code) {
        if (code != null) {
            for (Clazz c : classes.values()) if (c.joinCode.equalsIgnoreCase(code.trim())) return c;
        }
        throw new ApiError(1004, "班级不存在，请检查班级码");
    }

    private String memberName(Clazz c, Student s) {
        String nick = c.members.get(s.id);
        return nick == null || nick.isEmpty() ? s.name : nick;
    }

    private JSONObject classSummary(Clazz c) {
        return obj("id", c.id, "name", c.name, "joinCode", c.joinCode, "studentCount", c.members.size(),
                "catalogueId", c.catalogueId, "ownerId", c.ownerId, "owner", brief(users.get(c.ownerId)),
                "createdAt", rfc(c.createdAt));
    }

    private List<Msg> classMessages(int cid) {
        List<Msg> l = new ArrayList<>();
        for (Msg m : messages) if (m.classId == cid) l.add(m);
        return l;
    }

    private JSONObject msgJson(Msg m, long readAt) {
        return obj("id", m.id, "title", m.title, "messageType", m.type, "isNew", m.at > readAt ? 1 : 0,
                "createdAt", rfc(m.at), "payload", m.payload);
    }

    private JSONObject classItem(Clazz c, User u, int sid) {
        JSONObject j = classSummary(c);
        j.put("nickName", str(c.members.get(sid)));
        List<Msg> ms = classMessages(c.id);
        long readAt = lastRead.getOrDefault(u.id + ":" + c.id, 0L);
        int unread = 0;
        for (Msg m : ms) if (m.at > readAt) unread++;
        j.put("unreadMessageCount", unread);
        j.put("lastMessage", ms.isEmpty() ? null : msgJson(ms.get(ms.size() - 1), readAt));
        int incomplete = 0;
        for (WordSet w : wordSets.values()) {
            if (!w.deleted && w.classIds.contains(c.id) && status(w, sid) != 1) incomplete++;
        }
        j.put("incompleteWordSets", incomplete);
        return j;
    }

    private void addMessage(int cid, String type, String title, JSONObject payload) {
        Msg m = new Msg();
        m.id = ++seq;
        m.classId = cid;
        m.type = type;
        m.title = title;
        m.payload = payload;
        m.at = System.currentTimeMillis();
        messages.add(m);
    }

    synchronized JSONObject createClass(User u, String name) {
        if (name == null || name.trim().isEmpty()) throw new ApiError(1001, "请填写班级名称");
        Clazz c = new Clazz();
        c.id = ++seq;
        c.name = name.trim();
        do {
            c.joinCode = randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        } while (hasJoinCode(c.joinCode));
        c.ownerId = u.id;
        c.createdAt = System.currentTimeMillis();
        c.teachers.add(u.id);
        classes.put(c.id, c);
        return obj("class", classSummary(c));
    }

    private boolean hasJoinCode(String code) {
        for (Clazz c : classes.values()) if (c.joinCode.equals(code)) return true;
        return false;
    }

    synchronized JSONObject teacherClasses(User u) {
        JSONArray a = new JSONArray();
        for (Clazz c : classes.values()) if (c.teachers.contains(u.id)) a.add(classSummary(c));
        return obj("classes", a);
    }

    synchronized JSONObject studentClasses(User u, int sid) {
        studentFor(u, sid);
        JSONArray a = new JSONArray();
        for (Clazz c : classes.values()) if (c.members.containsKey(sid)) a.add(classItem(c, u, sid));
        return obj("classes", a);
    }

    synchronized JSONObject findClass(String code) {
        return obj("class", classSummary(classByCode(code)));
    }

    synchronized JSONObject findStudents(String code, String name) {
        Clazz c = classByCode(code);
        JSONArray a = new JSONArray();
        for (int sid : c.members.keySet()) {
            Student s = students.get(sid);
            if (s != null && name != null && (name.trim().equals(s.name) || name.trim().equals(c.members.get(sid)))) {
                a.add(studentJson(s));
            }
        }
        return obj("students", a);
    }

    synchronized JSONObject members(User u, int cid) {
        Clazz c = visibleClass(u, cid);
        JSONArray st = new JSONArray();
        for (int sid : c.members.keySet()) {
            Student s = students.get(sid);
            if (s == null) continue;
            st.add(obj("id", s.id, "name", memberName(c, s), "nickName", memberName(c, s), "avatar", s.avatar,
                    "coins", coins(s.id, 0, Long.MAX_VALUE)));
        }
        JSONArray te = new JSONArray();
        for (int tid : c.teachers) te.add(brief(users.get(tid)));
        return obj("students", st, "teachers", te);
    }

    /** A teacher asks to join a class by its code (no screen of the app does this). */
    synchronized JSONObject requestTeacher(User u, String code) {
        Clazz c = classByCode(code);
        if (!c.teachers.contains(u.id) && !c.requests.contains(u.id)) c.requests.add(u.id);
        return null;
    }

    synchronized JSONObject teacherRequests(User u, int cid) {
        Clazz c = teacherClass(u, cid);
        JSONArray a = new JSONArray();
        for (int id : c.requests) a.add(brief(users.get(id)));
        return obj("requests", a);
    }

    synchronized JSONObject answerRequest(User u, int cid, int reqId, boolean approve) {
        Clazz c = teacherClass(u, cid);
        if (c.ownerId != u.id) throw new ApiError(1003, "只有班主任可以处理申请");
        if (!c.requests.remove((Integer) reqId)) throw new ApiError(1004, "申请不存在");
        if (approve && !c.teachers.contains(reqId)) c.teachers.add(reqId);
        return null;
    }

    synchronized JSONObject removeTeachers(User u, int cid, String teacherIds) {
        Clazz c = teacherClass(u, cid);
        if (c.ownerId != u.id) throw new ApiError(1003, "只有班主任可以移除老师");
        for (int id : ids(teacherIds)) if (id != c.ownerId) c.teachers.remove((Integer) id);
        return null;
    }

    synchronized JSONObject removeStudents(User u, int cid, String studentIds) {
        Clazz c = teacherClass(u, cid);
        for (int id : ids(studentIds)) c.members.remove(id);
        return null;
    }

    synchronized JSONObject messages(User u, int cid) {
        visibleClass(u, cid);
        String key = u.id + ":" + cid;
        long readAt = lastRead.getOrDefault(key, 0L);
        List<Msg> ms = classMessages(cid);
        JSONArray a = new JSONArray();
        for (int i = ms.size() - 1; i >= 0; i--) a.add(msgJson(ms.get(i), readAt));
        lastRead.put(key, System.currentTimeMillis());
        return obj("messages", a);
    }

    /**
     * The class's current unit (that of its newest word set, else the first unit of its book):
     * its practice types not yet assigned to the class for that unit (all of them if every one
     * has been).
     */
    synchronized JSONObject recommendPracticeTypes(User u, int cid) {
        Clazz c = teacherClass(u, cid);
        int unit = 0;
        Set<String> assigned = new LinkedHashSet<>();
        for (WordSet w : wordSets.values()) {
            if (!w.deleted && w.classIds.contains(cid)) unit = w.catalogueId;
        }
        if (unit == 0) {
            for (int id : subtree(c.catalogueId == 0 ? firstRoot() : c.catalogueId)) {
                if (catalogues.get(id).getIntValue("catalogueType") == 2) {
                    unit = id;
                    break;
                }
            }
        }
        JSONArray items = new JSONArray();
        JSONArray paras = new JSONArray();
        if (unit != 0) {
            for (WordSet w : wordSets.values()) {
                if (w.deleted || !w.classIds.contains(cid) || w.catalogueId != unit) continue;
                assigned.addAll(csv(w.practiceTypes));
                assigned.addAll(csv(w.sentencePtypes));
                for (JSONObject e : list(w.paragraphPtypes)) {
                    for (Object pid : e.getJSONArray("paragraphs")) {
                        for (Object t : e.getJSONArray("pTypes")) assigned.add(pid + ":" + t);
                    }
                }
            }
            JSONObject cat = catalogues.get(unit);
            List<JSONObject> all = new ArrayList<>();
            for (String t : csv(cat.getString("practiceTypes"))) all.add(obj("ptype", t, "scope", "word", "paragraphId", 0));
            for (String t : csv(cat.getString("sentencePtypes"))) all.add(obj("ptype", t, "scope", "sentence", "paragraphId", 0));
            for (JSONObject p : paragraphs.values()) {
                if (p.getIntValue("catalogueId") != unit) continue;
                paras.add(obj("id", p.getIntValue("id"), "title", p.getString("title")));
                for (String t : csv(p.getString("paragraphPtypes"))) {
                    all.add(obj("ptype", t, "scope", "paragraph", "paragraphId", p.getIntValue("id")));
                }
            }
            for (JSONObject item : all) {
                String k = item.getIntValue("paragraphId") == 0 ? item.getString("ptype")
                        : item.getIntValue("paragraphId") + ":" + item.getString("ptype");
                if (!assigned.contains(k)) items.add(item);
            }
            if (items.isEmpty()) items.addAll(all);
        }
        return obj("recommendItems", items, "paragraphs", paras, "catalogueId", unit);
    }

    // =====================================================================================
    // coins and rankings
    // =====================================================================================

    private int coins(int sid, long from, long to) {
        int sum = 0;
        for (Ledger l : ledger) if (l.sid == sid && l.at >= from && l.at < to) sum += l.coins;
        return sum;
    }

    private List<JSONObject> ranking(Clazz c, long from, long to) {
        List<JSONObject> l = new ArrayList<>();
        for (int sid : c.members.keySet()) {
            Student s = students.get(sid);
            if (s == null) continue;
            l.add(obj("id", s.id, "name", memberName(c, s), "nickName", memberName(c, s), "avatar", s.avatar,
                    "coins", coins(sid, from, to), "duration", 0));
        }
        l.sort((a, b) -> b.getIntValue("coins") - a.getIntValue("coins"));
        return l;
    }

    synchronized JSONObject ranking(User u, int cid, String kind) {
        Clazz c = visibleClass(u, cid);
        List<JSONObject> l;
        if (kind.equals("total")) l = ranking(c, 0, Long.MAX_VALUE);
        else if (kind.equals("lastWeek")) l = ranking(c, weekStart(1), weekStart(0));
        else l = ranking(c, weekStart(0), Long.MAX_VALUE);
        return obj("ranking", new JSONArray(new ArrayList<>(l)));
    }

    private Integer weeklyLeader(Clazz c) {
        List<JSONObject> l = ranking(c, weekStart(0), Long.MAX_VALUE);
        if (l.isEmpty() || l.get(0).getIntValue("coins") == 0) return null;
        if (l.size() > 1 && l.get(1).getIntValue("coins") == l.get(0).getIntValue("coins")) return null;
        return l.get(0).getIntValue("id");
    }

    /** Adds coins to the ledger; a class whose weekly leader changes gets a message. */
    private void addCoins(Student s, int amount) {
        if (amount == 0) return;
        Map<Integer, Integer> before = new HashMap<>();
        for (Clazz c : classes.values()) if (c.members.containsKey(s.id)) before.put(c.id, weeklyLeader(c));
        Ledger l = new Ledger();
        l.sid = s.id;
        l.at = System.currentTimeMillis();
        l.coins = amount;
        ledger.add(l);
        for (Map.Entry<Integer, Integer> e : before.entrySet()) {
            Clazz c = classes.get(e.getKey());
            Integer after = weeklyLeader(c);
            if (after != null && !after.equals(e.getValue())) {
                Student leader = students.get(after);
                addMessage(c.id, "coinsChampionChanged", memberName(c, leader) + "成为本周金币冠军",
                        obj("studentAvatar", leader.avatar, "studentId", leader.id));
            }
        }
    }

    synchronized JSONObject todayPracticed(User u, int cid) {
        Clazz c = visibleClass(u, cid);
        long from = LocalDate.now(ZONE).atStartOfDay(ZONE).toInstant().toEpochMilli();
        JSONArray a = new JSONArray();
        for (int sid : c.members.keySet()) {
            Student s = students.get(sid);
            int n = 0;
            for (Rec r : records) if (r.sid == sid && !r.pending && r.at >= from && r.kind.equals("word")) n++;
            if (s != null && n > 0) {
                a.add(obj("id", s.id, "name", memberName(c, s), "avatar", s.avatar, "wordCount", n));
            }
        }
        return obj("students", a);
    }

    // =====================================================================================
    // content
    // =====================================================================================

    private int firstRoot() {
        for (JSONObject c : catalogues.values()) if (c.getIntValue("parentId") == 0) return c.getIntValue("id");
        return 0;
    }

    private JSONObject cat(int id) {
        JSONObject c = catalogues.get(id);
        if (c == null) throw new ApiError(1004, "课本不存在");
        return c;
    }

    /** The catalogue and all below it, in seed order. */
    private List<Integer> subtree(int id) {
        List<Integer> l = new ArrayList<>();
        if (!catalogues.containsKey(id)) return l;
        l.add(id);
        for (JSONObject c : catalogues.values()) {
            if (c.getIntValue("parentId") == id) l.addAll(subtree(c.getIntValue("id")));
        }
        return l;
    }

    private List<JSONObject> itemsIn(Map<Integer, JSONObject> items, int catId) {
        List<Integer> ids = subtree(catId);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject j : items.values()) if (ids.contains(j.getIntValue("catalogueId"))) l.add(j);
        return l;
    }

    private JSONObject catJson(int id) {
        JSONObject c = copy(cat(id));
        c.putIfAbsent("practiceTypes", "");
        c.putIfAbsent("sentencePtypes", "");
        c.put("wordCount", itemsIn(words, id).size());
        c.put("testPreviewUrl", base + "/preview/catalogues/" + id);
        JSONArray paths = new JSONArray();
        int p = c.getIntValue("parentId");
        if (p != 0 && catalogues.containsKey(p)) c.put("parent", catJson(p));
        while (p != 0 && catalogues.containsKey(p)) {
            JSONObject a = catalogues.get(p);
            paths.add(0, obj("id", p, "name", a.getString("name"), "catalogueType", a.getIntValue("catalogueType"), "parentId", a.getIntValue("parentId")));
            p = a.getIntValue("parentId");
        }
        c.put("paths", paths);
        return c;
    }

    private JSONObject wordJson(JSONObject w) {
        JSONObject j = copy(w);
        j.put("images", new JSONArray(Arrays.asList((Object) obj("image", w.getString("image")))));
        return j;
    }

    private JSONObject sentenceJson(JSONObject s) {
        JSONObject j = copy(s);
        j.put("images", new JSONArray(Arrays.asList((Object) obj("image", s.getString("image")))));
        j.putIfAbsent("structures", new JSONArray());
        return j;
    }

    private JSONObject paragraphJson(JSONObject p, JSONObject gradeMap) {
        JSONObject j = copy(p);
        j.remove("tests");
        j.put("images", new JSONArray(Arrays.asList((Object) obj("image", p.getString("image")))));
        if (gradeMap != null) j.put("gradeMap", gradeMap);
        return j;
    }

    private JSONArray arr(Collection<JSONObject> c) {
        return new JSONArray(new ArrayList<>(c));
    }

    synchronized JSONObject catalogues(int parentId, int group) {
        JSONArray a = new JSONArray();
        for (JSONObject c : catalogues.values()) {
            if (c.getIntValue("parentId") == parentId && c.getIntValue("catalogueGroup") == group) a.add(catJson(c.getIntValue("id")));
        }
        return obj("catalogues", a, "parentCatalogue", catalogues.containsKey(parentId) ? catJson(parentId) : null);
    }

    synchronized JSONObject allCatalogues() {
        TreeMap<Integer, JSONArray> groups = new TreeMap<>();
        for (JSONObject c : catalogues.values()) {
            if (c.getIntValue("parentId") != 0) continue;
            groups.computeIfAbsent(c.getIntValue("catalogueGroup"), g -> new JSONArray()).add(catJson(c.getIntValue("id")));
        }
        JSONArray roots = new JSONArray();
        for (Map.Entry<Integer, JSONArray> e : groups.entrySet()) {
            roots.add(obj("catalogueGroup", e.getKey(), "catalogues", e.getValue()));
        }
        return obj("rootCatalogues", roots);
    }

    synchronized JSONObject catalogueWords(int catId) {
        JSONObject cat = catJson(catId);
        List<JSONObject> ws = itemsIn(words, catId);
        List<JSONObject> ss = itemsIn(sentences, catId);
        JSONArray wa = new JSONArray(), sa = new JSONArray(), pa = new JSONArray();
        for (JSONObject w : ws) wa.add(wordJson(w));
        for (JSONObject s : ss) sa.add(sentenceJson(s));
        JSONArray wordIndexes = new JSONArray(), sentenceIndexes = new JSONArray(), paragraphIndexes = new JSONArray();
        for (String t : csv(cat.getString("practiceTypes"))) wordIndexes.add(obj("practiceType", t, "estimateTime", 10 * ws.size()));
        for (String t : csv(cat.getString("sentencePtypes"))) sentenceIndexes.add(obj("practiceType", t, "estimateTime", 15 * ss.size()));
        for (JSONObject p : itemsIn(paragraphs, catId)) {
            pa.add(paragraphJson(p, null));
            JSONArray idx = new JSONArray();
            for (String t : csv(p.getString("paragraphPtypes"))) idx.add(obj("paragraphPtype", t, "estimateTime", 60));
            paragraphIndexes.add(obj("paragraphId", p.getIntValue("id"), "indexes", idx));
        }
        return obj("catalogue", cat, "words", wa, "sentences", sa, "paragraphs", pa,
                "testIndexes", obj("wordIndexes", wordIndexes, "sentencesIndexes", sentenceIndexes, "paragraphIndexes", paragraphIndexes));
    }

    synchronized JSONObject findSomethings(int catId) {
        cat(catId);
        return obj("findSomethings", arr(itemsIn(findSomethings, catId)));
    }

    synchronized JSONObject links(int catId) {
        cat(catId);
        JSONArray a = new JSONArray();
        for (JSONObject l : list(links)) {
            if (l.getIntValue("catalogueId") != catId) continue;
            JSONObject j = obj("linkType", l.getString("linkType"), "description", l.getString("description"));
            if (l.containsKey("paragraphId")) j.put("paragraph", paragraphJson(paragraphs.get(l.getIntValue("paragraphId")), null));
            if (l.containsKey("targetCatalogueId")) j.put("catalogue", catJson(l.getIntValue("targetCatalogueId")));
            a.add(j);
        }
        return obj("links", a);
    }

    private JSONObject catGrades(int sid, int catId) {
        Progress p = catProgress.get(sid + ":" + catId);
        return p == null ? null : copy(p.gradeMap);
    }

    synchronized JSONObject studentCatalogue(User u, int sid, int catId) {
        if (sid != 0) studentFor(u, sid); // 0: the teacher's view of the book, without grades
        JSONObject c = catJson(catId);
        if (catGrades(sid, catId) != null) c.put("gradeMap", catGrades(sid, catId));
        JSONArray children = new JSONArray();
        for (JSONObject ch : catalogues.values()) {
            if (ch.getIntValue("parentId") != catId) continue;
            JSONObject cj = catJson(ch.getIntValue("id"));
            if (catGrades(sid, cj.getIntValue("id")) != null) cj.put("gradeMap", catGrades(sid, cj.getIntValue("id")));
            children.add(cj);
        }
        c.put("children", children);
        JSONArray pa = new JSONArray();
        for (JSONObject p : paragraphs.values()) {
            if (p.getIntValue("catalogueId") == catId) pa.add(paragraphJson(p, paragraphGrades(sid, p.getIntValue("id"))));
        }
        c.put("paragraphs", pa);
        return obj("catalogue", c);
    }

    synchronized JSONObject splashVideo() {
        return obj("videos", videos);
    }

    synchronized JSONObject getUpRadio(User u, int sid) {
        studentFor(u, sid);
        return obj("songs", songs);
    }

    // =====================================================================================
    // word sets
    // =====================================================================================

    private WordSet wordSet(String code) {
        for (WordSet w : wordSets.values()) if (!w.deleted && w.code.equals(code)) return w;
        throw new ApiError(1004, "作业不存在或已删除");
    }

    private WordSet wordSetById(int id) {
        WordSet w = wordSets.get(id);
        if (w == null || w.deleted) throw new ApiError(1004, "作业不存在或已删除");
        return w;
    }

    private List<String> requiredKeys(WordSet w) {
        List<String> keys = new ArrayList<>(csv(w.practiceTypes));
        keys.addAll(csv(w.sentencePtypes));
        for (JSONObject e : list(w.findSomethingPtypes)) for (Object t : e.getJSONArray("pTypes")) keys.add(String.valueOf(t));
        for (JSONObject e : list(w.paragraphPtypes)) {
            for (Object pid : e.getJSONArray("paragraphs")) {
                for (Object t : e.getJSONArray("pTypes")) keys.add(pid + ":" + t);
            }
        }
        return keys;
    }

    private Progress progress(int sid, int wsId) {
        return progress.computeIfAbsent(sid + ":" + wsId, k -> new Progress());
    }

    /** 1 = every required key has a grade, 2 = some have, 0 = none. */
    private int status(WordSet w, int sid) {
        Progress p = progress.get(sid + ":" + w.id);
        List<String> keys = requiredKeys(w);
        int done = 0;
        for (String k : keys) if (p != null && p.gradeMap.getIntValue(k) > 0) done++;
        if (keys.isEmpty() || done == 0) return 0;
        return done == keys.size() ? 1 : 2;
    }

    /** The students the word set is for: members of its classes, plus anyone who practised it. */
    private Set<Integer> wordSetStudents(WordSet w, int onlyClass) {
        Set<Integer> s = new LinkedHashSet<>();
        for (int cid : w.classIds) {
            Clazz c = classes.get(cid);
            if (c != null && (onlyClass == 0 || onlyClass == cid)) s.addAll(c.members.keySet());
        }
        if (onlyClass == 0) {
            for (Rec r : records) if (r.wsId == w.id && students.containsKey(r.sid)) s.add(r.sid);
        }
        s.removeIf(id -> !students.containsKey(id));
        return s;
    }

    private List<Integer> paragraphIdsOf(WordSet w) {
        List<Integer> l = new ArrayList<>();
        for (JSONObject e : list(w.paragraphPtypes)) {
            for (Object pid : e.getJSONArray("paragraphs")) if (!l.contains(((Number) pid).intValue())) l.add(((Number) pid).intValue());
        }
        return l;
    }

    private JSONObject wsBase(WordSet w, int onlyClass) {
        JSONObject j = obj("id", w.id, "shareCode", w.code, "shareUrl", base + "/s/" + w.code,
                "catalogueId", w.catalogueId, "catalogue", catJson(w.catalogueId),
                "creatorId", w.creatorId, "creator", brief(users.get(w.creatorId)),
                "practiceTypes", w.practiceTypes, "sentencePtypes", w.sentencePtypes,
                "pTypesConfig", obj("paragraphPtypes", w.paragraphPtypes, "findSomethingPtypes", w.findSomethingPtypes),
                "createdAt", rfc(w.createdAt), "updatedAt", rfc(w.updatedAt),
                "dueDate", w.dueDate == null ? null : rfc(LocalDate.parse(w.dueDate).atStartOfDay(ZONE).toInstant().toEpochMilli()));
        JSONArray cl = new JSONArray();
        for (int cid : w.classIds) {
            Clazz c = classes.get(cid);
            if (c != null) cl.add(obj("id", c.id, "name", c.name));
        }
        j.put("classes", cl);
        JSONArray pa = new JSONArray();
        for (int pid : paragraphIdsOf(w)) {
            JSONObject p = paragraphs.get(pid);
            if (p != null) pa.add(obj("id", pid, "title", p.getString("title")));
        }
        j.put("paragraphs", pa);
        // counts and accuracy over the students the word set is for
        Set<Integer> sids = wordSetStudents(w, onlyClass);
        int done = 0, points = 0;
        for (int sid : sids) {
            if (status(w, sid) == 1) done++;
            Progress p = progress.get(sid + ":" + w.id);
            if (p != null) for (String k : p.coinMap.keySet()) points += p.coinMap.getIntValue(k);
        }
        j.put("doneCount", done);
        j.put("doneStudentsCount", done);
        j.put("totalStudentsCount", sids.size());
        j.put("totalPoints", points);
        j.put("doneStudentsSummary", done + "/" + sids.size() + "人完成");
        List<Rec> rs = new ArrayList<>();
        for (Rec r : records) if (r.wsId == w.id && !r.pending && sids.contains(r.sid)) rs.add(r);
        JSONArray wordsRate = new JSONArray(), sentRate = new JSONArray(), paraRate = new JSONArray(), fsRate = new JSONArray();
        for (String t : csv(w.practiceTypes)) wordsRate.add(rate(rs, "word", t, 0, "practiceType"));
        for (String t : csv(w.sentencePtypes)) sentRate.add(rate(rs, "sentence", t, 0, "sentencePtype"));
        for (int pid : paragraphIdsOf(w)) {
            JSONArray inner = new JSONArray();
            for (JSONObject e : list(w.paragraphPtypes)) {
                if (!e.getJSONArray("paragraphs").contains(pid)) continue;
                for (Object t : e.getJSONArray("pTypes")) inner.add(rate(rs, "paragraph", String.valueOf(t), pid, "paragraphPtype"));
            }
            paraRate.add(obj("paragraphId", pid, "accuracyRate", inner));
        }
        for (JSONObject e : list(w.findSomethingPtypes)) {
            JSONArray inner = new JSONArray();
            for (Object t : e.getJSONArray("pTypes")) {
                int right = 0, total = 0;
                for (Rec r : rs) {
                    if (r.kind.equals("findSomething") && r.type.equals(t)) {
                        right += r.right;
                        total += r.right + r.wrong;
                    }
                }
                inner.add(obj("findSomethingPtype", t, "correctCount", right, "totalCount", total));
            }
            fsRate.add(obj("accuracyRate", inner));
        }
        j.put("wordsAccuracyRate", wordsRate);
        j.put("sentencesAccuracyRate", sentRate);
        j.put("paragraphsAccuracyRate", paraRate);
        j.put("findSomethingsAccuracyRate", fsRate);
        return j;
    }

    private JSONObject rate(List<Rec> rs, String kind, String type, int pid, String typeKey) {
        int total = 0, correct = 0, evals = 0;
        float evalSum = 0;
        for (Rec r : rs) {
            if (!r.kind.equals(kind) || !r.type.equals(type) || (pid != 0 && r.itemId != pid)) continue;
            total++;
            if (r.correct) correct++;
            if (r.evalScore != null) {
                evals++;
                evalSum += r.evalScore;
            }
        }
        return obj(typeKey, type, "accuracyRate", total == 0 ? 0 : Math.round(100f * correct / total),
                "evalScore", evals == 0 ? 0f : evalSum / evals, "totalCount", total, "correctCount", correct);
    }

    private JSONObject wsStudent(WordSet w, int sid) {
        JSONObject j = wsBase(w, 0);
        Progress p = progress.get(sid + ":" + w.id);
        j.put("gradeMap", p == null ? new JSONObject() : copy(p.gradeMap));
        j.put("coinMap", p == null ? new JSONObject() : copy(p.coinMap));
        j.put("status", status(w, sid));
        j.put("finishedAt", p == null ? null : rfc(p.finishedAt));
        if (p != null && p.updatedAt > w.updatedAt) j.put("updatedAt", rfc(p.updatedAt));
        return j;
    }

    private List<WordSet> studentWordSets(int sid) {
        List<WordSet> l = new ArrayList<>();
        for (WordSet w : wordSets.values()) {
            if (w.deleted) continue;
            for (int cid : w.classIds) {
                Clazz c = classes.get(cid);
                if (c != null && c.members.containsKey(sid)) {
                    l.add(w);
                    break;
                }
            }
        }
        l.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        return l;
    }

    private void newWordSetMessage(WordSet w, int cid) {
        User creator = users.get(w.creatorId);
        String who = creator == null || creator.name.isEmpty() ? "老师" : creator.name;
        addMessage(cid, "newWordSet", who + "布置了新作业：" + cat(w.catalogueId).getString("name"),
                obj("creatorAvatar", creator == null ? "" : creator.avatar, "wordSetCode", w.code));
    }

    synchronized JSONObject newWordSet(User u, int catId, Backend.Req r) {
        JSONObject cat = cat(catId);
        WordSet w = new WordSet();
        w.id = ++seq;
        do {
            w.code = randomCode("abcdefghijkmnpqrstuvwxyz23456789", 8);
        } while (hasShareCode(w.code));
        w.catalogueId = catId;
        w.creatorId = u.id;
        for (int cid : ids(r.s("classIds"))) {
            teacherClass(u, cid);
            w.classIds.add(cid);
        }
        boolean any = r.s("practiceTypes") != null || r.s("sentencePtypes") != null
                || r.s("paragraphPtypes") != null || r.s("findSomethingPtypes") != null;
        if (any) {
            w.practiceTypes = str(r.s("practiceTypes"));
            w.sentencePtypes = str(r.s("sentencePtypes"));
            if (r.s("paragraphPtypes") != null) w.paragraphPtypes = typeConfig(r.s("paragraphPtypes"), "paragraphs", itemsIn(paragraphs, catId));
            if (r.s("findSomethingPtypes") != null) w.findSomethingPtypes = typeConfig(r.s("findSomethingPtypes"), "findSomethings", itemsIn(findSomethings, catId));
        } else {
            // no types given (sharing a catalogue): everything the catalogue offers
            w.practiceTypes = str(cat.getString("practiceTypes"));
            w.sentencePtypes = str(cat.getString("sentencePtypes"));
            for (JSONObject p : itemsIn(paragraphs, catId)) {
                w.paragraphPtypes.add(obj("paragraphs", new JSONArray(Arrays.asList((Object) p.getIntValue("id"))),
                        "pTypes", new JSONArray(new ArrayList<>(csv(p.getString("paragraphPtypes"))))));
            }
        }
        w.dueDate = r.s("dueDate");
        w.createdAt = w.updatedAt = System.currentTimeMillis();
        wordSets.put(w.id, w);
        // the class's textbook is the unit last assigned (ClassActivity opens content for a unit)
        for (int cid : w.classIds) {
            classes.get(cid).catalogueId = catId;
            newWordSetMessage(w, cid);
        }
        return obj("wordSet", wsBase(w, 0));
    }

    /**
     * JSON text [{"<idsKey>":[id],"pTypes":[type]}], as most screens send; a plain CSV of types
     * (UnitContentsActivity) means those types for every item of the catalogue.
     */
    private static JSONArray typeConfig(String text, String idsKey, List<JSONObject> items) {
        if (text.trim().startsWith("[")) return jsonArray(text, idsKey);
        JSONArray idList = new JSONArray();
        for (JSONObject i : items) idList.add(i.getIntValue("id"));
        JSONArray a = new JSONArray();
        if (!idList.isEmpty()) a.add(obj(idsKey, idList, "pTypes", new JSONArray(new ArrayList<>(csv(text)))));
        return a;
    }

    private boolean hasShareCode(String code) {
        for (WordSet w : wordSets.values()) if (w.code.equals(code)) return true;
        return false;
    }

    synchronized JSONObject getWordSet(String code) {
        return obj("wordSet", wsBase(wordSet(code), 0));
    }

    synchronized JSONObject deleteWordSet(User u, String code) {
        WordSet w = wordSet(code);
        if (w.creatorId != u.id) throw new ApiError(1003, "只有布置作业的老师可以删除");
        w.deleted = true;
        return null;
    }

    synchronized JSONObject wordSetWords(String code) {
        WordSet w = wordSet(code);
        List<Integer> pids = paragraphIdsOf(w);
        JSONArray pa = new JSONArray(), wa = new JSONArray(), sa = new JSONArray();
        for (JSONObject p : paragraphs.values()) {
            if (pids.isEmpty() ? itemsIn(paragraphs, w.catalogueId).contains(p) : pids.contains(p.getIntValue("id"))) {
                pa.add(paragraphJson(p, null));
            }
        }
        for (JSONObject x : itemsIn(words, w.catalogueId)) wa.add(wordJson(x));
        for (JSONObject x : itemsIn(sentences, w.catalogueId)) sa.add(sentenceJson(x));
        return obj("paragraphs", pa, "words", wa, "sentences", sa);
    }

    synchronized JSONObject wordSetStudentList(String code, int classId) {
        WordSet w = wordSet(code);
        JSONArray a = new JSONArray();
        for (int sid : wordSetStudents(w, classId)) {
            Student s = students.get(sid);
            a.add(obj("id", s.id, "name", s.name, "avatar", s.avatar, "status", status(w, sid)));
        }
        return obj("students", a);
    }

    synchronized JSONObject classWordSets(User u, int cid) {
        teacherClass(u, cid);
        List<WordSet> l = new ArrayList<>();
        for (WordSet w : wordSets.values()) if (!w.deleted && w.classIds.contains(cid)) l.add(w);
        l.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        JSONArray a = new JSONArray();
        for (WordSet w : l) a.add(wsBase(w, cid));
        return obj("wordSets", a);
    }

    synchronized JSONObject studentClassWordSets(User u, int sid, int cid) {
        studentFor(u, sid);
        JSONArray a = new JSONArray();
        for (WordSet w : studentWordSets(sid)) if (w.classIds.contains(cid)) a.add(wsStudent(w, sid));
        return obj("wordSets", a);
    }

    synchronized JSONObject homeStudent(User u, int sid) {
        Student s = studentFor(u, sid);
        JSONArray a = new JSONArray();
        for (WordSet w : studentWordSets(sid)) if (status(w, sid) != 1) a.add(wsStudent(w, sid));
        return obj("student", studentJson(s), "notDoneWordSets", a);
    }

    synchronized JSONObject doneToday(User u, int sid) {
        studentFor(u, sid);
        String today = day(System.currentTimeMillis());
        JSONArray a = new JSONArray();
        for (WordSet w : studentWordSets(sid)) {
            Progress p = progress.get(sid + ":" + w.id);
            if (status(w, sid) == 1 && p != null && p.finishedAt != 0 && day(p.finishedAt).equals(today)) a.add(wsStudent(w, sid));
        }
        return obj("wordSets", a);
    }

    synchronized JSONObject thisWeek(User u, int sid) {
        studentFor(u, sid);
        long from = weekStart(0);
        JSONArray a = new JSONArray();
        for (WordSet w : studentWordSets(sid)) if (w.createdAt >= from) a.add(wsStudent(w, sid));
        return obj("wordSets", a);
    }

    /**
     * The word set once per practice it asks for (requiredKeys order), each copy narrowed to that
     * one practice: a day's road has one tile per copy, its practice the copy's first grade entry.
     */
    private List<JSONObject> perPractice(WordSet w, int sid) {
        List<JSONObject> l = new ArrayList<>();
        for (String k : requiredKeys(w)) {
            boolean word = csv(w.practiceTypes).contains(k), sentence = !word && csv(w.sentencePtypes).contains(k);
            JSONArray paras = new JSONArray(), fs = new JSONArray();
            if (k.contains(":")) {
                paras.add(obj("paragraphs", new JSONArray(Arrays.asList((Object) Integer.valueOf(k.substring(0, k.indexOf(':'))))),
                        "pTypes", new JSONArray(Arrays.asList((Object) k.substring(k.indexOf(':') + 1)))));
            } else if (!word && !sentence) {
                for (JSONObject e : list(w.findSomethingPtypes)) {
                    if (e.getJSONArray("pTypes").contains(k)) {
                        fs.add(obj("findSomethings", e.getJSONArray("findSomethings"), "pTypes", new JSONArray(Arrays.asList((Object) k))));
                        break;
                    }
                }
            }
            JSONObject j = wsStudent(w, sid);
            j.put("practiceTypes", word ? k : "");
            j.put("sentencePtypes", sentence ? k : "");
            j.put("pTypesConfig", obj("paragraphPtypes", paras, "findSomethingPtypes", fs));
            l.add(j);
        }
        return l;
    }

    /**
     * One weekly plan per class of the student: this week's word sets grouped by the day they were
     * set; each day's wordsets line up one-to-one with its wordsetConfig (one per practice).
     */
    synchronized JSONObject v3Home(User u, int sid) {
        Student s = studentFor(u, sid);
        long from = weekStart(0);
        JSONArray plans = new JSONArray();
        for (Clazz c : classes.values()) {
            if (!c.members.containsKey(sid)) continue;
            TreeMap<String, List<WordSet>> byDay = new TreeMap<>();
            for (WordSet w : studentWordSets(sid)) {
                if (w.classIds.contains(c.id) && w.createdAt >= from) byDay.computeIfAbsent(day(w.createdAt), d -> new ArrayList<>()).add(w);
            }
            JSONArray dayPlans = new JSONArray();
            int n = 0;
            for (Map.Entry<String, List<WordSet>> e : byDay.entrySet()) {
                JSONArray sets = new JSONArray(), config = new JSONArray();
                for (WordSet w : e.getValue()) {
                    sets.addAll(perPractice(w, sid));
                    for (String k : requiredKeys(w)) {
                        config.add(obj("catalogue", w.catalogueId, "ptype", k.contains(":") ? k.substring(k.indexOf(':') + 1) : k));
                    }
                }
                dayPlans.add(obj("id", ++n, "effectiveDate", e.getKey(), "wordsets", sets, "wordsetConfig", config));
            }
            JSONArray msgs = new JSONArray();
            List<Msg> ms = classMessages(c.id);
            for (int i = ms.size() - 1; i >= 0 && msgs.size() < 3; i--) msgs.add(obj("title", ms.get(i).title));
            plans.add(obj("clazz", classItem(c, u, sid), "messages", msgs,
                    "weeklyPlans", obj("start", day(from), "end", day(from + 6 * DAY + 3600_000L),
                            "today", day(System.currentTimeMillis()), "wordsetPlans", dayPlans)));
        }
        return obj("student", studentJson(s), "classWeeklyPlans", plans);
    }

    private JSONObject paragraphGrades(int sid, int pid) {
        JSONObject g = new JSONObject(true);
        for (Rec r : records) {
            if (r.sid == sid && !r.pending && r.kind.equals("paragraph") && r.itemId == pid) g.put(pid + ":" + r.type, r.grade);
        }
        return g;
    }

    /** Every passage of a picture-book unit, with this student's grades on it. */
    synchronized JSONObject pictureBooks(User u, int sid) {
        studentFor(u, sid);
        JSONArray a = new JSONArray();
        for (JSONObject p : paragraphs.values()) {
            JSONObject c = catalogues.get(p.getIntValue("catalogueId"));
            if (c == null || c.getIntValue("viewType") != 1) continue;
            JSONObject g = paragraphGrades(sid, p.getIntValue("id"));
            a.add(obj("id", p.getIntValue("id"), "isNew", g.isEmpty() ? 1 : 0, "gradeMap", g,
                    "paragraph", paragraphJson(p, g)));
        }
        return obj("pictureBooks", a);
    }

    // =====================================================================================
    // test papers
    // =====================================================================================

    /** The word and up to n-1 others from the pool, rotated so the right one moves around. */
    private List<JSONObject> options(JSONObject w, List<JSONObject> pool, int index, int n) {
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject x : pool) if (x.getIntValue("id") != w.getIntValue("id")) others.add(x);
        List<JSONObject> l = new ArrayList<>();
        l.add(w);
        for (int i = 0; i < others.size() && l.size() < n; i++) l.add(others.get((index + i) % others.size()));
        int shift = index % l.size();
        List<JSONObject> out = new ArrayList<>(l.subList(l.size() - shift, l.size()));
        out.addAll(l.subList(0, l.size() - shift));
        return out;
    }

    private JSONObject wordPaper(List<JSONObject> ws, String type) {
        if (type != null && (type.equals("5pics") || type.equals("pic2txt"))) {
            JSONArray pages = new JSONArray();
            for (int i = 0; i < ws.size(); i += 4) {
                List<JSONObject> page = ws.subList(i, Math.min(ws.size(), i + 4));
                JSONArray pw = new JSONArray(), imgs = new JSONArray();
                for (JSONObject w : page) pw.add(wordJson(w));
                for (int k = 0; k < page.size(); k++) {
                    JSONObject w = page.get((k + 1) % page.size());
                    imgs.add(obj("image", w.getString("image"), "wordIds", new JSONArray(Arrays.asList((Object) w.getIntValue("id")))));
                }
                pages.add(obj("words", pw, "images", imgs));
            }
            return obj("pagingTestWords", pages);
        }
        JSONArray tw = new JSONArray();
        for (int i = 0; i < ws.size(); i++) {
            JSONObject w = ws.get(i);
            JSONObject t = wordJson(w);
            int id = w.getIntValue("id");
            List<JSONObject> opts = options(w, ws, i, 4);
            JSONArray answers = new JSONArray();
            if ("learn_word_meaning".equals(type)) {
                for (JSONObject o : opts) answers.add(obj("image", o.getString("image"), "wordIds", new JSONArray(Arrays.asList((Object) o.getIntValue("id")))));
            } else if ("define".equals(type)) {
                for (JSONObject o : options(w, ws, i, 3)) answers.add(obj("desc", o.getString("desc"), "correct", o.getIntValue("id") == id));
            } else {
                for (JSONObject o : opts) {
                    JSONObject a = wordJson(o);
                    a.put("correct", o.getIntValue("id") == id);
                    answers.add(a);
                }
            }
            t.put("answers", answers);
            t.put("picIndex", 0);
            JSONArray wrong = new JSONArray();
            for (JSONObject o : opts) if (o.getIntValue("id") != id && wrong.size() < 2) wrong.add(obj("image", o.getString("image")));
            t.put("wrongImages", wrong);
            tw.add(t);
        }
        return obj("testWords", tw);
    }

    synchronized JSONObject generalTest(int catId, String code, String type) {
        if (type != null && type.startsWith("sp_")) return sentenceTest(catId, code, type);
        int c = code == null ? catId : wordSet(code).catalogueId;
        cat(c);
        return wordPaper(itemsIn(words, c), type);
    }

    synchronized JSONObject sentenceTest(int catId, String code, String type) {
        int c = code == null ? catId : wordSet(code).catalogueId;
        cat(c);
        List<JSONObject> ss = itemsIn(sentences, c);
        JSONArray a = new JSONArray();
        for (int i = 0; i < ss.size(); i++) {
            JSONObject t = sentenceJson(ss.get(i));
            JSONArray answers = new JSONArray();
            for (JSONObject o : options(ss.get(i), ss, i, 4)) {
                JSONObject x = sentenceJson(o);
                x.put("correct", o.getIntValue("id") == ss.get(i).getIntValue("id"));
                answers.add(x);
            }
            t.put("answers", answers);
            a.add(t);
        }
        return obj("testSentences", a);
    }

    synchronized JSONObject paragraphTest(int pid, String type) {
        JSONObject p = paragraphs.get(pid);
        if (p == null) throw new ApiError(1004, "课文不存在");
        JSONObject j = new JSONObject(true);
        JSONObject tests = p.getJSONObject("tests");
        JSONObject paper = tests == null || type == null ? null : tests.getJSONObject(type);
        if (paper != null) j.putAll(copy(paper));
        j.put("paragraph", paragraphJson(p, null));
        j.putIfAbsent("answers", new JSONArray());
        j.putIfAbsent("sentences", new JSONArray());
        j.putIfAbsent("bodyStructure", p.getString("body"));
        JSONArray wa = new JSONArray();
        for (JSONObject w : words.values()) if (w.getIntValue("catalogueId") == p.getIntValue("catalogueId")) wa.add(wordJson(w));
        j.putIfAbsent("words", wa);
        j.putIfAbsent("testWords", new JSONArray());
        return j;
    }

    /**
     * Review of due words (last answer wrong, or review date passed); without any, the words the
     * student practised; without those, the first unit's words. The type is the one the first
     * due word was last practised with, if it is one of the app's word practice keys (else
     * learn_word_meaning).
     */
    synchronized JSONObject bySkillType(User u, int sid) {
        studentFor(u, sid);
        long now = System.currentTimeMillis();
        List<JSONObject> due = new ArrayList<>(), seen = new ArrayList<>();
        String type = null;
        for (Map.Entry<String, Srs> e : srs.entrySet()) {
            if (!e.getKey().startsWith(sid + ":")) continue;
            Srs st = e.getValue();
            JSONObject w = words.get(st.wordId);
            if (w == null) continue;
            seen.add(w);
            if (st.interval == 0 || st.next <= now) {
                due.add(w);
                if (type == null) {
                    for (String t : st.types) type = t;
                }
            }
        }
        List<JSONObject> pick = !due.isEmpty() ? due : seen;
        if (pick.isEmpty()) {
            for (JSONObject c : catalogues.values()) {
                if (c.getIntValue("catalogueType") == 2 && !itemsIn(words, c.getIntValue("id")).isEmpty()) {
                    pick = itemsIn(words, c.getIntValue("id"));
                    break;
                }
            }
        }
        Set<String> wordTypes = new LinkedHashSet<>(Arrays.asList("learn_word_meaning", "learn_new_word", "spell_the_word",
                "define", "guess_by_meaning", "follow_up_sound", "5pics", "pic2txt"));
        if (type == null || !wordTypes.contains(type)) type = "learn_word_meaning";
        JSONObject paper = wordPaper(pick, type);
        paper.put("practiceType", type);
        return paper;
    }

    // =====================================================================================
    // grades
    // =====================================================================================

    private static JSONArray jsonArray(String s, String name) {
        if (s == null) return new JSONArray();
        try {
            Object o = JSON.parse(s);
            if (o instanceof JSONArray) return (JSONArray) o;
            if (o instanceof JSONObject) return new JSONArray(Arrays.asList(o));
        } catch (RuntimeException ignored) {
        }
        throw new ApiError(1001, "参数错误：" + name);
    }

    private Rec newRec(int sid, int wsId, String kind, String type, int itemId) {
        for (Rec r : records) {
            if (r.pending && r.sid == sid && r.wsId == wsId && r.kind.equals(kind) && r.type.equals(type) && r.itemId == itemId) {
                r.pending = false;
                r.at = System.currentTimeMillis();
                return r;
            }
        }
        Rec r = new Rec();
        r.id = ++seq;
        r.sid = sid;
        r.wsId = wsId;
        r.kind = kind;
        r.type = type;
        r.itemId = itemId;
        r.at = System.currentTimeMillis();
        records.add(r);
        return r;
    }

    private void updateSrs(int sid, int wordId, String type, boolean correct) {
        Srs st = srs.computeIfAbsent(sid + ":" + wordId, k -> new Srs());
        st.wordId = wordId;
        st.types.remove(type);
        st.types.add(type);
        st.correct = correct;
        if (correct) {
            st.pass++;
            st.interval = st.interval == 0 ? 1 : Math.min(st.interval * 2, 64);
        } else {
            st.fail++;
            st.interval = 0;
        }
        st.next = System.currentTimeMillis() + st.interval * DAY;
    }

    /** Stores the grade under key for the word set and/or catalogue; a finished word set sends a message. */
    private void grade(Student s, int wsId, int catId, String key, int score, int coins) {
        if (wsId != 0) {
            WordSet w = wordSetById(wsId);
            int before = status(w, s.id);
            Progress p = progress(s.id, wsId);
            p.gradeMap.put(key, score);
            p.coinMap.put(key, coins);
            p.updatedAt = System.currentTimeMillis();
            if (before != 1 && status(w, s.id) == 1) {
                p.finishedAt = p.updatedAt;
                for (int cid : w.classIds) {
                    Clazz c = classes.get(cid);
                    if (c == null || !c.members.containsKey(s.id)) continue;
                    addMessage(cid, "wordSetDone", memberName(c, s) + "完成了作业：" + cat(w.catalogueId).getString("name"),
                            obj("studentAvatar", s.avatar, "studentId", s.id, "wordSetCode", w.code));
                }
            }
        }
        if (catId != 0 && catalogues.containsKey(catId)) {
            catProgress.computeIfAbsent(s.id + ":" + catId, k -> new Progress()).gradeMap.put(key, score);
        }
    }

    synchronized JSONObject saveTestGrade(User u, int sid, boolean sentence, Backend.Req r) {
        Student s = studentFor(u, sid);
        String type = sentence ? r.s("sentencePtype") : r.s("practiceType");
        int wsId = r.i("wordSetId");
        int catId = r.i("catalogueId");
        if (wsId != 0) wordSetById(wsId);
        JSONArray grades = jsonArray(r.s("grade"), "grade");
        int coins = 0, mastered = 0, forgotten = 0, correctCount = 0, n = 0;
        for (JSONObject g : list(grades)) {
            String t = type;
            if (t == null) t = g.getString(sentence ? "sentencePtype" : "practiceType");
            if (t == null) t = g.getString("findSomethingPtype");
            if (t == null) continue;
            String kind = sentence ? "sentence" : g.containsKey("findSomethingId") || t.startsWith("fs_") ? "findSomething" : "word";
            int itemId = g.getIntValue(sentence ? "sentenceId" : kind.equals("findSomething") ? "findSomethingId" : "wordId");
            Rec rec = newRec(sid, wsId, kind, t, itemId);
            rec.catId = catId;
            rec.grade = g.getIntValue("grade");
            rec.coins = g.getIntValue("coins");
            rec.evalScore = g.getFloat("evalScore");
            rec.right = g.getIntValue("rightAnswers");
            rec.wrong = g.getIntValue("wrongAnswers");
            rec.correct = g.containsKey("isCorrect") ? g.getIntValue("isCorrect") == 1 || Boolean.TRUE.equals(g.get("isCorrect"))
                    : rec.grade >= 3;
            coins += rec.coins;
            n++;
            if (rec.correct) correctCount++;
            if (kind.equals("word") && words.containsKey(itemId)) {
                updateSrs(sid, itemId, t, rec.correct);
                if (rec.correct) mastered++;
                else forgotten++;
            }
        }
        addCoins(s, coins);
        if (type != null && (wsId != 0 || catId != 0)) {
            int score = r.i("totalScore");
            if (score == 0) score = correctCount > n * 0.9f ? 3 : correctCount > n * 0.5f ? 2 : 1;
            grade(s, wsId, catId, type, score, coins);
        }
        return obj("coins", coins(sid, 0, Long.MAX_VALUE), "masteredWords", mastered, "forgottenWords", forgotten);
    }

    synchronized JSONObject saveParagraphGrade(User u, int sid, int pid, Backend.Req r) {
        Student s = studentFor(u, sid);
        JSONObject p = paragraphs.get(pid);
        if (p == null) throw new ApiError(1004, "课文不存在");
        String type = r.s("paragraphPtype");
        if (type == null) throw new ApiError(1001, "参数错误：paragraphPtype");
        int wsId = r.i("wordSetId");
        int catId = r.i("catalogueId");
        if (wsId != 0) wordSetById(wsId);
        Rec rec = newRec(sid, wsId, "paragraph", type, pid);
        rec.catId = catId;
        rec.grade = r.i("totalScore");
        rec.coins = r.i("totalCoins");
        rec.right = r.i("rightAnswers");
        rec.wrong = r.i("wrongAnswers");
        rec.evalScore = r.s("evalScore") == null ? null : Float.valueOf((float) r.d("evalScore"));
        rec.correct = rec.right + rec.wrong > 0 ? rec.right >= rec.wrong : rec.grade >= 2;
        JSONArray payload = jsonArray(r.s("payload"), "payload");
        rec.payload = payload;
        Result res = new Result();
        res.id = ++seq;
        res.sid = sid;
        res.pid = pid;
        res.payload = payload;
        res.evalScore = rec.evalScore;
        res.at = rec.at;
        results.put(res.id, res);
        int recordingNumber = 0;
        for (Result x : results.values()) if (x.sid == sid && x.pid == pid) recordingNumber++;
        addCoins(s, rec.coins);
        grade(s, wsId, catId, pid + ":" + type, rec.grade, rec.coins);
        if (type.equals("pp_imitate")) {
            for (Clazz c : classes.values()) {
                if (!c.members.containsKey(sid)) continue;
                if (wsId != 0 && !wordSets.get(wsId).classIds.contains(c.id)) continue;
                addMessage(c.id, "paragraphImitateDone", memberName(c, s) + "完成了跟读模仿：" + p.getString("title"),
                        obj("studentAvatar", s.avatar, "studentId", sid, "paragraphId", pid, "paragraphResultId", res.id));
            }
        }
        return obj("coins", coins(sid, 0, Long.MAX_VALUE), "paragraphResultId", res.id, "recordingNumber", recordingNumber);
    }

    /** Attaches recordings to the latest records of the items (or keeps them for a grade still to come). */
    synchronized JSONObject savePayload(User u, int sid, boolean sentence, Backend.Req r) {
        studentFor(u, sid);
        int wsId = r.i("wordSetId");
        for (JSONObject g : list(jsonArray(r.s("grade"), "grade"))) {
            String kind = sentence ? "sentence" : "word";
            String type = g.getString(sentence ? "sentencePtype" : "practiceType");
            int itemId = g.getIntValue(sentence ? "sentenceId" : "wordId");
            if (type == null) continue;
            Rec target = null;
            for (Rec x : records) {
                if (x.sid == sid && x.wsId == wsId && x.kind.equals(kind) && x.type.equals(type) && x.itemId == itemId) target = x;
            }
            if (target == null) {
                target = newRec(sid, wsId, kind, type, itemId);
                target.pending = true;
            }
            target.payload = g.getJSONObject("payload");
        }
        return null;
    }

    // =====================================================================================
    // reports
    // =====================================================================================

    /** The newest record per student and item of one kind and type in the word set. */
    private List<Rec> latest(WordSet w, String kind, String type, int itemId) {
        Map<String, Rec> m = new LinkedHashMap<>();
        for (Rec r : records) {
            if (r.wsId != w.id || r.pending || !r.kind.equals(kind) || !students.containsKey(r.sid)) continue;
            if (type != null && !r.type.equals(type)) continue;
            if (itemId != 0 && r.itemId != itemId) continue;
            m.put(r.sid + ":" + r.itemId + ":" + r.type, r);
        }
        return new ArrayList<>(m.values());
    }

    private JSONObject recJson(Rec r, String idKey) {
        JSONObject j = obj("id", r.id, "studentId", r.sid, idKey, r.itemId, "isCorrect", r.correct ? 1 : 0,
                "grade", r.grade, "rightAnswers", r.right, "wrongAnswers", r.wrong,
                "evalScore", r.evalScore == null ? 0f : r.evalScore, "createdAt", rfc(r.at));
        j.put("payload", r.payload);
        return j;
    }

    synchronized JSONObject accuracyAll(String code) {
        WordSet w = wordSet(code);
        JSONArray st = new JSONArray(), recs = new JSONArray();
        for (int sid : wordSetStudents(w, 0)) {
            Student s = students.get(sid);
            Progress p = progress.get(sid + ":" + w.id);
            st.add(obj("id", s.id, "name", s.name, "avatar", s.avatar, "status", status(w, sid),
                    "gradeMap", p == null ? new JSONObject() : copy(p.gradeMap), "finishedAt", p == null ? null : rfc(p.finishedAt)));
            int total = 0, correct = 0;
            for (Rec r : records) {
                if (r.sid == sid && r.wsId == w.id && !r.pending) {
                    total++;
                    if (r.correct) correct++;
                }
            }
            if (total > 0) {
                recs.add(obj("studentId", sid, "totalCount", total, "correctCount", correct,
                        "accuracyRate", Math.round(100f * correct / total)));
            }
        }
        return obj("students", st, "records", recs);
    }

    synchronized JSONObject accuracyStudent(String code, int sid) {
        WordSet w = wordSet(code);
        Student s = student(sid);
        JSONArray wr = new JSONArray(), sr = new JSONArray(), pr = new JSONArray();
        for (Rec r : records) {
            if (r.sid != sid || r.wsId != w.id || r.pending) continue;
            if (r.kind.equals("word") && words.containsKey(r.itemId)) wr.add(obj("wordId", r.itemId, "practiceType", r.type, "isCorrect", r.correct ? 1 : 0));
            if (r.kind.equals("sentence") && sentences.containsKey(r.itemId)) sr.add(obj("sentenceId", r.itemId, "sentencePtype", r.type, "isCorrect", r.correct ? 1 : 0));
            if (r.kind.equals("paragraph")) pr.add(obj("paragraphId", r.itemId, "paragraphPtype", r.type, "isCorrect", r.correct ? 1 : 0));
        }
        if (wr.isEmpty() && sr.isEmpty() && pr.isEmpty()) throw new ApiError(1004, "还没有练习记录");
        Progress p = progress.get(sid + ":" + w.id);
        JSONObject ws = wsStudent(w, sid);
        ws.put("finishedAt", p == null ? null : rfc(p.finishedAt));
        JSONArray wa = new JSONArray(), sa = new JSONArray(), pa = new JSONArray();
        // the word set's items, and any other item a record names
        Set<Integer> wIds = new LinkedHashSet<>(), sIds = new LinkedHashSet<>(), pIds = new LinkedHashSet<>(paragraphIdsOf(w));
        for (JSONObject x : itemsIn(words, w.catalogueId)) wIds.add(x.getIntValue("id"));
        for (JSONObject x : itemsIn(sentences, w.catalogueId)) sIds.add(x.getIntValue("id"));
        for (Object o : wr) wIds.add(((JSONObject) o).getIntValue("wordId"));
        for (Object o : sr) sIds.add(((JSONObject) o).getIntValue("sentenceId"));
        for (Object o : pr) pIds.add(((JSONObject) o).getIntValue("paragraphId"));
        for (int id : wIds) wa.add(obj("id", id, "name", words.get(id).getString("name")));
        for (int id : sIds) sa.add(obj("id", id, "sentence", sentences.get(id).getString("sentence")));
        for (int id : pIds) if (paragraphs.containsKey(id)) pa.add(obj("id", id, "title", paragraphs.get(id).getString("title")));
        return obj("student", obj("id", s.id, "name", s.name, "avatar", s.avatar), "wordSet", ws,
                "words", wa, "sentences", sa, "paragraphs", pa, "wordRecords", wr, "sentenceRecords", sr, "paragraphRecords", pr);
    }

    private JSONArray studentsOf(List<Rec> rs) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Rec r : rs) ids.add(r.sid);
        JSONArray a = new JSONArray();
        for (int id : ids) {
            Student s = students.get(id);
            a.add(obj("id", s.id, "name", s.name, "avatar", s.avatar));
        }
        return a;
    }

    synchronized JSONObject itemRecords(String code, String kind, String type, int pid) {
        WordSet w = wordSet(code);
        if (type == null) throw new ApiError(1001, "参数错误：练习类型");
        List<Rec> rs = latest(w, kind, type, pid);
        JSONArray items = new JSONArray(), recs = new JSONArray();
        Set<Integer> seen = new LinkedHashSet<>();
        for (Rec r : rs) seen.add(r.itemId);
        String listKey, idKey;
        if (kind.equals("word")) {
            listKey = "words";
            idKey = "wordId";
            for (int id : seen) if (words.containsKey(id)) items.add(obj("id", id, "name", words.get(id).getString("name")));
        } else if (kind.equals("sentence")) {
            listKey = "sentences";
            idKey = "sentenceId";
            for (int id : seen) if (sentences.containsKey(id)) items.add(obj("id", id, "sentence", sentences.get(id).getString("sentence")));
        } else if (kind.equals("paragraph")) {
            listKey = "paragraphs";
            idKey = "paragraphId";
            for (int id : seen) if (paragraphs.containsKey(id)) items.add(obj("id", id, "title", paragraphs.get(id).getString("title")));
        } else {
            listKey = "findSomethings";
            idKey = "findSomethingId";
            for (int id : seen) if (findSomethings.containsKey(id)) items.add(obj("id", id, "name", findSomethings.get(id).getString("name")));
        }
        Set<Integer> listed = new LinkedHashSet<>();
        for (Object o : items) listed.add(((JSONObject) o).getIntValue("id"));
        List<Rec> kept = new ArrayList<>();
        for (Rec r : rs) {
            if (!listed.contains(r.itemId)) continue;
            kept.add(r);
            JSONObject j = recJson(r, idKey);
            if (kind.equals("paragraph") && !(r.payload instanceof JSONArray)) j.put("payload", new JSONArray());
            recs.add(j);
        }
        return obj("students", studentsOf(kept), listKey, items, "records", recs);
    }

    synchronized JSONObject weekly(User u, int sid) {
        studentFor(u, sid);
        long from = weekStart(0);
        int done = 0, total = 0;
        for (WordSet w : studentWordSets(sid)) {
            total++;
            if (status(w, sid) == 1) done++;
        }
        Map<String, int[]> byType = new LinkedHashMap<>();
        TreeMap<String, int[]> byDay = new TreeMap<>();
        for (int i = 0; i < 7; i++) byDay.put(day(from + i * DAY + 3600_000L), new int[2]);
        int mastered = 0, forgotten = 0;
        for (Rec r : records) {
            if (r.sid != sid || r.pending || !r.kind.equals("word") || r.at < from) continue;
            int k = r.correct ? 0 : 1;
            byType.computeIfAbsent(r.type, t -> new int[2])[k]++;
            int[] d = byDay.get(day(r.at));
            if (d != null) d[k]++;
            if (r.correct) mastered++;
            else forgotten++;
        }
        JSONArray groups = new JSONArray(), daily = new JSONArray();
        for (Map.Entry<String, int[]> e : byType.entrySet()) {
            groups.add(obj("practiceType", e.getKey(), "masteredWords", e.getValue()[0], "forgottenWords", e.getValue()[1]));
        }
        for (Map.Entry<String, int[]> e : byDay.entrySet()) {
            daily.add(obj("statDate", e.getKey(), "masteredWords", e.getValue()[0], "forgottenWords", e.getValue()[1]));
        }
        return obj("coins", coins(sid, 0, Long.MAX_VALUE), "doneWordSets", done, "totalWordSets", total,
                "songListenDuration", 0, "wordGradesGroupByPractice", groups,
                "profile", obj("coins", coins(sid, from, Long.MAX_VALUE), "masteredWords", mastered, "forgottenWords", forgotten),
                "dailyProfiles", daily);
    }

    synchronized JSONObject findByPracticeType(User u, int sid, String types) {
        studentFor(u, sid);
        List<String> wanted = csv(types);
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Srs> e : srs.entrySet()) {
            if (!e.getKey().startsWith(sid + ":")) continue;
            Srs st = e.getValue();
            boolean match = false;
            for (String t : st.types) if (wanted.contains(t)) match = true;
            if (!match || !words.containsKey(st.wordId)) continue;
            a.add(obj("wordId", st.wordId, "wordName", words.get(st.wordId).getString("name"), "isCorrect", st.correct ? 1 : 0,
                    "smInterval", st.interval, "failCount", st.fail, "passCount", st.pass, "nextReviewAt", rfc(st.next)));
        }
        return obj("studentWords", a);
    }

    synchronized JSONObject paragraphResult(int pid, int resultId) {
        Result res = results.get(resultId);
        JSONObject p = paragraphs.get(pid);
        if (res == null || p == null || res.pid != pid) throw new ApiError(1004, "录音不存在");
        Student s = students.get(res.sid);
        return obj("paragraph", paragraphJson(p, null), "result", obj("id", res.id, "payload", res.payload,
                "evalScore", res.evalScore == null ? 0f : res.evalScore, "createdAt", rfc(res.at),
                "student", s == null ? null : obj("id", s.id, "name", s.name, "avatar", s.avatar)));
    }

    /** The student's stickers, newest first, and a counter per kind of sticker. */
    synchronized JSONObject stickers(User u, int sid) {
        Student s = studentFor(u, sid);
        JSONArray recent = new JSONArray();
        Map<Integer, JSONObject> summary = new LinkedHashMap<>();
        for (JSONObject a : stickerAwards) {
            if (a.getIntValue("studentId") != sid) continue;
            JSONObject kind = stickerKinds.get(a.getIntValue("stickerId"));
            recent.add(0, obj("id", a.getIntValue("id"), "sticker", kind, "student", obj("id", s.id, "name", s.name, "avatar", s.avatar),
                    "creator", brief(users.get(a.getIntValue("creatorId"))),
                    "courseware", obj("id", a.getIntValue("catalogueId"), "name", cat(a.getIntValue("catalogueId")).getString("name")),
                    "createdAt", rfc(a.getLongValue("at"))));
            JSONObject sum = summary.computeIfAbsent(kind.getIntValue("id"), k -> obj("stickerId", k, "sticker", kind, "counter", 0));
            sum.put("counter", sum.getIntValue("counter") + 1);
        }
        return obj("stickersSummary", arr(summary.values()), "studentStickers", recent);
    }

    // =====================================================================================
    // push, warnings
    // =====================================================================================

    synchronized JSONObject push(User u, boolean register, Backend.Req r) {
        String token = r.s("token");
        if (token == null) throw new ApiError(1001, "参数错误：token");
        pushRegistrations.removeIf(j -> token.equals(j.getString("token")));
        if (register) pushRegistrations.add(obj("userId", u.id, "token", token, "os", r.s("os"), "appId", r.s("appId")));
        return null;
    }

    synchronized JSONObject deviceWarning(User u, Backend.Req r) {
        deviceWarnings.add(obj("userId", u == null ? 0 : u.id, "os", r.s("os"), "versionName", r.s("versionName"),
                "buildNumber", r.s("buildNumber"), "body", r.s("body")));
        System.out.println("device warning: " + r.s("body"));
        return null;
    }

    // =====================================================================================
    // uploads (the Qiniu form-upload and block-upload protocol)
    // =====================================================================================

    static String b64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }

    static String b64decode(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(uploadSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Qiniu-format upload token: accessKey:sign(policy):policy, valid for an hour. */
    synchronized JSONObject uploadToken(User u) {
        String policy = b64(obj("scope", "uploads", "deadline", System.currentTimeMillis() / 1000 + 3600, "uid", u.id)
                .toJSONString().getBytes(StandardCharsets.UTF_8));
        // The access-key part is fixed and never read back: checkToken only checks the HMAC
        // signature and the deadline, against a secret drawn fresh for each Store. It ignores the
        // policy's scope and uid. Real Qiniu finds the secret from the access key and also
        // enforces the policy's scope on the upload.
        return obj("token", "localAK:" + b64(hmac(policy)) + ":" + policy);
    }

    private void checkToken(String token) {
        String[] p = token == null ? new String[0] : token.split(":");
        if (p.length != 3 || !p[1].equals(b64(hmac(p[2])))) throw new ApiError(401, "bad token");
        JSONObject policy = JSON.parseObject(b64decode(p[2]));
        if (policy.getLongValue("deadline") < System.currentTimeMillis() / 1000) throw new ApiError(401, "token out of date");
    }

    /**
     * This hash is the plain URL-safe Base64 of the SHA-1 digest. Qiniu's own hash (etag) of data
     * up to 4 MB puts a 0x16 byte before the digest, and it uses a block-wise scheme for larger
     * data. So the hash this stub returns, and the key it derives from data when none is given,
     * differ from what Qiniu would report.
     */
    private static String hash(byte[] data) {
        try {
            return b64(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized JSONObject putUpload(String token, String key, byte[] data, String type) {
        checkToken(token);
        if (key == null || key.isEmpty()) key = hash(data);
        Upload up = new Upload();
        up.data = data;
        up.type = type == null || type.isEmpty() ? "application/octet-stream" : type;
        uploads.put(key, up);
        return obj("key", key, "hash", hash(data));
    }

    synchronized JSONObject makeBlock(String token, byte[] chunk) {
        checkToken(token);
        String ctx = randomCode("abcdefghijklmnopqrstuvwxyz0123456789", 24);
        blocks.put(ctx, chunk);
        return blockAnswer(ctx, chunk);
    }

    synchronized JSONObject putChunk(String token, String ctx, byte[] chunk) {
        checkToken(token);
        byte[] old = blocks.remove(ctx);
        if (old == null) throw new ApiError(400, "no such block");
        byte[] joined = Arrays.copyOf(old, old.length + chunk.length);
        System.arraycopy(chunk, 0, joined, old.length, chunk.length);
        String next = randomCode("abcdefghijklmnopqrstuvwxyz0123456789", 24);
        blocks.put(next, joined);
        return blockAnswer(next, chunk);
    }

    /** crc32 is that of the chunk just received, offset the block's length so far. */
    private JSONObject blockAnswer(String ctx, byte[] chunk) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(chunk);
        return obj("ctx", ctx, "checksum", hash(chunk), "crc32", crc.getValue(), "offset", blocks.get(ctx).length, "host", base);
    }

    /**
     * All blocks are joined in the order the ctx list gives. Nothing checks that the declared file
     * size matches, which Qiniu's mkfile does.
     */
    synchronized JSONObject makeFile(String token, String key, String mime, String ctxList) {
        checkToken(token);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (String ctx : ctxList.split(",")) {
            byte[] b = blocks.remove(ctx.trim());
            if (b == null) throw new ApiError(400, "no such block");
            out.write(b, 0, b.length);
        }
        return putUpload(token, key, out.toByteArray(), mime);
    }

    synchronized Upload upload(String key) {
        return uploads.get(key);
    }

    /** Removes the caller's own uploads: keys under u<userId>/. */
    synchronized JSONObject removeUserResources(User u, JSONObject body) {
        Object raw = body == null ? null : body.get("keys");
        JSONArray keys = raw instanceof JSONArray ? (JSONArray) raw : raw == null ? null : jsonArray(raw.toString(), "keys");
        if (keys == null) throw new ApiError(1001, "参数错误：keys");
        for (Object k : keys) {
            String key = String.valueOf(k).replaceFirst("^https?://[^/]+/(uploads/)?", "");
            if (key.startsWith("u" + u.id + "/")) uploads.remove(key);
        }
        return null;
    }
}
