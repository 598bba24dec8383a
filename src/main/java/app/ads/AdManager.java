/*
 * Loads, caches and shows a cached interstitial and two native ad slots, behind a remove-ads flag
 * that every load checks first. A single instance is built over the application context through
 * Companion.getInstance. Native ads are published through read-only StateFlows, and this class
 * destroys them when they are replaced or cleared. The interstitial is held until one show, then
 * dropped and requested again. All requests go through buildAdRequest, which reads the consent
 * state each time.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AdManager {

    @NotNull
    private final Context context;

    /**
     * Seeded from RemoveAdsPrefs at construction; setRemoveAds writes the prefs and this flow, and
     * refreshRemoveAds rereads the prefs into it.
     */
    @NotNull
    private final MutableStateFlow<Boolean> removeAdsState;

    /**
     * Read-only view returned by getRemoveAdsFlow, so collectors can observe the flag but not set
     * it.
     */
    @NotNull
    private final StateFlow<Boolean> removeAdsFlow;

    /**
     * Native ad slot one, filled by loadNativeAd1. Each slot holds at most one NativeAd, which
     * gets destroy() before it is replaced or cleared.
     */
    @NotNull
    private final MutableStateFlow<NativeAd> nativeAdState;

    @NotNull
    private final MutableStateFlow<NativeAd> nativeAdState2;

    @NotNull
    private final StateFlow<NativeAd> nativeAdsFlow;

    @NotNull
    private final StateFlow<NativeAd> nativeAdsFlow2;
    /**
     * Holds the loaded interstitial until it is shown. The ad is set to null after dismissal or a
     * show failure, so it is shown at most once.
     */
    private InterstitialAd interstitialAd;
    /**
     * True while a request is in flight, so that a second loadInterstitial call does not start a
     * parallel request; both load callbacks reset it.
     */
    private boolean interstitialLoading;

    @NotNull
    public static final Companion Companion = new Companion();

    /**
     * Volatile so the unsynchronized first read in Companion.getInstance sees a fully built
     * instance.
     */
    @Nullable
    private static volatile AdManager current;

    private AdManager(Context context) {
        this.context = context;
        this.removeAdsState = StateFlowKt.MutableStateFlow(RemoveAdsPrefs.INSTANCE.isAllAdsRemoved(context));
        this.removeAdsFlow = FlowKt.asStateFlow(this.removeAdsState);
        this.nativeAdState = StateFlowKt.MutableStateFlow(null);
        this.nativeAdState2 = StateFlowKt.MutableStateFlow(null);
        this.nativeAdsFlow = FlowKt.asStateFlow(this.nativeAdState);
        this.nativeAdsFlow2 = FlowKt.asStateFlow(this.nativeAdState2);
    }

    @NotNull
    public final StateFlow<Boolean> getRemoveAdsFlow() {
        return this.removeAdsFlow;
    }

    @NotNull
    public final StateFlow<NativeAd> getNativeAdsFlow() {
        return this.nativeAdsFlow;
    }

    /**
     * Writes the prefs first, then publishes the value. When true, both native ads are destroyed.
     * When false, nothing is reloaded here: callers must call the load methods again.
     */
    public final void setRemoveAds(boolean removed) {
        RemoveAdsPrefs.INSTANCE.setAllAdsRemoved(this.context, removed);
        this.removeAdsState.setValue(removed);
        if (removed) {
            clearNativeAd1();
            clearNativeAd2();
        }
    }

    /**
     * Rereads the prefs, for example after another component changed them. Unlike setRemoveAds it
     * never destroys native ads.
     */
    public final void refreshRemoveAds() {
        boolean newValue = RemoveAdsPrefs.INSTANCE.isAllAdsRemoved(this.context);
        if (this.removeAdsState.getValue() != newValue) {
            this.removeAdsState.setValue(newValue);
        }
    }

    public final void loadNativeAd1() {
        // While ads are removed, nothing is requested and slot one keeps whatever it holds.
        if (this.removeAdsState.getValue()) return;
        loadNativeAd(AdUnitIds.INSTANCE.nativeAdUnitId(), this.nativeAdState);
    }

    public final void loadInterstitial() {
        // Returns when ads are removed, when a request is in flight, or when an ad is already
        // cached. This keeps at most one interstitial requested or held at a time.
        if (this.removeAdsState.getValue() || this.interstitialLoading || this.interstitialAd != null) return;
        this.interstitialLoading = true;
        InterstitialAd.load(this.context, AdUnitIds.INSTANCE.interstitialAdUnitId(), buildAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NotNull InterstitialAd ad) {
                AdManager.this.interstitialAd = ad;
                AdManager.this.interstitialLoading = false;
                Log.d("AdManager", "Interstitial loaded.");
                AdManager.this.onResume();
            }

            @Override
            public void onAdFailedToLoad(@NotNull LoadAdError error) {
                // Clears the loading flag so that a later loadInterstitial can retry; no retry is
                // scheduled here.
                AdManager.this.interstitialAd = null;
                AdManager.this.interstitialLoading = false;
                Log.w("AdManager", "Interstitial failed: " + error.getMessage());
            }
        });
    }

    /**
     * onAdFinished runs once on every shown path: right away when nothing can be shown, after the dismissal,
     * or after a show failure. Callers can continue their flow without checking ad state.
     */
    public final void showInterstitial(@NotNull Activity activity, @NotNull Function0<Unit> onAdFinished) {
        // With ads removed or nothing cached, the callback runs synchronously and a load is
        // started for the next call; that load returns at once if ads are removed.
        if (this.removeAdsState.getValue() || this.interstitialAd == null) {
            onAdFinished.invoke();
            loadInterstitial();
            return;
        }
        // The callback is attached before show() so that dismissal and show failure both drop the
        // used ad, call onAdFinished and request a replacement.
        this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("AdManager", "Interstitial showed.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                AdManager.this.interstitialAd = null;
                onAdFinished.invoke();
                AdManager.this.loadInterstitial();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NotNull AdError error) {
                AdManager.this.interstitialAd = null;
                onAdFinished.invoke();
                Log.w("AdManager", "Interstitial show failed: " + error.getMessage());
                AdManager.this.loadInterstitial();
            }
        });
        InterstitialAd ad = this.interstitialAd;
        if (ad != null) {
            ad.show(activity);
        }
    }

    @NotNull
    public static final AdManager getInstance(@NotNull Context context) {
        // Static entry point that delegates to Companion.getInstance.
        return Companion.getInstance(context);
    }

    /**
     * Consent is read again for every request, so a consent change applies from the next load.
     */
    private final AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Without consent only non-personalized ads are requested.
        if (!ConsentHelper.INSTANCE.hasUserConsent(this.context)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * The previous ad gets destroy() and the slot is emptied before the request. Collectors see null
     * while loading, and the slot stays null if the load fails.
     */
    private final void loadNativeAd(String adUnitId, MutableStateFlow<NativeAd> targetStateController) {
        NativeAd oldNativeAd = targetStateController.getValue();
        if (oldNativeAd != null) {
            oldNativeAd.destroy();
        }
        targetStateController.setValue(null);

        // On success onNativeAdLoaded fills this same slot. On failure the listener only logs, so
        // the slot stays null. AdChoices goes top right and a single image is requested.
        new AdLoader.Builder(this.context, adUnitId).forNativeAd(nativeAd -> onNativeAdLoaded(this.removeAdsState, targetStateController, adUnitId, nativeAd)).withAdListener(new NativeLoadFailedListener(adUnitId)).withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).setRequestMultipleImages(false).build()).build().loadAd(buildAdRequest());
    }

    /**
     * Static, and receives the flag and slot as arguments. If two loads for one slot overlap, the
     * later arrival replaces the earlier ad and destroys it.
     */
    private static final void onNativeAdLoaded(MutableStateFlow<Boolean> removeAdsState, MutableStateFlow<NativeAd> targetStateController, String adUnitId, NativeAd nativeAd) {
        // An ad that arrives after ads were removed is destroyed unpublished. Otherwise it replaces
        // whatever the slot holds when the load completes, and the replaced ad gets destroy().
        if (removeAdsState.getValue()) {
            nativeAd.destroy();
            return;
        }
        NativeAd oldNativeAd = targetStateController.getValue();
        if (oldNativeAd != null) {
            oldNativeAd.destroy();
        }
        targetStateController.setValue(nativeAd);
        Log.d("AdManager", "Native ad loaded for unit: " + adUnitId);
    }

    /**
     * Calls destroy() on the held ad before dropping it, and does nothing extra when the slot is already
     * empty.
     */
    public final void clearNativeAd1() {
        NativeAd oldNativeAd = this.nativeAdState.getValue();
        if (oldNativeAd != null) {
            oldNativeAd.destroy();
        }
        this.nativeAdState.setValue(null);
    }

    /**
     * Same steps as clearNativeAd1, for slot two.
     */
    public final void clearNativeAd2() {
        NativeAd oldNativeAd = this.nativeAdState2.getValue();
        if (oldNativeAd != null) {
            oldNativeAd.destroy();
        }
        this.nativeAdState2.setValue(null);
    }

    private void onResume() {
    }

    /**
     * Logs the failing unit id and error message. It does not touch the slot, because loadNativeAd
     * already emptied it before the request.
     */
    public static final class NativeLoadFailedListener extends AdListener {

        @NotNull
        final String adUnitId;

        NativeLoadFailedListener(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onAdFailedToLoad(@NotNull LoadAdError error) {
            Log.w("AdManager", "Native ad failed (" + this.adUnitId + "): " + error.getMessage());
        }
    }

    public static final class Companion {
        private Companion() {}

        @NotNull
        public final AdManager getInstance(@NotNull Context context) {
            // Double-checked locking: a lock-free read, then a second read under the Companion
            // monitor, so that concurrent first callers build only one instance.
            AdManager result = AdManager.current;
            if (result == null) {
                synchronized (this) {
                    result = AdManager.current;
                    if (result == null) {
                        // The application context is stored, so later callers' context arguments
                        // are ignored and no Activity is kept alive by the singleton.
                        Context appCtx = context.getApplicationContext();
                        result = new AdManager(appCtx);
                        AdManager.current = result;
                    }
                }
            }
            return result;
        }
    }
}
