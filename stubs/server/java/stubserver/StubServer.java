/*
 * Stand-in for the app's backend server (not served): a small working replacement written from the app's
 * calls. It answers the AAA login at /aaa/..., the EPG index and every URL that the index and its replies
 * hold (all pointing back to this server), computing each reply from the request and the data file
 * (stubs/server/data.json, or the file named by -Dstubserver.data). SMS verification codes are printed to
 * System.out instead of being sent; orders are recorded and never paid; audio and images are generated.
 *
 * Start: StubServer.start(port) / stop() from tests, or main [port [datafile]] (default port 8660).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StubServer {

    static final class User {
        String userid, password, sign, nickname, avatar, birthday, vipEnd, lastLogin, mobile;
        int sex, points, loginDays, listened;
        List<Integer> bought = new ArrayList<>(), cards = new ArrayList<>();
    }

    static final class Category {
        int id;
        String code, name, text;
        List<Integer> parents = new ArrayList<>(), in = new ArrayList<>(), ages;
    }

    static final class Program {
        int id, type, duration, plays, likes, price, productid, promoPrice;
        String name, text, date, promoStart, promoEnd;
        List<Integer> cats = new ArrayList<>();
        List<Episode> episodes = new ArrayList<>();
    }

    static final class Episode {
        int id, duration, trial;
        String name;
    }

    static final class Comment {
        String id, userid, content, voiceTime, time;
        int postId, postType, contentType, tag;
        List<Reply> replies = new ArrayList<>();
        List<String> likes = new ArrayList<>();
    }

    static final class Reply {
        String id, userid, to, content, time;
    }

    static final class AchCard {
        int id, scores, star;
        String name, text, desc;
    }

    static final class ListenCard {
        int id;
        String code, name, owner, start, end;
        List<Integer> programs = new ArrayList<>();
    }

    static final class Push {
        int type;
        String title, text, page, time;
    }

    static final class Data {
        int tokenSeconds = 7200, heartbeatSeconds = 300;
        List<String> hotWords = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<Program> programs = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<AchCard> achievementCards = new ArrayList<>();
        List<ListenCard> listenCards = new ArrayList<>();
        List<Push> pushes = new ArrayList<>();
        List<Map<String, Object>> products = new ArrayList<>(), upgrades = new ArrayList<>();
    }

    /** One request: its parameters (query, then form fields), uploaded files and the user it speaks for. */
    static final class Req {
        String path, base;
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        User user;
        boolean tokenValid;

        String p(String name) {
            String v = params.get(name.toLowerCase());
            return v == null ? "" : v;
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A reply that is not JSON. */
    static final class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static final class Session {
        User user;
        long expires;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Data data;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Program> programs = new LinkedHashMap<>();
    private final Map<Integer, Program> seriesOfEpisode = new HashMap<>();
    private final Map<Integer, Episode> episodes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> loginCodes = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<Integer, Set<String>> likedBy = new HashMap<>();
    private int counter = 100;

    private StubServer(int port, Data data) throws IOException {
        this.data = data;
        for (User u : data.users) {
            u.sign = sign(u.userid, u.password);
            users.put(u.userid, u);
        }
        for (Program p : data.programs) {
            programs.put(p.id, p);
            for (Episode e : p.episodes) {
                episodes.put(e.id, e);
                seriesOfEpisode.put(e.id, p);
            }
        }
        routes();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        String path = System.getProperty("stubserver.data", "stubs/server/data.json");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            return new StubServer(port, GSON.fromJson(in, Data.class));
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            System.setProperty("stubserver.data", args[1]);
        }
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8660);
        System.out.println("[stub-server] listening on http://127.0.0.1:" + s.getPort() + "/");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- routing

    private void routes() {
        routes.put("/aaa/ott/getLoginCode", this::loginCode);
        routes.put("/aaa/ott/login", this::login);
        routes.put("/aaa/customer/checkIptvUserExists", r -> m("result", registered(r.p("mobile")) ? 1 : 0,
                "description", registered(r.p("mobile")) ? "This phone number is already registered" : "This phone number is not registered"));
        routes.put("/aaa/iot/customer/sendVerificationCode", this::sendCode);
        routes.put("/aaa/customer/registerMKCAccount", this::register);
        routes.put("/aaa/customer/setPasswordForMKC", this::setPassword);
        routes.put("/aaa/customer/resetPass", this::resetPassword);
        routes.put("/aaa/customer/bindMobile", this::bindMobile);
        routes.put("/epg/index", this::index);
        routes.put("/epg/heartbeat", r -> m("status", r.tokenValid ? 1 : 0, "stbState", r.tokenValid ? 1 : 0));
        routes.put("/epg/offline", this::offline);
        routes.put("/epg/category", this::categoryList);
        routes.put("/epg/customerCategory", this::customerCategory);
        routes.put("/epg/programList", this::programList);
        routes.put("/epg/programCategory", this::programCategories);
        routes.put("/epg/detail", this::detail);
        routes.put("/epg/terminalState", this::terminalState);
        routes.put("/epg/search", this::search);
        routes.put("/epg/hotWords", this::hotWords);
        routes.put("/epg/customerInfo", r -> customerInfo(r, r.user));
        routes.put("/epg/updateCustomer", this::updateCustomer);
        routes.put("/epg/upload", r -> m("result", 1, "resultObj", store(r, "file")));
        routes.put("/epg/feedback", this::feedback);
        routes.put("/epg/report", this::feedback);
        routes.put("/epg/like", this::likeProgram);
        routes.put("/epg/favorites", this::favorites);
        routes.put("/epg/share", r -> m("returnCode", "0", "resultObj", r.base + "/page/share/" + r.i("pid", 0) + ".html"));
        routes.put("/epg/comments", this::comments);
        routes.put("/epg/addComment", this::addComment);
        routes.put("/epg/deleteComment", this::deleteComment);
        routes.put("/epg/likeComment", this::likeComment);
        routes.put("/epg/mineDynamic", this::mineDynamic);
        routes.put("/epg/pushHistory", this::pushHistory);
        routes.put("/epg/unifiedOrder", this::unifiedOrder);
        routes.put("/epg/payOrders", this::payOrders);
        routes.put("/epg/orderStatus", this::orderStatus);
        routes.put("/epg/orders", this::orderList);
        routes.put("/epg/achievement", this::achievement);
        routes.put("/epg/addPoints", this::addPoints);
        routes.put("/epg/cardList", this::cardList);
        routes.put("/epg/cardExchange", this::cardExchange);
        routes.put("/epg/verifyRedemptionCode", this::verifyRedemptionCode);
        routes.put("/epg/listenCardExchange", this::listenCardExchange);
        routes.put("/epg/delListenCard", this::deleteListenCard);
        routes.put("/epg/listenCardPrograms", this::listenCardPrograms);
        routes.put("/epg/upgrade", this::upgrades);
        routes.put("/media/", this::media);
        routes.put("/img/", this::image);
        routes.put("/upload/", r -> new Raw(Optional.ofNullable(URLConnection.guessContentTypeFromName(r.path))
                .orElse("application/octet-stream"), uploads.get(r.path)));
        routes.put("/page/", this::page);
        routes.put("/apk/", r -> new Raw("application/vnd.android.package-archive", Arrays.copyOf(new byte[] {0x50, 0x4B, 5, 6}, 22)));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            parseQuery(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), r);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
            }
            Handler h = routes.get(r.path);
            if (h == null && r.path.indexOf('/', 1) > 0) {
                h = routes.get(r.path.substring(0, r.path.indexOf('/', 1) + 1));
            }
            Object reply;
            synchronized (this) {
                resolveUser(r);
                reply = h == null ? null : h.handle(r);
            }
            System.out.println("[stub-server] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            if (reply == null) {
                send(ex, 404, "application/json;charset=utf-8", "{\"returnCode\":\"404\",\"description\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof Raw) {
                Raw raw = (Raw) reply;
                send(ex, raw.body == null ? 404 : 200, raw.type, raw.body == null ? new byte[0] : raw.body);
            } else {
                send(ex, 200, "application/json;charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A test may hold audio replies half sent, as a slow network would: it puts a CountDownLatch under the
     * system property "stubserver.mediaHold", and the rest goes out once that is counted down.
     */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            Object hold = System.getProperties().get("stubserver.mediaHold");
            if (hold instanceof CountDownLatch && type.startsWith("audio/")) {
                out.write(body, 0, body.length / 2);
                out.flush();
                try {
                    ((CountDownLatch) hold).await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                body = Arrays.copyOfRange(body, body.length / 2, body.length);
            }
            out.write(body);
        }
    }

    /** The token (usertoken / userToken) names the user; a URL this server gave out may name it by uid. */
    private void resolveUser(Req r) {
        Session s = sessions.get(r.p("usertoken"));
        r.tokenValid = s != null && s.expires > System.currentTimeMillis();
        r.user = r.tokenValid ? s.user : users.get(r.p("uid"));
    }

    // ---------------------------------------------------------------- AAA

    private Object loginCode(Req r) {
        String code = hex(8);
        loginCodes.put(code, r.p("userid"));
        return m("returnCode", "0", "loginCode", code);
    }

    private Object login(Req r) {
        String userid = r.p("userid");
        int way = r.i("anonymouslogin", 0);
        User u = users.get(userid);
        if (u == null && way != 0 && !userid.isEmpty()) {
            u = new User();
            u.userid = userid;
            u.sign = sign(userid, "");
            u.nickname = "";
            users.put(userid, u);
        }
        if (u == null || u.sign == null) {
            return m("returnCode", "1", "description", "This account does not exist");
        }
        String[] token = decrypt(r.p("Authenticator"), u.sign).split("\\$", -1);
        String code = token.length > 2 ? token[1] : "";
        if (!userid.equals(loginCodes.remove(code)) || !userid.equals(token[2])) {
            return m("returnCode", "2", "description", "Wrong account or password");
        }
        if (!now().substring(0, 10).equals(u.lastLogin)) {
            u.lastLogin = now().substring(0, 10);
            u.loginDays++;
        }
        Session s = new Session();
        s.user = u;
        s.expires = System.currentTimeMillis() + data.tokenSeconds * 1000L;
        String usertoken = hex(16);
        sessions.put(usertoken, s);
        return m("returnCode", "0", "description", "OK", "userid", u.userid, "usertoken", usertoken, "cpspid", "1",
                "status", "1", "onlinestatus", "1", "wifimac", r.p("wifimac"),
                "epgdomain", r.base + "/epg/index?uid=" + u.userid,
                "EPGOfflineUrl", r.base + "/epg/offline", "EPGHeartUrl", r.base + "/epg/heartbeat",
                "EPGHeartTime", String.valueOf(data.heartbeatSeconds), "TokenExpireTime", String.valueOf(data.tokenSeconds),
                "TokenUpdateUrl", r.base + "/aaa/ott/login", "upgradedomain", r.base + "/epg/upgrade");
    }

    private boolean registered(String mobile) {
        User u = users.get(mobile);
        return u != null && u.sign != null;
    }

    private Object sendCode(Req r) {
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        smsCodes.put(r.p("mobile") + ":" + r.p("code_type"), code);
        System.out.println("[stub-server] SMS to " + r.p("mobile") + ": your verification code is " + code
                + " (code_type " + r.p("code_type") + ")");
        return m("result", 1, "resultObj", "");
    }

    private boolean codeOk(Req r, String type) {
        String code = smsCodes.get(r.p("mobile") + ":" + type);
        return code != null && code.equals(r.p("verificationCode"));
    }

    private Object register(Req r) {
        String mobile = r.p("mobile");
        if (registered(mobile)) {
            return m("result", 0, "description", "This phone number is already registered");
        }
        if (!codeOk(r, "1")) {
            return m("result", 0, "description", "Wrong verification code");
        }
        User u = new User();
        u.userid = mobile;
        u.mobile = mobile;
        u.nickname = "";
        users.put(mobile, u);
        return m("result", 1, "description", "OK", "resultObj", m(
                "setPasswordForMKCURL", r.base + "/aaa/customer/setPasswordForMKC?mobile=" + mobile,
                "updateCustomerAccountURL", r.base + "/epg/updateCustomer?uid=" + mobile));
    }

    private Object setPassword(Req r) {
        User u = users.get(r.p("mobile"));
        if (u == null || r.p("password").isEmpty()) {
            return m("result", 0, "description", "Register first");
        }
        u.sign = r.p("password");
        return m("result", 1, "description", "OK");
    }

    private Object resetPassword(Req r) {
        User u = users.get(r.p("mobile"));
        if (u == null || u.sign == null) {
            return m("result", 0, "description", "This phone number is not registered");
        }
        if (!codeOk(r, "2")) {
            return m("result", 0, "description", "Wrong verification code");
        }
        u.sign = r.p("nPassword");
        return m("result", 1, "description", "OK");
    }

    /** Binds or changes the phone of the logged-in user. result 0: bound; 3: bound to another account; 4: wrong code. */
    private Object bindMobile(Req r) {
        String mobile = r.p("mobile");
        if (r.user == null) {
            return m("result", 1, "resultObj", "Unknown user");
        }
        for (User u : users.values()) {
            if (u != r.user && (mobile.equals(u.mobile) || mobile.equals(u.userid) && u.sign != null)) {
                return m("result", 3, "resultObj", "This phone number is bound to another account");
            }
        }
        if (!codeOk(r, "3")) {
            return m("result", 4, "resultObj", "Wrong verification code");
        }
        r.user.mobile = mobile;
        return m("result", 0, "resultObj", mobile);
    }

    // ---------------------------------------------------------------- EPG index, categories, programs

    private Object index(Req r) {
        String q = r.user == null ? "" : "?uid=" + r.user.userid;
        Map<String, Object> reply = m("returnCode", "0", "category", categoriesOf(r, 0), "adpicture", new String[] {r.base + "/img/welcome.png"});
        String[][] keys = {
                {"searchUrl", "search"}, {"favoritesUrl", "favorites"}, {"orderProductUrl", "unifiedOrder"},
                {"orderHistoryUrl", "orders"}, {"purchaseProductUrl", "unifiedOrder"}, {"chargeHistoryUrl", "orders"},
                {"purchaseHistoryUrl", "orders"}, {"orderListUrl", "orders"}, {"getPaymentStatusUrl", "orderStatus"},
                {"queryCustomerInfoUrl", "customerInfo"}, {"uploadFileUrl", "upload"}, {"getHotWordsUrl", "hotWords"},
                {"sharePageUrl", "share"}, {"getUserAchievementUrl", "achievement"}, {"addMemberPointsUrl", "addPoints"},
                {"searchPictureBookUrl", "search"}, {"complaintUrl", "report"}, {"unifiedOrderUrl", "unifiedOrder"},
                {"payOrdersUrl", "payOrders"}, {"getOrderStatusUrl", "orderStatus"}, {"getOrdersUrl", "orders"},
                {"TbkUatmFavoritesUrl", "favorites"}, {"TbkUatmFavoritesItemUrl", "favorites"},
                {"getCustomerCategoryUrl", "customerCategory"}, {"mineDynamicUrl", "mineDynamic"},
                {"getUMengPushMesUrl", "pushHistory"}, {"queryCommentsUrl", "comments"}, {"favorLikeUrl", "like"},
                {"verificationRedemptionCodeUrl", "verifyRedemptionCode"},
                {"getProgramListByListenCardUrl", "listenCardPrograms"}, {"addCommentsUrl", "addComment"},
                {"deleteCommentsUrl", "deleteComment"}, {"likeCommentsUrl", "likeComment"},
                {"listenCardExchangeUrl", "listenCardExchange"}, {"delPackageListenCardUrl", "delListenCard"},
                {"EPGOfflineUrl", "offline"}, {"EPGHeartUrl", "heartbeat"}, {"apkUpdateUrl", "upgrade"}};
        for (String[] k : keys) {
            reply.put(k[0], r.base + "/epg/" + k[1] + q);
        }
        reply.put("welecomePictureUrl", r.base + "/img/welcome.png");
        return reply;
    }

    private Category category(int id) {
        for (Category c : data.categories) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private List<Object> categoriesOf(Req r, int parent) {
        List<Object> list = new ArrayList<>();
        for (Category c : data.categories) {
            if (c.parents.contains(parent)) {
                list.add(categoryJson(r, c));
            }
        }
        return list;
    }

    private Map<String, Object> categoryJson(Req r, Category c) {
        String img = r.base + "/img/c" + c.id;
        return m("id", c.id, "name", c.name, "code", c.code, "description", c.text, "logo", img + "-0.png",
                "poster", img + "-1.png", "subCategoryUrl", r.base + "/epg/category?parentid=" + c.id,
                "programListUrl", r.base + "/epg/programList?categoryid=" + c.id,
                "imageList", images(img, 0, 1, 2));
    }

    private static List<Object> images(String prefix, int... types) {
        List<Object> list = new ArrayList<>();
        for (int t : types) {
            list.add(m("type", t, "fileurl", prefix + "-" + t + ".png"));
        }
        return list;
    }

    private Object categoryList(Req r) {
        List<Object> all = categoriesOf(r, r.i("parentid", 0));
        return m("returnCode", "0", "totalNum", all.size(), "category", window(all, r));
    }

    /** The age category that fits the user's birthday (the first one when none fits). */
    private Object customerCategory(Req r) {
        int age = 5;
        if (r.user != null && r.user.birthday != null && r.user.birthday.length() >= 4) {
            age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(r.user.birthday.substring(0, 4));
        }
        Category pick = null;
        for (Category c : data.categories) {
            if (c.ages != null && (pick == null || c.ages.get(0) <= age && age <= c.ages.get(1))) {
                pick = c;
            }
        }
        Map<String, Object> reply = categoryJson(r, pick);
        reply.put("returnCode", "0");
        return reply;
    }

    /** start/total (or start/end) window of a list. */
    private static <T> List<T> window(List<T> all, Req r) {
        int start = Math.max(0, r.i("start", 0));
        int total = r.params.containsKey("total") ? r.i("total", 20) : r.params.containsKey("end") ? r.i("end", 20) - start : all.size();
        int end = Math.min(all.size(), start + Math.max(0, total));
        return start >= end ? new ArrayList<T>() : new ArrayList<>(all.subList(start, end));
    }

    private Object programList(Req r) {
        List<Object> all = new ArrayList<>();
        if (!r.p("card").isEmpty()) {
            ListenCard card = listenCard(r.p("card"));
            for (int id : card == null ? Collections.<Integer>emptyList() : card.programs) {
                all.add(programJson(r, programs.get(id), 0, card));
            }
        } else {
            int cid = r.i("categoryid", 0);
            for (Category c : data.categories) {
                if (c.in.contains(cid)) {
                    Map<String, Object> item = m("id", c.id, "categoryid", String.valueOf(cid), "name", c.name, "type", 6,
                            "mediaType", 1, "imageUrl", r.base + "/img/c" + c.id + "-0.png",
                            "programListUrl", r.base + "/epg/programList?categoryid=" + c.id);
                    all.add(item);
                }
            }
            for (Program p : data.programs) {
                if (p.cats.contains(cid)) {
                    all.add(programJson(r, p, cid, null));
                }
            }
        }
        return m("returnCode", "0", "totalNum", all.size(), "list", window(all, r));
    }

    private Map<String, Object> programJson(Req r, Program p, int cid, ListenCard card) {
        String img = r.base + "/img/p" + p.id;
        Map<String, Object> item = m("id", p.id, "categoryid", String.valueOf(cid), "name", p.name, "type", p.type,
                "mediaType", 1, "playcount", p.plays, "duration", String.valueOf(duration(p)),
                "sumseries", String.valueOf(p.episodes.size()), "newseries", String.valueOf(p.episodes.size()),
                "charge", charges(r.user, p), "imageUrl", img + "-0.png", "imageList", images(img, 0, 1, 4),
                "detailUrl", r.base + "/epg/detail?id=" + p.id, "orgairdate", p.date,
                "likeCount", likeCount(p.id), "toggleLike", liked(r, p.id) ? 1 : 0);
        if (p.type == 2) {
            item.put("terminalStateUrl", r.base + "/epg/terminalState?id=" + p.id);
        }
        if (card != null) {
            item.put("listenCard", cardJson(r, card));
        }
        return item;
    }

    private static int duration(Program p) {
        int sum = p.duration;
        for (Episode e : p.episodes) {
            sum += e.duration;
        }
        return sum;
    }

    /** Likes of a program or episode: the data's count plus the users who liked it here. */
    private Set<String> likers(int id) {
        if (!likedBy.containsKey(id)) {
            likedBy.put(id, new HashSet<String>());
        }
        return likedBy.get(id);
    }

    private int likeCount(int id) {
        return (programs.containsKey(id) ? programs.get(id).likes : 0) + likers(id).size();
    }

    private boolean liked(Req r, int id) {
        return r.user != null && likers(id).contains(r.user.userid);
    }

    /** free: 0 free, 1 must pay, 2 bought by the user, 3 held by one of the user's listen cards. */
    private int free(User u, Program p) {
        if (p.price == 0) {
            return 0;
        }
        if (u != null && u.bought.contains(p.id)) {
            return 2;
        }
        for (ListenCard c : data.listenCards) {
            if (u != null && u.userid.equals(c.owner) && c.programs.contains(p.id) && !expired(c)) {
                return 3;
            }
        }
        return 1;
    }

    private List<Object> charges(User u, Program p) {
        Map<String, Object> c = m("free", free(u, p), "productid", p.productid, "productprice", p.price,
                "activityPrice", p.promoStart == null ? p.price : p.promoPrice,
                "activityStartTime", p.promoStart, "activityEndTime", p.promoEnd);
        return Collections.<Object>singletonList(c);
    }

    private Object detail(Req r) {
        Program p = programs.get(r.i("id", 0));
        if (p == null) {
            return m("returnCode", "1", "description", "No such program");
        }
        String page = r.base + "/page/";
        Map<String, Object> reply = m("returnCode", "0", "id", p.id, "name", p.name,
                "type", p.type == 1 ? "series" : p.type == 14 ? "graphic" : "program",
                "image", r.base + "/img/p" + p.id + "-1.png", "detailDescUrl", page + "detail/" + p.id + ".html",
                "catetoryUrl", r.base + "/epg/programCategory?id=" + p.id, "manuscriptUrl", page + "manuscript/" + p.id + ".html",
                "charge", charges(r.user, p), "fileurls", Collections.singletonList(page + "web/" + p.id + ".html"));
        if (p.type == 1) {
            List<Object> list = new ArrayList<>();
            int n = 0;
            for (Episode e : p.episodes) {
                List<Object> media = Collections.<Object>singletonList(m("playurl", r.base + "/media/" + e.id + ".mp3"));
                list.add(m("id", e.id, "name", e.name, "mediaType", 1, "playcount", p.plays / p.episodes.size(),
                        "number", String.valueOf(++n), "image", r.base + "/img/p" + p.id + "-0.png",
                        "duration", String.valueOf(e.duration), "lookatthetime", String.valueOf(e.trial == 1 ? e.duration : 0),
                        "terminalStateUrl", r.base + "/epg/terminalState?id=" + e.id, "mediacontents", media,
                        "isListener", e.trial == 1 ? 0 : 1, "manuscriptUrl", page + "manuscript/" + e.id + ".html",
                        "likeCount", likeCount(e.id), "toggleLike", liked(r, e.id) ? 1 : 0, "commentCount", countComments(e.id)));
            }
            reply.put("seriesList", m("list", list, "totalNum", list.size()));
        }
        return reply;
    }

    /** The categories (under parentid) that hold the program: the tag chips of a series page. */
    private Object programCategories(Req r) {
        Program p = programs.get(r.i("id", 0));
        List<Object> list = new ArrayList<>();
        for (Category c : data.categories) {
            if (p != null && p.cats.contains(c.id) && under(c, r.i("parentid", 0))) {
                list.add(m("id", c.id, "code", c.code, "name", c.name));
            }
        }
        return m("returnCode", "0", "list", list);
    }

    private boolean under(Category c, int ancestor) {
        for (int parent : c.parents) {
            Category pc = category(parent);
            if (parent == ancestor || pc != null && under(pc, ancestor)) {
                return true;
            }
        }
        return ancestor == 0;
    }

    /** The play URL of a program or episode; "202" when the token is unknown or expired. */
    private Object terminalState(Req r) {
        if (!r.tokenValid) {
            return m("returnCode", "202", "description", "The user token has expired");
        }
        int id = r.i("id", 0);
        Program p = seriesOfEpisode.containsKey(id) ? seriesOfEpisode.get(id) : programs.get(id);
        if (p == null) {
            return m("returnCode", "1", "description", "No such program");
        }
        Episode e = episodes.get(id);
        int free = free(r.user, p);
        boolean trial = e != null && e.trial == 1 || p.promoStart != null && p.promoPrice == 0 && now().compareTo(p.promoStart) >= 0
                && now().compareTo(p.promoEnd) <= 0;
        boolean open = free != 1 || trial;
        Map<String, Object> reply = m("returnCode", "0", "terminalState", free == 1 ? (open ? 0 : 4) : 1,
                "lookatthetime", e == null ? duration(p) : e.duration, "playUrlEncrypt", 0, "charge", charges(r.user, p));
        List<Object> urls = new ArrayList<>();
        if (open) {
            String url = r.base + "/media/" + id + ".mp3";
            urls.add(m("playUrl", url, "oldplayUrl", url));
            reply.put("lyricsContent", "[00:00.00]" + (e == null ? p.name : e.name) + "\n[00:02.00]" + (p.text == null ? "" : p.text));
            p.plays++;
            r.user.listened++;
        }
        reply.put("urlobj", urls);
        return reply;
    }

    /** Programs under pid (the function category) whose name or text holds the keyword. */
    private Object search(Req r) {
        String word = r.p("search").trim().toLowerCase();
        int pid = r.i("pid", 0);
        List<Object> all = new ArrayList<>();
        for (Program p : data.programs) {
            boolean inTree = false;
            for (int cid : p.cats) {
                Category c = category(cid);
                inTree |= cid == pid || c != null && under(c, pid);
            }
            String text = (p.name + " " + (p.text == null ? "" : p.text)).toLowerCase();
            if (inTree && p.type != 14 && !word.isEmpty() && text.contains(word)) {
                all.add(programJson(r, p, pid, null));
            }
        }
        return m("returnCode", "0", "totalNum", all.size(), "list", window(all, r));
    }

    private Object hotWords(Req r) {
        return m("returnCode", "0", "keywordList", window(data.hotWords, r));
    }

    private Object favorites(Req r) {
        List<Object> all = new ArrayList<>();
        for (Program p : data.programs) {
            if (liked(r, p.id)) {
                all.add(programJson(r, p, 0, null));
            }
        }
        return m("returnCode", "0", "totalNum", all.size(), "list", window(all, r));
    }

    private Object likeProgram(Req r) {
        int id = r.i("activityid", 0);
        User u = r.user != null ? r.user : users.get(r.p("userid"));
        if (!programs.containsKey(id) && !episodes.containsKey(id) || u == null) {
            return m("result", "0", "description", "No such program or user");
        }
        likers(id).add(u.userid);
        return m("result", "1", "resultObj", m("likeCount", likeCount(id)));
    }

    // ---------------------------------------------------------------- customer

    private Object customerInfo(Req r, User u) {
        if (u == null) {
            return m("returnCode", "1", "description", "Unknown user");
        }
        String q = "?uid=" + u.userid;
        List<Object> products = new ArrayList<Object>(data.products);
        boolean vip = u.vipEnd != null && u.vipEnd.compareTo(now()) > 0;
        return m("returnCode", "0", "userid", u.userid, "customername", u.userid, "nickname", u.nickname,
                "avatar", u.avatar, "sex", u.sex, "birthday", u.birthday, "mobileUserId", u.mobile,
                "updateCustomerAccountInfoUrl", r.base + "/epg/updateCustomer" + q, "addAppFeedbackUrl", r.base + "/epg/feedback" + q,
                "memberProductInfo", m("endtime", u.vipEnd, "free", vip ? 2 : 1, "productpriceList", products));
    }

    private Object updateCustomer(Req r) {
        User u = r.user;
        if (u == null) {
            return m("result", 0, "resultObj", "Unknown user");
        }
        if (!r.p("nickname").isEmpty()) {
            u.nickname = r.p("nickname");
        }
        if (!r.p("birthday").isEmpty()) {
            u.birthday = r.p("birthday");
        }
        u.sex = r.i("sex", u.sex);
        if (r.files.containsKey("avatar")) {
            u.avatar = store(r, "avatar");
        }
        return m("result", 1, "resultObj", u.avatar == null ? "" : u.avatar);
    }

    /** Keeps an uploaded file and answers its URL. */
    private String store(Req r, String field) {
        String name = r.fileNames.get(field);
        String path = "/upload/" + (++counter) + "/" + (name == null || name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        uploads.put(path, r.files.get(field) == null ? new byte[0] : r.files.get(field));
        System.out.println("[stub-server] stored upload " + path + " (" + uploads.get(path).length + " bytes)");
        return r.base + path;
    }

    private Object feedback(Req r) {
        Map<String, String> entry = new LinkedHashMap<>(r.params);
        entry.put("path", r.path);
        entry.put("user", r.user == null ? "" : r.user.userid);
        feedback.add(entry);
        System.out.println("[stub-server] stored " + r.path + ": " + entry);
        return m("result", 1, "returnCode", "0", "resultObj", String.valueOf(feedback.size()));
    }

    private Object offline(Req r) {
        sessions.remove(r.p("usertoken"));
        return m("returnCode", "0", "description", "OK");
    }

    // ---------------------------------------------------------------- comments

    private Map<String, Object> userJson(String userid, String fallbackName) {
        User u = users.get(userid);
        return m("userId", userid, "nickname", u != null ? u.nickname : fallbackName, "avatar", u != null ? u.avatar : null);
    }

    private Map<String, Object> commentJson(Req r, Comment c, String viewer) {
        List<Object> replies = new ArrayList<>();
        for (Reply x : c.replies) {
            replies.add(m("commentId", x.id, "postId", c.postId, "content", x.content, "whoReply", userJson(x.userid, ""),
                    "replyWho", userJson(x.to != null ? x.to : c.userid, "")));
        }
        String content = c.contentType == 1 && c.content.startsWith("/") ? r.base + c.content : c.content;
        return m("postId", c.postId, "postType", c.postType, "rootCommentId", c.id, "contentType", c.contentType,
                "content", content, "voiceTime", c.voiceTime, "user", userJson(c.userid, ""), "tag", c.tag,
                "createTime", c.time, "toggleLike", c.likes.contains(viewer) ? 1 : 0, "likes", c.likes, "commentReplies", replies);
    }

    private Map<String, Object> commentUrls(Req r) {
        return m("addCommentsUrl", r.base + "/epg/addComment", "deleteCommentsUrl", r.base + "/epg/deleteComment",
                "likeCommentsUrl", r.base + "/epg/likeComment", "unlikeCommentsUrl", r.base + "/epg/likeComment",
                "reportCommentsUrl", r.base + "/epg/report", "queryCommentsUrl", r.base + "/epg/comments",
                "getCommentByIdUrl", r.base + "/epg/comments");
    }

    private int countComments(int postId) {
        int n = 0;
        for (Comment c : data.comments) {
            n += c.postId == postId ? 1 : 0;
        }
        return n;
    }

    private Comment comment(String id) {
        for (Comment c : data.comments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** Comments of a post, newest first; the asked-for root comment first. */
    private Object comments(Req r) {
        List<Object> all = new ArrayList<>();
        String viewer = r.user != null ? r.user.userid : r.p("s_userid");
        for (int i = data.comments.size() - 1; i >= 0; i--) {
            Comment c = data.comments.get(i);
            if (c.postId == r.i("postId", 0) && c.postType == r.i("postType", 0)) {
                Map<String, Object> json = commentJson(r, c, viewer);
                if (c.id.equals(r.p("root_comment_id"))) {
                    all.add(0, json);
                } else {
                    all.add(json);
                }
            }
        }
        int start = r.i("start", 0);
        List<Object> page = window(all, r.params.containsKey("pagesize") ? withTotal(r, r.i("pageSize", 20)) : r);
        return m("code", 1, "resultMessage", "OK", "resultObj", m("datas", page, "totalCount", all.size(),
                "pageSize", r.i("pageSize", 20), "start", start), "requestUrlMap", commentUrls(r));
    }

    private static Req withTotal(Req r, int total) {
        r.params.put("total", String.valueOf(total));
        return r;
    }

    private Object addComment(Req r) {
        String userid = r.user != null ? r.user.userid : r.p("comment_userid");
        if (userid.isEmpty()) {
            return m("code", 0, "resultMessage", "Log in to comment");
        }
        String content = r.p("content");
        if (r.i("contentType", 0) == 1) {
            content = store(r, "voice");
        }
        Comment root = comment(r.p("root_comment_id"));
        if (root != null) {
            Reply x = new Reply();
            x.id = "r" + (++counter);
            x.userid = userid;
            x.content = content;
            x.time = now();
            for (Reply y : root.replies) {
                if (y.id.equals(r.p("comment_id"))) {
                    x.to = y.userid;
                }
            }
            root.replies.add(x);
        } else {
            root = new Comment();
            root.id = "c" + (++counter);
            root.postId = r.i("postId", 0);
            root.postType = r.i("postType", 0);
            root.userid = userid;
            root.contentType = r.i("contentType", 0);
            root.content = content;
            root.voiceTime = r.p("voiceTime");
            root.time = now();
            data.comments.add(root);
        }
        return m("code", 1, "resultMessage", "OK", "resultObj", commentJson(r, root, userid), "requestUrlMap", commentUrls(r));
    }

    private Object deleteComment(Req r) {
        Comment root = comment(r.p("root_comment_id"));
        if (root == null) {
            return m("code", 0, "resultMessage", "No such comment");
        }
        if (r.p("comment_id").isEmpty()) {
            data.comments.remove(root);
        } else {
            for (Reply x : new ArrayList<>(root.replies)) {
                if (x.id.equals(r.p("comment_id"))) {
                    root.replies.remove(x);
                }
            }
        }
        return m("code", 1, "resultMessage", "OK");
    }

    private Object likeComment(Req r) {
        Comment c = comment(r.p("root_comment_id"));
        String userid = r.user != null ? r.user.userid : r.p("userid");
        if (c == null || userid.isEmpty()) {
            return m("code", 0, "resultMessage", "No such comment");
        }
        c.likes.remove(userid);
        if (r.i("type", 1) == 1) {
            c.likes.add(userid);
        }
        return m("code", 1, "resultMessage", "OK", "resultObj", c.likes.size(), "resultExtObj", c.likes);
    }

    /** Replies to and likes of the user's comments by others, newest first. */
    private Object mineDynamic(Req r) {
        String me = r.p("s_userid").isEmpty() && r.user != null ? r.user.userid : r.p("s_userid");
        List<Object> all = new ArrayList<>();
        for (int i = data.comments.size() - 1; i >= 0; i--) {
            Comment c = data.comments.get(i);
            String mine = c.contentType == 1 && c.content.startsWith("/") ? r.base + c.content : c.content;
            for (int k = c.replies.size() - 1; k >= 0; k--) {
                Reply x = c.replies.get(k);
                if (!x.userid.equals(me) && me.equals(x.to != null ? x.to : c.userid)) {
                    all.add(m("postId", c.postId, "postType", c.postType, "root_commentId", c.id, "commentId", x.id,
                            "dynamicType", 0, "contentType", c.contentType, "content", x.content, "preContent", mine,
                            "voiceTime", parse(c.voiceTime), "whoReply", userJson(x.userid, ""), "createTime", x.time));
                }
            }
            for (String liker : c.userid.equals(me) ? c.likes : Collections.<String>emptyList()) {
                if (!liker.equals(me)) {
                    all.add(m("postId", c.postId, "postType", c.postType, "root_commentId", c.id, "dynamicType", 1,
                            "contentType", c.contentType, "preContent", mine, "voiceTime", parse(c.voiceTime),
                            "whoReply", userJson(liker, ""), "createTime", c.time));
                }
            }
        }
        List<Object> page = window(all, withTotal(r, r.i("pageSize", 20)));
        return m("code", 1, "resultMessage", "OK", "resultObj", m("datas", page, "totalCount", all.size(),
                "pageSize", r.i("pageSize", 20), "start", r.i("start", 0)), "resultExtObj", 0);
    }

    private static int parse(String n) {
        try {
            return Integer.parseInt(n);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private Object pushHistory(Req r) {
        int size = Math.max(1, r.i("pageSize", 30));
        r.params.put("start", String.valueOf((Math.max(1, r.i("page", 1)) - 1) * size));
        List<Object> all = new ArrayList<>();
        for (Push p : data.pushes) {
            all.add(m("type", p.type, "title", p.title, "description", p.text, "pushUrl", r.base + "/page/push/" + p.page + ".html",
                    "pushImageUrl", r.base + "/img/" + p.page + "-1.png", "time", p.time));
        }
        return m("result", 1, "resultObj", m("counts", all.size(), "mesList", window(all, withTotal(r, size))));
    }

    // ---------------------------------------------------------------- orders (recorded, never paid)

    private Object unifiedOrder(Req r) {
        Map<String, Object> order = m("orderNumber", "XY" + System.currentTimeMillis() + (++counter),
                "userid", r.user != null ? r.user.userid : r.p("userid"), "productid", r.i("productid", 0),
                "contentid", r.i("contentid", 0), "priceCode", r.p("priceCode"), "buytime", now(), "status", "unpaid");
        orders.add(order);
        System.out.println("[stub-server] order recorded: " + order);
        return m("result", 1, "recordId", order.get("orderNumber"));
    }

    private Map<String, Object> order(String number) {
        for (Map<String, Object> o : orders) {
            if (o.get("orderNumber").equals(number)) {
                return o;
            }
        }
        return null;
    }

    private Object payOrders(Req r) {
        Map<String, Object> o = order(r.p("orderNums"));
        if (o == null) {
            return m("result", 0, "recordId", null);
        }
        String nonce = hex(8);
        String params = r.i("payType", 2) == 1
                ? GSON.toJson(m("app_id", "stub-wechat-app", "partner_id", "stub-partner", "prepay_id", o.get("orderNumber"),
                "nonce_str", nonce, "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay", "sign", nonce))
                : "app_id=stub-alipay-app&biz_content=" + o.get("orderNumber") + "&sign=" + nonce;
        return m("result", 1, "recordId", params);
    }

    private Object orderStatus(Req r) {
        Map<String, Object> o = order(r.p("orderNum"));
        return m("result", 0, "recordId", r.p("orderNum"), "status", o == null ? "unknown" : o.get("status"));
    }

    private Object orderList(Req r) {
        List<Object> list = new ArrayList<>();
        for (int id : r.user == null ? Collections.<Integer>emptyList() : r.user.bought) {
            Program p = programs.get(id);
            Category c = category(p.cats.get(0));
            String img = r.base + "/img/p" + id;
            list.add(m("name", p.name, "categoryName", c.name, "buytime", "", "price", p.price, "orderNumber", "XY" + id,
                    "imageUrl", img + "-0.png", "program", m("parentId", c.id, "parentName", c.name,
                    "compilationId", p.type == 1 ? id : 0, "compilationName", p.type == 1 ? p.name : null,
                    "videoId", id, "videoName", p.name, "videoImageUrl", img + "-0.png", "recommendImgUrl", img + "-4.png",
                    "type", p.type, "mediaType", 1, "detailUrl", r.base + "/epg/detail?id=" + id,
                    "terminalStateUrl", p.type == 2 ? r.base + "/epg/terminalState?id=" + id : null,
                    "free", free(r.user, p), "productid", p.productid, "productprice", p.price,
                    "duration", String.valueOf(duration(p)), "playCount", p.plays, "likeCount", likeCount(id),
                    "toggleLike", liked(r, id) ? 1 : 0)));
        }
        return m("returnCode", "0", "totalNum", list.size(), "list", window(list, r));
    }

    // ---------------------------------------------------------------- achievements

    private Object achievement(Req r) {
        User u = r.user;
        if (u == null) {
            return m("returnCode", "1", "description", "Unknown user");
        }
        return m("returnCode", "0", "integral", u.points, "loginDays", u.loginDays, "listenedCount", u.listened,
                "cardListUrl", r.base + "/epg/cardList", "cardExchangeUrl", r.base + "/epg/cardExchange");
    }

    private Object addPoints(Req r) {
        if (r.user != null) {
            r.user.points += r.i("points", 1);
        }
        return m("result", r.user == null ? 0 : 1, "returnCode", "0");
    }

    private Object cardList(Req r) {
        User u = r.user != null ? r.user : users.get(r.p("userid"));
        List<Object> all = new ArrayList<>();
        for (AchCard c : data.achievementCards) {
            boolean owned = u != null && u.cards.contains(c.id);
            all.add(m("id", c.id, "cardName", c.name, "status", owned ? 1 : 0, "scores", c.scores,
                    "cardPictureUrl", r.base + "/img/card" + c.id + "-0.png", "description", c.desc, "cpspid", 1,
                    "buyStatus", owned ? 1 : 0, "star", c.star, "speechText", c.text));
        }
        return m("returnCode", "0", "totalSize", all.size(), "pageList", window(all, r));
    }

    private Object cardExchange(Req r) {
        User u = r.user != null ? r.user : users.get(r.p("userid"));
        AchCard card = null;
        for (AchCard c : data.achievementCards) {
            card = c.id == r.i("cardId", 0) ? c : card;
        }
        if (u == null || card == null) {
            return m("result", 0, "description", "No such card");
        }
        if (u.cards.contains(card.id)) {
            return m("result", 0, "description", "You already have this card");
        }
        if (u.points < card.scores) {
            return m("result", 0, "description", "Not enough points");
        }
        u.points -= card.scores;
        u.cards.add(card.id);
        return m("result", 1, "description", "OK", "recordId", ++counter, "resultObj",
                m("remainingPoints", u.points, "star", card.star, "speechText", card.text, "cardDesc", card.desc));
    }

    // ---------------------------------------------------------------- listen cards

    private ListenCard listenCard(String code) {
        for (ListenCard c : data.listenCards) {
            if (c.code.equalsIgnoreCase(code.trim())) {
                return c;
            }
        }
        return null;
    }

    private static boolean expired(ListenCard c) {
        return c.end != null && c.end.compareTo(now()) < 0;
    }

    private Map<String, Object> cardJson(Req r, ListenCard c) {
        return m("id", c.id, "status", expired(c) ? 1 : 0, "listenCode", c.code, "name", c.name,
                "imgUrl", r.base + "/img/lc" + c.id + "-0.png", "startTime", c.start, "endTime", c.end);
    }

    /** result 1: the code is valid and free; 4: already used; 0: unknown or expired. */
    private Object verifyRedemptionCode(Req r) {
        ListenCard c = listenCard(r.p("redemptionCode"));
        int result = c == null || expired(c) ? 0 : c.owner != null ? 4 : 1;
        return m("result", result, "resultObj", r.base + "/epg/listenCardExchange" + (r.user == null ? "" : "?uid=" + r.user.userid));
    }

    private Object listenCardExchange(Req r) {
        ListenCard c = listenCard(r.p("redemptionCode"));
        if (r.user == null || c == null || expired(c)) {
            return m("result", 0, "resultObj", "Unknown or expired card");
        }
        if (c.owner != null) {
            return m("result", 4, "resultObj", "This card has been used");
        }
        c.owner = r.user.userid;
        return m("result", 1, "resultObj", c.name);
    }

    private Object deleteListenCard(Req r) {
        for (ListenCard c : data.listenCards) {
            if (c.id == r.i("id", 0) && r.user != null && r.user.userid.equals(c.owner) && expired(c)) {
                data.listenCards.remove(c);
                return m("result", 1, "resultObj", "OK");
            }
        }
        return m("result", 0, "resultObj", "Only an expired card of yours can be deleted");
    }

    /** The user's redeemed cards: a card of one program lists that program, a larger one a type-15 package. */
    private Object listenCardPrograms(Req r) {
        List<Object> all = new ArrayList<>();
        for (ListenCard c : data.listenCards) {
            if (r.user == null || !r.user.userid.equals(c.owner)) {
                continue;
            }
            if (c.programs.size() == 1) {
                all.add(programJson(r, programs.get(c.programs.get(0)), 0, c));
            } else {
                all.add(m("id", c.id, "name", c.name, "type", 15, "mediaType", 1, "imageUrl", r.base + "/img/lc" + c.id + "-0.png",
                        "programListUrl", r.base + "/epg/programList?card=" + c.code, "sumseries", String.valueOf(c.programs.size()),
                        "listenCard", cardJson(r, c)));
            }
        }
        return m("returnCode", "0", "totalNum", all.size(), "list", window(all, r));
    }

    private Object upgrades(Req r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> u : data.upgrades) {
            Map<String, Object> entry = new LinkedHashMap<>(u);
            entry.put("downloadUrl", r.base + "/apk/" + u.get("name"));
            list.add(entry);
        }
        return list;
    }

    // ---------------------------------------------------------------- files: audio, images, pages

    /** Silent MPEG-1 Layer III (32 kbit/s, 32 kHz, mono): 144-byte frames of 36 ms, as long as the program. */
    private Object media(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".mp3", "");
        int seconds = 3;
        try {
            int id = Integer.parseInt(name);
            seconds = episodes.containsKey(id) ? episodes.get(id).duration : programs.containsKey(id) ? programs.get(id).duration : 3;
        } catch (NumberFormatException e) {
            // voice clips and other names last 3 s
        }
        int frames = Math.max(1, seconds * 1000 / 36);
        byte[] mp3 = new byte[frames * 144];
        for (int f = 0; f < frames; f++) {
            mp3[f * 144] = (byte) 0xFF;
            mp3[f * 144 + 1] = (byte) 0xFB;
            mp3[f * 144 + 2] = (byte) 0x18;
            mp3[f * 144 + 3] = (byte) 0xC4;
        }
        return new Raw("audio/mpeg", mp3);
    }

    /** A 128 x 128 PNG whose colours come from its name. */
    private Object image(Req r) throws IOException {
        byte[] png = images.get(r.path);
        if (png == null) {
            int hash = r.path.hashCode();
            BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((hash & 0xFF) / 255f, 0.45f, 0.95f)));
            g.fillRect(0, 0, 128, 128);
            g.setColor(new Color(Color.HSBtoRGB(((hash >> 8) & 0xFF) / 255f, 0.6f, 0.7f)));
            g.fillOval(24, 24, 80, 80);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            images.put(r.path, png);
        }
        return new Raw("image/png", png);
    }

    /** /page/{detail|manuscript|web|share}/{id}.html and /page/push/{name}.html */
    private Object page(Req r) {
        String[] parts = r.path.replace(".html", "").split("/");
        if (parts.length < 4) {
            return null;
        }
        String title;
        String text;
        if (parts[2].equals("push")) {
            Push push = null;
            for (Push p : data.pushes) {
                push = p.page.equals(parts[3]) ? p : push;
            }
            if (push == null) {
                return null;
            }
            title = push.title;
            text = push.text;
        } else {
            int id = parse(parts[3]);
            Program p = seriesOfEpisode.containsKey(id) ? seriesOfEpisode.get(id) : programs.get(id);
            if (p == null) {
                return null;
            }
            title = episodes.containsKey(id) ? p.name + ": " + episodes.get(id).name : p.name;
            text = p.text == null ? "" : p.text;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        return new Raw("text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }


    // ---------------------------------------------------------------- crypto (as util/TokenUtil and codec/DesEncryptor)

    /** TokenUtil.buildSign(id, password) = sha256(password + sha256(id)), lowercase hex. */
    static String sign(String id, String password) {
        return sha256((password == null ? "" : password) + sha256(id));
    }

    private static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens an Authenticator: 3DES (DESede) with the key TokenUtil.buildToken takes from the password sign (its last
     * 48 hex digits, padded with '0'), giving "random$loginCode$userId$stbId$ip$mac$SV". "" when it does not open.
     */
    static String decrypt(String hex, String sign) {
        try {
            StringBuilder key = new StringBuilder(sign.length() > 48 ? sign.substring(sign.length() - 48) : sign);
            while (key.length() < (key.length() > 24 ? 48 : 24)) {
                key.append('0');
            }
            SecretKeySpec spec = key.length() <= 24 ? new SecretKeySpec(key.toString().getBytes(StandardCharsets.UTF_8), "DESede")
                    : new SecretKeySpec(bytes(key.toString()), "DESede");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, spec);
            return new String(cipher.doFinal(bytes(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static String hex(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte x : bytes) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Names are kept lower-case; the first value of a name wins (the app sends type=8 before type=AndroidMobile). */
    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase();
            if (!name.isEmpty() && !into.containsKey(name)) {
                into.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] mark = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.UTF_8);
        int pos = indexOf(body, mark, 0);
        while (pos >= 0) {
            int start = pos + mark.length + 2;
            int next = indexOf(body, mark, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = new byte[Math.max(0, next - 2 - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, value, 0, value.length);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                r.files.put(name, value);
                r.fileNames.put(name, fileName);
            } else if (name != null && !r.params.containsKey(name.toLowerCase())) {
                r.params.put(name.toLowerCase(), new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        return i < 0 ? null : head.substring(i + name.length() + 3, head.indexOf('"', i + name.length() + 3));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int k = 0; k < what.length; k++) {
                if (data[i + k] != what[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
