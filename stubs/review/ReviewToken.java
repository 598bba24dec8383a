// Stand-in for Play in-app review's review token (ReviewInfo), under the name ReviewToken.
package review;

public final class ReviewToken {

    ReviewToken() {
    }
}
