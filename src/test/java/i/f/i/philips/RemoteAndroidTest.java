/*
 * Drives Remote_Android against a local TV device object whose printed log records what reached
 * it. Screens open either from the home screen's Android button, picking the TV from discovery, or
 * from an intent carrying device_ip and device_name. pickTv, enterCode and awaitConnected chain
 * into pairedScreen, with the pairing code read from the log. pointAt stores the ports the app
 * connects to, and tests call it again mid-test to make the TV reachable or not. Assertions mostly
 * parse the log through count, keys and lines.
 */
package i.f.i.philips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import a.c.i.philips.ImeInterceptView;
import a.c.i.philips.SpeechOrbView;
import app.ads.AdManager;
import app.ads.RemoveAdsPrefs;
import cysalin.tvremote.philips.R;
import cysalin.tvremote.philips.activities.InAppActivity;
import cysalin.tvremote.philips.activities.MainActivity_Philips;
import devices.AndroidTvDevice;
import start.Host;
import store.ConnectionStore;

/** The Android TV remote from the home screen's Android button, against the TV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAndroidTest {
    /**
     * Everything the TV prints, with auto-flush on. Tests read its "pairing:", "remote:", "key ",
     * "text" and "voice" lines, and tearDown copies it to standard output.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Application app;
    private AndroidTvDevice tv;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // pointAt needs the started TV for its pairing port, and stores both ports before any
        // screen connects.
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
        // commit writes synchronously, so the ports are stored before the next step. The retry
        // test relies on a changed remote_port being used by the next connection.
        app.getSharedPreferences("android_tv_settings", 0).edit().putInt("remote_port", remotePort)
                .putInt("pairing_port", tv.pairingPort()).commit();
    }

    /**
     * Binds a free ephemeral port and closes it on leaving try, returning a port this test no
     * longer listens on, so connecting to it is expected to fail.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void await(Activity screen, String what, BooleanSupplier done) throws Exception {
        // On failure the message carries the step name, Host.screen's view of the screen and the
        // whole TV log.
        assertTrue(what + "\n" + Host.screen(screen) + printed, Host.runUntil(done, 20_000));
    }

    private int count(String line) {
        // Counts occurrences anywhere in the log. Limit -1 keeps trailing empty pieces, so
        // occurrences are pieces minus one: "a x b x" split on "x" gives three pieces, two
        // occurrences. Pattern.quote matches line literally.
        return printed.toString().split(Pattern.quote(line), -1).length - 1;
    }

    private ActivityController<Remote_Android> openFromHome() {
        // The controller is returned, not just the activity, so tests can drive the remote
        // screen's lifecycle.
        MainActivity_Philips home = Robolectric.buildActivity(MainActivity_Philips.class).setup().get();
        home.findViewById(R.id.android_remote_layout).performClick();
        return Robolectric.buildActivity(Remote_Android.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Waits for the idle screen's search, lets discovery find the TV and picks it. */
    private void pickTv(Activity screen, int port) throws Exception {
        await(screen, "idle screen", () -> Host.withText(screen, "Select your Android TV") != null);
        // announce is repeated inside await until it returns more than zero. The port is what the
        // announcement advertises, so a closed port can be announced to make the picked TV
        // unreachable.
        await(screen, "discovery", () -> Host.announce(AndroidTvDevice.SERVICE_TYPE, tv.name(), port, Map.of()) > 0);
        await(screen, "TV listed", () -> Host.withText(screen, "Living Room TV") != null);
        Host.withText(screen, "Living Room TV").performClick();
    }

    /** Waits for the code screen and the code the TV shows, and enters code.apply(shown). */
    private void enterCode(Activity screen, UnaryOperator<String> code) throws Exception {
        // Both conditions are needed: the code comes from the TV's log, and the code screen can
        // show before the TV has printed it.
        await(screen, "code screen", () -> Host.withText(screen, "Pair with your TV") != null && shownCode() != null);
        ((EditText) screen.findViewById(R.id.codeInput)).setText(code.apply(shownCode()));
        screen.findViewById(R.id.confirm_button).performClick();
    }

    private String shownCode() {
        // Keeps the last match, so after a new request the newest six-hex-digit code wins. Returns
        // null while none has been printed.
        Matcher m = Pattern.compile("pairing: code ([0-9A-F]{6})").matcher(printed.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    private void awaitConnected(Activity screen) throws Exception {
        // The toast alone could be stale, so the TV's session line is required too. Tests call
        // ShadowToast.reset before a second connection for the same reason.
        await(screen, "connected", () -> "Connection Successful".equals(ShadowToast.getTextOfLatestToast())
                && printed.toString().contains("remote: session active"));
        // The condition never holds, so this passes the full 300 ms, letting the connected screen
        // settle before the test continues.
        Host.runUntil(() -> false, 300);
    }

    @Test
    public void discoveredTvPairsWithItsCodeAndTakesEveryKey() throws Exception {
        Activity screen = openFromHome().get();
        pickTv(screen, tv.remotePort());
        // The check byte catches a mistyped code: nothing goes to the TV and the code screen asks again.
        enterCode(screen, shown -> (shown.charAt(0) == 'A' ? "B" : "A") + shown.substring(1));
        // For a second no pairing line may appear. Swapping the first character between A and B
        // always changes the code, whatever it starts with.
        Host.runUntil(() -> false, 1000);
        assertEquals(0, count("pairing: paired"));
        // The same code in lower case is accepted, and no second code is printed, so the first
        // code stayed valid.
        enterCode(screen, shown -> shown.toLowerCase());
        awaitConnected(screen);
        assertEquals(1, count("pairing: code"));
        assertTrue(screen.findViewById(R.id.keyboard).isEnabled());
        // The counter under android_rate_us is expected to read 2 once connected.
        assertEquals(2, app.getSharedPreferences("android_rate_us", 0).getInt("android_rate_us_id", 0));
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_container).getVisibility());

        // 31 clicks map to 30 keys: numpad_toggle sends none, and play, clicked twice, is expected
        // as 127 then 126. Codes are KeyEvent values: 19 to 22 the D-pad, 23 its centre, 24 volume
        // up, 7 to 16 digits 0 to 9.
        int[] buttons = {R.id.power, R.id.up, R.id.down, R.id.left, R.id.right, R.id.select, R.id.home, R.id.back,
                R.id.tv, R.id.volume_up, R.id.volume_down, R.id.mute, R.id.c_up, R.id.c_down, R.id.numpad_toggle,
                R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6, R.id.num_7,
                R.id.num_8, R.id.num_9, R.id.play, R.id.play, R.id.next, R.id.prev, R.id.rev, R.id.fwd};
        for (int id : buttons) screen.findViewById(id).performClick();
        // The phone's own volume-up key, down then up, is expected as one key 24 press and release
        // after the button keys.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        int[] codes = {177, 19, 20, 21, 22, 23, 3, 4, 170, 24, 25, 164, 166, 167,
                7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 127, 126, 87, 88, 89, 90};
        List<String> expected = new ArrayList<>();
        for (int code : codes) expected.addAll(List.of("key " + code + " press", "key " + code + " release"));
        expected.addAll(List.of("key 24 press", "key 24 release"));
        // Waits for at least as many key lines as expected, then compares the exact list, so extra
        // or reordered keys fail.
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
        // Cancel on a picked TV's code screen goes back to the list, where the same TV can be
        // picked again.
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
        // No new code was printed and the TV saw a second client, so the saved pairing was reused.
        assertEquals(codes, count("pairing: code"));
        assertEquals(2, count("remote: client connected"));

        again.findViewById(R.id.disconnect).performClick();
        await(again, "idle screen", () -> Host.withText(again, "Select your Android TV") != null);
        // Disconnect clears the saved device, and the TV is expected to see both sessions close.
        assertNull(ConnectionStore.loadDevice(app));
        await(again, "session closed", () -> count("remote: client disconnected") == 2);
    }

    @Test
    public void deviceTargetShowsConnectingThenPairingAndCancelFinishes() throws Exception {
        // An intent carrying device_ip and device_name skips discovery and connects to that
        // address.
        ActivityController<Remote_Android> controller = Robolectric.buildActivity(Remote_Android.class,
                new Intent(app, Remote_Android.class).putExtra("device_ip", "127.0.0.1").putExtra("device_name", "Bedroom TV"));
        // The overlay goes once the address is resolved, so each screen shown is kept as it comes.
        List<String> overlays = new ArrayList<>();
        ViewGroup content = controller.create().get().findViewById(android.R.id.content);
        // Set after create but before start, so it sees each view added to the content while the
        // connection starts.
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
        // Exactly one refused handshake is expected for the unpaired client before the code
        // screen.
        assertEquals(1, count("remote: refused the TLS handshake"));
        screen.findViewById(R.id.cancel_button).performClick();
        // Cancel on a device target finishes the screen rather than returning to a list.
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
        // The positive button is Retry, which connects again using the port just restored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(screen, "code screen", () -> Host.withText(screen, "Pair with your TV") != null);
        screen.findViewById(R.id.cancel_button).performClick();

        pointAt(closedPort());
        Activity other = Host.start(target);
        // The first dialog is excluded, so the wait holds until the new screen's own failure
        // dialog shows. Its negative button then finishes that screen.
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
        // The picked TV is saved as soon as it is clicked. When the connection fails, the save is
        // cleared and the idle screen returns with no failure dialog, unlike a device target.
        assertNotNull(ConnectionStore.loadDevice(app));
        await(screen, "idle screen again", () -> ConnectionStore.loadDevice(app) == null
                && Host.withText(screen, "Select your Android TV") != null);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /** A new user's screen from the home screen's Android button, paired with the TV picked. */
    private Activity pairedScreen() throws Exception {
        Activity screen = openFromHome().get();
        pickTv(screen, tv.remotePort());
        enterCode(screen, shown -> shown);
        awaitConnected(screen);
        return screen;
    }

    private List<String> lines(String start) {
        // Log lines beginning with start, in printed order.
        return Arrays.stream(printed.toString().split("\n")).filter(line -> line.startsWith(start)).collect(Collectors.toList());
    }

    @Test
    public void keyboardAndTheTvFieldOpenTheOverlayWhoseEditsReachTheTv() throws Exception {
        Activity screen = pairedScreen();
        screen.findViewById(R.id.keyboard).performClick();
        ImeInterceptView box = screen.findViewById(R.id.ime_input);
        assertTrue(box.isShown());
        InputConnection keyboard = box.onCreateInputConnection(new EditorInfo());
        // "hello".split("") gives the five letters. Each commit is expected to send the whole
        // field text, "h" up to "hello", and the one-character delete sends "hell".
        for (String letter : "hello".split("")) keyboard.commitText(letter, 1);
        keyboard.deleteSurroundingText(1, 0);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // The TV finishes its field on done, and that closes the overlay.
        await(screen, "overlay closed", () -> screen.findViewById(R.id.ime_input) == null);
        assertEquals(List.of("text \"h\" (ime 1, field 1)", "text \"he\" (ime 1, field 1)", "text \"hel\" (ime 1, field 1)",
                "text \"hell\" (ime 1, field 1)", "text \"hello\" (ime 1, field 1)", "text \"hell\" (ime 1, field 1)",
                "text done: \"hell\""), lines("text"));

        // showTextField opens the overlay from the TV's side, prefilled with the TV field's text;
        // edits there carry field 2.
        tv.showTextField("news");
        await(screen, "the TV's field", () -> screen.findViewById(R.id.ime_input) != null
                && "news".contentEquals(((EditText) screen.findViewById(R.id.ime_input)).getText()));
        ImeInterceptView tvField = screen.findViewById(R.id.ime_input);
        keyboard = tvField.onCreateInputConnection(new EditorInfo());
        // Pasting " today" from the clipboard is expected to append it, giving "news today".
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", " today"));
        keyboard.performContextMenuAction(android.R.id.paste);
        assertEquals("news today", tvField.getText().toString());
        await(screen, "paste", () -> printed.toString().contains("text \"news today\" (ime 1, field 2)"));
        // Asking to delete 99 characters removes all 10 there are. The TV then gets an empty text
        // and, in the whole log, ten key 67 presses (KeyEvent's delete), one per character of
        // "news today".
        keyboard.deleteSurroundingText(99, 0);
        await(screen, "emptied", () -> {
            List<String> text = lines("text");
            return text.get(text.size() - 1).equals("text \"\"");
        });
        assertEquals(10, count("key 67 press"));
    }

    @Test
    public void voiceAsksForTheMicrophoneThenStreamsItToTheTvUntilPressedAgain() throws Exception {
        String mic = "android.permission.RECORD_AUDIO";
        // Denied first, so the first orb click has to request RECORD_AUDIO.
        shadowOf(app).denyPermissions(mic);
        Activity screen = pairedScreen();
        SpeechOrbView orb = screen.findViewById(R.id.speech_orb);
        orb.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{mic}, asked.requestedPermissions);
        // -1 is the platform's PERMISSION_DENIED, which is expected to bring up the dialog
        // explaining the microphone.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.mic_permission_message), shadowOf(why).getMessage().toString());
        why.dismiss();

        shadowOf(app).grantPermissions(mic);
        AtomicLong heard = new AtomicLong();
        // A loud tone, as fast as a microphone gives it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/32 ms paces reads at 32000 bytes a second, which is 16000
                    // two-byte samples, the rate of the begin line. A 3200-byte read takes 100 ms,
                    // and 16000 bytes is half a second.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Writes little-endian 16-bit samples of amplitude 20000. The sine repeats every
                // 72 bytes, 36 samples, and an odd trailing byte is left untouched.
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) (20000 * Math.sin(i * Math.PI / 36));
                    audio[offset + i] = (byte) sample;
                    audio[offset + i + 1] = (byte) (sample >> 8);
                }
                // heard totals the bytes delivered, to compare with the byte count the TV reports.
                heard.addAndGet(size);
                return size;
            }
        });
        try {
            orb.performClick();
            // While recording this loud signal, the orb is expected to be activated and scaled
            // above 1.3.
            await(screen, "orb grown loud", () -> orb.isActivated() && orb.getScaleX() > 1.3f);
            await(screen, "half a second of audio", () -> heard.get() >= 16000);
            orb.performClick();
            await(screen, "voice end", () -> printed.toString().contains("voice: end"));
            await(screen, "orb at rest", () -> !orb.isActivated() && orb.getScaleX() == 1f);
        } finally {
            // Cleared in finally so no later test reads this source.
            ShadowAudioRecord.clearSource();
        }
        // The middle line must equal heard, so every byte read is expected to reach the TV before
        // the end line.
        assertEquals(List.of("voice: begin, 16000 Hz", "voice: " + heard.get() + " audio bytes", "voice: end"), lines("voice"));
    }

    private static void touch(View view, int action, float x, float y) {
        // Single-pointer event at the current uptime, with down time and meta state 0, recycled
        // once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void trackpadSwipesAndTapsReachTheTvAsDpadKeys() throws Exception {
        Activity screen = pairedScreen();
        screen.findViewById(R.id.trackpad_toggle).performClick();
        View pad = screen.findViewById(R.id.trackpad);
        assertTrue(pad.isShown());
        // Each row is down at x, y, then move and up at the second x, y. 200 right and 30 down is
        // a right swipe (22). 10 left and 180 up is an up swipe (19). A 2 by 1 pixel move is a tap
        // on the centre (23).
        float[][] gestures = {{100, 100, 300, 130}, {200, 200, 190, 20}, {100, 100, 102, 101}};
        for (float[] g : gestures) {
            touch(pad, MotionEvent.ACTION_DOWN, g[0], g[1]);
            touch(pad, MotionEvent.ACTION_MOVE, g[2], g[3]);
            touch(pad, MotionEvent.ACTION_UP, g[2], g[3]);
        }
        await(screen, "keys", () -> keys().size() >= 6);
        assertEquals(List.of("key 22 press", "key 22 release", "key 19 press", "key 19 release", "key 23 press",
                "key 23 release"), keys());
    }

    @Test
    public void lostSessionReconnectsWhenTheTvIsBackAndStopReconnectingGoesIdle() throws Exception {
        Activity screen = pairedScreen();
        ShadowToast.reset();
        tv.stop();
        // The first of five attempts is shown once the session drops.
        await(screen, "reconnecting", () -> Host.withText(screen, "Connection lost. Reconnecting\u2026\nAttempt 1 of 5") != null);
        tv.start();
        await(screen, "reconnected", () -> "Connection Successful".equals(ShadowToast.getTextOfLatestToast()));
        // After reconnecting, the stop button is gone and keys reach the TV over a second session.
        assertNull(Host.withText(screen, "Stop reconnecting"));
        screen.findViewById(R.id.up).performClick();
        await(screen, "key", () -> keys().contains("key 19 press"));
        assertEquals(2, count("remote: session active"));

        tv.stop();
        await(screen, "reconnecting", () -> Host.withText(screen, "Stop reconnecting") != null);
        // Stop reconnecting ends the attempts and returns to the idle screen.
        Host.withText(screen, "Stop reconnecting").performClick();
        await(screen, "idle screen", () -> Host.withText(screen, "Select your Android TV") != null);
    }

    @Test
    public void reconnectAttemptDueWhilePausedRunsOnResume() throws Exception {
        ActivityController<Remote_Android> controller = openFromHome();
        Activity screen = controller.get();
        pickTv(screen, tv.remotePort());
        enterCode(screen, shown -> shown);
        awaitConnected(screen);
        ShadowToast.reset();
        tv.stop();
        await(screen, "reconnecting", () -> Host.withText(screen, "Connection lost. Reconnecting\u2026\nAttempt 1 of 5") != null);
        // While paused, 4 s of looper time pass, beyond the first attempt's 3 s wait. The TV is
        // back before resume, and resume runs the due attempt.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        tv.start();
        controller.resume();
        await(screen, "reconnected", () -> "Connection Successful".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deviceTargetFailingWhilePausedIsTriedAgainOnResume() throws Exception {
        // The .invalid domain never resolves, so the connection fails while the screen is paused,
        // as the awaited log line shows.
        ActivityController<Remote_Android> controller = Robolectric.buildActivity(Remote_Android.class,
                new Intent(app, Remote_Android.class).putExtra("device_ip", "tv.invalid").putExtra("device_name", "Bedroom TV"));
        Activity screen = controller.create().start().postCreate(null).resume().pause().get();
        await(screen, "failure while paused", () -> ShadowLog.getLogsForTag("Remote_Android").stream()
                .anyMatch(log -> log.msg.startsWith("connectToPreSelectedDevice failed")));
        Host.runUntil(() -> false, 300);
        // On resume the failure is shown as a dialog, and the connecting overlay is gone.
        controller.resume();
        await(screen, "failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNull(Host.withText(screen, "Connecting to Bedroom TV\u2026"));
    }

    @Test
    public void reconnectBacksOffFiveTimesThenTheDeviceTargetFails() throws Exception {
        Activity screen = Host.start(new Intent(app, Remote_Android.class).putExtra("device_ip", "127.0.0.1")
                .putExtra("device_name", "Bedroom TV"));
        // A device target to an unpaired TV goes straight to the code screen, so no pickTv is
        // needed.
        enterCode(screen, shown -> shown);
        awaitConnected(screen);
        tv.stop();
        // Each attempt is announced as it is scheduled; the clock runs in half seconds.
        List<Long> announced = new ArrayList<>();
        BooleanSupplier failed = () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        long now = 0;
        // Advances the looper 500 ms at a time, with a 5 ms sleep for background threads. Stops at
        // the dialog or a sixth announcement, so times are multiples of 500 ms.
        while (!failed.getAsBoolean() && announced.size() <= 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            now += 500;
            Thread.sleep(5);
            if (Host.withText(screen, "Connection lost. Reconnecting\u2026\nAttempt " + (announced.size() + 1) + " of 5") != null) {
                announced.add(now);
            }
        }
        long gaveUp = now;
        List<Long> gaps = new ArrayList<>();
        for (int i = 1; i < announced.size(); i++) gaps.add(announced.get(i) - announced.get(i - 1));
        // 3, 6, 12, 24, 48 s to each attempt, checked 5 s after its wait once more
        assertEquals(List.of(11_000L, 17_000L, 29_000L, 53_000L), gaps);
        // Each asserted number is 5 s more than a doubling wait: 11 = 6 + 5, 17 = 12 + 5, 29 = 24
        // + 5, 53 = 48 + 5. The 101 s from the fifth announcement to the dialog is 96 + 5.
        assertEquals(101_000L, gaveUp - announced.get(4));
        assertEquals("Connection Failed", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    private static long interstitials() {
        // Counts AdManager log lines for a shown interstitial. The count is cumulative within the
        // test.
        return ShadowLog.getLogsForTag("AdManager").stream().filter(log -> log.msg.equals("Interstitial showed.")).count();
    }

    @Test
    public void backClosesTheKeyboardAndLeavesAfterTheInterstitialOrAtOnceWithAdsRemoved() throws Exception {
        // Loaded before the screen opens, so the first Back has an interstitial to show.
        AdManager.getInstance(app).loadInterstitial();
        Activity screen = pairedScreen();
        screen.findViewById(R.id.keyboard).performClick();
        assertTrue(screen.findViewById(R.id.ime_input).isShown());
        // One back press with the keyboard overlay open is expected both to close it and, after
        // the interstitial, to finish the screen.
        screen.onBackPressed();
        Host.runUntil(() -> false, 200);
        assertNull(screen.findViewById(R.id.ime_input));
        assertEquals(1, interstitials());
        assertTrue(screen.isFinishing());

        // With all ads removed, Back finishes at once and no further interstitial is counted.
        RemoveAdsPrefs.INSTANCE.setAllAdsRemoved(app, true);
        Activity adFree = openFromHome().get();
        adFree.onBackPressed();
        assertTrue(adFree.isFinishing());
        assertEquals(1, interstitials());
    }

    @Test
    public void reviewLaunchesSeventySecondsAfterPairingAndTheBannerOpensPurchases() throws Exception {
        Activity screen = pairedScreen();
        String review = "InAppReview_android_phillips {}";
        // 60 s of looper time after pairing pass with no review event, and 10 s more bring it, so
        // the review falls between 60 and 70 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(events().contains(review));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(events().contains(review));
        // The banner button starts InAppActivity and logs its own analytics event.
        screen.findViewById(R.id.in_app_button).performClick();
        assertEquals(InAppActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(events().contains("InApps_fs {}"));
    }

    private static List<String> events() {
        // Messages logged under the FirebaseAnalytics tag, text only, in order.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
