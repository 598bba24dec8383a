// Stand-in for Play in-app review's ReviewManager: hands out review tokens, and launching one completes at once and shows nothing.
package review;

import android.app.Activity;
import android.content.Context;

import tasks.ReviewInfo;
import tasks.ReviewTask;

public final class ReviewManager {

    public ReviewManager(Context context) {
    }

    public ReviewToken requestReviewToken() {
        return new ReviewToken();
    }

    public ReviewRequest requestReviewRequest() {
        return new ReviewRequest();
    }

    public ReviewTask launchReview(Activity activity, ReviewToken token) {
        return new ReviewTask();
    }

    public ReviewInfo launchReview(Activity activity, ReviewRequest request) {
        return new ReviewInfo();
    }
}
