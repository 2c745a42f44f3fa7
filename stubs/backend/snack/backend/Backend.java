package snack.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement of the app's backend (shared/server-api.md): the JSON API under /api, the picture store
 * under /upyun, event pages under /events and the terms at /privacy.htm, JPush's server under /jpush (and WeChat's
 * sign-in server under /sns, Wechat.java), on 127.0.0.1:8787
 * (system property snack.port), kept in memory.
 */
public final class Backend {

    /** An endpoint: answers a JSON object (the envelope's result_code 1 is added when missing). */
    interface Api {
        Map<String, Object> call(Req q) throws Exception;
    }

    public static final int PORT = Integer.getInteger("snack.port", 8787);

    static final Map<String, Api> ROUTES = new HashMap<String, Api>();

    static {
        Accounts.routes(ROUTES);
        Cards.routes(ROUTES);
        Friends.routes(ROUTES);
        Dates.routes(ROUTES);
        Places.routes(ROUTES);
    }

    private static HttpServer server;

    private Backend() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Snack backend replacement: http://127.0.0.1:" + PORT + "/api");
        Thread.currentThread().join();
    }

    /** Starts the server; does nothing if it runs in this JVM already or another instance answers on the port. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.createContext("/", Backend::handle);
            s.start();
            server = s;
        } catch (BindException e) {
            if (!answering()) throw new IllegalStateException("port " + PORT + " is taken by something else", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a backend (of another class loader, e.g. another Robolectric sandbox) answers on the port. */
    private static boolean answering() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/api/agreement?kind=2").openConnection();
            return c.getResponseCode() == 200 && new String(read(c.getInputStream()), StandardCharsets.UTF_8).contains("result_code");
        } catch (IOException e) {
            return false;
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getRawPath();
            if (path.startsWith("/upyun/")) {
                pictures(x, decode(path.substring("/upyun/".length())));
            } else if (path.startsWith("/jpush/")) {
                // JPush's server: a device fetches (and so takes) the pushes queued for its registration id
                List<Object> pushes = Store.pushes.remove(decode(path.substring("/jpush/".length())));
                send(x, 200, "application/json; charset=utf-8", Json.write(Json.obj("pushes",
                        pushes == null ? new ArrayList<Object>() : pushes)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                api(x, path.substring("/api/".length()));
            } else if (path.matches("/events/\\d+\\.html") || path.equals("/privacy.htm")) {
                // the page of an event (the feed's banner and an event's push open it) or the terms (the login's
                // 服务条款, with the agreement's text): a plain page naming it
                boolean terms = path.equals("/privacy.htm");
                String title = terms ? "服务条款" : "活动 " + path.replaceAll("\\D", "");
                send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1>" + (terms ? Accounts.AGREEMENT : "")
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/sns/")) {
                Map<String, String> p = new LinkedHashMap<String, String>();
                form(x.getRequestURI().getRawQuery(), p);
                send(x, 200, "application/json; charset=utf-8", Json.write(Wechat.answer(path, p)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private static void api(HttpExchange x, String name) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        form(x.getRequestURI().getRawQuery(), p);
        if (x.getRequestMethod().equals("POST")) form(new String(read(x.getRequestBody()), StandardCharsets.ISO_8859_1), p);
        Api api = ROUTES.get(name);
        Map<String, Object> answer;
        try {
            if (api == null) throw Req.fail("未知接口 " + name);
            answer = api.call(new Req(p));
            if (!answer.containsKey("result_code")) {
                Map<String, Object> m = Json.obj("result_code", 1);
                m.putAll(answer);
                answer = m;
            }
        } catch (Req.Fail f) {
            answer = Json.obj("result_code", f.code, "error_msg", f.getMessage(), "err_msg", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = Json.obj("result_code", 0, "error_msg", "参数错误: " + e, "err_msg", "参数错误: " + e);
        }
        send(x, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The picture host: PUT stores the raw bytes, GET serves them, `!132`-style suffixes ignored. */
    private static void pictures(HttpExchange x, String path) throws IOException {
        path = path.replaceFirst("![^/]*$", "");
        if (x.getRequestMethod().equals("PUT") || x.getRequestMethod().equals("POST")) {
            Store.pictures.put(path, read(x.getRequestBody()));
            send(x, 200, "application/json", Json.write(Json.obj("result_code", 1, "url", "/" + path)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] b = Store.pictures.get(path);
        if (b == null) {
            send(x, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
        } else {
            send(x, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg", b);
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream o = x.getResponseBody();
        o.write(body);
        o.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** URL-decodes leniently: the app sends some values unencoded, so raw bytes and UTF-8 text pass through. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                b.write(' ');
            } else if (c < 256) {
                b.write(c);
            } else {
                byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
