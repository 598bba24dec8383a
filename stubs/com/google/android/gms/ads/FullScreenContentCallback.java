// Stand-in for Google Mobile Ads' FullScreenContentCallback: e() = shown, b() = dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    /** The ad showed its full-screen content. */
    public void e() {
    }

    /** The ad's full-screen content was dismissed. */
    public void b() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
