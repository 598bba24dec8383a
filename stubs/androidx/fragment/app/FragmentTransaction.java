// Stand-in for AndroidX Fragment's FragmentTransaction: a list of add/replace/remove steps run on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public final class FragmentTransaction {
    static final int ADD = 1;
    static final int REPLACE = 2;
    static final int REMOVE = 3;

    static final class Op {
        final int cmd;
        final int containerId;
        final Fragment fragment;
        final String tag;

        Op(int cmd, int containerId, Fragment fragment, String tag) {
            this.cmd = cmd;
            this.containerId = containerId;
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    private final FragmentManager manager;
    final List<Op> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return add(containerViewId, fragment, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ops.add(new Op(ADD, containerViewId, fragment, tag));
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        ops.add(new Op(REPLACE, containerViewId, fragment, tag));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(REMOVE, 0, fragment, null));
        return this;
    }

    /** Runs the steps on the main thread's next turn. */
    public int commit() {
        manager.enqueue(this);
        // AndroidX returns -1 for a transaction not added to the back stack; this stub has no back
        // stack and always returns 0.
        return 0;
    }

    /** Runs the steps now. */
    public void commitNow() {
        manager.execute(this);
    }
}
