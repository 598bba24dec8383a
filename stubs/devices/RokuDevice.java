// Stand-in for a Roku player: External Control Protocol over HTTP and an SSDP responder, on 127.0.0.1 only.
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Answers {@code POST /keypress/<key>}, {@code GET /query/apps}, {@code POST /launch/<id>} and the
 * device description at {@code /}, and answers SSDP M-SEARCH with its location. Prints every
 * request it receives.
 */
public class RokuDevice {
    static final List<String> KEYS = Arrays.asList("Home", "Rev", "Fwd", "Play", "Select", "Left", "Right",
            "Down", "Up", "Back", "InstantReplay", "Info", "Backspace", "Search", "Enter", "VolumeDown",
            "VolumeMute", "VolumeUp", "PowerOff", "PowerOn", "ChannelUp", "ChannelDown", "InputTuner",
            "InputHDMI1", "InputHDMI2", "InputHDMI3", "InputHDMI4", "InputAV1");

    /** The channels installed on this player: id to name. */
    private final Map<String, String> apps = new LinkedHashMap<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final int httpPort;
    private final int requestedSsdpPort;
    private final String friendlyName;
    private HttpServer http;
    private DatagramSocket ssdp;

    /** ssdpPort 0 takes any free port (see {@link #ssdpPort()}). */
    public RokuDevice(int httpPort, int ssdpPort, String friendlyName) {
        this.httpPort = httpPort;
        this.requestedSsdpPort = ssdpPort;
        this.friendlyName = friendlyName;
        // The channel list is fixed at these four entries, and /query/apps reports each with
        // version 1.0.0. A real player lists the channels actually installed, with their own
        // versions.
        apps.put("12", "Netflix");
        apps.put("837", "YouTube");
        apps.put("2285", "Hulu");
        apps.put("tvinput.hdmi1", "HDMI 1");
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try {
            http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        } catch (BindException e) {
            throw new IOException("Roku stand-in: 127.0.0.1:" + httpPort + " is in use", e);
        }
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(local, requestedSsdpPort));
        Thread responder = new Thread(this::answerSearches, "roku-ssdp");
        responder.setDaemon(true);
        responder.start();
        System.out.println("Roku '" + friendlyName + "': ECP on 127.0.0.1:" + httpPort + ", SSDP on 127.0.0.1:" + ssdpPort());
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (ssdp != null) ssdp.close();
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    /** The next request printed, e.g. "POST /keypress/Home", or null when none comes in time. */
    public String next(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void log(String line) {
        System.out.println("Roku: " + line);
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                ssdp.receive(in);
                String request = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH")) continue;
                String st = "";
                for (String line : request.split("\r\n")) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) st = line.substring(3).trim();
                }
                log("M-SEARCH ST=" + st + " from " + in.getSocketAddress());
                received.add("M-SEARCH " + st);
                if (!st.equals("ssdp:all") && !st.equals("roku:ecp") && !st.equals("upnp:rootdevice")) continue;
                String answer = "HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n"
                        + "USN: uuid:roku:ecp:YN00H5555555\r\nExt: \r\nServer: Roku/12.5.0 UPnP/1.0 Roku/12.5.0\r\n"
                        + "LOCATION: http://127.0.0.1:" + httpPort + "/\r\n\r\n";
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(bytes, bytes.length, in.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // Only the raw path is matched, so query parameters are dropped, such as the contentId and
        // mediaType a real player accepts on /launch. Every other ECP path, including
        // /query/device-info and /query/active-app, gets 404 here, though a real player answers
        // them.
        String path = exchange.getRequestURI().getRawPath();
        exchange.getRequestBody().readAllBytes();
        log(method + " " + path);
        int status = 404;
        String body = "";
        if (method.equals("GET") && path.equals("/")) {
            status = 200;
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                    + "<deviceType>urn:roku-com:device:player:1-0</deviceType>\n<friendlyName>" + friendlyName + "</friendlyName>\n"
                    + "<manufacturer>Roku</manufacturer>\n<modelName>Roku Ultra</modelName>\n<modelNumber>4800X</modelNumber>\n"
                    + "<serialNumber>YN00H5555555</serialNumber>\n</device>\n</root>\n";
        } else if (method.equals("GET") && path.equals("/query/apps")) {
            status = 200;
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
            apps.forEach((id, name) -> out.append("<app id=\"").append(id).append("\" type=\"")
                    .append(id.startsWith("tvinput") ? "tvin" : "appl").append("\" version=\"1.0.0\">")
                    .append(name).append("</app>\n"));
            body = out.append("</apps>\n").toString();
        } else if (method.equals("POST") && path.startsWith("/keypress/")) {
            String key = path.substring("/keypress/".length());
            status = KEYS.contains(key) || (key.startsWith("Lit_") && key.length() > 4) ? 200 : 400;
        } else if (method.equals("POST") && path.startsWith("/launch/")) {
            String id = path.substring("/launch/".length());
            if (apps.containsKey(id)) {
                status = 204;
                System.out.println("Roku: now showing " + apps.get(id));
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        received.add(method + " " + path);
    }

    /** Args: [httpPort (8060)] [ssdpPort (1900)] [friendly name]. Runs until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8060;
        int ssdpPort = args.length > 1 ? Integer.parseInt(args[1]) : 1900;
        String name = args.length > 2 ? args[2] : "Living Room Roku";
        new RokuDevice(port, ssdpPort, name).start();
        Thread.currentThread().join();
    }
}
