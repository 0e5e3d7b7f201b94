// Stand-in for the app-market server, written for this app's tests and its start command.
// Serves the endpoints the app calls from /appserver/data.json; all state stays in memory.
package appserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zj.appframework.tools.DESUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class AppMarketServer implements HttpHandler {
    static final String DES_KEY = "Bingo422";
    static final ObjectMapper JSON = new ObjectMapper();
    // 7-segment digits: segment rectangles {x, y, w, h} for a..g, and the segments lit per digit.
    static final int[][] SEGMENTS = {{0, 0, 12, 2}, {10, 0, 2, 10}, {10, 10, 2, 10}, {0, 18, 12, 2},
            {0, 10, 2, 10}, {0, 0, 2, 10}, {0, 9, 12, 2}};
    static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** Every code "sent" (image code, SMS, unbind code, new password), keyed e.g. "sms:"+account. */
    public final Map<String, String> outbox = new ConcurrentHashMap<String, String>();
    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final List<Map<String, Object>> branches, users, apps, market;
    private final Map<String, String> imageCodes = new HashMap<String, String>(); // session -> code
    private final Map<String, String> smsCodes = new HashMap<String, String>(); // account -> code
    private final Map<Object, String> unbindCodes = new HashMap<Object, String>(); // user -> code
    private final Map<String, Map<String, Object>> tokens = new HashMap<String, Map<String, Object>>();

    @SuppressWarnings("unchecked")
    private AppMarketServer(int port) throws IOException {
        InputStream in = AppMarketServer.class.getResourceAsStream("/appserver/data.json");
        Map<String, Object> data = JSON.readValue(in, Map.class);
        in.close();
        branches = (List<Map<String, Object>>) data.get("branches");
        users = (List<Map<String, Object>>) data.get("users");
        apps = (List<Map<String, Object>>) data.get("apps");
        market = (List<Map<String, Object>>) data.get("market");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-market-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this);
        server.start();
    }

    public static AppMarketServer start(int port) {
        try {
            return new AppMarketServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String zxtUrl() {
        return "http://127.0.0.1:" + port() + "/zxtnew/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        AppMarketServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.zxtUrl());
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                route(ex, ex.getRequestURI().getPath(), params(ex));
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (path.equals("/util.action") && "appauthimg".equals(p.get("method"))) {
            imageCode(ex);
        } else if (path.equals("/grid/appframework/gisAppMarket.action")) {
            market(ex, String.valueOf(p.get("method")), p);
        } else if (path.startsWith("/files/")) {
            file(ex, path.substring("/files/".length()));
        } else if (path.startsWith("/zxtnew/")) {
            staff(ex, path.substring("/zxtnew/".length()), p);
        } else {
            text(ex, 404, "Not Found");
        }
    }

    // ---- /grid/appframework/gisAppMarket.action?method=...

    private void market(HttpExchange ex, String method, Map<String, String> p) throws IOException {
        switch (method) {
            case "applogin": {
                String session = cookie(ex);
                String code = session == null ? null : imageCodes.remove(session);
                if (code == null || !code.equals(p.get("vcode"))) {
                    json(ex, failure("验证码错误"));
                    return;
                }
                List<Map<String, Object>> list = usersOf(des(p.get("username")));
                if (list.isEmpty() || !list.get(0).get("password").equals(des(p.get("pwd")))) {
                    json(ex, failure("用户名或密码错误"));
                    return;
                }
                json(ex, loginReply(list, p.get("imei")));
                return;
            }
            case "sendsms": {
                String account = des(p.get("username"));
                List<Map<String, Object>> list = usersOf(account);
                if (list.isEmpty()) {
                    json(ex, failure("用户不存在"));
                    return;
                }
                String code = digits(6);
                smsCodes.put(account, code);
                send(list.get(0), "sms:" + account, code);
                json(ex, obj("success", true, "status", "OK", "msg", "短信已发送"));
                return;
            }
            case "appsmslogin": {
                String account = des(p.get("username"));
                String code = smsCodes.remove(account);
                List<Map<String, Object>> list = usersOf(account);
                if (code == null || !code.equals(des(p.get("sms"))) || list.isEmpty()) {
                    json(ex, failure("短信验证码错误"));
                    return;
                }
                json(ex, loginReply(list, p.get("imei")));
                return;
            }
            case "getappinfolist": {
                Map<String, Object> u = find(users, "userId", p.get("userid"));
                List<Object> out = new ArrayList<Object>();
                for (Object appid : u == null ? Collections.emptyList() : (List<?>) u.get("apps")) {
                    Map<String, Object> app = find(apps, "appid", String.valueOf(appid));
                    out.add(appEntity(app, ((Number) app.get("versionNo")).intValue()));
                }
                json(ex, out);
                return;
            }
            case "chkapp": {
                Map<String, Object> u = find(users, "userId", p.get("userid"));
                Map<String, Object> app = find(apps, "appid", p.get("appid"));
                if (u == null || app == null || !((List<?>) u.get("apps")).contains(app.get("appid"))) {
                    json(ex, obj("success", false));
                    return;
                }
                int latest = ((Number) app.get("versionNo")).intValue();
                for (Map<String, Object> group : market) {
                    for (Map<String, Object> m : list(group, "apps")) {
                        if (m.get("appid").equals(app.get("appid"))) {
                            latest = Math.max(latest, ((Number) m.get("latest")).intValue());
                        }
                    }
                }
                json(ex, obj("success", true, "app", appEntity(app, latest)));
                return;
            }
            case "doGetApplist": {
                String keyword = p.get("keyword") == null ? "" : p.get("keyword");
                Map<String, Object> u = find(users, "userId", p.get("userid"));
                String host = ex.getRequestHeaders().getFirst("Host");
                String base = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/files/";
                List<Object> groups = new ArrayList<Object>();
                for (Map<String, Object> group : market) {
                    List<Object> found = new ArrayList<Object>();
                    for (Map<String, Object> m : list(group, "apps")) {
                        Map<String, Object> app = find(apps, "appid", String.valueOf(m.get("appid")));
                        String name = (String) app.get("appname");
                        String memo = (String) m.get("memo");
                        if (!name.contains(keyword) && !memo.contains(keyword)) {
                            continue;
                        }
                        found.add(obj("id", m.get("id"), "appid", m.get("appid"), "objectname", name,
                                "objectmemo", memo, "objectdesc", memo, "pubdept", m.get("dept"),
                                "users", m.get("users"), "type", 1, "versionname", m.get("versionName"),
                                "apk", base + m.get("apk"), "packagename", m.get("packageName"),
                                "appnewestversion", m.get("latest"), "appsize", m.get("size"),
                                "objecticourl", base + m.get("icon"),
                                // 0: not among the user's apps (no right to it); the client refines 1 by the phone's state.
                                "status", u != null && ((List<?>) u.get("apps")).contains(m.get("appid")) ? 1 : 0));
                    }
                    if (!found.isEmpty()) {
                        groups.add(obj("name", group.get("name"), "apps", found));
                    }
                }
                json(ex, groups);
                return;
            }
            default:
                text(ex, 404, "Not Found");
        }
    }

    private Map<String, Object> loginReply(List<Map<String, Object>> list, String imei) {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> u : list) {
            String token = String.format("%016x%016x", random.nextLong(), random.nextLong());
            tokens.put(token, u);
            String status = "OK";
            String msg = "登录成功";
            if (u.get("imei") != null && !u.get("imei").equals(imei)) {
                status = "2";
                msg = "该账号已绑定其他手机";
            } else if (Boolean.TRUE.equals(u.get("mustChangePassword"))) {
                status = "3";
                msg = "密码需要修改";
            }
            Map<String, Object> branch = find(branches, "code", (String) u.get("branchCode"));
            out.add(obj("userId", u.get("userId"), "token", token, "branchCode", u.get("branchCode"),
                    "userName", u.get("name"), "userAccount", u.get("account"), "branchName", branch.get("name"),
                    "bossno", u.get("bossno"), "userMobile", u.get("mobile"), "userRoleName", u.get("roleName"),
                    "status", status, "msg", msg));
        }
        return obj("success", true, "status", "OK", "msg", "登录成功", "users", out);
    }

    private static Map<String, Object> appEntity(Map<String, Object> app, int versionNo) {
        return obj("appid", app.get("appid"), "appname", app.get("appname"), "packageName", app.get("packageName"),
                "apptype", app.get("apptype"), "versionNo", versionNo, "mainClass", null);
    }

    private static Map<String, Object> failure(String msg) {
        return obj("success", false, "status", "ERROR", "msg", msg);
    }

    // ---- /zxtnew/...

    private void staff(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        Map<String, Object> u;
        switch (path) {
            case "sys/state/running":
                json(ex, obj("open", true));
                return;
            case "sys/staff/is_bind_imei": {
                boolean bound = false;
                for (Map<String, Object> x : users) {
                    bound |= (p.get("userid") == null || x.get("userId").toString().equals(p.get("userid")))
                            && x.get("imei") != null && x.get("imei").equals(p.get("imei"));
                }
                json(ex, String.valueOf(bound));
                return;
            }
            case "sys/staff/forget_password":
                for (Map<String, Object> x : users) {
                    if (x.get("account").equals(p.get("account")) && x.get("mobile").equals(p.get("mobile"))
                            && x.get("branchCode").equals(p.get("pcCode"))) {
                        newPassword(x);
                        json(ex, "新密码已发送到您的手机");
                        return;
                    }
                }
                json(ex, "信息不匹配");
                return;
            case "sys/staff/branch/bossno": {
                Map<String, Object> branch = find(branches, "code", p.get("branchCode"));
                json(ex, branch == null ? Collections.emptyList() : branch.get("bossnos"));
                return;
            }
            case "sys/staff/bind_imei":
                if ((u = auth(ex, p)) != null) {
                    u.put("imei", p.get("imei"));
                    json(ex, "绑定成功");
                }
                return;
            case "sys/staff/get_unbind_imei_code":
                if ((u = auth(ex, p)) != null) {
                    String code = digits(6);
                    unbindCodes.put(u.get("userId"), code);
                    send(u, "unbind:" + u.get("account"), code);
                    json(ex, "验证码已发送");
                }
                return;
            case "sys/staff/un_bind_imei":
                if ((u = auth(ex, p)) != null) {
                    String code = unbindCodes.get(u.get("userId"));
                    if (code == null || !code.equals(p.get("unbindcode"))) {
                        text(ex, 400, "验证码错误");
                        return;
                    }
                    unbindCodes.remove(u.get("userId"));
                    u.put("imei", null);
                    json(ex, "解绑成功");
                }
                return;
            case "sys/staff/resetpasswd":
                if ((u = auth(ex, p)) != null) {
                    newPassword(u);
                    json(ex, "新密码已发送到您的手机");
                }
                return;
            case "sys/staff/edit":
                if ((u = auth(ex, p)) == null) {
                    return;
                }
                if ("password".equals(p.get("field"))) {
                    if (!u.get("password").equals(p.get("value"))) {
                        text(ex, 400, "原密码错误");
                        return;
                    }
                    setPassword(u, p.get("value2"));
                    u.put("mustChangePassword", false);
                    json(ex, "修改成功");
                } else if ("bossno".equals(p.get("field"))) {
                    Map<String, Object> branch = find(branches, "code", (String) u.get("branchCode"));
                    if (!((List<?>) branch.get("bossnos")).contains(p.get("value"))) {
                        text(ex, 400, "工号无效");
                        return;
                    }
                    u.put("bossno", p.get("value"));
                    json(ex, "修改成功");
                } else {
                    text(ex, 400, "字段无效");
                }
                return;
            default:
                text(ex, 404, "Not Found");
        }
    }

    private Map<String, Object> auth(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, Object> u = p.get("auth") == null ? null : tokens.get(p.get("auth"));
        if (u == null) {
            text(ex, 401, "登录已过期");
        }
        return u;
    }

    /** A new random password (upper, lower, digits; 8 chars), set on every user of the account. */
    private void newPassword(Map<String, Object> u) {
        String[] sets = {"ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnpqrstuvwxyz", "23456789"};
        List<Character> chars = new ArrayList<Character>();
        for (int i = 0; i < 8; i++) {
            String set = sets[i < 3 ? i : random.nextInt(3)];
            chars.add(set.charAt(random.nextInt(set.length())));
        }
        Collections.shuffle(chars, random);
        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
            sb.append(c);
        }
        setPassword(u, sb.toString());
        send(u, "password:" + u.get("account"), sb.toString());
    }

    private void setPassword(Map<String, Object> u, String password) {
        for (Map<String, Object> x : usersOf((String) u.get("account"))) {
            x.put("password", password);
        }
    }

    // ---- image code and files

    private void imageCode(HttpExchange ex) throws IOException {
        String session = cookie(ex);
        if (session == null) {
            session = Long.toHexString(random.nextLong()).toUpperCase();
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        }
        String code = digits(4);
        imageCodes.put(session, code);
        outbox.put("vcode", code);
        System.out.println("[vcode] session " + session + ": " + code);
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(new Color(30, 60, 150));
        for (int i = 0; i < 4; i++) {
            int mask = DIGITS[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((mask & (1 << s)) != 0) {
                    int[] r = SEGMENTS[s];
                    g.fillRect(6 + i * 18 + r[0], 5 + r[1], r[2], r[3]);
                }
            }
        }
        g.dispose();
        bytes(ex, "image/png", png(img));
    }

    private void file(HttpExchange ex, String name) throws IOException {
        boolean known = false;
        for (Map<String, Object> group : market) {
            for (Map<String, Object> m : list(group, "apps")) {
                known |= name.equals(m.get("apk")) || name.equals(m.get("icon"));
            }
        }
        if (!known) {
            text(ex, 404, "Not Found");
        } else if (name.endsWith(".png")) {
            System.setProperty("java.awt.headless", "true");
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // An icon is a plain 48x48 square whose colour comes from the name's hash, not the
            // app's own icon image.
            g.setColor(new Color(name.hashCode() & 0x7F7F7F | 0x404040));
            g.fillRect(0, 0, 48, 48);
            g.dispose();
            bytes(ex, "image/png", png(img));
        } else {
            // Any listed apk name gets 512 generated bytes that only begin with the zip signature,
            // so the download succeeds but yields no installable package, unlike a real market
            // download.
            byte[] b = new byte[512];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) (i * 31 + name.hashCode());
            }
            System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, b, 0, 4);
            bytes(ex, "application/vnd.android.package-archive", b);
        }
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- helpers

    private List<Map<String, Object>> usersOf(String account) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> u : users) {
            if (u.get("account").equals(account)) {
                out.add(u);
            }
        }
        return out;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> m : list) {
            if (String.valueOf(m.get(key)).equals(value)) {
                return m;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.get(key);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** Prints the code as the SMS gateway would send it to the user's mobile, and keeps it in outbox. */
    private void send(Map<String, Object> u, String key, String code) {
        outbox.put(key, code);
        System.out.println("[sms] to " + u.get("mobile") + ": " + code);
    }

    private static String des(String hex) {
        try {
            return hex == null ? "" : DESUtil.deDesCrypt(hex, DES_KEY);
        } catch (Exception e) {
            return "";
        }
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? Collections.<String>emptyList() : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        decode(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void decode(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        write(ex, 200, JSON.writeValueAsBytes(value));
    }

    private static void text(HttpExchange ex, int status, String s) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        write(ex, status, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        write(ex, 200, b);
    }

    private static void write(HttpExchange ex, int status, byte[] b) throws IOException {
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }
}
