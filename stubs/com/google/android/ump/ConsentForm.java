// Stand-in for UMP's ConsentForm: only its dismissed listener, since no consent form is ever shown.
package com.google.android.ump;

public final class ConsentForm {

    /** Told when the consent form closed; the error is null when all went well. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private ConsentForm() {}
}
