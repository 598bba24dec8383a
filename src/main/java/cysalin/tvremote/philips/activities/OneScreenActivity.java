package cysalin.tvremote.philips.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Rate-us screen shown before the store page.
 */
public class OneScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 3");
    }
}
