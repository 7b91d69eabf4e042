/*
 * Stand-in for the app's cloud account server (the one ServerConstent.baseURL names), which can't be had.
 * A plain JDK HTTP server on loopback that keeps its own accounts, e-mail codes, tokens and robot bindings
 * and answers the form POSTs the app sends under /app with the JSON "code"/"msg" the app reads.
 * E-mail is not sent: it is printed and kept in a mail log (see mails(), inbox(...)).
 * Settings: hugo.server.tokenTtl (seconds a token lives, default 86400); start() sets hugo.server.url
 * to baseUrl() for the app.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {

    public static final int CODE_SUCCESS = 200;
    public static final int CODE_UNVERIFIED = 220;
    public static final int CODE_PARAM = 400;
    public static final int CODE_TOKEN = 401;

    /** Key and IV the app's ServerConstent.decrypt uses for p2pCid/p2pPassword (AES-128/CBC/PKCS5, Base64). */
    private static final byte[] AES_KEY = "PLACEHOLDER_KEY_".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] AES_IV = "1122334455667788".getBytes(StandardCharsets.US_ASCII);

    /** The app's own username rule (RegisterActivity, LoginActivity): letters, digits and . \u2019 - , _ */
    private static final Pattern USERNAME = Pattern.compile("^[\\p{L}\\d.\u2019\\-,_]{3,25}$");
    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
    private static final long DEFAULT_TOKEN_TTL = 86400;

    /** An e-mail the server would have sent. */
    public static final class Mail {
        public final String to;
        public final String subject;
        public final String text;

        Mail(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }

        @Override
        public String toString() {
            return "To: " + to + "\nSubject: " + subject + "\n\n" + text;
        }
    }

    private static final class User {
        String username;
        String email;
        String password;
        boolean verified;
        String code;
        String token;
        long tokenExpires;
        final List<Robot> robots = new ArrayList<>();
    }

    private static final class Robot {
        String cid;
        String password;
        String sn;
        int bindType;
        final Map<String, String> versions = new LinkedHashMap<>();
    }

    /** A failed request: answered with its code and message. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String previousUrl;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<Mail> mails = new ArrayList<>();

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        previousUrl = System.getProperty("hugo.server.url");
        System.setProperty("hugo.server.url", baseUrl());
        System.out.println("[cloud] listening at " + baseUrl());
    }

    /** Starts on an ephemeral loopback port. */
    public static CloudServer start() throws IOException {
        return start(0);
    }

    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/app";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (baseUrl().equals(System.getProperty("hugo.server.url"))) {
            if (previousUrl == null) {
                System.clearProperty("hugo.server.url");
            } else {
                System.setProperty("hugo.server.url", previousUrl);
            }
        }
    }

    /** Every e-mail sent so far, oldest first. */
    public synchronized List<Mail> mails() {
        return new ArrayList<>(mails);
    }

    /** The e-mails sent to one address (case-insensitive), oldest first. */
    public synchronized List<Mail> inbox(String address) {
        List<Mail> out = new ArrayList<>();
        for (Mail m : mails) {
            if (m.to.equalsIgnoreCase(address)) {
                out.add(m);
            }
        }
        return out;
    }

    /** Creates a verified account, under the same rules as /user/registerByEmail. */
    public synchronized void addUser(String username, String email, String password) {
        try {
            register(username, email, password, password).verified = true;
        } catch (Refusal r) {
            throw new IllegalArgumentException(r.getMessage());
        }
    }

    /** Binds a robot to an account, as POST /app/standin/bindRobot does. */
    public synchronized void bindRobot(String username, String p2pCid, String p2pPassword, String robotSN) {
        try {
            bind(username, p2pCid, p2pPassword, robotSN);
        } catch (Refusal r) {
            throw new IllegalArgumentException(r.getMessage());
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/app".length());
        String answer;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                throw new Refusal(CODE_PARAM, "Only POST is served");
            }
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            String token = exchange.getRequestHeaders().getFirst("ROBOT-AUTHORIZATION");
            synchronized (this) {
                answer = route(path, form, token);
            }
            if (answer == null) {
                status = 404;
                answer = json(404, "No such path: " + path, null);
            }
        } catch (Refusal r) {
            answer = json(r.code, r.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = json(500, "Server error", null);
        }
        System.out.println("[cloud] " + exchange.getRequestMethod() + " " + path + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String route(String path, Map<String, String> form, String token) throws Refusal {
        switch (path) {
            case "/user/login":
                return login(need(form, "username"), need(form, "password"));
            case "/user/registerByEmail":
                User fresh = register(need(form, "username"), need(form, "email"),
                        need(form, "password"), need(form, "password2"));
                sendCode(fresh);
                return json(CODE_SUCCESS, "A verification code has been sent to " + fresh.email, null);
            case "/user/validIdentifyingCode":
                return verify(need(form, "username"), need(form, "code"));
            case "/user/sendIdentifyingCode":
                User waiting = find(need(form, "username"));
                if (waiting.verified) {
                    throw new Refusal(CODE_PARAM, "This account is already verified");
                }
                sendCode(waiting);
                return json(CODE_SUCCESS, "A verification code has been sent to " + waiting.email, null);
            case "/user/resetPassword":
                return resetPassword(need(form, "username"));
            case "/user/changePassword":
                return changePassword(need(form, "username"), need(form, "password"), need(form, "password2"));
            case "/queryRobot":
                return queryRobot(session(token));
            case "/unbindRobot":
                return unbindRobot(session(token), need(form, "robotSN"));
            case "/saveRobotVersion":
                return saveRobotVersion(session(token), form);
            case "/standin/bindRobot":
                bind(need(form, "username"), need(form, "p2pCid"), need(form, "p2pPassword"), need(form, "robotSN"));
                return json(CODE_SUCCESS, "ok", null);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ accounts

    private String login(String name, String password) throws Refusal {
        User u = lookup(name);
        if (u == null || !u.password.equals(password)) {
            throw new Refusal(CODE_PARAM, "Wrong username or password");
        }
        if (!u.verified) {
            return json(CODE_UNVERIFIED, "Please verify your e-mail address first", userFields(u, false));
        }
        issueToken(u);
        return json(CODE_SUCCESS, "ok", userFields(u, true));
    }

    private User register(String username, String email, String password, String password2) throws Refusal {
        if (!USERNAME.matcher(username).matches()) {
            throw new Refusal(CODE_PARAM,
                    "A username has 3 to 25 letters, digits or . \u2019 - , _");
        }
        if (email.length() > 254 || !EMAIL.matcher(email).matches()) {
            throw new Refusal(CODE_PARAM, "Please enter a valid e-mail address");
        }
        checkPassword(password);
        if (!password.equals(password2)) {
            throw new Refusal(CODE_PARAM, "The passwords do not match");
        }
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username)) {
                throw new Refusal(CODE_PARAM, "This username is already taken");
            }
            if (u.email.equalsIgnoreCase(email)) {
                throw new Refusal(CODE_PARAM, "This e-mail address is already registered");
            }
        }
        User u = new User();
        u.username = username;
        u.email = email;
        u.password = password;
        users.add(u);
        return u;
    }

    private String verify(String name, String code) throws Refusal {
        User u = find(name);
        if (u.verified) {
            throw new Refusal(CODE_PARAM, "This account is already verified, please log in");
        }
        if (u.code == null || !u.code.equalsIgnoreCase(code.trim())) {
            throw new Refusal(CODE_PARAM, "The verification code is wrong");
        }
        u.verified = true;
        u.code = null;
        issueToken(u);
        return json(CODE_SUCCESS, "ok", userFields(u, true));
    }

    private String resetPassword(String name) throws Refusal {
        User u = lookup(name);
        if (u == null) {
            throw new Refusal(CODE_PARAM, "No account has this username or e-mail address");
        }
        u.password = newPassword();
        dropToken(u);
        mail(u.email, "Your password has been reset",
                "Hello " + u.username + ",\n\nyour password has been reset. Your new password is: "
                        + u.password + "\n\nPlease log in with it and change it.");
        return json(CODE_SUCCESS, "A new password has been sent to your e-mail address", null);
    }

    private String changePassword(String name, String oldPassword, String newPassword) throws Refusal {
        User u = lookup(name);
        if (u == null || !u.password.equals(oldPassword)) {
            throw new Refusal(CODE_PARAM, "The old password is wrong");
        }
        checkPassword(newPassword);
        u.password = newPassword;
        return json(CODE_SUCCESS, "Password changed", null);
    }

    private static void checkPassword(String password) throws Refusal {
        if (password.length() < 8 || password.length() > 30) {
            throw new Refusal(CODE_PARAM, "A password has 8 to 30 characters");
        }
        boolean letter = false;
        boolean digit = false;
        for (char c : password.toCharArray()) {
            letter |= Character.isLetter(c);
            digit |= Character.isDigit(c);
        }
        if (!letter || !digit) {
            throw new Refusal(CODE_PARAM, "A password needs at least one letter and one digit");
        }
    }

    private void sendCode(User u) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append((char) ('0' + random.nextInt(10)));
        }
        u.code = code.toString();
        mail(u.email, "Your verification code",
                "Hello " + u.username + ",\n\nyour verification code is: " + u.code
                        + "\n\nEnter it in the app to activate your account.");
    }

    /** A new password of upper and lower case letters and digits, as the app's password field accepts. */
    private String newPassword() {
        String upper = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        String lower = "abcdefghijkmnopqrstuvwxyz";
        String digits = "23456789";
        String all = upper + lower + digits;
        char[] p = new char[10];
        p[0] = upper.charAt(random.nextInt(upper.length()));
        p[1] = lower.charAt(random.nextInt(lower.length()));
        p[2] = digits.charAt(random.nextInt(digits.length()));
        for (int i = 3; i < p.length; i++) {
            p[i] = all.charAt(random.nextInt(all.length()));
        }
        for (int i = p.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        return new String(p);
    }

    private void mail(String to, String subject, String text) {
        Mail m = new Mail(to, subject, text);
        mails.add(m);
        System.out.println("[cloud] mail\n" + m + "\n[cloud] end of mail");
    }

    /** A user by username (case-insensitive) or e-mail address, or null. */
    private User lookup(String name) {
        String n = name.trim();
        for (User u : users) {
            if (u.username.equalsIgnoreCase(n) || u.email.equalsIgnoreCase(n)) {
                return u;
            }
        }
        return null;
    }

    private User find(String name) throws Refusal {
        User u = lookup(name);
        if (u == null) {
            throw new Refusal(CODE_PARAM, "Unknown user: " + name);
        }
        return u;
    }

    // ------------------------------------------------------------------ tokens

    private void issueToken(User u) {
        dropToken(u);
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) {
            t.append(String.format("%02x", x & 0xff));
        }
        u.token = t.toString();
        u.tokenExpires = System.currentTimeMillis() + tokenTtl() * 1000L;
        tokens.put(u.token, u);
    }

    private void dropToken(User u) {
        if (u.token != null) {
            tokens.remove(u.token);
            u.token = null;
        }
    }

    private static long tokenTtl() {
        String s = System.getProperty("hugo.server.tokenTtl");
        if (s == null || s.trim().isEmpty()) {
            return DEFAULT_TOKEN_TTL;
        }
        return Long.parseLong(s.trim());
    }

    /** The user a token belongs to; 401 when it is missing, replaced or expired. */
    private User session(String token) throws Refusal {
        User u = token == null ? null : tokens.get(token);
        if (u != null && System.currentTimeMillis() >= u.tokenExpires) {
            dropToken(u);
            u = null;
        }
        if (u == null) {
            throw new Refusal(CODE_TOKEN, "Your session has expired, please log in again");
        }
        return u;
    }

    // ------------------------------------------------------------------ robots

    private void bind(String username, String cid, String password, String sn) throws Refusal {
        User owner = find(username);
        for (User u : users) {
            for (Iterator<Robot> it = u.robots.iterator(); it.hasNext(); ) {
                Robot r = it.next();
                if (r.sn.equals(sn) || r.cid.equals(cid)) {
                    it.remove();
                }
            }
        }
        Robot r = new Robot();
        r.cid = cid;
        r.password = password;
        r.sn = sn;
        r.bindType = 0;
        owner.robots.add(r);
    }

    private String queryRobot(User u) throws Refusal {
        StringBuilder data = new StringBuilder("[");
        for (Robot r : u.robots) {
            if (data.length() > 1) {
                data.append(',');
            }
            data.append("{\"p2pCid\":").append(quote(encrypt(r.cid)))
                    .append(",\"p2pPassword\":").append(quote(encrypt(r.password)))
                    .append(",\"robotSN\":").append(quote(r.sn))
                    .append(",\"bindType\":").append(r.bindType).append('}');
        }
        data.append(']');
        return json(CODE_SUCCESS, "ok", Collections.singletonMap("data", data.toString()));
    }

    private String unbindRobot(User u, String sn) throws Refusal {
        Robot r = robot(u, sn);
        u.robots.remove(r);
        return json(CODE_SUCCESS, "Robot removed from your account", null);
    }

    private String saveRobotVersion(User u, Map<String, String> form) throws Refusal {
        Robot r = robot(u, need(form, "robotSN"));
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (!e.getKey().equals("robotSN")) {
                r.versions.put(e.getKey(), e.getValue());
            }
        }
        return json(CODE_SUCCESS, "ok", null);
    }

    private static Robot robot(User u, String sn) throws Refusal {
        for (Robot r : u.robots) {
            if (r.sn.equals(sn)) {
                return r;
            }
        }
        throw new Refusal(CODE_PARAM, "No robot with serial " + sn + " is bound to this account");
    }

    /** AES/CBC/PKCS5 with the app's key and IV, Base64: what ServerConstent.decrypt reads. */
    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ form and JSON

    private static String need(Map<String, String> form, String name) throws Refusal {
        String v = form.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new Refusal(CODE_PARAM, "Missing parameter: " + name);
        }
        return v;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }

    private static Map<String, String> userFields(User u, boolean withToken) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("username", quote(u.username));
        f.put("email", quote(u.email));
        if (withToken) {
            f.put("token", quote(u.token));
        }
        return f;
    }

    /** {"code":..,"msg":..} plus extra fields whose values are already JSON. */
    private static String json(int code, String msg, Map<String, String> extra) {
        StringBuilder s = new StringBuilder("{\"code\":").append(code).append(",\"msg\":").append(quote(msg));
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                s.append(',').append(quote(e.getKey())).append(':').append(e.getValue());
            }
        }
        return s.append('}').toString();
    }

    private static String quote(String v) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            switch (c) {
                case '"': s.append("\\\""); break;
                case '\\': s.append("\\\\"); break;
                case '\n': s.append("\\n"); break;
                case '\r': s.append("\\r"); break;
                case '\t': s.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        s.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        s.append(c);
                    }
            }
        }
        return s.append('"').toString();
    }
}
