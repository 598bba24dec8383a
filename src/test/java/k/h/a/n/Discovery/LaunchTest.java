/*
 * Checks the launch path from SplashActivity to the home screen and the app_session analytics
 * event logged on the way. launch() asserts the splash texts, waits for the splash to start
 * MainActivity_Philips and finish, then starts that screen and returns the single app_session
 * message from the FirebaseAnalytics log. The launch count comes from the app_launch_counter
 * prefs, so the tests differ only in what they seed before launching.
 */
package k.h.a.n.Discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import cysalin.tvremote.philips.activities.MainActivity_Philips;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Launches the splash, follows it to the screen it opens and returns the logged app_session. */
    private String launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<String> texts = Host.visibleTexts(splash);
        assertTrue(texts.toString(), texts.contains("Philips TV Remote"));
        assertTrue(texts.toString(), texts.contains("ANDROID   \u2022   TITAN    \u2022    ROKU"));

        // Waits up to 20 s for the splash to start its next screen.
        Intent next = Host.awaitStartedActivity(splash, 20_000);
        assertEquals(MainActivity_Philips.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Host.start(next);

        List<String> sessions = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("app_session ")).collect(Collectors.toList());
        // Exactly one app_session event, even though both the splash and the home screen have run.
        assertEquals(1, sessions.size());
        return sessions.get(0);
    }

    @Test
    public void firstLaunchShowsTheSplashThenHome() throws Exception {
        assertEquals("app_session {is_premium=false, launch_count=1, launch_milestone=first_open}", launch());
    }

    @Test
    public void aSplashLeftBeforeItIsDoneOpensNoScreen() throws Exception {
        // Destroyed right after setup, the splash must start nothing, even after 12 s of waiting.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy().get();
        assertNull(Host.awaitStartedActivity(splash, 12_000));
    }

    @Test
    public void laterLaunchCountsOnFromTheSavedCount() throws Exception {
        // A saved count of 3 makes this launch the fourth, with the milestone returning_user
        // instead of first_open.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_launch_counter", Context.MODE_PRIVATE)
                .edit().putInt("launch_count", 3).commit();
        assertEquals("app_session {is_premium=false, launch_count=4, launch_milestone=returning_user}", launch());
    }
}
