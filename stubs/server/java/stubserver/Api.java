// Stand-in for the app's API server, endpoint side: the in-memory state (users, SMS codes, tokens,
// collections, wrong questions, mock papers, submissions, records) and every /miami/api/ endpoint of
// ApiStores, each answer computed from that state and the catalogue in data/catalogue.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

class Api {
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        final String openid = UUID.randomUUID().toString().replace("-", "");
        final String mobile;
        final Map<String, Long> collect = new LinkedHashMap<>(), wrong = new LinkedHashMap<>();
        final List<Attempt> attempts = new ArrayList<>();
        final Set<String> served = new LinkedHashSet<>();
        boolean cardOpen;

        User(String mobile) {
            this.mobile = mobile;
        }
    }

    static final class Attempt {
        final String id = UUID.randomUUID().toString().replace("-", ""), subject;
        final JsonObject paper;
        final long created = System.currentTimeMillis();
        final Map<String, String> answers = new LinkedHashMap<>();
        String status = "IN_PROGRESS";
        long remainder;
        int got, total, right;

        Attempt(String subject, JsonObject paper) {
            this.subject = subject;
            this.paper = paper;
            remainder = paper.get("duration").getAsLong();
        }
    }

    private static final class Token {
        final String openid;
        final long issued = System.currentTimeMillis();
        long until = Long.MAX_VALUE;

        Token(String openid) {
            this.openid = openid;
        }
    }

    private static final Set<String> OBJECTIVE = Set.of("SINGLE_CHOICE", "MULTIPLE_CHOICE", "MATERIAL_SINGLE_CHOICE", "DETERMINE", "COMPREHENSIVE_KNOWLEDGE");
    private static final long RECENT_MS = 7L * 24 * 3600 * 1000;
    private final SecureRandom random = new SecureRandom();
    private final String base;
    private final JsonObject app;
    private final JsonArray disciplines, mocks;
    private final Map<String, JsonObject> layers = new LinkedHashMap<>(), questions = new LinkedHashMap<>(), news = new LinkedHashMap<>();
    private final Map<String, String> subjectNames = new HashMap<>(), parent = new HashMap<>(), layerSubject = new HashMap<>();
    private final Map<String, Integer> views = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    final List<Map<String, Object>> records = new ArrayList<>();

    Api(String catalogue, String base) {
        this.base = base;
        JsonObject c = JsonParser.parseString(catalogue).getAsJsonObject();
        app = c.getAsJsonObject("app");
        disciplines = c.getAsJsonArray("disciplines");
        mocks = c.getAsJsonArray("mocks");
        for (JsonElement d : disciplines) {
            for (JsonElement s : d.getAsJsonObject().getAsJsonArray("subjects"))
                subjectNames.put(str(s, "id"), str(s, "name"));
            for (JsonElement n : d.getAsJsonObject().getAsJsonArray("news")) {
                news.put(str(n, "openId"), n.getAsJsonObject());
                views.put(str(n, "openId"), n.getAsJsonObject().get("views").getAsInt());
            }
        }
        for (JsonElement e : c.getAsJsonArray("layers")) {
            JsonObject l = e.getAsJsonObject();
            layers.put(str(l, "id"), l);
            layerSubject.put(str(l, "id"), str(l, "subject"));
            if (l.has("children")) for (JsonElement ch : l.getAsJsonArray("children")) {
                layers.put(str(ch, "id"), ch.getAsJsonObject());
                parent.put(str(ch, "id"), str(l, "id"));
                layerSubject.put(str(ch, "id"), str(l, "subject"));
            }
        }
        // Knowledge order: chapter by chapter, sub-chapter by sub-chapter, then file order.
        List<JsonObject> all = new ArrayList<>();
        c.getAsJsonArray("questions").forEach(q -> all.add(q.getAsJsonObject()));
        for (String layer : layers.keySet())
            for (JsonObject q : all) if (str(q, "layer").equals(layer)) questions.put(str(q, "id"), q);
    }

    // ---- state used by the transport ----

    String lastSmsCode(String mobile) {
        synchronized (this) {
            return smsCodes.get(mobile);
        }
    }

    void setCardOpen(String mobile, boolean open) {
        synchronized (this) {
            users.get(mobile).cardOpen = open;
        }
    }

    String version() {
        return System.getProperty("stubserver.appVersion", str(app, "version"));
    }

    User userForToken(String token) {
        Token t = tokens.get(token);
        long now = System.currentTimeMillis();
        if (t == null) return null;
        if (now > t.until || now - t.issued > Long.getLong("stubserver.tokenMaxAgeMs", 7L * 24 * 3600 * 1000)) {
            tokens.remove(token);
            return null;
        }
        return users.values().stream().filter(u -> u.openid.equals(t.openid)).findFirst().orElse(null);
    }

    /** A new token when this one is older than the renewal age; the old one then lives for a grace period. */
    String renew(String token) {
        Token t = tokens.get(token);
        long now = System.currentTimeMillis();
        if (t.until != Long.MAX_VALUE || now - t.issued < Long.getLong("stubserver.tokenTtlMs", 600_000)) return null;
        t.until = now + Long.getLong("stubserver.tokenGraceMs", 60_000);
        return issue(t.openid);
    }

    private String issue(String openid) {
        String token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong());
        tokens.put(token, new Token(openid));
        return token;
    }

    String[] page(String name) {
        if (name.startsWith("news/") && news.containsKey(name.substring(5))) {
            JsonObject n = news.get(name.substring(5));
            return new String[]{str(n, "title"), str(n, "content")};
        }
        JsonElement p = app.getAsJsonObject("pages").get(name);
        return p == null ? null : new String[]{p.getAsJsonArray().get(0).getAsString(), p.getAsJsonArray().get(1).getAsString()};
    }

    // ---- endpoints ----

    Object call(String path, String method, Map<String, String> q, JsonObject b, User u, String token, String clientVersion) {
        switch (path) {
            case "public/login/verificationCode": {
                String mobile = str(b, "mobile");
                if (!mobile.matches("1\\d{10}")) throw new Fail("200002", "请输入正确的手机号");
                String code = String.format("%06d", random.nextInt(1_000_000));
                smsCodes.put(mobile, code);
                // The code is only printed to the console here and is not sent to the phone as an
                // SMS.
                System.out.println("[SMS] " + mobile + " code " + code);
                return null;
            }
            case "public/login/mobile": {
                String mobile = str(b, "mobile"), code = smsCodes.get(mobile);
                if (code == null || !code.equals(str(b, "authenticationCode"))) throw new Fail("200001", "验证码错误或已失效");
                smsCodes.remove(mobile);
                boolean fresh = !users.containsKey(mobile);
                User user = users.computeIfAbsent(mobile, User::new);
                return m("openid", user.openid, "openId", user.openid, "mobile", mobile, "token", issue(user.openid), "isRegisterAccount", fresh);
            }
            case "private/login/logout":
                tokens.remove(token);
                return null;
            case "private/written/off":
                users.remove(u.mobile);
                tokens.values().removeIf(t -> t.openid.equals(u.openid));
                return null;
            case "public/discipline/list/v2":
                return list(disciplines, d -> m("disciplineOpenId", str(d, "id"), "disciplineName", str(d, "name")));
            case "public/subject/list":
                return list(discipline(q).getAsJsonArray("subjects"), s -> m("subjectOpenId", str(s, "id"), "subjectName", str(s, "name")));
            case "public/banner/list": {
                List<Object> out = new ArrayList<>();
                for (JsonElement e : discipline(q).getAsJsonArray("banners"))
                    if (str(e, "placement").equals(q.getOrDefault("bannerPlacement", "HOME_PAGE")))
                        out.add(m("pictureUrl", str(e, "picture"), "bannerTitle", str(e, "title"), "needLogin", e.getAsJsonObject().get("needLogin").getAsBoolean(), "linkUrl", str(e, "link")));
                return out;
            }
            case "public/banner/home":
                return List.of(app.get("homeBanner"));
            case "public/banner/examinationResult":
            case "public/banner/exercise": {
                JsonObject banner = app.getAsJsonObject(path.endsWith("exercise") ? "exerciseBanner" : "resultBanner").deepCopy();
                banner.add("isShowStatus", banner.get("showStatus"));
                return banner;
            }
            case "public/information/type":
                return list(discipline(q).getAsJsonArray("newsTypes"), t -> m("type", str(t, "type"), "name", str(t, "name")));
            case "public/information/list": {
                List<Object> out = new ArrayList<>();
                for (JsonElement n : discipline(q).getAsJsonArray("news"))
                    if (q.get("type") == null || q.get("type").isEmpty() || str(n, "type").equals(q.get("type"))) out.add(newsItem(n.getAsJsonObject(), false));
                return out;
            }
            case "public/information/detail": {
                JsonObject n = news.get(q.getOrDefault("openId", ""));
                if (n == null) throw new Fail("300001", "资讯不存在");
                views.merge(str(n, "openId"), 1, Integer::sum);
                return newsItem(n, true);
            }
            case "public/config/getAppTabs":
                return app.get("tabs");
            case "public/config/multiConfig":
                return app.get("multiConfig");
            case "public/config/getCourse":
                return m("url", app.getAsJsonObject("tabs").getAsJsonObject("course").get("url").getAsString());
            case "public/config/share":
                return app.get("share");
            case "public/config/getReport":
                return m("exerciseCount", app.get("reportExerciseCount").getAsInt());
            case "public/config/update": {
                boolean newer = compareVersions(version(), clientVersion == null ? "0" : clientVersion) > 0;
                return m("isAppCanUpdate", newer, "isAppNeedUpdate", newer && app.get("forceUpdate").getAsBoolean(),
                        "appUpdateUrl", base + "/files/" + str(app, "apk"),
                        "appCanUpdateVersion", version(), "appCanUpdateContent", str(app, "updateContent"));
            }
            case "public/agreement/getProtocolsByScene": {
                List<Object> out = new ArrayList<>();
                for (JsonElement p : app.getAsJsonArray("protocols"))
                    if (str(p, "scene").equals(q.getOrDefault("scene", ""))) out.add(m("openId", str(p, "openId"), "name", str(p, "name"), "url", str(p, "url")));
                return out;
            }
            case "public/oss/getToken":
                // These values are random hex strings, not credentials issued by an OSS service.
                return m("accessKeyId", "STS." + hex(8), "accessKeySecret", hex(16), "token", hex(32),
                        "expiration", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(System.currentTimeMillis() + 3600_000)));
            case "public/layers/get": {
                List<Object> out = new ArrayList<>();
                for (JsonObject l : layers.values())
                    if (!parent.containsKey(str(l, "id")) && str(l, "subject").equals(q.getOrDefault("subjectOpenId", ""))
                            && str(l, "type").equals(q.getOrDefault("type", "KNOWLEDGE"))) out.add(layer(l));
                return out;
            }
            case "private/agreement/empower":
            case "private/report/event":
            case "private/wrong/feedBack":
            case "private/opinion/feedBack":
            case "private/user/actionLog": {
                Map<String, Object> r = m("kind", path, "openid", u.openid, "time", System.currentTimeMillis());
                b.entrySet().forEach(e -> r.put(e.getKey(), e.getValue()));
                r.putAll(q);
                records.add(r);
                return null;
            }
            case "private/exercise/get/frame":
                return ids(b, u).stream().map(id -> m("openId", id, "type", str(questions.get(id), "type"),
                        "typeDisplay", str(questions.get(id), "type"), "collect", String.valueOf(u.collect.containsKey(id)))).collect(Collectors.toList());
            case "private/exercise/get/content": {
                List<String> ids = ids(b, u);
                int size = Math.max(1, num(str(b, "pageSize"), 10)), from = Math.max(0, num(str(b, "pageNumber"), 1) - 1) * size;
                return ids.subList(Math.min(from, ids.size()), Math.min(from + size, ids.size())).stream()
                        .map(id -> question(id, true)).collect(Collectors.toList());
            }
            case "private/exercise/get":
                return m("list", ids(b, u).stream().map(id -> {
                    Map<String, Object> x = question(id, true);
                    x.put("collect", String.valueOf(u.collect.containsKey(id)));
                    return x;
                }).collect(Collectors.toList()));
            case "private/collect/operate/v2":
            case "private/wrong/operate/v2": {
                Map<String, Long> set = path.startsWith("private/collect") ? u.collect : u.wrong;
                String id = str(b, "openId");
                if (!questions.containsKey(id)) throw new Fail("300002", "题目不存在");
                set.remove(id);
                if (!"false".equals(str(b, "operateType"))) set.put(id, System.currentTimeMillis());
                return null;
            }
            case "private/wrong/batchRemove":
                if (b.has("openIds")) b.getAsJsonArray("openIds").forEach(id -> u.wrong.remove(id.getAsString()));
                return null;
            case "private/collect/view/get":
            case "private/wrong/view/get": {
                boolean collect = path.startsWith("private/collect");
                String kind = collect ? "Collect" : "Wrong", subject = q.getOrDefault("subjectOpenId", "");
                Map<String, Long> set = collect ? u.collect : u.wrong;
                List<Object> list = new ArrayList<>();
                int total = 0, recent = 0;
                for (String leaf : layers.keySet()) {
                    int n = 0;
                    for (Map.Entry<String, Long> e : set.entrySet())
                        if (str(questions.get(e.getKey()), "layer").equals(leaf) && subject.equals(layerSubject.get(leaf))) {
                            n++;
                            if (System.currentTimeMillis() - e.getValue() < RECENT_MS) recent++;
                        }
                    if (n > 0) list.add(m("layersOpenId", leaf, "layersName", str(layers.get(leaf), "name"), "layers" + kind + "Num", n));
                    total += n;
                }
                return m(kind.toLowerCase() + "RecentNum", recent, kind.toLowerCase() + "Num", total, "list", list);
            }
            case "private/mock/prepare": {
                String subject = str(b, "subjectOpenId");
                Attempt open = incomplete(u, subject);
                JsonObject paper = open != null ? open.paper : nextPaper(u, subject);
                return m("name", str(paper, "name"), "duration", paper.get("duration").getAsLong(), "score", totalScore(paper),
                        "num", paper.getAsJsonArray("questions").size(), "explain", str(paper, "explain"), "incompleteMock", open != null);
            }
            case "private/mock/get": {
                String subject = str(b, "subjectOpenId");
                Attempt a = "PREVIOUS_INCOMPLETE_MOCK".equals(str(b, "type")) ? incomplete(u, subject) : null;
                if (a == null) {
                    JsonObject paper = nextPaper(u, subject);
                    u.attempts.removeIf(x -> x.subject.equals(subject) && !x.status.equals("SUBMITTED"));
                    u.attempts.add(a = new Attempt(subject, paper));
                }
                return m("mockOpenId", a.id, "duration", a.paper.get("duration").getAsLong(), "remainderTime", a.remainder, "mock", paperItems(a, u, false));
            }
            case "private/mock/submit": {
                Attempt a = attempt(u, str(b, "openId"));
                if (a.status.equals("SUBMITTED")) throw new Fail("300004", "试卷已提交");
                a.answers.clear();
                if (b.has("submitAnswer")) for (JsonElement e : b.getAsJsonArray("submitAnswer")) {
                    JsonObject o = e.getAsJsonObject();
                    String value = o.has("submitAnswer") ? str(o, "submitAnswer") : o.has("answer") ? str(o, "answer") : "";
                    for (Map.Entry<String, JsonElement> f : o.entrySet())
                        if (value.isEmpty() && !f.getKey().equals("openId") && f.getValue().isJsonPrimitive()) value = f.getValue().getAsString();
                    a.answers.put(str(o, "openId"), value);
                }
                a.remainder = num(str(b, "remainder"), (int) a.remainder);
                if ("SUSPEND".equals(str(b, "type"))) {
                    a.status = "SUSPENDED";
                    return null;
                }
                a.status = "SUBMITTED";
                for (JsonElement e : a.paper.getAsJsonArray("questions")) {
                    String id = e.getAsJsonArray().get(0).getAsString();
                    int score = e.getAsJsonArray().get(1).getAsInt();
                    a.total += score;
                    String answer = a.answers.getOrDefault(id, "");
                    if (right(questions.get(id), answer)) {
                        a.got += score;
                        a.right++;
                    } else if (!answer.isBlank()) u.wrong.put(id, System.currentTimeMillis());
                }
                return m("pass", a.got >= a.paper.get("passScore").getAsInt(), "gotScore", a.got, "totalScore", a.total, "totalNum", a.paper.getAsJsonArray("questions").size(), "passNum", a.right);
            }
            case "private/mock/list": {
                List<Attempt> done = new ArrayList<>();
                for (Attempt a : u.attempts)
                    if (a.status.equals("SUBMITTED") && a.subject.equals(q.getOrDefault("subjectOpenId", ""))) done.add(0, a);
                int size = Math.max(1, num(q.get("pageSize"), 10)), from = Math.max(0, num(q.get("pageNumber"), 1) - 1) * size;
                return done.subList(Math.min(from, done.size()), Math.min(from + size, done.size())).stream().map(a -> m("mockOpenId", a.id,
                        "subjectName", subjectNames.getOrDefault(a.subject, ""), "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(a.created)),
                        "gotScore", a.got, "passScore", a.paper.get("passScore").getAsInt(), "gotScoreFloat", (float) a.got)).collect(Collectors.toList());
            }
            case "private/mock/review":
                return paperItems(attempt(u, q.getOrDefault("mockOpenId", "")), u, true);
            case "private/user/card/info":
                return m("open", u.cardOpen, "time", "", "price", str(app.get("equityCard"), "price"));
            case "private/user/open/card/url": {
                JsonObject card = app.getAsJsonObject("equityCard");
                String url = str(card, "buyUrl") + "?userOpenId=" + u.openid;
                return m("open", card.get("saleOpen").getAsBoolean(), "data", url, "url", url, "userCardUrl", str(card, "pagesUrl"));
            }
            case "private/user/card/pages/url":
                return m("userCardUrl", str(app.get("equityCard"), "pagesUrl"), "url", str(app.get("equityCard"), "buyUrl"));
            case "private/practice/local/manifest": {
                String mode = str(b, "businessMode").isEmpty() ? "SEQUENTIAL" : str(b, "businessMode"), subject = str(b, "subjectOpenId");
                String scopeType = str(b, "scopeType").isEmpty() ? "SUBJECT" : str(b, "scopeType"), layer = str(b, "layerOpenId");
                List<String> ids = "LAYER".equals(scopeType) ? under(layer) : subjectOrder(subject);
                if (ids.isEmpty()) throw new Fail("300005", "该范围暂无题目");
                List<Object> items = new ArrayList<>();
                for (String id : ids)
                    items.add(m("ordinal", items.size(), "exerciseOpenId", id, "type", str(questions.get(id), "type"),
                            "typeDisplay", str(questions.get(id), "type"), "layerOpenId", str(questions.get(id), "layer")));
                String scopeKey = "LOCAL:" + mode + ":" + subject + ":" + scopeType + ("LAYER".equals(scopeType) ? ":" + layer : "");
                String order = sha256(String.join(",", ids));
                return m("manifestId", "mf-" + sha256(scopeKey + "|" + order).substring(0, 16), "orderVersion", order.substring(0, 12),
                        "total", ids.size(), "items", items, "nextCursor", null, "protocolVersion", 1, "businessMode", mode,
                        "scopeType", scopeType, "scopeKey", scopeKey, "layerOpenId", layer.isEmpty() ? null : layer);
            }
            case "private/practice/local/content/batch": {
                JsonArray wanted = b.has("exerciseOpenIds") ? b.getAsJsonArray("exerciseOpenIds") : b.has("ids") ? b.getAsJsonArray("ids") : new JsonArray();
                Set<String> ids = new LinkedHashSet<>();
                wanted.forEach(e -> ids.add(e.getAsString()));
                if (ids.isEmpty() || ids.size() > 50 || ids.size() != wanted.size()) throw new Fail("100003", "每批1至50个不重复的题目");
                String subject = str(b, "subjectOpenId");
                List<Object> items = new ArrayList<>();
                for (String id : ids) {
                    JsonObject x = questions.get(id);
                    if (x == null || (!subject.isEmpty() && !subject.equals(layerSubject.get(str(x, "layer"))))) {
                        items.add(m("exerciseOpenId", id, "status", x == null ? "REMOVED" : "OUT_OF_SCOPE"));
                        continue;
                    }
                    Map<String, Object> c = question(id, true);
                    c.remove("openId");
                    // A question with a "revised" part was edited after publication: a user who was served it before gets the revision.
                    boolean revised = x.has("revised") && !u.served.add(id);
                    if (revised) x.getAsJsonObject("revised").entrySet().forEach(e -> c.put(e.getKey().equals("stem") ? "question" : e.getKey(), e.getValue().getAsString()));
                    Map<String, Object> item = m("exerciseOpenId", id, "status", "AVAILABLE", "contentRevision", sha256(x + (revised ? "revised" : "")).substring(0, 16));
                    item.putAll(c);
                    item.put("collected", u.collect.containsKey(id));
                    items.add(item);
                }
                return m("items", items);
            }
            default:
                throw new Fail("100004", "接口不存在: " + method + " " + path);
        }
    }

    // ---- helpers ----

    private JsonObject discipline(Map<String, String> q) {
        for (JsonElement d : disciplines) if (str(d, "id").equals(q.get("disciplineOpenId"))) return d.getAsJsonObject();
        throw new Fail("300001", "考试类别不存在");
    }

    private Map<String, Object> newsItem(JsonObject n, boolean detail) {
        String id = str(n, "openId");
        Map<String, Object> x = m("openId", id, "title", str(n, "title"), "createTime", str(n, "createTime"), "numberOfViews", String.valueOf(views.get(id)),
                "linkType", str(n, "linkType"), "linkUrl", str(n, "linkType").equals("H5_ONLINE") ? base + "/h5/news/" + id : null);
        if (detail) x.put("content", str(n, "content"));
        return x;
    }

    private Map<String, Object> layer(JsonObject l) {
        List<Object> children = null;
        if (l.has("children")) children = list(l.getAsJsonArray("children"), this::layer);
        return m("layersOpenId", str(l, "id"), "layersName", str(l, "name"), "layersNum", under(str(l, "id")).size(), "childLayers", children);
    }

    /** Question ids of a layer: a paper's own list, or the knowledge questions in it and its sub-layers. */
    private List<String> under(String layer) {
        JsonObject l = layers.get(layer);
        List<String> out = new ArrayList<>();
        if (l != null && l.has("questions")) l.getAsJsonArray("questions").forEach(e -> out.add(e.getAsString()));
        else for (JsonObject x : questions.values())
            if (str(x, "layer").equals(layer) || layer.equals(parent.get(str(x, "layer")))) out.add(str(x, "id"));
        return out;
    }

    private List<String> subjectOrder(String subject) {
        return questions.keySet().stream().filter(id -> subject.equals(layerSubject.get(str(questions.get(id), "layer")))).collect(Collectors.toList());
    }

    private List<String> ids(JsonObject b, User u) {
        String entrance = str(b, "entrance"), subject = str(b, "subjectOpenId"), layer = str(b, "layersOpenId");
        if (entrance.equals("KNOWLEDGE_ENTER") || entrance.equals("EXAM_ENTER")) return under(layer);
        Map<String, Long> set = entrance.startsWith("WRONG_") ? u.wrong : entrance.startsWith("COLLECT_") ? u.collect : null;
        if (set == null) throw new Fail("100003", "未知入口: " + entrance);
        boolean byLayer = entrance.equals("WRONG_ENTER") || entrance.equals("COLLECT_ENTER");
        boolean recent = entrance.contains("RECENT");
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : set.entrySet()) {
            String home = str(questions.get(e.getKey()), "layer");
            if ((subject.isEmpty() || subject.equals(layerSubject.get(home))) && (!byLayer || home.equals(layer) || layer.equals(parent.get(home)))
                    && (!recent || System.currentTimeMillis() - e.getValue() < RECENT_MS)) out.add(e.getKey());
        }
        return out;
    }

    private Map<String, Object> question(String id, boolean withAnswer) {
        JsonObject x = questions.get(id);
        JsonArray options = x.getAsJsonArray("options");
        Map<String, Object> out = m("openId", id, "type", str(x, "type"), "typeDisplay", str(x, "type"), "question", str(x, "stem"));
        for (int i = 0; i < 6; i++)
            if (i < 5 || i < options.size()) out.put("option" + (char) ('A' + i), i < options.size() ? options.get(i).getAsString() : "");
        if (withAnswer) out.put("answer", str(x, "answer"));
        out.put("analysis", str(x, "analysis"));
        return out;
    }

    /** A paper's questions in order with the saved answers; the answer key only for a review. */
    private List<Object> paperItems(Attempt a, User u, boolean review) {
        List<Object> items = new ArrayList<>();
        for (JsonElement e : a.paper.getAsJsonArray("questions")) {
            String id = e.getAsJsonArray().get(0).getAsString();
            Map<String, Object> x = question(id, review);
            x.put("collect", String.valueOf(u.collect.containsKey(id)));
            x.put("submitAnswer", a.answers.getOrDefault(id, ""));
            items.add(x);
        }
        return items;
    }

    private static boolean right(JsonObject q, String answer) {
        if (answer.isBlank()) return false;
        return !OBJECTIVE.contains(str(q, "type")) || letters(answer).equals(letters(str(q, "answer")));
    }

    private static Set<Character> letters(String s) {
        Set<Character> out = new TreeSet<>();
        for (char c : s.toUpperCase().toCharArray()) if (c >= 'A' && c <= 'Z') out.add(c);
        return out;
    }

    private Attempt incomplete(User u, String subject) {
        for (Attempt a : u.attempts) if (a.subject.equals(subject) && a.status.equals("SUSPENDED")) return a;
        return null;
    }

    private Attempt attempt(User u, String id) {
        for (Attempt a : u.attempts) if (a.id.equals(id)) return a;
        throw new Fail("300003", "试卷不存在");
    }

    /** Papers of the subject in turn: the one after as many as this user has submitted. */
    private JsonObject nextPaper(User u, String subject) {
        List<JsonObject> papers = new ArrayList<>();
        for (JsonElement p : mocks) if (str(p, "subject").equals(subject)) papers.add(p.getAsJsonObject());
        if (papers.isEmpty()) throw new Fail("300003", "该科目暂无模拟试卷");
        long done = u.attempts.stream().filter(a -> a.subject.equals(subject) && a.status.equals("SUBMITTED")).count();
        return papers.get((int) (done % papers.size()));
    }

    private static int totalScore(JsonObject paper) {
        int total = 0;
        for (JsonElement e : paper.getAsJsonArray("questions")) total += e.getAsJsonArray().get(1).getAsInt();
        return total;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i], 0) : 0, i < y.length ? num(y[i], 0) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return StubServer.hex(b);
    }

    private static String sha256(String s) {
        try {
            return StubServer.hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static String str(JsonElement o, String key) {
        JsonElement e = o == null ? null : o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static List<Object> list(JsonArray a, java.util.function.Function<JsonObject, Object> f) {
        List<Object> out = new ArrayList<>();
        a.forEach(e -> out.add(f.apply(e.getAsJsonObject())));
        return out;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        return out;
    }
}
