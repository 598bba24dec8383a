// Stand-in for AndroidX Fragment's FragmentManager: attaches fragments to an activity and its container views.
package androidx.fragment.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class FragmentManager {
    private final FragmentActivity host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Fragment> fragments = new ArrayList<>();
    private boolean hostResumed;
    private boolean hostDestroyed;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** The last added fragment in that container. */
    public Fragment findFragmentById(int id) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).containerId == id) {
                return fragments.get(i);
            }
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(fragments.get(i).tag)) {
                return fragments.get(i);
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(fragments);
    }

    void enqueue(FragmentTransaction transaction) {
        handler.post(() -> execute(transaction));
    }

    void execute(FragmentTransaction transaction) {
        // A transaction that runs after the host is destroyed is dropped silently here, while
        // AndroidX's commit throws once the manager is destroyed or its state is saved.
        if (hostDestroyed) {
            return;
        }
        for (FragmentTransaction.Op op : transaction.ops) {
            if (op.cmd == FragmentTransaction.REPLACE) {
                for (Fragment old : new ArrayList<>(fragments)) {
                    if (old.containerId == op.containerId && old != op.fragment) {
                        remove(old);
                    }
                }
            }
            if (op.cmd == FragmentTransaction.REMOVE) {
                remove(op.fragment);
            } else if (!op.fragment.added) {
                add(op.fragment, op.containerId, op.tag);
            }
        }
    }

    // Attaches the fragment, inflates its view into the container and resumes it if the host is resumed.
    private void add(Fragment fragment, int containerId, String tag) {
        ViewGroup container = null;
        if (containerId != 0) {
            container = host.findViewById(containerId);
            if (container == null) {
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(containerId) + " for fragment " + fragment);
            }
        }
        fragment.host = host;
        fragment.manager = this;
        fragment.containerId = containerId;
        fragment.tag = tag;
        fragment.added = true;
        fragment.removing = false;
        fragments.add(fragment);
        fragment.onAttach((Context) host);
        // onCreate and onCreateView always get a null Bundle because this stub saves no state, so,
        // unlike AndroidX, fragments are not restored when the activity is recreated.
        fragment.onCreate(null);
        View view = fragment.onCreateView(host.getLayoutInflater(), container, null);
        fragment.view = view;
        if (view != null) {
            if (container != null) {
                container.addView(view);
            }
            fragment.onViewCreated(view, null);
        }
        if (hostResumed) {
            resume(fragment);
        }
    }

    private void remove(Fragment fragment) {
        if (!fragment.added) {
            return;
        }
        fragment.removing = true;
        fragments.remove(fragment);
        pause(fragment);
        if (fragment.view != null) {
            fragment.onDestroyView();
            if (fragment.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) fragment.view.getParent()).removeView(fragment.view);
            }
            fragment.view = null;
        }
        fragment.onDestroy();
        fragment.onDetach();
        fragment.added = false;
        fragment.host = null;
        fragment.manager = null;
    }

    private void resume(Fragment fragment) {
        if (fragment.added && !fragment.resumed) {
            fragment.resumed = true;
            fragment.onResume();
        }
    }

    private void pause(Fragment fragment) {
        if (fragment.resumed) {
            fragment.resumed = false;
            fragment.onPause();
        }
    }

    void dispatchResume() {
        hostResumed = true;
        for (Fragment fragment : new ArrayList<>(fragments)) {
            resume(fragment);
        }
    }

    void dispatchPause() {
        hostResumed = false;
        for (Fragment fragment : new ArrayList<>(fragments)) {
            pause(fragment);
        }
    }

    void dispatchDestroy() {
        hostDestroyed = true;
        for (Fragment fragment : new ArrayList<>(fragments)) {
            remove(fragment);
        }
    }
}
