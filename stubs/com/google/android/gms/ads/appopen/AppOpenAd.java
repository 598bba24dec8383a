// Stand-in for Google Mobile Ads' AppOpenAd: loads succeed with a placeholder; showing is logged (tag MobileAds) and reports shown, then dismissed.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {

    private FullScreenContentCallback callback;

    private AppOpenAd() {}

    /** The callback hears of the loaded ad on the main thread, as the SDK does. */
    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new AppOpenAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Nothing is drawn: the callback hears shown, then dismissed, each on the main thread. */
    public void show(Activity activity) {
        Log.i("MobileAds", "app-open ad shown over " + activity.getClass().getSimpleName());
        FullScreenContentCallback shown = callback;
        if (shown != null) {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(shown::onAdShowedFullScreenContent);
            main.post(shown::onAdDismissedFullScreenContent);
        }
    }

    public abstract static class AppOpenAdLoadCallback {

        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError error) {
        }
    }
}
