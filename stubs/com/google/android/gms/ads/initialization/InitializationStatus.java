// Stand-in for Google Mobile Ads' InitializationStatus: initialization always completes.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
