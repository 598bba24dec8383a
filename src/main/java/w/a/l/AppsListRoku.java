package w.a.l;

import android.app.Activity;
import android.os.Bundle;

/**
 * Lists a Roku device's apps and launches the one tapped.
 */
public class AppsListRoku extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 7");
    }
}
