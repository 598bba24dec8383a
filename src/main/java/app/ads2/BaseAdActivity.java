/*
 * Abstract activity base whose static fields hold ad state shared across the process: pause and
 * showing flags, a one-time initialization flag and the interstitial holder.
 */
package app.ads2;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.LogoScreenInterstitials;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAdActivity extends AppCompatActivity {
    public static boolean adsPaused;
    public static boolean adsShowing;
    public static final AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);

    public static LogoScreenInterstitials interstitials;

}
