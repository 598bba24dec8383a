// Stand-in for the Play review flow's task (Task), under the name ReviewTask: it is complete from the start.
package tasks;

public final class ReviewTask {

    public interface CompleteListener {
        void onComplete(ReviewTask task);
    }

    public ReviewTask() {
    }

    /** The task is already complete, so the listener runs at once. */
    public ReviewTask addCompleteListener(CompleteListener listener) {
        listener.onComplete(this);
        return this;
    }
}
