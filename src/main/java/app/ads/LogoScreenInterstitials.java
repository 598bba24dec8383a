/*
 * Keeps parallel arrays of ad unit ids, slot numbers and loaded interstitials, and is used through
 * a lazily created shared instance. loadAds requests every unit and fills entries by index as
 * loads complete. showAd shows the first loaded ad in slot order and then starts loadAds again.
 * Requests here are built without the consent extras used in AdManager.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class LogoScreenInterstitials {

    private static LogoScreenInterstitials instance;
    private static final String[] adUnitIds = {"ca-app-pub-3940256099942544/1033173712"};
    // Slot number for each entry of adUnitIds.
    private static final int[] adSlots = {1};
    /**
     * One entry per ad unit; null until loaded and again after it is shown.
     */
    private final InterstitialAd[] interstitialAds;

    private LogoScreenInterstitials() {
        this.interstitialAds = new InterstitialAd[adUnitIds.length];
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static LogoScreenInterstitials getInstance() {
        if (instance == null) {
            instance = new LogoScreenInterstitials();
        }
        return instance;
    }

    /**
     * Requests every unit on each call. A success overwrites that entry, even when an ad is
     * already held; a failure only logs and leaves the entry as it was.
     */
    public void loadAds(final Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();
        for (int i = 0; i < adUnitIds.length; i++) {
            final int index = i;
            InterstitialAd.load(activity, adUnitIds[i], adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d("Ad_Manager_LogoScreen", "Ad failed to load: " + loadAdError.getMessage());
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The index is captured in the loop, so each callback writes the entry for its
                    // own unit.
                    interstitialAds[index] = interstitialAd;
                }
            });
        }
    }

    public void showAd(Activity activity) {
        // Shows the first loaded ad in slot order, drops it (an ad shows once), then reloads every
        // unit. If nothing is loaded, nothing is shown and no load starts.
        for (int adSlot : adSlots) {
            InterstitialAd interstitialAd = findLoadedAd(adSlot);
            if (interstitialAd != null) {
                // Clears every entry that refers to this ad, so the same ad is not shown twice.
                for (int i = 0; i < interstitialAds.length; i++) {
                    if (interstitialAds[i] == interstitialAd) interstitialAds[i] = null;
                }
                interstitialAd.show(activity);
                loadAds(activity);
                return;
            }
        }
    }

    /**
     * Scans the entries that carry this slot number and returns the first one that is loaded, or
     * null if none is.
     */
    private InterstitialAd findLoadedAd(int adSlot) {
        for (int i = 0; i < adSlots.length; i++) {
            if (adSlots[i] == adSlot) {
                InterstitialAd ad = interstitialAds[i];
                if (ad != null) {
                    return ad;
                }
            }
        }
        return null;
    }
}
