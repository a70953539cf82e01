// Stands in for the app's backend (API, splash ad, mall check, WeChat token service) on a loopback port.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {
    private static final Path DATA = Paths.get("stubs/server/data");
    private static final SecretKeySpec KEY = new SecretKeySpec("REPLACE_WITH_KEY".getBytes(UTF_8), "AES");
    private static final Map<String, String> CONTENT = Map.of("app/home", "home", "app/service", "service", "app/my", "my",
            "app/appIcon", "appIcon", "app/version", "version", "app/getAppBlackFlag", "blackFlag", "app/getAdvert", "advert");
    private static final String[] PROFILE = {"account", "nickname", "avatar", "sex", "realName", "weChatId", "selfStationFlag", "stationFlag", "stationUrl", "certId"};

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>(), lastCodes = new HashMap<>(), thirdBinds = new HashMap<>();
    private final Set<String> bizSeqs = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JsonObject> analytics = new ArrayList<>();
    private final Map<String, String> content = new HashMap<>();

    private static final class User {
        final JsonObject info = new JsonObject();
        final Set<String> devices = new HashSet<>();
        String password;
        JsonObject memberResult;
    }

    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start() {
        try { return new ApiServer(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    public synchronized String lastSmsCode(String phone) { return lastCodes.get(phone); }

    public synchronized List<JsonObject> analyticsRecords() { return new ArrayList<>(analytics); }

    /** Tests: answer [json] instead of data/[name].json (null: the file again). */
    public synchronized void setContent(String name, String json) { if (json == null) content.remove(name); else content.put(name, json); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        byte[] body = ex.getRequestBody().readAllBytes(), file = path.startsWith("files/") ? file(path.substring(6)) : null;
        if (file != null) { send(ex, 200, file, path.endsWith(".png") ? "image/png" : "application/octet-stream"); return; }
        JsonElement out;
        try {
            out = route(ex, path, params(ex, body), body);
        } catch (Fail f) {
            out = reply(f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = reply(500, "服务器错误: " + e, null);
        }
        send(ex, out == null ? 404 : 200, (out == null ? reply(404, "not found: " + path, null) : out).toString().getBytes(UTF_8), "application/json;charset=UTF-8");
    }

    private JsonElement route(HttpExchange ex, String path, JsonObject p, byte[] body) throws IOException {
        if (CONTENT.containsKey(path)) return ok(data(CONTENT.get(path)), "成功");
        String mobile = s(p, "mobile"), platform = s(p, "loginPlatForm"), appId = s(p, "appId");
        switch (path) {
            case "user/action/user/getAuthCode": case "user/alter/getAuthCode": {
                if (!mobile.matches("1\\d{10}")) throw new Fail(500, "请输入正确的手机号码");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(mobile + "/" + s(p, "type"), code);
                lastCodes.put(mobile, code);
                System.out.println("[stub server] SMS code for " + mobile + " (type " + s(p, "type") + "): " + code);
                return ok(null, "验证码已发送");
            }
            case "user/register": {
                String phone = s(p, "account");
                if (users.containsKey(phone)) throw new Fail(500, "该手机号已注册");
                useCode(phone, "0", s(p, "code"));
                newUser(phone).password = s(p, "password");
                return ok(null, "注册成功");
            }
            case "user/action/user/login": {
                User u = users.get(mobile);
                if (u == null || u.password == null || !u.password.equals(s(p, "password"))) throw new Fail(500, "账号或密码错误");
                JsonObject d = new JsonObject();
                d.addProperty("token", newToken(u));
                d.add("userInfo", u.info);
                d.addProperty("newDeviceFlag", !u.devices.contains(s(p, "registrationId")));
                if (u.memberResult != null) d.add("memberResult", u.memberResult);
                return ok(d, "登录成功");
            }
            case "user/action/user/checkDevice": {
                useCode(mobile, "1", s(p, "code"));
                account(mobile).devices.add(s(p, "registrationId"));
                return ok(null, "验证成功");
            }
            case "user/action/user/forget/password": {
                User u = account(s(p, "account"));
                useCode(s(p, "account"), "1", s(p, "code"));
                u.password = s(p, "password");
                return ok(null, "密码修改成功");
            }
            case "user/getAppUser": return ok(user(ex).info, "成功");
            case "user/update": {
                User u = user(ex);
                for (String k : new String[]{"nickname", "realName"}) if (p.has(k)) u.info.addProperty(k, s(p, k));
                if (p.has("sex") || p.has("")) u.info.addProperty("sex", s(p, p.has("sex") ? "sex" : ""));
                return ok(null, "修改成功");
            }
            case "user/upload/head": {
                User u = user(ex);
                String name = "avatar/" + s(u.info, "uid") + "-" + System.nanoTime() + ".png";
                uploads.put(name, filePart(ex, body));
                u.info.addProperty("avatar", baseUrl() + "files/" + name);
                return ok(u.info.get("avatar"), "上传成功");
            }
            case "user/setStationFlag": {
                user(ex).info.addProperty("selfStationFlag", s(p, "flag"));
                return ok(null, "设置成功");
            }
            case "user/thirdAppLogin": {
                String phone = thirdBinds.get(platform + ":" + appId);
                if (phone == null) throw new Fail(210, "该账号未绑定手机号");
                return ok(withToken(users.get(phone)), "登录成功");
            }
            case "user/thirdAppBind": {
                useCode(mobile, "1", s(p, "code"));
                User u = users.containsKey(mobile) ? users.get(mobile) : newUser(mobile);
                bind(u, platform, appId);
                return ok(withToken(u), "绑定成功");
            }
            case "user/thirdAppLoginBind": {
                User u = user(ex);
                bind(u, platform, appId);
                return ok(u.info, "绑定成功");
            }
            case "user/thirdAppCancelBind": {
                User u = user(ex);
                thirdBinds.remove(platform + ":" + s(u.info, field(platform)));
                u.info.addProperty(field(platform), "");
                return ok(null, "解绑成功");
            }
            case "user/loginSelfCertified": {
                for (User u : users.values())
                    if (u.memberResult != null && s(u.info, "uid").equals(s(p, "auid")) && s(u.memberResult, "id").equals(s(p, "id"))) {
                        u.memberResult = null;
                        return ok(null, "认证成功");
                    }
                throw new Fail(500, "认证信息不存在");
            }
            case "app/getCoopen": {
                JsonObject d = (JsonObject) data("coopen");
                if (d == null || d.size() == 0) throw new Fail(201, "暂无广告");
                d.addProperty("sign", md5(file(s(d, "cover").substring(baseUrl().length() + 6))));
                return ok(d, "成功");
            }
            case "app/getItemUrl": return ok(entry("items", s(p, "id"), true), "成功");
            case "pages/news/list": return ok(entry("news", s(p, "cate"), true), "成功");
            case "station/getStationInfo": return ok(entry("stations", s(p, "orgId"), true), "成功");
            case "app/getAppShopCode": return ok(md5((s(user(ex).info, "uid") + System.nanoTime()).getBytes(UTF_8)).substring(0, 16), "成功");
            case "app/getUnReadMsgCount": user(ex); return ok(0, "成功");
            case "app/cert/getBizSeq": {
                JsonObject d = (JsonObject) data("bizSeq");
                String seq = UUID.randomUUID().toString().replace("-", "");
                bizSeqs.add(seq);
                d.addProperty("bizSeq", seq);
                return ok(d, "成功");
            }
            case "app/cert/getAppCertId": {
                if (!bizSeqs.remove(s(p, "bizSeq"))) throw new Fail(500, "业务流水号无效");
                if (s(p, "idCardAuthData").isEmpty()) throw new Fail(500, "认证数据为空");
                return ok("CERT" + md5(s(p, "idCardAuthData").getBytes(UTF_8)).substring(0, 24), "成功");
            }
            case "gbs/sharding/record/save": {
                JsonObject r = p.deepCopy();
                User u = users.get(tokens.get(token(ex)));
                if (u != null) r.add("uid", u.info.get("uid"));
                r.addProperty("time", System.currentTimeMillis());
                analytics.add(r);
                return ok(null, "成功");
            }
            case "sns/oauth2/access_token": {
                JsonObject d = new JsonObject();
                // Any non-empty code passes here and appid and secret are ignored, whereas WeChat
                // checks them all and its reply also carries a refresh_token.
                if (s(p, "code").isEmpty()) { d.addProperty("errcode", 40029); d.addProperty("errmsg", "invalid code"); return d; }
                String openId = "o" + md5(("wx:" + s(p, "code")).getBytes(UTF_8)).substring(0, 27);
                d.addProperty("access_token", md5(("at:" + openId + System.nanoTime()).getBytes(UTF_8)));
                d.addProperty("expires_in", 7200);
                d.addProperty("openid", openId);
                d.addProperty("scope", "snsapi_userinfo");
                return d;
            }
            case "mall/check": return data("mall");
            default: return null;
        }
    }

    private User newUser(String phone) {
        User u = new User();
        for (String k : PROFILE) u.info.addProperty(k, "");
        u.info.addProperty("account", phone);
        u.info.addProperty("uid", String.valueOf(10001 + users.size()));
        u.info.addProperty("payPoints", "0");
        JsonElement m = entry("members", phone, false);
        if (m != null) {
            u.info.add("memberInfo", m.getAsJsonObject().get("memberInfo"));
            for (String k : PROFILE) if (m.getAsJsonObject().has(k)) u.info.add(k, m.getAsJsonObject().get(k));
            u.memberResult = m.getAsJsonObject().getAsJsonObject("memberResult");
            if (u.memberResult != null) u.memberResult.add("auid", u.info.get("uid"));
        }
        users.put(phone, u);
        return u;
    }

    private User account(String phone) {
        User u = users.get(phone);
        if (u == null) throw new Fail(500, "账号不存在");
        return u;
    }

    private void useCode(String phone, String type, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone + "/" + type))) throw new Fail(500, "验证码错误");
        codes.remove(phone + "/" + type);
    }

    private String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, s(u.info, "account"));
        return t;
    }

    private JsonObject withToken(User u) {
        JsonObject d = u.info.deepCopy();
        d.addProperty("token", newToken(u));
        return d;
    }

    private static String field(String platform) {
        if (!platform.equals("1") && !platform.equals("3")) throw new Fail(500, "不支持的登录方式");
        return platform.equals("1") ? "weChatId" : "certId";
    }

    private void bind(User u, String platform, String appId) {
        String owner = thirdBinds.get(platform + ":" + appId), phone = s(u.info, "account");
        if (appId.isEmpty() || owner != null && !owner.equals(phone)) throw new Fail(500, "该账号已绑定其他用户");
        thirdBinds.remove(platform + ":" + s(u.info, field(platform)));
        thirdBinds.put(platform + ":" + appId, phone);
        u.info.addProperty(field(platform), appId);
    }

    private static String token(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("token"), json = h == null ? null : decrypt(h);
        try { return json == null ? h : JsonParser.parseString(json).getAsJsonObject().get("token").getAsString(); } catch (RuntimeException e) { return h; }
    }

    private User user(HttpExchange ex) {
        User u = users.get(tokens.get(token(ex)));
        if (u == null) throw new Fail(401, "登录已过期，请重新登录");
        return u;
    }

    private static JsonObject params(HttpExchange ex, byte[] body) {
        JsonObject p = new JsonObject();
        String enc = null, q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            String[] a = kv.split("=", 2);
            String k = URLDecoder.decode(a[0], UTF_8), v = a.length > 1 ? URLDecoder.decode(a[1], UTF_8) : "";
            if (k.equals("params")) enc = v; else p.addProperty(k, v);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null && type.contains("json")) {
            JsonObject b = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
            if (b.has("params")) enc = b.get("params").getAsString(); else b.entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
        }
        String json = enc == null ? null : decrypt(enc);
        if (json != null) JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
        return p;
    }

    private static byte[] filePart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (b.find()) for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h > 0 && part.substring(0, h).contains("name=\"file\"")) return part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
        }
        throw new Fail(500, "未收到文件");
    }

    private static String decrypt(String text) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, KEY);
            return new String(c.doFinal(Base64.getDecoder().decode(text)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private JsonElement data(String name) {
        Path f = DATA.resolve(name + ".json");
        try {
            String text = content.containsKey(name) ? content.get(name) : Files.exists(f) ? Files.readString(f) : null;
            return text == null ? null : JsonParser.parseString(text.replace("{base}", baseUrl()));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private JsonElement entry(String name, String key, boolean required) {
        JsonElement d = data(name), e = d == null ? null : d.getAsJsonObject().get(key);
        if (e == null && required) throw new Fail(500, "内容不存在");
        return e;
    }

    private byte[] file(String name) throws IOException {
        if (uploads.containsKey(name)) return uploads.get(name);
        Path f = DATA.resolve(name).normalize();
        return f.startsWith(DATA) && !name.endsWith(".json") && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static JsonObject reply(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", new Gson().toJsonTree(data));
        return o;
    }

    private static JsonObject ok(Object data, String msg) { return reply(200, msg, data); }

    private static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(bytes); }
    }
}
