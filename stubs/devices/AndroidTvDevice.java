// Stand-in for an Android TV's remote service (Android TV Remote v2): pairing and remote channels over TLS on 127.0.0.1.
package devices;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An Android TV as the phone sees it: on its pairing port it shows a 6-character hex code and,
 * given the secret made from that code, trusts the phone's client certificate; on its remote port
 * it refuses the TLS handshake of a certificate it has not paired with, runs the session
 * (configure, set active, ping) and prints each key it gets. It has one text field: at session start
 * it reports the field (remote_ime_key_inject), asked by showTextField (or "text" typed at its
 * prompt) it opens it (remote_ime_show_request), and it prints the field's text after each edit.
 * A batch edit names one character and its index, the field keeping its text before that index;
 * DEL deletes the last character and Enter finishes the field (a batch edit of IME counter 0).
 * Voice: it prints the begin, the count of audio bytes and the end. Stopped and started again, it
 * listens on the same ports with the same certificate and pairings. Messages are protobuf, each
 * preceded by its length as a varint, read and written here by field number.
 */
public class AndroidTvDevice {
    public static final String SERVICE_TYPE = "_androidtvremote2._tcp";
    private static final String[] DIRECTIONS = {"unknown", "press", "release", "short"};
    private static final char[] PASSWORD = "tv".toCharArray();

    private final String name;
    private int remotePort;
    private int pairingPort;
    private final PrintStream out;
    /** Client certificates paired with, Base64 of their encoding. */
    private final Set<String> paired = ConcurrentHashMap.newKeySet();
    private final Set<SSLSocket> clients = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private RSAPublicKey serverKey;
    private KeyStore store;
    /** The session under way, for the text field to be shown on. */
    private volatile OutputStream session;
    /** The text field: its text, the app's IME counter and the field's counter. */
    private String text = "";
    private int imeCounter = 1;
    private int fieldCounter = 1;
    private SSLServerSocket remoteServer;
    private SSLServerSocket pairingServer;

    /** Ports 0 take free ones. */
    public AndroidTvDevice(String name, int remotePort, int pairingPort, PrintStream out) {
        this.name = name;
        this.remotePort = remotePort;
        this.pairingPort = pairingPort;
        this.out = out;
    }

    /** Typed at its prompt: "text [value]" opens its text field, "off" and "on" stop and start it. */
    public static void main(String[] args) throws Exception {
        AndroidTvDevice tv = new AndroidTvDevice(args.length > 2 ? args[2] : "Android TV",
                args.length > 0 ? Integer.parseInt(args[0]) : 6466, args.length > 1 ? Integer.parseInt(args[1]) : 6467,
                System.out).start();
        System.out.println("type: text [value] (open the text field), off, on");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("text")) {
                tv.showTextField(line.substring(4).trim());
            } else if (line.equals("off")) {
                tv.stop();
            } else if (line.equals("on")) {
                tv.start();
            }
        }
        Thread.currentThread().join();
    }

    public AndroidTvDevice start() throws Exception {
        if (store == null) {
            store = keyStore();
        }
        pairingServer = listen(store, pairingPort, true);
        remoteServer = listen(store, remotePort, false);
        pairingPort = pairingPort();
        remotePort = remotePort();
        out.println(name + ": pairing on 127.0.0.1:" + pairingPort() + ", remote on 127.0.0.1:" + remotePort());
        return this;
    }

    private KeyStore keyStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 3_650 * 86_400_000L), subject,
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        serverKey = (RSAPublicKey) cert.getPublicKey();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tv", keys.getPrivate(), PASSWORD, new Certificate[]{cert});
        return keyStore;
    }

    public int remotePort() {
        return remoteServer.getLocalPort();
    }

    public int pairingPort() {
        return pairingServer.getLocalPort();
    }

    public String name() {
        return name;
    }

    public void stop() throws IOException {
        remoteServer.close();
        pairingServer.close();
        for (SSLSocket client : clients) {
            client.close();
        }
    }

    private SSLServerSocket listen(KeyStore store, int port, final boolean pairing) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        TrustManager trust = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!pairing && !paired.contains(id(chain[0]))) {
                    throw new CertificateException("not paired with this client certificate");
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), new TrustManager[]{trust}, null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        server.setNeedClientAuth(true);
        // Under TLS 1.2 a refused client certificate fails the client's own handshake.
        server.setEnabledProtocols(new String[]{"TLSv1.2"});
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket client = (SSLSocket) server.accept();
                    clients.add(client);
                    daemon(() -> serve(client, pairing));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return server;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(SSLSocket client, boolean pairing) {
        try (SSLSocket socket = client) {
            socket.startHandshake();
            X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            if (pairing) {
                pair(socket.getInputStream(), socket.getOutputStream(), cert);
            } else {
                remote(socket.getInputStream(), socket.getOutputStream());
            }
        } catch (SSLException e) {
            if (!pairing) {
                out.println("remote: refused the TLS handshake of a client certificate it is not paired with");
            }
        } catch (Exception e) {
            // the client or stop() closed the connection
        } finally {
            clients.remove(client);
        }
    }

    private void pair(InputStream in, OutputStream o, X509Certificate client) throws Exception {
        byte[] expected = null;
        for (Map<Integer, List<Object>> message; (message = read(in)) != null; ) {
            if (message.containsKey(10)) {
                Map<Integer, List<Object>> request = parse(bytes(message, 10));
                out.println("pairing: request from " + str(request, 2) + " (" + str(request, 1) + ")");
                write(o, pairingMessage(11, message(1, name)));
            } else if (message.containsKey(20)) {
                // hexadecimal, 6 symbols; preferred role input
                write(o, pairingMessage(20, message(1, message(1, 3, 2, 6), 3, 1)));
            } else if (message.containsKey(30)) {
                byte[] nonce = new byte[2];
                random.nextBytes(nonce);
                expected = secret((RSAPublicKey) client.getPublicKey(), nonce);
                out.printf("pairing: code %02X%02X%02X%n", expected[0] & 0xff, nonce[0] & 0xff, nonce[1] & 0xff);
                write(o, pairingMessage(31, new byte[0]));
            } else if (message.containsKey(40)) {
                if (expected != null && Arrays.equals(expected, bytes(parse(bytes(message, 40)), 1))) {
                    paired.add(id(client));
                    out.println("pairing: paired with the client certificate");
                    write(o, pairingMessage(41, message(1, expected)));
                } else {
                    out.println("pairing: wrong secret");
                    write(o, message(1, 2, 2, 402, 3, 41));
                    return;
                }
            }
        }
    }

    /** SHA-256 over client modulus and exponent, server modulus and exponent, then the nonce. */
    private byte[] secret(RSAPublicKey client, byte[] nonce) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (BigInteger value : new BigInteger[]{client.getModulus(), client.getPublicExponent(),
                serverKey.getModulus(), serverKey.getPublicExponent()}) {
            byte[] signed = value.toByteArray();
            digest.update(signed, signed[0] == 0 ? 1 : 0, signed[0] == 0 ? signed.length - 1 : signed.length);
        }
        return digest.digest(nonce);
    }

    /** Opens the text field, holding value, on the session under way. */
    public synchronized void showTextField(String value) throws IOException {
        OutputStream o = session;
        if (o == null) {
            out.println("text field: no session to show it on");
            return;
        }
        text = value;
        fieldCounter++;
        write(o, message(20, message(1, message(1, imeCounter), 2, fieldStatus())));
        write(o, message(22, message(2, fieldStatus())));
        out.println("text field shown: \"" + text + "\"");
    }

    /** The field's counter, text and cursor (at its end). */
    private byte[] fieldStatus() {
        return message(1, fieldCounter, 2, text, 3, text.length(), 4, text.length());
    }

    private synchronized void edit(Map<Integer, List<Object>> batch) throws IOException {
        Map<Integer, List<Object>> edit = parse(bytes(parse(bytes(batch, 3)), 2));
        int index = (int) Math.max(0, Math.min(num(edit, 1), text.length()));
        text = text.substring(0, index) + str(edit, 3);
        out.println("text \"" + text + "\" (ime " + num(batch, 1) + ", field " + num(batch, 2) + ")");
    }

    /** DEL and Enter pressed while the field is focused. */
    private synchronized void fieldKey(OutputStream o, long keyCode) throws IOException {
        if (keyCode == 67 && !text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
            out.println("text \"" + text + "\"");
        } else if (keyCode == 66) {
            out.println("text done: \"" + text + "\"");
            write(o, message(21, message(1, 0)));
        }
    }

    private void remote(InputStream in, OutputStream o) throws IOException {
        out.println("remote: client connected");
        long voiceBytes = 0;
        int ping = 1 + random.nextInt(1000);
        // remote_configure, with this TV's code and device info
        write(o, message(1, message(1, 622, 2, message(1, name, 2, "stand-in"))));
        for (Map<Integer, List<Object>> message; (message = read(in)) != null; ) {
            if (message.containsKey(1)) {
                Map<Integer, List<Object>> info = parse(bytes(parse(bytes(message, 1)), 2));
                out.println("remote: configured by " + str(info, 2) + " " + str(info, 1) + " (" + str(info, 5) + ")");
                write(o, message(2, message(1, 622)));
            }
            if (message.containsKey(2)) {
                out.println("remote: session active");
                write(o, message(8, message(1, ping)));
                synchronized (this) {
                    write(o, message(20, message(1, message(1, imeCounter), 2, fieldStatus())));
                }
                session = o;
            }
            if (message.containsKey(9)) {
                out.println("remote: ping " + ping + " answered with " + num(parse(bytes(message, 9)), 1));
            }
            if (message.containsKey(10)) {
                Map<Integer, List<Object>> key = parse(bytes(message, 10));
                long direction = num(key, 2);
                out.println("key " + num(key, 1) + " " + (direction < DIRECTIONS.length ? DIRECTIONS[(int) direction] : direction));
                if (direction == 1 || direction == 3) {
                    fieldKey(o, num(key, 1));
                }
            }
            if (message.containsKey(21)) {
                edit(parse(bytes(message, 21)));
            }
            if (message.containsKey(30)) {
                voiceBytes = 0;
                out.println("voice: begin, " + num(parse(bytes(parse(bytes(message, 30)), 3)), 1) + " Hz");
            }
            if (message.containsKey(31)) {
                voiceBytes += bytes(parse(bytes(message, 31)), 2).length;
            }
            if (message.containsKey(32)) {
                out.println("voice: " + voiceBytes + " audio bytes");
                out.println("voice: end");
            }
        }
        if (session == o) {
            session = null;
        }
        out.println("remote: client disconnected");
    }

    private static String id(X509Certificate cert) {
        try {
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An OuterMessage of protocol version 2, status OK, whose type is its payload's field number. */
    private static byte[] pairingMessage(int type, byte[] payload) {
        return message(1, 2, 2, 200, 3, type, type, payload);
    }

    /** A message from field numbers and values: numbers become varints, strings and bytes length-delimited. */
    static byte[] message(Object... fields) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream coded = CodedOutputStream.newInstance(bytes);
            for (int i = 0; i < fields.length; i += 2) {
                int number = (Integer) fields[i];
                Object value = fields[i + 1] instanceof String
                        ? ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_8) : fields[i + 1];
                if (value instanceof byte[]) {
                    coded.writeByteArray(number, (byte[]) value);
                } else {
                    coded.writeInt64(number, ((Number) value).longValue());
                }
            }
            coded.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A message's fields by number: Long for varints, byte[] for length-delimited values. */
    static Map<Integer, List<Object>> parse(byte[] data) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        Map<Integer, List<Object>> fields = new HashMap<>();
        for (int tag; (tag = in.readTag()) != 0; ) {
            Object value = (tag & 7) == 0 ? (Object) in.readInt64() : (tag & 7) == 2 ? in.readByteArray() : null;
            if (value == null) {
                in.skipField(tag);
            } else {
                fields.computeIfAbsent(tag >>> 3, k -> new ArrayList<>()).add(value);
            }
        }
        return fields;
    }

    private static byte[] bytes(Map<Integer, List<Object>> fields, int number) {
        return fields.containsKey(number) ? (byte[]) fields.get(number).get(0) : new byte[0];
    }

    private static long num(Map<Integer, List<Object>> fields, int number) {
        return fields.containsKey(number) ? (Long) fields.get(number).get(0) : 0;
    }

    private static String str(Map<Integer, List<Object>> fields, int number) {
        return new String(bytes(fields, number), StandardCharsets.UTF_8);
    }

    /** The next length-prefixed message, or null at the end of the stream. */
    private static Map<Integer, List<Object>> read(InputStream in) throws IOException {
        int first = in.read();
        if (first == -1) {
            return null;
        }
        int size = CodedInputStream.readRawVarint32(first, in);
        byte[] data = in.readNBytes(size);
        return data.length < size ? null : parse(data);
    }

    private static void write(OutputStream o, byte[] message) throws IOException {
        synchronized (o) {
            CodedOutputStream coded = CodedOutputStream.newInstance(o);
            coded.writeUInt32NoTag(message.length);
            coded.writeRawBytes(message);
            coded.flush();
            o.flush();
        }
    }
}
