/*
 * Help screen with one button that opens an email app addressed to support, or shows a toast when
 * no app can handle it. Large screens are locked to landscape before the layout is set.
 */
package cysalin.tvremote.philips.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cysalin.tvremote.philips.R;

public class Info_help extends Activity {

    private Button emailButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the LARGE size class is locked to landscape; XLARGE and smaller sizes are left as
        // they are.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_help_xml);

        emailButton = findViewById(R.id.email_button);
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendFeedbackEmail();
            }
        });
    }

    /**
     * ACTION_SENDTO with a mailto URI reaches only apps that handle mail. The subject and body are
     * URI-encoded into the query string, and ActivityNotFoundException means no such app is
     * installed.
     */
    protected void sendFeedbackEmail() {
        final String[] email = {"support@mail.example"};
        final String subject = "";
        final String body = "";
        String uri = "mailto:" + email[0] + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
