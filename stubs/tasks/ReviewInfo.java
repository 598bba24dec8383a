// Stand-in for the Play review flow's task (Task), under the name ReviewInfo: it is complete from the start.
package tasks;

public final class ReviewInfo {

    public interface Listener {
        void onResult(ReviewInfo result);
    }

    public ReviewInfo() {
    }

    /** The task is already complete, so the listener runs at once. */
    public ReviewInfo addListener(Listener listener) {
        listener.onResult(this);
        return this;
    }
}
