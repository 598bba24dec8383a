package i.f.i.philips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import cysalin.tvremote.philips.R;
import cysalin.tvremote.philips.activities.MainActivity_Philips;
import devices.AndroidTvDevice;
import start.Host;
import store.ConnectionStore;

/** The Android TV remote from the home screen's Android button, against the TV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAndroidTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Application app;
    private AndroidTvDevice tv;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        tv = new AndroidTvDevice("Living Room TV", 0, 0, new PrintStream(printed, true)).start();
        pointAt(tv.remotePort());
        Host.serveClientService();
        Host.localDiscovery(9);
    }

    @After
    public void tearDown() throws Exception {
        tv.stop();
        System.out.print(printed);
    }

    /** The app's Android TV settings: the stand-in's pairing port and this remote port. */
    private void pointAt(int remotePort) {
        app.getSharedPreferences("android_tv_settings", 0).edit().putInt("remote_port", remotePort)
                .putInt("pairing_port", tv.pairingPort()).commit();
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void await(Activity screen, String what, BooleanSupplier done) throws Exception {
        assertTrue(what + "\n" + Host.screen(screen) + printed, Host.runUntil(done, 20_000));
    }

    private int count(String line) {
        return printed.toString().split(Pattern.quote(line), -1).length - 1;
    }

    private ActivityController<Remote_Android> openFromHome() {
        MainActivity_Philips home = Robolectric.buildActivity(MainActivity_Philips.class).setup().get();
        home.findViewById(R.id.android_remote_layout).performClick();
        return Robolectric.buildActivity(Remote_Android.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Waits for the idle screen's search, lets discovery find the TV and picks it. */
    private void pickTv(Activity screen, int port) throws Exception {
        await(screen, "idle screen", () -> Host.withText(screen, "Select your Android TV") != null);
        await(screen, "discovery", () -> Host.announce(AndroidTvDevice.SERVICE_TYPE, tv.name(), port, Map.of()) > 0);
        await(screen, "TV listed", () -> Host.withText(screen, "Living Room TV") != null);
        Host.withText(screen, "Living Room TV").performClick();
    }

    /** Waits for the code screen and the code the TV shows, and enters code.apply(shown). */
    private void enterCode(Activity screen, UnaryOperator<String> code) throws Exception {
        await(screen, "code screen", () -> Host.withText(screen, "Pair with your TV") != null && shownCode() != null);
        ((EditText) screen.findViewById(R.id.codeInput)).setText(code.apply(shownCode()));
        screen.findViewById(R.id.confirm_button).performClick();
    }

    private String shownCode() {
        Matcher m = Pattern.compile("pairing: code ([0-9A-F]{6})").matcher(printed.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    private void awaitConnected(Activity screen) throws Exception {
        await(screen, "connected", () -> "Connection Successful".equals(ShadowToast.getTextOfLatestToast())
                && printed.toString().contains("remote: session active"));
        Host.runUntil(() -> false, 300);
    }

    @Test
    public void discoveredTvPairsWithItsCodeAndTakesEveryKey() throws Exception {
        Activity screen = openFromHome().get();
        pickTv(screen, tv.remotePort());
        // The check byte catches a mistyped code: nothing goes to the TV and the code screen asks again.
        enterCode(screen, shown -> (shown.charAt(0) == 'A' ? "B" : "A") + shown.substring(1));
        Host.runUntil(() -> false, 1000);
        assertEquals(0, count("pairing: paired"));
        enterCode(screen, shown -> shown.toLowerCase());
        awaitConnected(screen);
        assertEquals(1, count("pairing: code"));
        assertTrue(screen.findViewById(R.id.keyboard).isEnabled());
        assertEquals(2, app.getSharedPreferences("android_rate_us", 0).getInt("android_rate_us_id", 0));
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_container).getVisibility());

        int[] buttons = {R.id.power, R.id.up, R.id.down, R.id.left, R.id.right, R.id.select, R.id.home, R.id.back,
                R.id.tv, R.id.volume_up, R.id.volume_down, R.id.mute, R.id.c_up, R.id.c_down, R.id.numpad_toggle,
                R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6, R.id.num_7,
                R.id.num_8, R.id.num_9, R.id.play, R.id.play, R.id.next, R.id.prev, R.id.rev, R.id.fwd};
        for (int id : buttons) screen.findViewById(id).performClick();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        int[] codes = {177, 19, 20, 21, 22, 23, 3, 4, 170, 24, 25, 164, 166, 167,
                7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 127, 126, 87, 88, 89, 90};
        List<String> expected = new ArrayList<>();
        for (int code : codes) expected.addAll(List.of("key " + code + " press", "key " + code + " release"));
        expected.addAll(List.of("key 24 press", "key 24 release"));
        await(screen, "keys", () -> keys().size() >= expected.size());
        assertEquals(expected, keys());
    }

    private List<String> keys() {
        return Arrays.stream(printed.toString().split("\n")).filter(line -> line.startsWith("key ")).collect(Collectors.toList());
    }

    @Test
    public void cancelGoesBackPairedTvNeedsNoCodeAgainAndDisconnectForgetsIt() throws Exception {
        ActivityController<Remote_Android> first = openFromHome();
        Activity screen = first.get();
        pickTv(screen, tv.remotePort());
        await(screen, "code screen", () -> Host.withText(screen, "Pair with your TV") != null);
        screen.findViewById(R.id.cancel_button).performClick();
        pickTv(screen, tv.remotePort());
        enterCode(screen, shown -> shown);
        awaitConnected(screen);
        int codes = count("pairing: code");

        // The saved TV: the screen opened again connects to it at once, with no code.
        first.pause().stop().destroy();
        ShadowToast.reset();
        Activity again = openFromHome().get();
        awaitConnected(again);
        assertEquals(codes, count("pairing: code"));
        assertEquals(2, count("remote: client connected"));

        again.findViewById(R.id.disconnect).performClick();
        await(again, "idle screen", () -> Host.withText(again, "Select your Android TV") != null);
        assertNull(ConnectionStore.loadDevice(app));
        await(again, "session closed", () -> count("remote: client disconnected") == 2);
    }

    @Test
    public void deviceTargetShowsConnectingThenPairingAndCancelFinishes() throws Exception {
        ActivityController<Remote_Android> controller = Robolectric.buildActivity(Remote_Android.class,
                new Intent(app, Remote_Android.class).putExtra("device_ip", "127.0.0.1").putExtra("device_name", "Bedroom TV"));
        // The overlay goes once the address is resolved, so each screen shown is kept as it comes.
        List<String> overlays = new ArrayList<>();
        ViewGroup content = controller.create().get().findViewById(android.R.id.content);
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                overlays.addAll(Host.visibleTexts(controller.get()));
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        Activity screen = controller.start().postCreate(null).resume().visible().get();
        assertTrue(overlays.toString(), overlays.contains("Connecting to Bedroom TV\u2026"));
        await(screen, "code screen", () -> Host.withText(screen, "Pair with your TV") != null);
        assertEquals(1, count("remote: refused the TLS handshake"));
        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unreachableDeviceTargetOffersRetryAndGoBack() throws Exception {
        pointAt(closedPort());
        Intent target = new Intent(app, Remote_Android.class).putExtra("device_ip", "127.0.0.1").putExtra("device_name", "Bedroom TV");
        Activity screen = Host.start(target);
        await(screen, "failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection Failed", shadowOf(dialog).getTitle().toString());
        // The TV is on now: Retry connects again, and the TV asks for pairing.
        pointAt(tv.remotePort());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(screen, "code screen", () -> Host.withText(screen, "Pair with your TV") != null);
        screen.findViewById(R.id.cancel_button).performClick();

        pointAt(closedPort());
        Activity other = Host.start(target);
        await(other, "failure", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(other, "finished", other::isFinishing);
    }

    @Test
    public void unreachablePickedTvGoesBackToTheIdleScreen() throws Exception {
        int closed = closedPort();
        pointAt(closed);
        Activity screen = openFromHome().get();
        pickTv(screen, closed);
        assertNotNull(ConnectionStore.loadDevice(app));
        await(screen, "idle screen again", () -> ConnectionStore.loadDevice(app) == null
                && Host.withText(screen, "Select your Android TV") != null);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
