/*
 * Drives the ad manager, the app-open ad manager and the consent helper under Robolectric. Results
 * are read from MobileAds log lines, the native-ad flow, a callback counter and stored
 * preferences. reset() clears AdManager's static instance and empties the log before each test, so
 * shown() counts start at zero. Ad work completes only when the main looper runs, so tests call
 * idle() at chosen points to let a load, a dismissal or a reload land between assertions.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        // Nulling the static instance keeps a test from reusing the manager, and the remove-ads
        // state, that an earlier test left behind.
        field(AdManager.class, "current").set(null, null);
        ShadowLog.clear();
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, not inherited ones, and
     * throws NoSuchFieldException for an absent name; setAccessible opens private fields for
     * reading and writing.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void idle() {
        // Runs every task queued on Robolectric's paused main looper; a load or dismissal started
        // by a call has not happened until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long shown(String ad) {
        // Counts MobileAds lines that begin with the kind followed by " shown over", so
        // shown("interstitial") ignores app-open lines.
        return ShadowLog.getLogsForTag("MobileAds").stream().filter(log -> log.msg.startsWith(ad + " shown over")).count();
    }

    private final AtomicInteger finished = new AtomicInteger();
    /**
     * Kotlin's Function0 must return Unit, so the lambda counts one completion and returns
     * Unit.INSTANCE.
     */
    private final Function0<Unit> onFinished = () -> { finished.incrementAndGet(); return Unit.INSTANCE; };

    @Test
    public void interstitialCallbackRunsOnceOnEveryPath() {
        AdManager ads = AdManager.getInstance(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // None loaded yet: the caller goes on at once and a load starts.
        ads.showInterstitial(activity, onFinished);
        // With no ad ready the callback runs synchronously, and the load started then does not
        // call it again when idle() lets it finish.
        assertEquals(1, finished.get());
        idle();
        assertEquals(1, finished.get());

        // Loaded: shown, and the caller goes on once the ad is dismissed.
        ads.showInterstitial(activity, onFinished);
        // The callback is still pending right after the show and runs only when idle() lets the
        // dismissal through, moving the count from 1 to 2.
        assertEquals(1, shown("interstitial"));
        assertEquals(1, finished.get());
        idle();
        assertEquals(2, finished.get());

        // Ads removed: the reloaded ad is held but not shown.
        ads.setRemoveAds(true);
        ads.showInterstitial(activity, onFinished);
        idle();
        // The callback still runs once, count 3, while the shown count stays at 1.
        assertEquals(3, finished.get());
        assertEquals(1, shown("interstitial"));
    }

    @Test
    public void removingAdsEmptiesTheNativeSlotAndStopsItsLoads() {
        AdManager ads = AdManager.getInstance(app);
        ads.loadNativeAd1();
        idle();
        NativeAd ad = ads.getNativeAdsFlow().getValue();
        // A loaded native ad carries the "Placeholder ad" headline; keeping the reference lets the
        // test see it destroyed later.
        assertEquals("Placeholder ad", ad.getHeadline());

        ads.setRemoveAds(true);
        // Removing ads empties the flow, destroys the ad that was in it so its headline reads
        // null, and stores the flag in RemoveAdsPrefs.
        assertNull(ads.getNativeAdsFlow().getValue());
        assertNull(ad.getHeadline());
        assertTrue(RemoveAdsPrefs.INSTANCE.isAllAdsRemoved(app));
        // A load requested after removal publishes nothing.
        ads.loadNativeAd1();
        idle();
        assertNull(ads.getNativeAdsFlow().getValue());
    }

    @Test
    public void nativeLoadsInFlightDestroyTheAdTheyReplaceAndAreDroppedOnceAdsAreRemoved() {
        AdManager ads = AdManager.getInstance(app);
        // Two loads start back to back; running the looper one task at a time stops as soon as the
        // first publishes, before the second lands.
        ads.loadNativeAd1();
        ads.loadNativeAd1();
        while (ads.getNativeAdsFlow().getValue() == null) shadowOf(Looper.getMainLooper()).runOneTask();
        NativeAd replaced = ads.getNativeAdsFlow().getValue();
        idle();
        // The second load replaced the first in the flow and destroyed it, so the replaced ad's
        // headline is now null.
        assertNull(replaced.getHeadline());

        ads.loadNativeAd1();
        // Ads are removed while this load is still in flight, and its result is dropped when it
        // lands.
        ads.setRemoveAds(true);
        idle();
        assertNull(ads.getNativeAdsFlow().getValue());
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesBackToTheForeground() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // The first start finds no ad and loads one for the next.
        idle();
        assertEquals(0, shown("app-open ad"));

        // Stopping and restarting the activity brings the app back to the foreground, which shows
        // the ad loaded on the first start.
        controller.pause().stop();
        controller.restart().resume();
        assertEquals(1, shown("app-open ad"));
        idle();

        // With ads removed, a later return to the foreground shows nothing, and the count stays at
        // 1.
        AdManager.getInstance(app).setRemoveAds(true);
        idle();
        controller.pause().stop();
        controller.restart().resume();
        idle();
        assertEquals(1, shown("app-open ad"));
    }

    @Test
    public void appOpenAdShowsOnceAtATimeAndNotAfterFourHours() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
        // Reads the application's private appOpenAdManager field by reflection, so the test drives
        // the instance the app itself holds.
        AppOpenAdManager manager = appOpenAdManager();

        manager.showAdIfAvailable(activity, onFinished);
        // The second call comes while the first ad is on screen and shows nothing more; after
        // idle() the counter reads 1, so only one callback has run.
        manager.showAdIfAvailable(activity, onFinished);
        assertEquals(1, shown("app-open ad"));
        idle();
        assertEquals(1, finished.get());

        // The reloaded ad has aged past four hours: it is replaced, not shown.
        Field loadTime = field(AppOpenAdManager.class, "loadTime");
        // 14,400,000 ms is 4 × 60 × 60 × 1000, or four hours, so moving loadTime back by it makes
        // the held ad count as expired.
        loadTime.setLong(manager, loadTime.getLong(manager) - 14_400_000L);
        manager.showAdIfAvailable(activity, () -> Unit.INSTANCE);
        assertEquals(1, shown("app-open ad"));
        // idle() lets the replacement load finish, and the next call shows it, taking the count to
        // 2.
        idle();
        manager.showAdIfAvailable(activity, () -> Unit.INSTANCE);
        assertEquals(2, shown("app-open ad"));
    }

    private AppOpenAdManager appOpenAdManager() throws Exception {
        return (AppOpenAdManager) field(app.getClass(), "appOpenAdManager").get(app);
    }

    @Test
    public void consentIsPurposeOneOfAStoredTcString() {
        // The consent helper reads the IABTCF_TCString and IABTCF_PurposeConsents keys from this
        // preferences file.
        SharedPreferences prefs = app.getSharedPreferences("IABTCF_prefs", 0);
        // With no TC string stored, consent is assumed.
        assertTrue(ConsentHelper.INSTANCE.hasUserConsent(app));
        prefs.edit().putString("IABTCF_TCString", "CP-tc").putString("IABTCF_PurposeConsents", "1011").commit();
        // Consent follows the first character of PurposeConsents, which is purpose one: "1011"
        // gives consent, "0111" withholds it, and an empty string counts as no consent.
        assertTrue(ConsentHelper.INSTANCE.hasUserConsent(app));
        prefs.edit().putString("IABTCF_PurposeConsents", "0111").commit();
        assertFalse(ConsentHelper.INSTANCE.hasUserConsent(app));
        prefs.edit().putString("IABTCF_PurposeConsents", "").commit();
        assertFalse(ConsentHelper.INSTANCE.hasUserConsent(app));
    }
}
