// Stand-in for Play in-app review's review token (ReviewInfo), under the name ReviewRequest.
package review;

public final class ReviewRequest {

    ReviewRequest() {
    }
}
