// Stand-in for a Philips TV's JointSpace v6 API (HTTPS, HTTP Digest auth), on 127.0.0.1 only.
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A TV that pairs by a 4-digit PIN it shows (prints) and then takes keys under Digest auth.
 * Start: {@code new PhilipsTvDevice(port).start()}; {@link #forget()} drops every paired phone,
 * {@link #stop()} turns it off. Prints each thing it receives.
 */
public class PhilipsTvDevice {
    private static final String REALM = "XTV";
    private static final int PIN_TIMEOUT_S = 60;

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> paired = new ConcurrentHashMap<>();
    /** Nonces issued, each with the last nonce count used with it. */
    private final Map<String, Long> nonces = new ConcurrentHashMap<>();
    private final List<String> keys = new ArrayList<>();
    private final List<Long> keyTimes = new ArrayList<>();
    private HttpsServer server;
    private volatile int challenges;
    private volatile String powerState = "On";

    /** The pairing the TV shows a PIN for: device id, auth key, PIN, timestamp, when it was made. */
    private String[] pending;
    private long pendingSince;

    public PhilipsTvDevice(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 365L * 86_400_000),
                name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("tv", pair.getPrivate(), new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/6/", this::handle);
        server.start();
        System.out.println("Philips TV on https://127.0.0.1:" + port() + "/6");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Turns the TV off: nothing answers on its port any more. */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        System.out.println("off");
    }

    /** The TV forgets every phone it paired with. */
    public void forget() {
        paired.clear();
        System.out.println("forgot the paired phones");
    }

    /** The PIN the TV shows, or null. */
    public synchronized String pin() {
        return pending == null ? null : pending[2];
    }

    public synchronized List<String> keys() {
        return new ArrayList<>(keys);
    }

    /** When each key came, System.nanoTime(). */
    public synchronized List<Long> keyTimes() {
        return new ArrayList<>(keyTimes);
    }

    /** How many Digest challenges (401) the TV has sent. */
    public int challenges() {
        return challenges;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            if (path.equals("/6/pair/request") && method.equals("POST")) {
                pairRequest(ex, body);
            } else if (path.equals("/6/pair/grant") && method.equals("POST")) {
                pairGrant(ex, body);
            } else if (path.equals("/6/input/key") && method.equals("POST")) {
                if (authorized(ex, paired)) inputKey(ex, body);
            } else if (path.equals("/6/powerstate") && method.equals("GET")) {
                if (authorized(ex, paired)) {
                    System.out.println("powerstate? " + powerState);
                    reply(ex, 200, "{\"powerstate\":\"" + powerState + "\"}");
                }
            } else {
                // Any other path or method gets a 404 here, though a real JointSpace TV also
                // serves paths such as /6/system and /6/audio/volume.
                reply(ex, 404, "");
            }
        } finally {
            ex.close();
        }
    }

    private void pairRequest(HttpExchange ex, String body) throws IOException {
        String id = field(body, "id");
        if (id == null) {
            reply(ex, 400, "{\"error_id\":\"INVALID_PARAMETER\"}");
            return;
        }
        String authKey = hex(32);
        String pin = String.format("%04d", random.nextInt(10_000));
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        synchronized (this) {
            pending = new String[]{id, authKey, pin, timestamp};
            pendingSince = System.currentTimeMillis();
        }
        System.out.println("pair request from " + field(body, "device_name") + " (" + id + "): the TV shows PIN " + pin);
        reply(ex, 200, "{\"error_id\":\"SUCCESS\",\"error_text\":\"Authorization required\",\"auth_key\":\""
                + authKey + "\",\"timestamp\":" + timestamp + ",\"timeout\":" + PIN_TIMEOUT_S + "}");
    }

    private void pairGrant(HttpExchange ex, String body) throws IOException {
        String[] p;
        long since;
        synchronized (this) {
            p = pending;
            since = pendingSince;
        }
        Map<String, String> creds = new HashMap<>();
        if (p != null) creds.put(p[0], p[1]);
        if (!authorized(ex, creds)) return;
        String pin = field(body, "pin");
        if (System.currentTimeMillis() - since > PIN_TIMEOUT_S * 1000L) {
            System.out.println("PIN " + pin + " came after the PIN timed out");
            reply(ex, 200, "{\"error_id\":\"TIMEOUT\",\"error_text\":\"The PIN timed out\"}");
        } else if (!p[2].equals(pin) || !p[3].equals(number(body, "auth_timestamp"))) {
            System.out.println("wrong PIN " + pin + " from " + p[0]);
            reply(ex, 200, "{\"error_id\":\"INVALID_PIN\"}");
        } else {
            paired.put(p[0], p[1]);
            synchronized (this) {
                pending = null;
            }
            System.out.println("paired with " + p[0]);
            reply(ex, 200, "{\"error_id\":\"SUCCESS\"}");
        }
    }

    private void inputKey(HttpExchange ex, String body) throws IOException {
        String key = field(body, "key");
        if (key == null) {
            reply(ex, 400, "");
            return;
        }
        synchronized (this) {
            keys.add(key);
            keyTimes.add(System.nanoTime());
        }
        if (key.equals("Standby")) powerState = powerState.equals("On") ? "Standby" : "On";
        System.out.println("key " + key);
        reply(ex, 200, "");
    }

    /** Checks the Digest Authorization against creds (user to password); answers 401 with a challenge if it fails. */
    private boolean authorized(HttpExchange ex, Map<String, String> creds) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        boolean stale = false;
        if (header != null && header.startsWith("Digest ")) {
            Map<String, String> a = new HashMap<>();
            Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(header);
            while (m.find()) a.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            String user = a.get("username"), nonce = a.get("nonce"), qop = a.get("qop");
            String pass = user == null ? null : creds.get(user);
            Long lastNc = nonce == null ? null : nonces.get(nonce);
            stale = lastNc == null;
            if (pass != null && !stale && ex.getRequestURI().getPath().equals(a.get("uri"))) {
                String ha1 = md5(user + ":" + REALM + ":" + pass);
                String ha2 = md5(ex.getRequestMethod() + ":" + a.get("uri"));
                long nc = qop == null ? 0 : Long.parseLong(a.getOrDefault("nc", "0"), 16);
                String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                        : md5(ha1 + ":" + nonce + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + qop + ":" + ha2);
                if (expected.equals(a.get("response")) && (qop == null || nc > lastNc)) {
                    nonces.put(nonce, nc);
                    return true;
                }
            }
        }
        String nonce = hex(16);
        nonces.put(nonce, 0L);
        challenges++;
        System.out.println((header == null ? "no credentials" : "credentials refused") + " for "
                + ex.getRequestURI().getPath() + ": Digest challenge");
        ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth,auth-int\", nonce=\""
                + nonce + "\", opaque=\"" + hex(8) + "\"" + (stale ? ", stale=true" : ""));
        reply(ex, 401, "");
        return false;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return new BigInteger(1, b).toString(16);
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** args: the port (JointSpace's usual 1926 when none is given). */
    public static void main(String[] args) throws Exception {
        new PhilipsTvDevice(args.length > 0 ? Integer.parseInt(args[0]) : 1926).start();
        Thread.currentThread().join();
    }
}
