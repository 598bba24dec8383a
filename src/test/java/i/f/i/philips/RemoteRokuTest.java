package i.f.i.philips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.ads.AdManager;
import app.ads.RemoveAdsPrefs;
import app.discovery.DiscoveryManager;
import cysalin.tvremote.philips.activities.MainActivity_Philips;
import devices.RokuDevice;
import k.h.a.n.Discovery.Device;
import roku.DevicePickerFragment;
import start.Host;
import w.a.l.AppsListRoku;

/** The Roku remote against the Roku stand-in on 127.0.0.1 (ECP on 8060, SSDP on a free port). */
@RunWith(RobolectricTestRunner.class)
public class RemoteRokuTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Created anew in each setup and stopped after each test, so no test sees requests left by
     * another.
     */
    private RokuDevice roku;

    @Before
    public void startRoku() throws Exception {
        // ECP listens on 8060, the port in openWithDevice's location. The SSDP port is passed as 0
        // and read back through ssdpPort() after start, so the prefs get the port actually bound.
        roku = new RokuDevice(8060, 0, "Living Room Roku");
        roku.start();
        // commit writes synchronously, so the host and port are in place before anything below
        // builds a discovery manager that reads them.
        app.getSharedPreferences("discovery_settings", Context.MODE_PRIVATE).edit()
                .putString("ssdp_host", "127.0.0.1").putInt("ssdp_port", roku.ssdpPort()).commit();
        // The settings are read when the manager is made: drop one an earlier test made.
        Field instance = DiscoveryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target argument is null; clearing it makes the next manager
        // get built from the prefs just written.
        instance.set(null, null);
        // The picked IP is static as well and would otherwise carry over, letting the deviceIp
        // assertion pass on an earlier test's pick.
        DevicePickerFragment.deviceIp = null;
    }

    @After
    public void stopRoku() {
        // Frees port 8060 for the next test's RokuDevice.
        roku.stop();
    }

    /**
     * Polls at most 300 times. Each round advances the looper by 50 ms of virtual time and sleeps
     * 20 ms of real time so network threads can progress, about 15 s virtual and 6 s real in all,
     * before failing with "timed out".
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The next ECP command the stand-in received (discovery's requests aside). */
    private String nextCommand() throws InterruptedException {
        // Each read waits up to 5000 ms and lines not starting with POST are skipped. A null line
        // ends the loop and is returned, which then fails the caller's assertEquals.
        for (String line = roku.next(5000); line != null; line = roku.next(5000)) {
            if (line.startsWith("POST ")) return line;
        }
        return null;
    }

    /** Home's Roku button, then the picker: returns the remote once the stand-in is picked. */
    private Remote_roku openThroughPicker() throws Exception {
        // setup takes the home activity through create, start and resume, so its views exist
        // before the click.
        Activity home = Robolectric.buildActivity(MainActivity_Philips.class).setup().get();
        home.findViewById(R.id.roku_remote_layout).performClick();
        Remote_roku remote = (Remote_roku) Host.start(shadowOf(home).getNextStartedActivity());
        ListView list = remote.findViewById(R.id.roku_devices);
        // The list fills asynchronously from SSDP, so the test waits until exactly the one
        // RokuDevice is listed.
        until(() -> list.getCount() == 1);
        List<String> texts = Host.visibleTexts(remote);
        // The row label joins the friendly name with " - Roku", and a second line pairs the OS
        // with the model name.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Choose your Roku", "Living Room Roku - Roku", "Roku · Roku Ultra")));
        shadowOf(list).performItemClick(0);
        // The device list leaves the view hierarchy once a row is picked, which marks the remote
        // as ready for key presses.
        until(() -> remote.findViewById(R.id.roku_devices) == null);
        return remote;
    }

    private Remote_roku openWithDevice() throws Exception {
        Device device = new Device("Living Room Roku - Roku", "127.0.0.1", "http://127.0.0.1:8060/", 0, "Roku", "Roku Ultra", "Living Room Roku", "Roku");
        // The device rides under the extra selected_device_vr, and with it set no picker is added,
        // as aDeviceInTheIntentSkipsThePicker checks.
        return (Remote_roku) Host.start(new Intent(app, Remote_roku.class).putExtra("selected_device_vr", device));
    }

    private Remote_roku openSearch() throws Exception {
        Remote_roku remote = openWithDevice();
        remote.findViewById(R.id.open_search).performClick();
        // The close button turns visible only once the search panel is open, so typing after this
        // reaches the input.
        until(() -> remote.findViewById(R.id.close).getVisibility() == View.VISIBLE);
        return remote;
    }

    @Test
    public void pickerListsTheRokuFoundBySsdpAndPickingItShowsTheRemote() throws Exception {
        Remote_roku remote = openThroughPicker();
        assertEquals("127.0.0.1", DevicePickerFragment.deviceIp);
        assertTrue(Host.visibleTexts(remote).contains("Home"));
        remote.findViewById(R.id.home).performClick();
        assertEquals("POST /keypress/Home", nextCommand());
    }

    @Test
    public void aDeviceInTheIntentSkipsThePicker() throws Exception {
        Remote_roku remote = openWithDevice();
        // Runs posted work first, so an empty container shows that no picker fragment was ever
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) remote.findViewById(R.id.container)).getChildCount());
        remote.findViewById(R.id.select).performClick();
        assertEquals("POST /keypress/Select", nextCommand());
    }

    @Test
    public void everyKeyButtonPostsItsKeypress() throws Exception {
        Remote_roku remote = openWithDevice();
        int[] ids = {R.id.power, R.id.input_tuner, R.id.av_input, R.id.hdmi1, R.id.hdmi2, R.id.hdmi3, R.id.hdmi4,
                R.id.back, R.id.home, R.id.up, R.id.left, R.id.select, R.id.right, R.id.down, R.id.replay, R.id.info,
                R.id.rev, R.id.play, R.id.fwd, R.id.v_up, R.id.v_down, R.id.v_mute, R.id.c_down, R.id.c_up};
        // keys[i] is the ECP key that ids[i] must post; the arrays pair by index, so a new button
        // needs an entry at the same position in both.
        String[] keys = {"PowerOff", "InputTuner", "InputAV1", "InputHDMI1", "InputHDMI2", "InputHDMI3", "InputHDMI4",
                "Back", "Home", "Up", "Left", "Select", "Right", "Down", "InstantReplay", "Info",
                "Rev", "Play", "Fwd", "VolumeUp", "VolumeDown", "VolumeMute", "ChannelDown", "ChannelUp"};
        for (int i = 0; i < ids.length; i++) {
            remote.findViewById(ids[i]).performClick();
            assertEquals("POST /keypress/" + keys[i], nextCommand());
        }
        assertEquals("Info Replay", ((Button) remote.findViewById(R.id.info)).getText() + " " + ((Button) remote.findViewById(R.id.replay)).getText());
    }

    @Test
    public void searchPanelTypesOnTheDevice() throws Exception {
        Remote_roku remote = openSearch();
        EditText input = remote.findViewById(R.id.input_text);
        // Each setText adds one character, and only that character is posted as Lit_ with a space
        // encoded as %20; for example "ab " ends in a space and posts Lit_%20.
        for (String typed : new String[]{"a", "ab", "ab ", "ab c"}) {
            input.setText(typed);
            assertEquals("POST /keypress/Lit_" + typed.substring(typed.length() - 1).replace(" ", "%20"), nextCommand());
        }
        // Shrinking "ab c" to "ab " by one character posts a single Backspace.
        input.setText("ab ");
        assertEquals("POST /keypress/Backspace", nextCommand());
        // Growing "ab " to "ab hi there" posts the whole appended "hi there" as one Lit_ request
        // rather than one per character.
        input.setText("ab hi there");
        assertEquals("POST /keypress/Lit_hi%20there", nextCommand());

        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, remote.findViewById(R.id.search_panel).getVisibility());

        // A key button clears the box, which erases the typed text on the device.
        remote.findViewById(R.id.play).performClick();
        // The box held "ab hi there", 11 characters, so clearing it posts 11 Backspaces along with
        // the Play keypress, 12 requests in all.
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 12; i++) sent.add(nextCommand());
        List<String> expected = new ArrayList<>(Collections.nCopies(11, "POST /keypress/Backspace"));
        expected.add("POST /keypress/Play");
        // Sorting both lists makes the check independent of the order in which the 12 requests
        // arrive.
        Collections.sort(sent);
        Collections.sort(expected);
        assertEquals(expected, sent);
    }

    @Test
    public void microphoneResultIsTypedOnTheDevice() throws Exception {
        Remote_roku remote = openSearch();
        View mic = remote.findViewById(R.id.v3);
        assertEquals(View.VISIBLE, mic.getVisibility());
        mic.performClick();
        // The click starts speech recognition for a result; its intent is taken so that
        // receiveResult can hand a result back to it.
        Intent speech = shadowOf(remote).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("play jazz", "pay jazz"));
        shadowOf(remote).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // Only the first result, "play jazz", is typed; "pay jazz" sends nothing.
        assertEquals("POST /keypress/Lit_play%20jazz", nextCommand());

        // A shorter result replaces the whole box: the device's text is erased, then the result typed.
        mic.performClick();
        speech = shadowOf(remote).getNextStartedActivityForResult().intent;
        shadowOf(remote).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("pause"))));
        List<String> sent = new ArrayList<>();
        // "play jazz" is 9 characters, so replacing it with "pause" posts 9 Backspaces and one
        // Lit_pause, ten requests in all.
        for (int i = 0; i < 10; i++) sent.add(nextCommand());
        Collections.sort(sent);
        // "Backspace" sorts before "Lit_pause", so this list is already in the sorted order of
        // sent.
        List<String> expected = new ArrayList<>(Collections.nCopies(9, "POST /keypress/Backspace"));
        expected.add("POST /keypress/Lit_pause");
        assertEquals(expected, sent);
    }

    @Test
    public void appsListsTheDevicesAppsAndLaunchesTheOneTapped() throws Exception {
        Remote_roku remote = openThroughPicker();
        remote.findViewById(R.id.open_apps).performClick();
        Intent next = shadowOf(remote).getNextStartedActivity();
        assertEquals(AppsListRoku.class.getName(), next.getComponent().getClassName());
        Activity apps = Host.start(next);
        ListView list = apps.findViewById(cysalin.tvremote.philips.R.id.apps_list);
        // The list fills from the device's app list, with four entries once loaded.
        until(() -> list.getCount() == 4);
        assertTrue(Host.visibleTexts(apps).containsAll(Arrays.asList("Netflix", "YouTube", "Hulu", "HDMI 1")));
        shadowOf(list).performItemClick(1);
        // Tapping row 1 posts a launch carrying that app's id, here 837.
        assertEquals("POST /launch/837", nextCommand());
    }

    @Test
    public void freeUserSeesAdsAndTheReviewAndLeavesAfterTheInterstitial() throws Exception {
        app.getSharedPreferences("roku_rate_us", Context.MODE_PRIVATE).edit().putInt("roku_rate_us_id", 3).commit();
        // Loaded before the remote opens, so an interstitial is ready by the time back is pressed
        // below.
        AdManager.getInstance(app).loadInterstitial();
        Remote_roku remote = openSearch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, remote.findViewById(R.id.adContainer).getVisibility());
        assertEquals(1, ((ViewGroup) remote.findViewById(R.id.fl_ad_large)).getChildCount());

        // No InAppReview event after 60 s of looper time, but one by 70 s, which places the review
        // request between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(events().contains("InAppReview_ROKU_utrc {}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(events().contains("InAppReview_ROKU_utrc {}"));

        // The first back only closes the open search panel. The second back does not finish at
        // once: finishing waits for the interstitial, which shows once posted work runs on idle.
        remote.onBackPressed();
        assertEquals(View.GONE, remote.findViewById(R.id.search_panel).getVisibility());
        assertFalse(remote.isFinishing());
        remote.onBackPressed();
        assertFalse(remote.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interstitialShown());
        assertTrue(remote.isFinishing());
    }

    @Test
    public void paidUserGetsNoAdsAndLeavesAtOnce() throws Exception {
        RemoveAdsPrefs.INSTANCE.setAllAdsRemoved(app, true);
        AdManager.getInstance(app).loadInterstitial();
        Remote_roku remote = openWithDevice();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, remote.findViewById(R.id.adContainer).getVisibility());
        // With all ads removed, a single back finishes immediately and no interstitial is logged.
        remote.onBackPressed();
        assertTrue(remote.isFinishing());
        assertFalse(interstitialShown());
    }

    private static boolean interstitialShown() {
        // Matches the exact message, so a log line with different wording does not count as shown.
        return ShadowLog.getLogsForTag("AdManager").stream().anyMatch(log -> log.msg.equals("Interstitial showed."));
    }

    private static List<String> events() {
        // Messages are an event name followed by its parameters, as in "InAppReview_ROKU_utrc {}".
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
