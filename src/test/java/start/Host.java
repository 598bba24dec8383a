package start;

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
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import a.c.i.philips.ClientListenerService;
import app.discovery.DiscoveryManager;

/**
 * The host's part under Robolectric: starts the activities the app asks for, the way Android would,
 * and reads what a screen shows.
 */
public final class Host {
    private Host() {
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper, its clock a little ahead of real time so that work on other threads
     * can land, until the activity asks for another one; returns that intent, or null when
     * realMillis pass first.
     */
    public static Intent awaitStartedActivity(Activity activity, long realMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /** The texts a person sees on the activity's window, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The shown view whose text is text, or null. */
    public static View withText(Activity activity, String text) {
        List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        return null;
    }

    /** The activity's name and its visible texts, one per line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        for (String text : visibleTexts(activity)) out.append("  ").append(text).append('\n');
        return out.toString();
    }

    /**
     * Hands the app's own ClientListenerService to bindService, as Android would bind it; and
     * unbinding, as on Android, calls no onServiceDisconnected.
     */
    public static void serveClientService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ClientListenerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.setupService(ClientListenerService.class).onBind(intent));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Hands a service on this machine to the app's mDNS discovery the way the network would: found
     * by each discovery of its type, then resolved to 127.0.0.1 and port. Returns how many
     * discoveries took it (none while the app is not searching).
     */
    public static int announce(String type, String name, int port, Map<String, String> txt) {
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(type);
        int taken = 0;
        for (String key : new String[]{type, type + "."}) {
            List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners(key);
            for (NsdManager.DiscoveryListener listener : listeners == null ? List.<NsdManager.DiscoveryListener>of() : listeners) {
                listener.onServiceFound(found);
                taken++;
            }
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(type);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        txt.forEach(resolved::setAttribute);
        List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(found);
        if (resolves != null) resolves.forEach(listener -> listener.onServiceResolved(resolved));
        return taken;
    }

    /**
     * A fresh process's DiscoveryManager (each run is one), its SSDP searches pointed at this
     * machine's port ssdpPort instead of the multicast group.
     */
    public static void localDiscovery(int ssdpPort) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("discovery_settings", Context.MODE_PRIVATE).edit()
                .putString("ssdp_host", "127.0.0.1").putInt("ssdp_port", ssdpPort).commit();
        Field instance = DiscoveryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs the main looper, its clock a little ahead of real time, until done holds; false when
     * realMillis pass first.
     */
    public static boolean runUntil(BooleanSupplier done, long realMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + realMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }
}
