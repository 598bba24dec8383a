// Stand-in for Google Mobile Ads' LoadAdError under its obfuscated name (l_2).
package h3;

import com.google.android.gms.ads.LoadAdError;

public class l_2 extends LoadAdError {

    public l_2(String message) {
        super(message);
    }
}
