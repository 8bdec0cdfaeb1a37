// Part of the stand-in for the app's server (see AppServer).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts: the picture captcha (a small sum drawn as a PNG, its answer kept under the session
 * cookie), SMS codes (written to System.out, the gateway stand-in), register, log in, reset the
 * password, nickname and avatar, and the user's purchase history.
 */
public class AccountsEndpoints {

    static class Account {
        String uid, mobile, password, nickname = "", avatar = "";
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, String> CAPTCHAS = new HashMap<>();
    private static final Map<String, String> SMS_CODES = new HashMap<>();
    private static final Random RANDOM = new Random();
    private static String lastCaptcha;
    private static int nextUid = 1000;

    /** 3x5 glyphs of 0-9, '+', '=' and '?', row by row. */
    private static final String GLYPHS = "0123456789+=?";
    private static final String[] FONT = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111",
            "111001001001001", "111101111101111", "111101111001111", "000010111010000",
            "000111000111000", "111001011000010"};

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        endpoints.put("/include/code_math.php", AccountsEndpoints::captcha);
        endpoints.put("/user2/GetVerifyCode", AccountsEndpoints::verifyCode);
        endpoints.put("/user2/Login", AccountsEndpoints::login);
        endpoints.put("/user2/SmsLogin", AccountsEndpoints::smsLogin);
        endpoints.put("/user2/add2", AccountsEndpoints::add);
        endpoints.put("/user2/SetPassword", AccountsEndpoints::setPassword);
        endpoints.put("/user2/UpdateProfile", AccountsEndpoints::updateProfile);
        endpoints.put("/user2/GetBuyHistory", AccountsEndpoints::history);
        endpoints.put("/file/ReceiveImage", AccountsEndpoints::receiveImage);
    }

    /** The answer of the captcha drawn last (tests can't read the picture). */
    public static synchronized String captchaAnswer() {
        return lastCaptcha;
    }

    /** The SMS code sent last to the mobile. */
    public static synchronized String smsCode(String mobile) {
        return SMS_CODES.get(mobile);
    }

    /** Opens an account, as registering does; returns its uid. */
    public static synchronized String addAccount(String mobile, String password, String nickname) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.mobile = mobile;
        account.password = password;
        account.nickname = nickname;
        ACCOUNTS.put(mobile, account);
        return account.uid;
    }

    public static synchronized String nickname(String mobile) {
        return ACCOUNTS.get(mobile).nickname;
    }

    /** The nickname of the account with the uid ("" for none). */
    static synchronized String nicknameOf(String uid) {
        Account account = byUid(uid);
        return account == null ? "" : account.nickname;
    }

    private static Account byUid(String uid) {
        for (Account account : ACCOUNTS.values()) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    private static synchronized String captcha(AppServer server, Map<String, String> params, HttpExchange exchange) throws IOException {
        int a = 1 + RANDOM.nextInt(9), b = 1 + RANDOM.nextInt(9);
        String session = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        lastCaptcha = String.valueOf(a + b);
        CAPTCHAS.put(session, lastCaptcha);
        String text = a + "+" + b + "=?";
        int block = 4;
        BufferedImage image = new BufferedImage((text.length() * 4 + 1) * block, 7 * block, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int c = 0; c < text.length(); c++) {
            String glyph = FONT[GLYPHS.indexOf(text.charAt(c))];
            for (int i = 0; i < 15; i++) {
                if (glyph.charAt(i) == '1') {
                    for (int dx = 0; dx < block; dx++) {
                        for (int dy = 0; dy < block; dy++) {
                            image.setRGB((c * 4 + 1 + i % 3) * block + dx, (1 + i / 3) * block + dy, 0x303080);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        return sendBytes(exchange, "image/png", png.toByteArray());
    }

    private static String sendBytes(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
        return null;
    }

    private static String reply(String code, String msg) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}";
    }

    /** True when the answer matches the captcha of the request's session cookie. */
    private static boolean captchaOk(HttpExchange exchange, String answer) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? "" : cookie.substring(cookie.indexOf('=') + 1);
        return answer != null && answer.equals(CAPTCHAS.get(session));
    }

    private static synchronized String verifyCode(AppServer server, Map<String, String> p, HttpExchange exchange) {
        if (!server.signed(p, "mobile", "time")) {
            return reply("0", "签名错误");
        }
        String mobile = p.get("mobile");
        boolean known = ACCOUNTS.containsKey(mobile);
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return reply("2", "手机号码格式不正确");
        }
        if (p.get("type") == null && known) {
            return reply("4", "该手机号码已注册");
        }
        if (p.get("type") != null && !known) {
            return reply("3", "该手机号码未注册");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        SMS_CODES.put(mobile, code);
        System.out.println("SMS to " + mobile + ": 您的验证码是" + code);
        return reply("200", "发送成功");
    }

    private static String loggedIn(Account account) {
        try {
            return new JSONObject().put("code", "200").put("uid", account.uid).put("username", account.mobile)
                    .put("nickname", account.nickname).put("sid", Integer.toHexString(account.uid.hashCode())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized String login(AppServer server, Map<String, String> p, HttpExchange exchange) {
        if (!server.signed(p, "username", "passwd", "time")) {
            return reply("0", "签名错误");
        }
        if (!ShelfEndpoints.LICENSED.contains(p.get("appkey"))) {
            return reply("1", "请安装正版软件");
        }
        if (!captchaOk(exchange, p.get("code"))) {
            return reply("5", "图片验证码错误");
        }
        Account account = ACCOUNTS.get(p.get("username"));
        if (account == null || !account.password.equals(p.get("passwd"))) {
            return reply("3", "用户名或密码错误");
        }
        return loggedIn(account);
    }

    private static synchronized String smsLogin(AppServer server, Map<String, String> p, HttpExchange exchange) {
        if (!server.signed(p, "username", "time")) {
            return reply("0", "签名错误");
        }
        String error = checkCodes(exchange, p, p.get("username"));
        if (error != null) {
            return error;
        }
        Account account = ACCOUNTS.get(p.get("username"));
        return account == null ? reply("3", "该手机号码未注册") : loggedIn(account);
    }

    /** The refusal for a wrong picture answer or SMS code, or null; a used SMS code is spent. */
    private static String checkCodes(HttpExchange exchange, Map<String, String> p, String mobile) {
        if (!captchaOk(exchange, p.get("code"))) {
            return reply("5", "图片验证码错误");
        }
        String sms = SMS_CODES.get(mobile);
        if (sms == null || !sms.equals(p.get("verifyCode"))) {
            return reply("6", "短信验证码错误");
        }
        SMS_CODES.remove(mobile);
        return null;
    }

    private static synchronized String add(AppServer server, Map<String, String> p, HttpExchange exchange) {
        if (!server.signed(p, "mobile", "passwd", "time")) {
            return reply("0", "签名错误");
        }
        String mobile = p.get("mobile");
        if (ACCOUNTS.containsKey(mobile)) {
            return reply("4", "该手机号码已注册");
        }
        String error = checkCodes(exchange, p, mobile);
        if (error != null) {
            return error;
        }
        return "{\"code\":\"200\",\"uid\":\"" + addAccount(mobile, p.get("passwd"), "") + "\"}";
    }

    private static synchronized String setPassword(AppServer server, Map<String, String> p, HttpExchange exchange) {
        if (!server.signed(p, "mobile", "passwd", "time")) {
            return reply("0", "签名错误");
        }
        Account account = ACCOUNTS.get(p.get("mobile"));
        if (account == null) {
            return reply("3", "该手机号码未注册");
        }
        String error = checkCodes(exchange, p, account.mobile);
        if (error != null) {
            return error;
        }
        account.password = p.get("passwd");
        return reply("200", "重置密码成功");
    }

    private static synchronized String updateProfile(AppServer server, Map<String, String> p, HttpExchange exchange) {
        if (!server.signed(p, "username", "nickname", "time")) {
            return reply("0", "签名错误");
        }
        Account account = ACCOUNTS.get(p.get("username"));
        if (account == null) {
            return reply("3", "用户不存在");
        }
        account.nickname = p.get("nickname");
        account.avatar = p.get("avatar");
        return reply("200", "修改成功");
    }

    /** The goods the billing stand-in (GoodsEndpoints) has marked paid for the user. */
    private static String history(AppServer server, Map<String, String> p, HttpExchange exchange) throws Exception {
        if (!server.signed(p, "uid", "time")) {
            return reply("0", "签名错误");
        }
        synchronized (AccountsEndpoints.class) {
            if (byUid(p.get("uid")) == null) {
                return reply("3", "用户不存在");
            }
        }
        return "{\"code\":\"200\",\"list\":" + GoodsEndpoints.history(server, p.get("uid")) + "}";
    }

    /**
     * The avatar upload: a multipart form with the username and the PNG file. The picture is then
     * served at /face/<username>.png (the app's IMAGE_URL host is this server too).
     */
    private static synchronized String receiveImage(AppServer server, Map<String, String> p, HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return reply("2", "没有图片");
        }
        String body = new String((byte[]) exchange.getAttribute("body"), StandardCharsets.ISO_8859_1);
        String username = null;
        byte[] image = null;
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String head = part.substring(0, end);
            byte[] value = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"username\"")) {
                username = new String(value, StandardCharsets.UTF_8);
            } else if (head.contains("name=\"file\"")) {
                image = value;
            }
        }
        if (image == null || image.length == 0 || !ACCOUNTS.containsKey(username)) {
            return reply("2", "上传失败");
        }
        final byte[] face = image;
        AppServer.ENDPOINTS.put("/face/" + username + ".png", (s, q, ex) -> sendBytes(ex, "image/png", face));
        return reply("200", "上传成功");
    }
}
