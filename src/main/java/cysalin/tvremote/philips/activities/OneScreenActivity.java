package cysalin.tvremote.philips.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cysalin.tvremote.philips.R;

/**
 * Rate-us screen shown before the store page. Rating opens the app's store page; either button
 * closes the screen.
 */
public class OneScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_screen);

        findViewById(R.id.rate_now_button).setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            finish();
        });
        findViewById(R.id.not_now_button).setOnClickListener(view -> finish());
    }
}
