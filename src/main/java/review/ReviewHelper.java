package review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Holds the in-app review infos the remote screens launch. init prepares them; register and
 * onLaunch do the same for the splash, which registers first and prepares once launched.
 */
public final class ReviewHelper {

    public static ReviewManager reviewManager;

    /** The review info Remote_Android launches; null until prepared. */
    public static ReviewInfo pendingReviewInfo;

    /** The review info Remote_roku launches; null until prepared. */
    public static ReviewInfo reviewRequest;

    private static Context registeredContext;

    private ReviewHelper() {}

    public static void init(Context context) {
        reviewManager = ReviewManagerFactory.create(context.getApplicationContext());
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                pendingReviewInfo = task.getResult();
            }
        });
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewRequest = task.getResult();
            }
        });
    }

    /** Only the application context is kept, so no Activity is held. */
    public static void register(Activity activity) {
        registeredContext = activity.getApplicationContext();
    }

    /** Prepares the review infos for this launch; does nothing before register. */
    public static void onLaunch() {
        if (registeredContext != null) {
            init(registeredContext);
        }
    }
}
