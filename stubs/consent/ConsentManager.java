// Stand-in for Google's UMP consent SDK under its renamed package (consent.*): no consent form is ever needed.
package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentManager {

    /** Told when the consent form closed; the error is null when all went well. */
    public interface FormDismissedListener {
        void onFormDismissed(ConsentError error);
    }

    private static final ConsentInfo consentInfo = new ConsentInfo();

    private ConsentManager() {}

    public static ConsentInfo getConsentInfo(Context context) {
        return consentInfo;
    }

    /** No form is required, so the listener hears at once (on the main thread) that it closed. */
    public static void showFormIfRequired(Activity activity, FormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFormDismissed(null));
    }
}
