package start;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import cysalin.tvremote.philips.R;
import devices.AndroidTvDevice;
import k.h.a.n.Discovery.SplashActivity;

/**
 * README's start: launches the manifest's launcher activity and follows the app, printing each
 * screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // -Dstart.android follows the home screen's Android button; "=remotePort:pairingPort" on to
        // the Android TV stand-in listening there (README), found as the network would show it.
        String android = System.getProperty("start.android");
        if (android != null) {
            Host.localDiscovery(9);
        }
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
        if (android == null) return;
        screen.findViewById(R.id.android_remote_layout).performClick();
        Activity remote = Host.start(Host.awaitStartedActivity(screen, 3_000));
        Host.runUntil(() -> Host.withText(remote, "Select your Android TV") != null, 5_000);
        System.out.print(Host.screen(remote));
        if (!android.contains(":")) return;
        String[] ports = android.split(":");
        RuntimeEnvironment.getApplication().getSharedPreferences("android_tv_settings", 0).edit()
                .putInt("pairing_port", Integer.parseInt(ports[1])).commit();
        Host.runUntil(() -> Host.announce(AndroidTvDevice.SERVICE_TYPE, "Android TV", Integer.parseInt(ports[0]), Map.of()) > 0, 5_000);
        Host.runUntil(() -> Host.withText(remote, "Android TV") != null, 5_000);
        System.out.print(Host.screen(remote));
        Host.withText(remote, "Android TV").performClick();
        Host.runUntil(() -> false, 5_000);
        System.out.print(Host.screen(remote));
    }
}
