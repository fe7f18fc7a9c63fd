/*
 * Stand-in for the servers the app talks to and that can't be had here: the pharmacy API
 * (https://api.example/2.0/ on port 443, see PharmacyApi), the NHS services feed (plain HTTP on
 * port 80) and the leaflets API (https on port 443), both in NhsFeed, plus a small admin interface
 * on loopback for the pharmacy's side (approve/reject/disable/remove/restore a patient, set an order's
 * status, mark changed terms, read the codes "sent" by SMS and e-mail).
 * The data set is read from the folder given by -Dstandin.data (default stubs/servers/data,
 * relative to the project root). State lives in memory only.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpsServer apiServer;
    private static HttpServer feedServer;
    private static HttpServer adminServer;
    private static ExecutorService executor;
    private static boolean started;

    static PharmacyApi api;
    static NhsFeed feed;

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("standin.keystore", args[0]);
        }
        start();
        System.out.println("stand-ins running; Ctrl-C stops them");
    }

    /**
     * Starts every stand-in once per JVM; a port already bound (another instance) is skipped, and
     * taken over on a later call once that instance has gone.
     */
    public static synchronized void start() throws Exception {
        if (started && apiServer != null && feedServer != null && adminServer != null) {
            return;
        }
        if (!started) {
            File data = new File(System.getProperty("standin.data", "stubs/servers/data"));
            api = new PharmacyApi(data);
            feed = new NhsFeed(data);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            });
        }
        int apiPort = Integer.getInteger("standin.httpsPort", 443);
        int feedPort = Integer.getInteger("standin.httpPort", 80);
        int adminPort = Integer.getInteger("standin.adminPort", 8099);
        if (apiServer == null) try {
            apiServer = HttpsServer.create(new InetSocketAddress(apiPort), 50);
            apiServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            apiServer.createContext("/2.0/", api::handle);
            apiServer.createContext("/images/", Servers::image);
            apiServer.createContext("/search/", feed::handle);
            apiServer.setExecutor(executor);
            apiServer.start();
            log("pharmacy API and leaflets on https port " + apiPort);
        } catch (BindException e) {
            apiServer = null;
            log("https port " + apiPort + " already bound; leaving it to the other instance");
        }
        if (feedServer == null) try {
            feedServer = HttpServer.create(new InetSocketAddress(feedPort), 50);
            feedServer.createContext("/", feed::handle);
            feedServer.setExecutor(executor);
            feedServer.start();
            log("NHS feed on http port " + feedPort);
        } catch (BindException e) {
            feedServer = null;
            log("http port " + feedPort + " already bound; leaving it to the other instance");
        }
        if (adminServer == null) try {
            adminServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), adminPort), 50);
            adminServer.createContext("/", Servers::admin);
            adminServer.setExecutor(executor);
            adminServer.start();
            log("admin on http://127.0.0.1:" + adminPort + "/");
        } catch (BindException e) {
            adminServer = null;
            log("admin port " + adminPort + " already bound; leaving it to the other instance");
        }
        started = true;
    }

    public static synchronized void stop() {
        if (apiServer != null) {
            apiServer.stop(0);
        }
        if (feedServer != null) {
            feedServer.stop(0);
        }
        if (adminServer != null) {
            adminServer.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        apiServer = null;
        feedServer = null;
        adminServer = null;
        started = false;
    }

    /** The key store made by build/android.sh: -Dstandin.keystore, else beside the trust store, else target/. */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore");
        if (path == null) {
            String trust = System.getProperty("javax.net.ssl.trustStore");
            File beside = trust == null ? null : new File(new File(trust).getParentFile(), "standin.p12");
            path = beside != null && beside.isFile() ? beside.getPath() : "target/standin.p12";
        }
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- admin: the pharmacy's side -------------------------------------------------------

    private static void admin(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        Object reply;
        try {
            switch (path) {
                case "/patient/approve":
                    reply = api.adminPatientStatus(q.get("mail"), "APPROVED");
                    break;
                case "/patient/reject":
                    reply = api.adminPatientStatus(q.get("mail"), "REJECTED");
                    break;
                case "/patient/disable":
                    reply = api.adminPatientStatus(q.get("mail"), "DISABLED");
                    break;
                case "/patient/remove":
                    reply = api.adminPatientStatus(q.get("mail"), "REMOVED");
                    break;
                case "/patient/restore":
                    reply = api.adminPatientStatus(q.get("mail"), "APPROVED");
                    break;
                case "/order/status":
                    reply = api.adminOrderStatus(Long.parseLong(q.get("id")), q.get("status"));
                    break;
                case "/terms":
                    reply = api.adminChangeTerms();
                    break;
                case "/patient/terms":
                    reply = api.adminPatientTerms(q.get("mail"));
                    break;
                case "/codes":
                    reply = api.adminCodes(q.get("mail"));
                    break;
                default:
                    send(ex, 404, "text/plain", "admin: /patient/{approve|reject|disable|remove|restore}?mail=, /order/status?id=&status=, /terms, /patient/terms?mail=, /codes[?mail=]\n");
                    return;
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", e + "\n");
            return;
        }
        if (reply == null) {
            send(ex, 404, "text/plain", "not found\n");
        } else {
            send(ex, 200, "application/json", GSON.toJson(reply) + "\n");
        }
    }

    // ---- images the data set points at: https://api.example/images/<name>.png -------------

    private static void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        if (!name.endsWith(".png") || name.indexOf('/') >= 0) {
            send(ex, 404, "text/plain", "no such image\n");
            return;
        }
        byte[] digest = md5(name.getBytes(StandardCharsets.UTF_8));
        boolean splash = name.startsWith("splash");
        int w = splash ? 600 : 640;
        int h = splash ? 300 : 240;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color base = new Color(digest[0] & 0xff, digest[1] & 0xff, digest[2] & 0xff);
        g.setColor(base);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255 - base.getRed(), 255 - base.getGreen(), 255 - base.getBlue()));
        g.fillOval(w / 2 - h / 3, h / 6, h * 2 / 3, h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    // ---- shared helpers ----------------------------------------------------------------

    static void log(String line) {
        System.out.println("[standin] " + line);
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static JsonArray readArray(File file) throws IOException {
        return GSON.fromJson(read(file), JsonArray.class);
    }

    static JsonObject readObject(File file) throws IOException {
        return GSON.fromJson(read(file), JsonObject.class);
    }

    static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
