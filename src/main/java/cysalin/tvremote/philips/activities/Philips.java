package cysalin.tvremote.philips.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Titan remote: pairs with a Philips TV and sends it keys through PhilipsTVController.
 */
public class Philips extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 8");
    }
}
