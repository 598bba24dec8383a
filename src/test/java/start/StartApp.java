package start;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k.h.a.n.Discovery.SplashActivity;

/**
 * README's start: launches the manifest's launcher activity and follows the app, printing each
 * screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.serveClientService();
        Activity screen = Host.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        System.out.print(Host.screen(screen));
        // The splash waits up to 10 s of real time for billing; a later screen that starts
        // nothing within 3 s is where the app rests.
        Intent next = Host.awaitStartedActivity(screen, 20_000);
        while (next != null) {
            screen = Host.start(next);
            System.out.print(Host.screen(screen));
            next = Host.awaitStartedActivity(screen, 3_000);
        }
    }
}
