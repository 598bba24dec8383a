// Stand-in for Google Mobile Ads' InterstitialAd: loads succeed with a placeholder; showing is logged (tag MobileAds) and reports shown, then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

    private FullScreenContentCallback callback;

    private InterstitialAd() {}

    /** The callback hears of the loaded ad on the main thread, as the SDK does. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Nothing is drawn: the callback hears shown, then dismissed, each on the main thread. */
    public void show(Activity activity) {
        Log.i("MobileAds", "interstitial shown over " + activity.getClass().getSimpleName());
        FullScreenContentCallback shown = callback;
        if (shown != null) {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(shown::onAdShowedFullScreenContent);
            main.post(shown::onAdDismissedFullScreenContent);
        }
    }
}
