package k.h.a.n.Discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NsdManager nsd = app.getSystemService(NsdManager.class);

    /**
     * Tests that only need NSD pass port 9, where no UpnpTv answers, so only NSD adds devices.
     */
    private DeviceDiscovery discovery(int ssdpPort) {
        DeviceDiscovery discovery = new DeviceDiscovery(app, FirebaseAnalytics.getInstance(app), CoroutineScopeKt.MainScope(), nsd);
        discovery.setSsdpHost("127.0.0.1");
        discovery.setSsdpPort(ssdpPort);
        discovery.start();
        // Runs start's posted work, so the NSD discovery listeners exist before resolve asks the
        // shadow for them.
        shadowOf(Looper.getMainLooper()).idle();
        return discovery;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds: about 10 s of looper time and 4 s of real time before "timed out".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Hands a service to the app's listeners the way the network would: found, then resolved. */
    private void resolve(String name, String type, String host, int port, String... txt) throws Exception {
        ShadowNsdManager shadow = Shadow.extract(nsd);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(type);
        // Takes the first listener registered for the type; the shadow must already hold one, or
        // get(0) fails.
        shadow.getDiscoveryListeners(type).get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(type);
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        // txt holds key, value pairs in turn, so it needs an even length.
        for (int i = 0; i < txt.length; i += 2) resolved.setAttribute(txt[i], txt[i + 1]);
        // The shadow keys resolve listeners by the found info, so the same object that was
        // reported found is passed here.
        shadow.getResolveListeners(found).get(0).onServiceResolved(resolved);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nsdTakesAndroidAndTitanTvsNamedFromTxtOncePerAddressAndOs() throws Exception {
        DeviceDiscovery discovery = discovery(9);
        // The fn value's backslash-escaped space becomes a plain space in "Living Room TV".
        resolve("BRAVIA 4K", "_androidtvremote2._tcp.", "127.0.0.1", 6466, "fn", "Living\\ Room TV");
        // With both fn and n present, n names the TV: it is listed as Kitchen TV, not Other, and
        // the Philips service type gives the OS titan.
        resolve("Philips OLED", "_philipstv_s_rpc._tcp.", "127.0.0.1", 1926, "fn", "Other", "n", "Kitchen TV");
        // The same TV again through the older service type: same address and OS.
        resolve("BRAVIA 4K", "_androidtvremote._tcp.", "127.0.0.1", 6466, "fn", "Living\\ Room TV");
        // With no TXT attributes, the service name becomes the friendly name.
        resolve("Bedroom", "_androidtvremote2._tcp.", "127.0.0.2", 6466);

        List<String> seen = discovery.getDevices().getValue().stream()
                .map(d -> d.getName() + "|" + d.getFriendlyName() + "|" + d.getIp() + ":" + d.getPort() + "|" + d.getDeviceOS())
                .collect(Collectors.toList());
        // The repeat through _androidtvremote._tcp. adds no fourth entry, and each name is the
        // friendly name, " - " and the OS.
        assertEquals(Arrays.asList("Living Room TV - android|Living Room TV|127.0.0.1:6466|android",
                "Kitchen TV - titan|Kitchen TV|127.0.0.1:1926|titan",
                "Bedroom - android|Bedroom|127.0.0.2:6466|android"), seen);
        // One TVsDiscovered event per listed device, so the duplicate logs none.
        assertEquals(3, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(log -> log.msg.startsWith("TVsDiscovered ")).count());
    }

    @Test
    public void aSearchRestartedBeforeTheOldOneReportedStoppedIsStoppedByTheNextStop() {
        DeviceDiscovery discovery = discovery(9);
        ShadowNsdManager shadow = Shadow.extract(nsd);
        String type = "_androidtvremote2._tcp.";
        // Kept before stopping, so its late stop report can be delivered after the restart.
        NsdManager.DiscoveryListener old = shadow.getDiscoveryListeners(type).get(0);
        stop(discovery);
        discovery.start();
        shadowOf(Looper.getMainLooper()).idle();
        // The platform tells of the first search's stop only now.
        old.onDiscoveryStopped(type);
        stop(discovery);
        // Null means the shadow holds no listener for the type, so the restarted search really was
        // stopped.
        assertNull(shadow.getDiscoveryListeners(type));
    }

    private static void stop(DeviceDiscovery discovery) {
        // stopScanning is a suspend function, so it is launched on a MainScope coroutine, and
        // idling the looper lets it finish.
        BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, c) -> discovery.stopScanning(false, c));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A UPnP device on 127.0.0.1: answers M-SEARCH and serves its description at the location. */
    private static final class UpnpTv {
        /**
         * Counts served descriptions; the increment comes after the exchange closes, so a positive
         * count means the body was fully sent.
         */
        final AtomicInteger fetched = new AtomicInteger();
        final DatagramSocket ssdp;

        UpnpTv(String server, String description) throws Exception {
            // Port 0 binds a free port, which is read back into the LOCATION header.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                byte[] body = description.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                fetched.incrementAndGet();
            });
            http.start();
            ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            // The answer carries only SERVER and LOCATION, the headers the parser is tested on
            // below.
            byte[] answer = ("HTTP/1.1 200 OK\r\nSERVER: " + server + "\r\nLOCATION: http://127.0.0.1:"
                    + http.getAddress().getPort() + "/dd.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            Thread responder = new Thread(() -> {
                try {
                    DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
                    // Answers every datagram, whatever its content, by sending the same answer
                    // back to the sender's address.
                    while (true) {
                        ssdp.receive(in);
                        ssdp.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                    }
                } catch (Exception closed) {
                }
            });
            // Daemon, so the endless receive loop does not keep the JVM running after the tests.
            responder.setDaemon(true);
            responder.start();
        }
    }

    @Test
    public void ssdpDevicesTakeTheirDescriptionAndAnOsLabelOrStayUnlisted() throws Exception {
        // The nested Tuner device also has a friendlyName; the listed name must come from the
        // top-level device.
        UpnpTv samsung = new UpnpTv("Linux/4.1 UPnP/1.0", "<?xml version=\"1.0\"?><root><device>\n"
                + "  <friendlyName>Bedroom TV</friendlyName>\n  <manufacturer>Samsung Electronics</manufacturer>\n"
                + "  <modelName>QN55Q60</modelName><modelDescription>Samsung DTV RCR</modelDescription>\n"
                + "  <deviceList><device><friendlyName>Tuner</friendlyName></device></deviceList></device></root>");
        DeviceDiscovery found = discovery(samsung.ssdp.getLocalPort());
        until(() -> !found.getDevices().getValue().isEmpty());
        Device tv = found.getDevices().getValue().get(0);
        // Model joins modelName and modelDescription with " | ", and the Samsung manufacturer
        // yields OS samsung and device type tizen.
        assertEquals("Bedroom TV - Samsung|Samsung Electronics|QN55Q60 | Samsung DTV RCR|samsung|tizen|127.0.0.1",
                tv.getName() + "|" + tv.getManufacturer() + "|" + tv.getModel() + "|" + tv.getOS() + "|" + tv.getDeviceOS() + "|" + tv.getIp());

        UpnpTv printer = new UpnpTv("Linux/4.1 UPnP/1.0", "<root><device><friendlyName>Office</friendlyName>"
                + "<manufacturer>Acme</manufacturer><modelName>P1</modelName></device></root>");
        DeviceDiscovery unlisted = discovery(printer.ssdp.getLocalPort());
        // The printer's description is fetched but yields no OS label. After the fetch, a 300 ms
        // pause and an idle for parsing, the device list is still empty.
        until(() -> printer.fetched.get() > 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unlisted.getDevices().getValue().isEmpty());
    }

    @Test
    public void ssdpAnswersAreParsedAndTheirOsDetected() {
        String roku = "HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nExt:\r\nServer: Roku/12.5.0 UPnP/1.0\r\n"
                + "location: http://127.0.0.5:8060/\r\nLOCATION: http://127.0.0.6:8060/\r\n\r\n";
        Map<String, String> headers = Device.Companion.parseHeaders(roku);
        // Keys are lower-cased and kept in first-seen order. Ext, with its empty value, is left
        // out, and a repeated key keeps its first position but takes the later value, as location
        // shows.
        assertEquals(Arrays.asList("cache-control", "server", "location"), List.copyOf(headers.keySet()));
        assertEquals("http://127.0.0.6:8060/", headers.get("location"));
        // The IP comes from the first argument, not from the LOCATION host.
        Device device = Device.Companion.fromSsdpResponse("127.0.0.9", roku);
        assertEquals("127.0.0.9|http://127.0.0.6:8060/|Roku|roku", device.getIp() + "|" + device.getLocation() + "|" + device.getOS() + "|" + device.getDeviceOS());
        assertEquals("127.0.0.6", Device.Companion.extractHost(device.getLocation()));

        // Port 8060 in the location marks a Roku even with a plain Linux server; a WebOS server
        // wins over "roku-compatible"; with neither, the OS is empty.
        assertEquals("Roku", Device.Companion.fromSsdpResponse("h", "SERVER: Linux\r\nLOCATION: http://h:8060/").getOS());
        assertEquals("WebOS", Device.Companion.fromSsdpResponse("h", "SERVER: WebOS/4 UPnP/1.0 roku-compatible\r\nLOCATION: http://h:1/").getOS());
        assertEquals("", Device.Companion.fromSsdpResponse("h", "SERVER: Linux\r\nLOCATION: http://h:1900/").getOS());

        // Paired by index: "android fire" counts as android, Amazon as fire, and an empty or
        // unknown OS such as LG as unsupported.
        String[] os = {"Roku", "android fire", "Amazon", "titan", "WebOS", "", "LG"};
        String[] type = {"roku", "android", "fire", "titan", "webos", "unsupported", "unsupported"};
        for (int i = 0; i < os.length; i++) {
            assertEquals(os[i], type[i], new Device("d", "h", "", 0, "", "", "", os[i]).getDeviceOS().name());
        }
    }
}
