// Stand-in for AndroidX Lifecycle's ProcessLifecycleOwner: the app is started while any of its activities is.
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

public final class ProcessLifecycleOwner implements LifecycleOwner, Application.ActivityLifecycleCallbacks {
    private static ProcessLifecycleOwner instance;

    private final Application application;
    private final Lifecycle lifecycle = new Lifecycle(this);
    private int startedActivities;

    private ProcessLifecycleOwner(Application application) {
        this.application = application;
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        application.registerActivityLifecycleCallbacks(this);
    }

    /** The owner of the running Application, made on first use (a new Application gets a new owner). */
    public static synchronized LifecycleOwner get() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            throw new IllegalStateException("ProcessLifecycleOwner: no Application yet");
        }
        if (instance == null || instance.application != application) {
            instance = new ProcessLifecycleOwner(application);
        }
        return instance;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            lifecycle.setCurrentState(Lifecycle.State.STARTED);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            // Drops to CREATED at once, where AndroidX waits 700 ms so that an activity recreated
            // on a configuration change does not stop the process.
            lifecycle.setCurrentState(Lifecycle.State.CREATED);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Resume and pause are ignored, so unlike AndroidX the state never reaches RESUMED.
     */
    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
