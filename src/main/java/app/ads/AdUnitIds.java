/*
 * Returns the fixed ad unit id strings that the ad managers pass to their load calls, one method
 * for each ad format.
 */
package app.ads;

import org.jetbrains.annotations.NotNull;

public final class AdUnitIds {

    @NotNull
    public static final AdUnitIds INSTANCE = new AdUnitIds();

    private AdUnitIds() {}

    @NotNull
    public final String appOpenAdUnitId() {
        return "<app-open-ad-unit-id>";
    }

    @NotNull
    public final String interstitialAdUnitId() {
        return "<interstitial-ad-unit-id>";
    }

    @NotNull
    public final String nativeAdUnitId() {
        return "<native-ad-unit-id>";
    }
}
