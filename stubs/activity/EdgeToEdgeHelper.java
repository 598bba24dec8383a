// Stand-in for AndroidX Activity's enableEdgeToEdge under the renamed activity.EdgeToEdgeHelper.
package activity;

import android.app.Activity;

public final class EdgeToEdgeHelper {
    private EdgeToEdgeHelper() {
    }

    public static void enable(Activity activity) {
        EdgeToEdge.enable(activity);
    }
}
