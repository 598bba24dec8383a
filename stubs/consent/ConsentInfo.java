// Stand-in for UMP's ConsentInformation under its renamed package (consent.*): updates succeed and ads may be requested.
package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInfo {

    public interface UpdateFailureListener {
        void onUpdateFailure(ConsentError error);
    }

    ConsentInfo() {
    }

    /** The update succeeds; onSuccess runs on the main thread, as the SDK does. */
    public void requestUpdate(Activity activity, ConsentParams params, Runnable onSuccess, UpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(onSuccess);
    }

    public boolean canRequestAds() {
        return true;
    }
}
