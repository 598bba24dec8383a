// Stand-in for Google Mobile Ads' AdListener: ad load events (the stand-in's loads always succeed).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
