// Stand-in for the app's API server: a small working HTTP server on 127.0.0.1 that speaks the
// app's wire protocol (RSA-wrapped AES key, HMAC-signed headers, AES bodies, JSON envelope), keeps
// its state in memory (Api) and serves the catalogue in data/, files, OSS uploads and H5 pages.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] SIGNED = {"x-c-cid", "x-c-dbd", "x-c-did", "x-c-dml", "x-c-from", "x-c-ip", "x-c-lat",
            "x-c-lng", "x-c-platform", "x-c-shadow", "x-c-timestamp", "x-c-version"};
    private final int wantedPort;
    private HttpServer http;
    private ExecutorService pool;
    private String base;
    private Api api;
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    final Map<String, String> uploadTypes = new ConcurrentHashMap<>();

    public StubServer(int port) {
        wantedPort = port;
    }

    public int start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
            base = "http://127.0.0.1:" + http.getAddress().getPort();
            api = new Api(Files.readString(dataDir().resolve("catalogue.json")).replace("{base}", base), base);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        // Started from a daemon thread so that its dispatcher thread is a daemon too and an
        // unstopped server never keeps the JVM alive.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public String baseUrl() {
        return base + "/";
    }

    public String lastSmsCode(String mobile) {
        return api == null ? null : api.lastSmsCode(mobile);
    }

    /** Sets a signed-up user's equity card state; the app itself can never buy one here. */
    public void setCardOpen(String mobile, boolean open) {
        api.setCardOpen(mobile, open);
    }

    public static String publicKeyBase64() {
        return read("server_public_key.txt");
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("[stub-server] " + server.baseUrl() + " public key " + publicKeyBase64());
        new CountDownLatch(1).await();
    }

    static Path dataDir() {
        String p = System.getProperty("stubserver.data");
        if (p != null) return Paths.get(p);
        Path[] starts = {Paths.get("").toAbsolutePath(), null};
        try {
            starts[1] = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception ignored) {
        }
        for (Path start : starts)
            for (Path d = start; d != null; d = d.getParent())
                if (Files.isDirectory(d.resolve("stubs/server/data"))) return d.resolve("stubs/server/data");
        throw new IllegalStateException("stubs/server/data not found; set -Dstubserver.data");
    }

    private static String read(String name) {
        try {
            return Files.readString(dataDir().resolve(name)).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/miami/api/")) api(ex, path.substring("/miami/api/".length()), method, in);
            else if (path.startsWith("/oss/") && (method.equals("PUT") || method.equals("POST"))) {
                String key = path.substring(5);
                uploads.put(key, in);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                uploadTypes.put(key, type == null ? "application/octet-stream" : type);
                ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(in)).toUpperCase() + "\"");
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(Map.of("url", base + path)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/oss/") || path.startsWith("/files/")) file(ex, path.substring(path.indexOf('/', 1) + 1));
            else if (path.startsWith("/h5/")) {
                String[] page = api.page(path.substring(4));
                if (page == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[0]
                        + "</title></head><body><h1>" + page[0] + "</h1><p>" + page[1] + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else send(ex, 404, "text/plain", "not found".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void file(HttpExchange ex, String name) throws IOException {
        byte[] b = uploads.get(name);
        String type = uploadTypes.get(name);
        if (b == null && name.endsWith(".apk")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("assets/update.txt"));
                zip.write(("update package " + name + " version " + api.version()).getBytes(StandardCharsets.UTF_8));
            }
            b = out.toByteArray();
            type = "application/vnd.android.package-archive";
        }
        Path p = dataDir().resolve("files").resolve(name).normalize();
        if (b == null && !name.contains("..") && p.startsWith(dataDir().resolve("files")) && Files.isRegularFile(p)) {
            b = Files.readAllBytes(p);
            type = name.endsWith(".png") ? "image/png" : "application/octet-stream";
        }
        if (b == null) send(ex, 404, "text/plain", "not found".getBytes());
        else send(ex, 200, type, b);
    }

    private void api(HttpExchange ex, String path, String method, byte[] in) throws IOException {
        Headers h = ex.getRequestHeaders();
        Map<String, Object> reply = new LinkedHashMap<>();
        Object content = null;
        String key = null;
        String renewed = null;
        int status = 200;
        try {
            try {
                key = new String(rsa().doFinal(Base64.getMimeDecoder().decode(h.getFirst("x-encrypted-aeskey"))), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new Api.Fail("100003", "请求密钥无效");
            }
            if (!hmac(key, signString(h)).equals(h.getFirst("x-c-sign"))) throw new Api.Fail("100002", "签名校验失败");
            JsonObject body = new JsonObject();
            String text = new String(in, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                try {
                    String json = new String(aes(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
                    if (!json.isBlank()) body = JsonParser.parseString(json).getAsJsonObject();
                } catch (Exception e) {
                    throw new Api.Fail("100003", "请求体解密失败");
                }
            }
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) query.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
            String auth = h.getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            synchronized (api) {
                Api.User user = api.userForToken(token);
                if (path.startsWith("private/") && user == null) throw new Api.Fail("100001", "登录已失效，请重新登录");
                if (user != null && "1".equals(h.getFirst("X-C-Token-Renew"))) renewed = api.renew(token);
                content = api.call(path, method, query, body, user, token, h.getFirst("x-c-version"));
            }
            reply.put("code", "000000");
            reply.put("message", "成功");
        } catch (Api.Fail f) {
            reply.put("code", f.code);
            reply.put("message", f.getMessage());
            status = f.code.equals("100004") ? 404 : 200;
        } catch (RuntimeException e) {
            reply.put("code", "100003");
            reply.put("message", "请求参数错误: " + e.getMessage());
        }
        boolean polaris = Boolean.getBoolean("stubserver.polaris") && key != null && reply.get("code").equals("000000");
        if (polaris) {
            try {
                content = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key).doFinal(GSON.toJson(content).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        reply.put("content", content);
        reply.put("metadata", Map.of("polaris", polaris));
        if (renewed != null) ex.getResponseHeaders().set("Authorization", "Bearer " + renewed);
        if (Boolean.getBoolean("stubserver.verbose")) System.out.println("[API] " + method + " " + path + " -> " + reply.get("code"));
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** The string HttpRequest.signString signs, rebuilt from the received headers. */
    static String signString(Headers h) {
        StringBuilder s = new StringBuilder();
        String auth = h.getFirst("Authorization");
        if (auth != null && !auth.isBlank()) s.append("authorization=").append(auth);
        for (String k : SIGNED) {
            String v = h.getFirst(k);
            if (v != null) s.append(s.length() > 0 ? "&" : "").append(k).append('=').append(v);
        }
        return s.toString().replace(" ", "");
    }

    private static Cipher rsa() throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(read("server_private_key.txt")))));
        return c;
    }

    static Cipher aes(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec("0392039203920300".getBytes(StandardCharsets.US_ASCII)));
        return c;
    }

    static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }
}
