/*
 * Runs the User Messaging Platform consent flow and then initializes the Mobile Ads SDK, after
 * which onComplete runs. gatherConsent requests a consent info update. On success a form is loaded
 * and shown if required. On success, on update failure, and on form dismissal with or without an
 * error, initializeAds is reached. hasUserConsent reads stored IAB TCF values, and the ad managers
 * use it to choose non-personalized requests.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class ConsentHelper {

    @NotNull
    public static final ConsentHelper INSTANCE = new ConsentHelper();

    /**
     * Process-wide flag shared by all gatherConsent calls, so the SDK is initialized at most once.
     */
    @NotNull
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private ConsentHelper() {}

    /**
     * With no TC string stored, consent is assumed. Otherwise the first character of the
     * purpose-consents string decides: "1011" gives true, "0111" gives false, and an empty string
     * gives null and so false.
     */
    public final boolean hasUserConsent(@NotNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("IABTCF_prefs", Context.MODE_PRIVATE);
        String tcString = prefs.getString("IABTCF_TCString", null);
        if (tcString == null || tcString.length() == 0) {
            return true;
        }
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        Character firstPurpose = StringsKt.getOrNull(purposeConsents != null ? purposeConsents : "", 0);
        return firstPurpose != null && firstPurpose == '1';
    }

    public final void gatherConsent(@NotNull Activity activity, @NotNull Function0<Unit> onComplete) {
        ConsentRequestParameters params = createRequestConfiguration(activity);
        // The success and failure callbacks both lead to initializeAds, so onComplete is reached
        // even when the update fails.
        UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(activity, params, () -> onConsentInfoUpdated(activity, onComplete), error -> onConsentInfoUpdateFailed(activity, onComplete, error));
    }

    private final ConsentRequestParameters createRequestConfiguration(Context context) {
        // Marks requests as not under the age of consent.
        return new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
    }

    private static final void onConsentInfoUpdated(Activity activity, Function0<Unit> onComplete) {
        INSTANCE.checkConsentAndInitialize(activity, onComplete);
    }

    /**
     * A failed update is logged, and ads are still initialized so that the caller's flow goes on.
     */
    private static final void onConsentInfoUpdateFailed(Activity activity, Function0<Unit> onComplete, FormError requestError) {
        INSTANCE.logConsentError("requestConsentInfoUpdate", requestError);
        INSTANCE.initializeAds(activity, onComplete);
    }

    private final void checkConsentAndInitialize(Activity activity, Function0<Unit> onComplete) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // When no form is available, ads are initialized at once. Otherwise the form is
        // loaded and shown if required, and initialization follows the form callback.
        if (!consentInformation.isConsentFormAvailable()) {
            initializeAds(activity, onComplete);
        } else {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> onConsentFormDismissed(activity, onComplete, formError));
        }
    }

    /**
     * A null formError means the form finished normally or was not needed.
     */
    private static final void onConsentFormDismissed(Activity activity, Function0<Unit> onComplete, FormError formError) {
        if (formError != null) {
            INSTANCE.logConsentError("loadAndShowConsentFormIfRequired", formError);
        }
        INSTANCE.initializeAds(activity, onComplete);
    }

    // The Mobile Ads SDK is initialized only once; later calls complete right away.
    private final void initializeAds(Context context, final Function0<Unit> onComplete) {
        // getAndSet makes the check and set one atomic step. Later callers get onComplete at once,
        // without waiting for the first initialization to finish.
        if (initialized.getAndSet(true)) {
            onComplete.invoke();
            return;
        }
        MobileAds.initialize(context, status -> onAdsInitialized(context, onComplete, status));
    }

    private static final void onAdsInitialized(Context context, Function0<Unit> onComplete, InitializationStatus status) {
        // onComplete runs on the UI thread when the context is an Activity; otherwise it runs on
        // the thread of the initialization callback.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity != null) {
            activity.runOnUiThread(() -> invokeOnComplete(onComplete));
        } else {
            onComplete.invoke();
        }
    }

    private static final void invokeOnComplete(Function0<Unit> onComplete) {
        onComplete.invoke();
    }

    private final void logConsentError(String source, FormError error) {
        String safeSource = source;
        // Logged as "[source] code: message".
        Log.w("ConsentHelper", "[" + safeSource + "] " +error.getErrorCode() + ": " + error.getMessage());
    }
}
