/*
 * Checks the home screen: its remote and menu buttons, the screens and intents they start, and
 * when native and interstitial ads appear or stay away. The ad start flag, pause flag, held native
 * ads and interstitial singleton are static, so @Before resets each one and clears the log. home()
 * creates and resumes the screen, then idles the main looper so ad loads posted during start-up
 * complete. click() taps a view and returns the intent Robolectric recorded for it. Ad behaviour
 * is read back from exact MobileAds log messages.
 */
package cysalin.tvremote.philips.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import app.ads.LogoScreenInterstitials;
import app.ads2.BaseAdActivity;
import app.ads2.NativeAdDisplay;
import app.ads2.NativeAdLoader;
import cysalin.tvremote.philips.R;
import i.f.i.philips.Remote_Android;
import i.f.i.philips.Remote_roku;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivity_PhilipsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetProcessState() throws Exception {
        MainActivity_Philips.adsStarted.set(false);
        BaseAdActivity.adsPaused = false;
        NativeAdLoader.smallAd = null;
        NativeAdDisplay.mediumAd = null;
        Field instance = LogoScreenInterstitials.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // LogoScreenInterstitials keeps its singleton in a private static field, which is reached
        // by reflection and nulled.
        instance.set(null, null);
        ShadowLog.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity_Philips> homeController() {
        ActivityController<MainActivity_Philips> controller = Robolectric.buildActivity(MainActivity_Philips.class).setup();
        idle();
        return controller;
    }

    private static MainActivity_Philips home() {
        return homeController().get();
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static long adLogs(String message) {
        // Matches whole messages, so "initialize" counts only that exact line.
        return ShadowLog.getLogsForTag("MobileAds").stream().filter(log -> log.msg.equals(message)).count();
    }

    private static CharSequence headlineIn(Activity activity, int frameId) {
        TextView headline = activity.findViewById(frameId).findViewById(R.id.ad_headline);
        // Null when the frame holds no view with the headline id, that is, when no native ad was
        // bound there.
        return headline == null ? null : headline.getText();
    }

    /**
     * Registers an activity whose filter takes ACTION_SENDTO on the mailto scheme; the DEFAULT
     * category is required for an implicit intent passed to startActivity to resolve to it.
     */
    private void installMailApp() {
        ComponentName mail = new ComponentName("mail.example", "mail.example.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(mail);
        packages.addIntentFilterForActivity(mail, filter);
    }

    @Test
    public void freeUserSeesTheRemotesAndANativeAd() {
        MainActivity_Philips home = home();
        List<String> texts = Host.visibleTexts(home);
        assertTrue(texts.toString(), texts.containsAll(List.of("Android TV / Google TV remote", "Roku TV remote",
                "Philips TV remote (Titan OS)", "Remove ads", "Rate us", "Share the app")));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_container).getVisibility());
        // The large native-ad frame holds the ad loaded during home().
        assertEquals("Placeholder ad", headlineIn(home, R.id.fl_ad_large).toString());
    }

    @Test
    public void aHeldNativeAdShowsInTheHomePlaceholder() {
        // A medium ad held before the screen is created is shown in the placeholder frame.
        NativeAdDisplay.mediumAd = new NativeAd();
        assertEquals("Placeholder ad", String.valueOf(headlineIn(home(), R.id.fl_adplaceholder)));
    }

    @Test
    public void withAdsRemovedTheAdContainerIsGoneAndNoAdLoadsOrShows() {
        app.getSharedPreferences("utrc_tv_remove_ads", Context.MODE_PRIVATE).edit().putBoolean("remove_all_ads", true).commit();
        // onResume reads the setting, so a screen created after one has resumed goes without ads.
        home();
        // Clearing the small ad left by the first screen lets the null check below show that the
        // second screen loads none.
        NativeAdLoader.smallAd = null;
        MainActivity_Philips home = home();

        assertEquals(View.GONE, home.findViewById(R.id.ad_container).getVisibility());
        assertNull(headlineIn(home, R.id.fl_ad_large));
        assertNull(NativeAdLoader.smallAd);
        assertEquals(Remote_Android.class.getName(), screen(click(home, R.id.android_remote_layout)));
        idle();
        // Opening a remote screen with ads removed logs no interstitial over the home screen.
        assertEquals(0, adLogs("interstitial shown over MainActivity_Philips"));
    }

    @Test
    public void consentAndMobileAdsStartOncePerProcess() {
        home();
        home();
        assertTrue(MainActivity_Philips.adsStarted.get());
        // The second home screen finds adsStarted already set, so MobileAds logs a single
        // initialize.
        assertEquals(1, adLogs("initialize"));
    }

    @Test
    public void remoteButtonsOpenTheirScreensEachFollowedByTheInterstitial() {
        MainActivity_Philips home = home();
        int[] buttons = {R.id.android_remote_layout, R.id.roku_remote_layout, R.id.ir_remote_layout};
        Class<?>[] screens = {Remote_Android.class, Remote_roku.class, Philips.class};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(screens[i].getName(), screen(click(home, buttons[i])));
            // Each click adds one interstitial line, and idle() runs the posted work before the
            // next click.
            assertEquals(i + 1, adLogs("interstitial shown over MainActivity_Philips"));
            idle();
        }
    }

    @Test
    public void removeAdsOpensThePurchaseScreen() {
        assertEquals(InAppActivity.class.getName(), screen(click(home(), R.id.in_app_button)));
    }

    @Test
    public void rateUsAsksOnItsOwnScreenUntilARemoteScreenStoredItsValue() throws Exception {
        ActivityController<MainActivity_Philips> controller = homeController();
        Intent next = click(controller.get(), R.id.rate_us_layout);
        assertEquals(OneScreenActivity.class.getName(), screen(next));

        Activity rate = Host.start(next);
        assertTrue(Host.visibleTexts(rate).containsAll(List.of("Enjoying Philips TV Remote?", "Rate now", "Not now")));
        Intent store = click(rate, R.id.rate_now_button);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent uses the market scheme with the app's package id.
        assertEquals("market://details?id=cysalin.tvremote.philips", store.getDataString());
        assertTrue(rate.isFinishing());

        // A value stored while home is away is read when it comes back.
        controller.pause().stop();
        // The value is stored while home is stopped and read on resume; the rate-us button then
        // goes straight to the store intent instead of the rating screen.
        app.getSharedPreferences("roku_rate_us", Context.MODE_PRIVATE).edit().putInt("roku_rate_us_id", 3).commit();
        controller.restart().resume();
        next = click(controller.get(), R.id.rate_us_layout);
        assertEquals("market://details?id=cysalin.tvremote.philips", next.getDataString());
    }

    @Test
    public void supportMailsTheSupportAddressOrSaysThereIsNoMailApp() {
        // With activity checking on, Robolectric starts only intents that resolve to an installed
        // activity, so without a mail app the tap records nothing and the screen shows a toast
        // instead.
        shadowOf(app).checkActivities(true);
        MainActivity_Philips home = home();
        assertNull(click(home, R.id.SupportImage));
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast());

        installMailApp();
        // Once a mailto handler exists, the support tap sends a mailto intent with an empty
        // subject and body.
        assertEquals("mailto:help@mail.example?subject=&body=", click(home, R.id.SupportImage).getDataString());
    }

    @Test
    public void infoOpensHelpWhoseButtonMailsFeedback() throws Exception {
        shadowOf(app).checkActivities(true);
        Intent next = click(home(), R.id.info_button);
        assertEquals(Info_help.class.getName(), screen(next));
        Activity help = Host.start(next);
        assertTrue(Host.visibleTexts(help).contains("How to use"));

        assertNull(click(help, R.id.email_button));
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast());
        installMailApp();
        assertEquals("mailto:support@mail.example?subject=&body=", click(help, R.id.email_button).getDataString());
    }

    @Test
    public void shareOffersTheAppsTextAndStoreLink() {
        Intent chooser = click(home(), R.id.share_layout);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT, read here with the typed
        // two-argument getParcelableExtra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("This is a Philips TV remote control app. Download Now to use your phone as a Smart TV Remote!\n"
                + "https://play.google.com/store/apps/details?id=cysalin.tvremote.philips", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backFinishesHome() {
        MainActivity_Philips home = home();
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
