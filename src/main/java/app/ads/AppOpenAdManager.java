/*
 * Holds one app-open ad and shows it when the whole process returns to the foreground. onStart
 * passes the tracked activity to showAdIfAvailable. That call shows a fresh ad, or starts loadAd
 * when no ad is fresh. isLoading and isShowing stop overlapping loads and shows, and ads expire
 * four hours after loading. The constructor takes adsRemoved from RemoveAdsPrefs; after that only
 * setAdsRemoved changes it.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The constructor registers this object for activity callbacks and the process lifecycle. It
 * tracks the latest started or resumed activity so an app-open ad can be shown from onStart.
 */
public final class AppOpenAdManager implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    @NotNull
    private final Application application;
    private AppOpenAd appOpenAd;
    private boolean isLoading;
    private boolean isShowing;
    /**
     * A snapshot of the prefs taken at construction; later changes to the prefs reach this class
     * only through setAdsRemoved.
     */
    private boolean adsRemoved;
    /**
     * Wall-clock milliseconds of the last successful load, compared in isAdAvailable.
     */
    private long loadTime;

    /**
     * Set on every activity start or resume, and cleared only when that same activity is
     * destroyed.
     */
    @Nullable
    private Activity currentActivity;

    public AppOpenAdManager(@NotNull Application application) {
        this.application = application;
        this.adsRemoved = RemoveAdsPrefs.INSTANCE.isAllAdsRemoved(application);
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public final void setAdsRemoved(boolean removed) {
        this.adsRemoved = removed;
    }

    @Override
    public void onStart(@NotNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        if (!this.adsRemoved && this.currentActivity != null) {
            showAdIfAvailable(this.currentActivity, () -> Unit.INSTANCE);
        }
    }

    private final AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Without consent only non-personalized ads are requested.
        if (!ConsentHelper.INSTANCE.hasUserConsent(this.application)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Does not check adsRemoved, so a direct call still requests an ad; showAdIfAvailable checks
     * the flag before calling it.
     */
    public final void loadAd() {
        if (this.isLoading || isAdAvailable()) {
            return;
        }
        this.isLoading = true;
        AdRequest adRequest = buildAdRequest();
        AppOpenAd.load(this.application, AdUnitIds.INSTANCE.appOpenAdUnitId(), adRequest, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NotNull AppOpenAd ad) {
                AppOpenAdManager.this.appOpenAd = ad;
                AppOpenAdManager.this.isLoading = false;
                AppOpenAdManager.this.loadTime = new Date().getTime();
                Log.d("AppOpenAdManager", "Ad loaded.");
            }

            @Override
            public void onAdFailedToLoad(@NotNull LoadAdError error) {
                // On failure an older, expired ad may remain in appOpenAd, but isAdAvailable
                // rejects it by age.
                AppOpenAdManager.this.isLoading = false;
                Log.w("AppOpenAdManager", "Failed to load: " + error.getMessage());
            }
        });
    }

    public final void showAdIfAvailable(@NotNull Activity activity, @NotNull Function0<Unit> onAdDismissed) {
        // isShowing blocks a second show while one is on screen, for example a repeated onStart.
        if (this.isShowing || this.adsRemoved) return;

        // Nothing is shown on this call; the load result is used on a later foreground start.
        if (!isAdAvailable()) {
            loadAd();
            return;
        }

        this.appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            public void onAdShowedFullScreenContent() {
                AppOpenAdManager.this.isShowing = true;
            }

            public void onAdDismissedFullScreenContent() {
                // The used ad is dropped before the reload, because loadAd returns early while
                // isAdAvailable is still true.
                AppOpenAdManager.this.appOpenAd = null;
                AppOpenAdManager.this.isShowing = false;
                AppOpenAdManager.this.loadAd();
                onAdDismissed.invoke();
            }

            public void onAdFailedToShowFullScreenContent(@NotNull AdError error) {
                AppOpenAdManager.this.appOpenAd = null;
                AppOpenAdManager.this.isShowing = false;
                Log.w("AppOpenAdManager", "Failed to show: " + error.getMessage());
                AppOpenAdManager.this.loadAd();
            }
        });
        // isShowing is set before show() so a call arriving before the ad shows is still rejected.
        this.isShowing = true;
        this.appOpenAd.show(activity);
    }

    public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle bundle) {
    }

    /**
     * Clears the reference only when the destroyed activity is the tracked one, so a newer tracked
     * activity survives.
     */
    public void onActivityDestroyed(@NotNull Activity activity) {
        if (Objects.equals(this.currentActivity, activity)) {
            this.currentActivity = null;
        }
    }

    public void onActivityPaused(@NotNull Activity activity) {
    }

    public void onActivityResumed(@NotNull Activity activity) {
        this.currentActivity = activity;
    }

    public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle bundle) {
    }

    public void onActivityStarted(@NotNull Activity activity) {
        this.currentActivity = activity;
    }

    public void onActivityStopped(@NotNull Activity activity) {
    }

    // A loaded ad is only used within four hours of loading.
    private final boolean isAdAvailable() {
        // Example: an ad loaded three hours ago gives 10,800,000 < 14,400,000 and is shown; at
        // five hours it gives 18,000,000 and is not shown.
        return this.appOpenAd != null && new Date().getTime() - this.loadTime < 14400000;
    }
}
