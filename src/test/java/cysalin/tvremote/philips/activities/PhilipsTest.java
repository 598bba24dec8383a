/*
 * Drives the remote screen reached from the home screen against a local TV device object. Each
 * test opens the screen, hands the TV's service to the app's mDNS listeners by hand, picks the
 * listed TV, then clicks buttons and waits for the status line. open() is the shared entry path,
 * and click, submit and pair build on waitFor. waitFor polls while idling the main looper. setUp
 * creates a fresh TV and points SSDP discovery at a silent loopback socket before any screen
 * opens, so only the hand-fed mDNS result can reach the list.
 */
package cysalin.tvremote.philips.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.discovery.DiscoveryManager;
import cysalin.tvremote.philips.R;
import devices.PhilipsTvDevice;
import k.h.a.n.Discovery.DeviceDiscovery;
import start.Host;

/** The Titan remote, opened from the home screen, against the Philips TV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PhilipsTest {
    /**
     * Service type used both to look up the app's discovery listeners and on both service infos.
     * If the app searches any other type, open() finds no listener to call and its wait times out.
     */
    private static final String TYPE = "_philipstv_s_rpc._tcp.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new TV per test, so pairing, PINs, challenge counts and sent keys start fresh. Its port is
     * read back with tv.port() when the service is resolved.
     */
    private PhilipsTvDevice tv;
    private DatagramSocket ssdp;

    @Before
    public void setUp() throws Exception {
        tv = new PhilipsTvDevice(0);
        tv.start();
        // SSDP searches go to a local socket that answers nothing.
        ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The shared discovery instance is configured here, before open() starts any screen, so
        // its SSDP searches already go to the silent socket.
        DeviceDiscovery discovery = DiscoveryManager.getInstance(app).getDiscovery();
        discovery.setSsdpHost("127.0.0.1");
        discovery.setSsdpPort(ssdp.getLocalPort());
    }

    @After
    public void tearDown() {
        tv.stop();
        ssdp.close();
    }

    /** Home's third remote, then the TV's service handed to discovery as mDNS would, then the TV picked. */
    private Activity open() throws Exception {
        Activity home = Host.start(new Intent(app, MainActivity_Philips.class));
        // Clicking the home screen's remote tile only records an intent; that intent is then
        // started as the remote screen.
        home.findViewById(R.id.ir_remote_layout).performClick();
        Activity screen = Host.start(shadowOf(home).getNextStartedActivity());
        // Idling runs the new screen's posted start-up work before its NSD listeners are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // The found service is delivered before its resolution. Resolve listeners are looked up by
        // the found info, so onServiceFound must run first for any resolve listener to exist.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Philips TV");
        found.setServiceType(TYPE);
        NsdManager nsd = app.getSystemService(NsdManager.class);
        for (NsdManager.DiscoveryListener l : shadowOf(nsd).getDiscoveryListeners(TYPE)) l.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Philips TV");
        resolved.setServiceType(TYPE);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(tv.port());
        // The fn attribute supplies the list label: "Living Room" is expected to appear as "Living
        // Room - titan".
        resolved.setAttribute("fn", "Living Room");
        for (NsdManager.ResolveListener l : shadowOf(nsd).getResolveListeners(found)) l.onServiceResolved(resolved);
        ViewGroup list = screen.findViewById(R.id.tv_list);
        // Exactly one entry is expected, since the SSDP socket never answers. Its button is then
        // clicked to pick that TV.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Living Room - titan", ((Button) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        return screen;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 30 s of wall time. Each round idles the main looper so work posted from
        // background threads runs, checks the condition, then sleeps 10 ms. On timeout, fail
        // throws an AssertionError.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    /** Clicks a button and waits for the status line to read text. */
    private static void click(Activity screen, View button, String text) throws InterruptedException {
        button.performClick();
        // If the status never reaches text, the timeout's bare "timed out" is replaced by an
        // assertEquals failure showing the status actually read.
        try {
            waitFor(() -> status(screen).equals(text));
        } catch (AssertionError e) {
            assertEquals(text, status(screen));
        }
    }

    /**
     * Puts the PIN in the field before clicking submit, then waits for text as click does.
     */
    private static void submit(Activity screen, String pin, String text) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.pin)).setText(pin);
        click(screen, screen.findViewById(R.id.submit_pin), text);
    }

    /**
     * tv.pin() is read only after Pair has brought up the PIN prompt.
     */
    private void pair(Activity screen) throws InterruptedException {
        click(screen, screen.findViewById(R.id.pair), "Enter the PIN the TV shows");
        submit(screen, tv.pin(), "Paired");
    }

    @Test
    public void pairsByThePinTheTvShows() throws Exception {
        Activity screen = open();
        assertEquals("Living Room - titan: not paired, press Pair", status(screen));
        click(screen, screen.findViewById(R.id.pair), "Enter the PIN the TV shows");
        String pin = tv.pin();
        // Advancing the looper clock by 61 s before submitting is expected to make the screen
        // report the PIN as expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        submit(screen, pin, "The PIN expired. Please try pairing again.");

        click(screen, screen.findViewById(R.id.pair), "Enter the PIN the TV shows");
        pin = tv.pin();
        // Whichever of "0000" and "1111" differs from the real PIN is sent first, so that guess is
        // always wrong. The real PIN still pairs afterwards, so a wrong PIN does not end the
        // attempt.
        submit(screen, pin.equals("0000") ? "1111" : "0000", "Incorrect PIN");
        submit(screen, pin, "Paired");

        // A freshly opened screen reports the pairing as kept, so it outlives the finished screen.
        screen.finish();
        screen = open();
        assertEquals("Living Room - titan: paired", status(screen));
        click(screen, screen.findViewById(R.id.check), "Paired and reachable");
    }

    @Test
    public void stateCheckFollowsTheTv() throws Exception {
        Activity screen = open();
        pair(screen);
        click(screen, screen.findViewById(R.id.check), "Paired and reachable");
        // After tv.forget(), both the check and a key press are expected to see that the TV
        // dropped the pairing. After tv.stop(), the check cannot reach it at all.
        tv.forget();
        click(screen, screen.findViewById(R.id.check), "Not paired");
        click(screen, screen.findViewById(R.id.keys).findViewWithTag("mute"), "The TV no longer recognises this app. Please pair again.");
        tv.stop();
        click(screen, screen.findViewById(R.id.check), "TV unreachable");
    }

    @Test
    public void eachButtonSendsItsKeyAtLeast60msApart() throws Exception {
        Activity screen = open();
        pair(screen);
        // Taken before any key, so only challenges caused by the presses are compared at the end.
        int challenges = tv.challenges();
        List<View> buttons = new ArrayList<>();
        // collectKeys walks the key panel depth first, so buttons are pressed in layout order,
        // which the expected key list follows.
        collectKeys(screen.findViewById(R.id.keys), buttons);
        // The controller queues at most 12 presses behind the one it sends: press in tens.
        for (int i = 0; i < buttons.size(); i += 10) {
            // sent is the running total after this batch. With 41 tagged buttons the batches are
            // 10, 10, 10, 10 and 1, waiting for 10, 20, 30, 40 and 41 keys.
            int sent = i + Math.min(10, buttons.size() - i);
            for (View b : buttons.subList(i, sent)) b.performClick();
            waitFor(() -> tv.keys().size() == sent);
        }
        assertEquals(Arrays.asList("Standby", "Source", "Home", "Options", "VolumeUp", "VolumeDown", "Mute", "Info",
                "ChannelStepUp", "ChannelStepDown", "Back", "Find", "CursorUp", "CursorLeft", "Confirm", "CursorRight",
                "CursorDown", "Rewind", "PlayPause", "Pause", "FastForward", "Previous", "Stop", "Next", "Digit1",
                "Digit2", "Digit3", "Digit4", "Digit5", "Digit6", "Digit7", "Digit8", "Digit9", "Digit0", "RedColour",
                "GreenColour", "YellowColour", "BlueColour", "AmbilightOnOff", "Subtitle", "Teletext"), tv.keys());
        List<Long> times = tv.keyTimes();
        for (int i = 1; i < times.size(); i++) {
            // Times are compared in nanoseconds: 60_000_000 is the 60 ms of the test name. Gaps
            // before each batch's first key (i = 10, 20, 30, 40) are skipped, since those keys
            // follow the test's own wait rather than the queue.
            if (i % 10 != 0) assertTrue("gap " + i, times.get(i) - times.get(i - 1) >= 60_000_000L);
        }
        // One challenge for the first press; the rest reuse it.
        assertEquals(challenges + 1, tv.challenges());
        // The last press is expected to leave the status line reading "Sent Text".
        waitFor(() -> status(screen).equals("Sent Text"));
    }

    @Test
    public void clearingThePairingForgetsIt() throws Exception {
        Activity screen = open();
        pair(screen);
        // Clearing the pairing must remove auth_key from the app's preferences, and the check then
        // reports Not paired.
        click(screen, screen.findViewById(R.id.unpair), "Pairing cleared");
        assertFalse(app.getSharedPreferences("philips_tv_prefs", Context.MODE_PRIVATE).contains("auth_key"));
        click(screen, screen.findViewById(R.id.check), "Not paired");
        screen.finish();
        // A new screen shows the not-paired prompt again, so the cleared state persists.
        assertEquals("Living Room - titan: not paired, press Pair", status(open()));
    }

    /**
     * Recurses into every ViewGroup and collects only leaf views that carry a tag, in child order.
     */
    private static void collectKeys(ViewGroup group, List<View> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) collectKeys((ViewGroup) v, out);
            else if (v.getTag() != null) out.add(v);
        }
    }
}
