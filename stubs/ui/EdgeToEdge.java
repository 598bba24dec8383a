// Stand-in for AndroidX Activity's enableEdgeToEdge under the renamed ui.EdgeToEdge.
package ui;

import android.app.Activity;

public final class EdgeToEdge {
    private EdgeToEdge() {
    }

    public static void enable(Activity screen) {
        activity.EdgeToEdge.enable(screen);
    }
}
