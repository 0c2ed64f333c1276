package com.eldevo.smartseeker.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's PHP backend, which can't be had here: one HTTPS server on 127.0.0.1:443
 * that answers every path the app's hosts serve (stubs/hosts points those names at this machine),
 * with its state in memory. It runs inside the JVM of the tests and of the launcher, so they can
 * read and set its state through its own calls. Each *Paths class beside it adds the paths of one
 * part of the app.
 */
public class Backend {

    /** One path: takes the form fields (and query) and returns the reply's body. */
    public interface Path {
        String handle(Map<String, String> form) throws Exception;
    }

    /** A customer ("User") or vendor ("Vendor") account. */
    public static class Account {
        public String id, type, firstname, lastname, nickname, email, mobile, pwd, referralid, ip;
        /** Vendors start "Inactive" and unpaid ("0"). */
        public String vendorStatus = "Inactive", paymentStatus = "0";

        public String referralId() {
            return "SV" + mobile;
        }
    }

    /** A vendor's ad, with the fields search.php and myprofile.php answer. */
    public static class Post {
        public String postid, vendorId, bsname, tob, qty, location, sprice, tname, tfor, city, state;
        public String[] images = new String[4];

        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("postid", postid);
            o.put("bsname", bsname);
            o.put("tob", tob);
            o.put("qty", qty);
            o.put("location", location);
            o.put("sprice", sprice);
            o.put("tname", tname == null ? "" : tname);
            o.put("tfor", tfor == null ? "" : tfor);
            o.put("city", city);
            o.put("state", state);
            for (int i = 0; i < 4; i++) {
                o.put("image" + (i + 1), images[i] == null ? "" : images[i]);
            }
            o.put("Vendorid", vendorId);
            return o;
        }
    }

    public static final int PORT = 443;
    /** Host that serves the stand-in's images. */
    public static final String IMAGE_HOST = "https://backend.example/images/";

    private static Backend instance;

    private final Map<String, Path> paths = new HashMap<>();
    private HttpsServer server;
    private int nextId = 1;

    public final List<Account> accounts = new ArrayList<>();
    public final List<Post> posts = new ArrayList<>();
    /** Mobile to the last OTP sent to it. */
    public final Map<String, String> otps = new LinkedHashMap<>();
    /** "userid/postid" of each contact made. */
    public final Set<String> contacts = new HashSet<>();
    /** Ids of the customers who asked for a cheque. */
    public final Set<String> cheques = new HashSet<>();
    /** Image name to its bytes, served under IMAGE_HOST. */
    public final Map<String, byte[]> images = new HashMap<>();
    /** Names of the paths whose requests are dropped with no reply, as on a network failure. */
    public final Set<String> unreachable = new HashSet<>();

    /** Starts the stand-in once per JVM and returns it. */
    public static synchronized Backend start() throws Exception {
        if (instance == null) {
            Backend b = new Backend();
            AccountPaths.register(b);
            ProfilePaths.register(b);
            SearchPaths.register(b);
            VendorPaths.register(b);
            PaymentPaths.register(b);
            b.listen();
            instance = b;
        }
        return instance;
    }

    /** Forgets every account, post, OTP, contact, cheque, image and unreachable path. */
    public synchronized void reset() {
        accounts.clear();
        posts.clear();
        otps.clear();
        contacts.clear();
        cheques.clear();
        images.clear();
        unreachable.clear();
        nextId = 1;
    }

    public void add(String name, Path path) {
        paths.put(name, path);
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public synchronized Account account(String id) {
        for (Account a : accounts) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Post post(String postid) {
        for (Post p : posts) {
            if (p.postid.equals(postid)) {
                return p;
            }
        }
        return null;
    }

    /** A test's own call: the vendor becomes active and paid. The billing stand-in never does this. */
    public synchronized void markPaid(String vendorId) {
        Account a = account(vendorId);
        a.vendorStatus = "Active";
        a.paymentStatus = "1";
    }

    public static JSONObject json(Object... keyValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private void listen() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // Robolectric puts Conscrypt first; a server on the JDK's own context then fails the handshake.
        SSLContext ssl = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    /** The address that the hosts file gives the app's host names: 127.0.0.1 unless a run says otherwise. */
    private static String address() throws Exception {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(hosts))) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    return line.trim().split("\\s+")[0];
                }
            }
        }
        return "127.0.0.1";
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body;
            String type = "application/json";
            int code = 200;
            synchronized (this) {
                if (unreachable.contains(name)) {
                    return;
                }
                if (path.startsWith("/images/") && images.containsKey(name)) {
                    body = images.get(name);
                    type = "image/png";
                } else if (paths.containsKey(name)) {
                    Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
                    form.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                    String reply = paths.get(name).handle(form);
                    if (reply.startsWith("<")) {
                        type = "text/html";
                    }
                    body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
                } else {
                    code = 404;
                    body = "not found\n".getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the reply was already under way
            }
        } finally {
            ex.close();
        }
    }

    static Map<String, String> parse(String encoded) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
