package review;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the in-app review tokens the remote screens launch. init prepares them; register and
 * onLaunch do the same for the splash, which registers first and prepares once launched.
 */
public final class ReviewHelper {

    public static ReviewManager reviewManager;

    /** The token Remote_Android launches; null until prepared. */
    public static ReviewToken pendingReviewInfo;

    /** The token Remote_roku launches; null until prepared. */
    public static ReviewRequest reviewRequest;

    private static Context registeredContext;

    private ReviewHelper() {}

    public static void init(Context context) {
        reviewManager = new ReviewManager(context.getApplicationContext());
        pendingReviewInfo = reviewManager.requestReviewToken();
        reviewRequest = reviewManager.requestReviewRequest();
    }

    /** Only the application context is kept, so no Activity is held. */
    public static void register(Activity activity) {
        registeredContext = activity.getApplicationContext();
    }

    /** Prepares the tokens for this launch; does nothing before register. */
    public static void onLaunch() {
        if (registeredContext != null) {
            init(registeredContext);
        }
    }
}
