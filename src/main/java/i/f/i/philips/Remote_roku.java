/*
 * Turns a phone screen into a remote control that sends each button tap as an HTTP POST keypress
 * request to port 8060 of a device's IP address. The device comes from an intent extra, or, when
 * that is missing, a picker fragment is shown and its static deviceIp is used instead. Text typed
 * or spoken into a search box is mirrored onto the device character by character, with backspaces
 * sent for erased text. The ad-removal flag read in onResume decides whether the ad area,
 * interstitials on exit and on opening the apps list, and native ads appear. A delayed in-app
 * review request is made when a stored counter equals 3.
 */
package i.f.i.philips;

import roku.DevicePickerFragment;

import roku.RokuKey;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.activity.OnBackPressedCallback;

import androidx.activity.EdgeToEdge;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import k.h.a.n.Discovery.Device;

import com.google.android.gms.tasks.Task;

import w.a.l.AppsListRoku;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ads.AdManager;

import app.ads.RemoveAdsPrefs;

import app.ads2.NativeAdLoader;

import review.ReviewHelper;

import com.google.android.play.core.review.ReviewInfo;

import androidx.core.graphics.Insets;

public class Remote_roku extends AppCompatActivity {
    private EditText textInput;
    private ImageView micView, closeIcon;
    private Drawable defaultBackground;
    /**
     * Holds the most recently built keypress URL; each of the three senders overwrites it just
     * before posting.
     */
    String lastUrl;
    Device selectedDevice;
    /**
     * The text the device is taken to hold, starting empty; onTextChanged diffs each edit against
     * it and then updates it.
     */
    private String searchText = "";
    /**
     * Time in milliseconds of the last back press made while the search panel was visible, used
     * for the 2000 ms double-press window.
     */
    private long lastBackPress;
    /**
     * searching is true from the moment the panel is opened until RevealTask finishes, so the
     * focus listener does not hide the icons during the reveal; purchased is refreshed in each
     * onResume.
     */
    private boolean searching = false, purchased;
    RelativeLayout searchPanel;
    private Vibrator vibrator;
    FirebaseAnalytics analytics;
    private ScrollView keypadScroll;
    int rateUsId;
    LinearLayout adLayout;

    AdManager adManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the one used by startSpeechRecognition; the first and most likely
        // result is placed in the box, and setting it fires onTextChanged, which sends the words
        // to the device.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String recognizedText = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
            textInput.setText(recognizedText); // show result
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Waits 500 ms off the main thread so the panel just made visible is laid out before it is
     * scrolled to the bottom. It then shows the close and mic icons and restores the text box background.
     */
    private class RevealTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            return null;
        }

        protected void onPostExecute(String res) {
            keypadScroll.fullScroll(View.FOCUS_DOWN);
            closeIcon.setVisibility(View.VISIBLE);
            micView.setVisibility(View.VISIBLE);
            textInput.setBackground(defaultBackground);

            // Ensure focus goes to text box instead of mic
            textInput.requestFocus();
            // Cleared only after focus is back on the text box, so any focus change during the 500
            // ms wait did not hide the icons or the keyboard.
            searching = false;

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roku_remote);
        EdgeToEdge.enable(this);

        // Pads the root view by the system bar insets at top and bottom so edge-to-edge content is
        // not drawn under the status and navigation bars, while keeping its own left and right
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_node), (v, windowInsets)-> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), insets.bottom);
            return windowInsets;
        });

        // From API 33 the typed getParcelableExtra overload is used; older releases only have the
        // untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            selectedDevice = getIntent().getParcelableExtra("selected_device_vr", Device.class);

        } else {
            selectedDevice = getIntent().getParcelableExtra("selected_device_vr");
        }

        // Without a device in the intent, the picker fragment fills the container, and every URL
        // builder below falls back to the picker's static deviceIp.
        if (selectedDevice == null) {
            DevicePickerFragment picker = new DevicePickerFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, picker)
                    .commit();
        }
        adManager = AdManager.getInstance(this);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        analytics = FirebaseAnalytics.getInstance(this);

        ReviewHelper.init(this);

        adLayout = findViewById(R.id.adContainer);

        rateUsId = getSharedPreferences("roku_rate_us", MODE_PRIVATE).getInt("roku_rate_us_id", 0);
        // Only when the stored counter is exactly 3 is the review flow scheduled, 70000 ms (70
        // seconds) after creation on the main looper.
        if (rateUsId == 3) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestInAppReview();
                }
            }, 70000);
        }
        setupViews();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                // Writes the value 3 to this preference on every back press, whichever branch
                // follows.
                SharedPreferences.Editor editor = getSharedPreferences("Roku_prefs", MODE_PRIVATE).edit();
                editor.putInt("rokuAndroid", 3);
                editor.apply();
                if (searchPanel.getVisibility() == View.VISIBLE) {
                    // A back press within 2000 ms of the previous one on a visible panel leaves
                    // the screen; otherwise the panel is closed and the time recorded. Example:
                    // presses at t=0 and t=1500 with the panel visible both times finish at the
                    // second.
                    if (lastBackPress + 2000 > System.currentTimeMillis()) {

                        if (!purchased) {

                            // Here finish runs right after the interstitial call, whereas in the
                            // branch below finish is passed as the callback to showInterstitial.
                            adManager.showInterstitial(Remote_roku.this, ()-> null);
                            finish();
                        } else {

                            finish();
                        }
                    } else {
                        closeSearchPanel();
                    }
                    lastBackPress = System.currentTimeMillis();
                } else {
                    if (!purchased) {

                        adManager.showInterstitial(Remote_roku.this, ()-> {
                            finish();
                            return null;
                        });
                    } else {

                        finish();

                    }
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

    }


    @Override
    protected void onResume() {

        // Both values are re-read on every resume, so an ad removal bought elsewhere takes effect
        // when the user comes back to this screen.
        rateUsId = getSharedPreferences("roku_rate_us", MODE_PRIVATE).getInt("roku_rate_us_id", 0);
        purchased = RemoveAdsPrefs.INSTANCE.isAllAdsRemoved(this);
        if (purchased) {
            adLayout.setVisibility(View.GONE);
        } else {
            adLayout.setVisibility(View.VISIBLE);
            NativeAdLoader.showOrLoadAd(this, NativeAdLoader.smallAd, NativeAdLoader.mediumAd, NativeAdLoader.largeAd);

        }

        super.onResume();
    }

    HttpURLConnection connection = null;
    BufferedReader reader = null;
    InputStream inputStream = null;
    ByteArrayOutputStream responseBuffer = null;

    int bytesRead = -1;

    private void setupViews() {
        textInput = findViewById(R.id.input_text);
        micView = findViewById(R.id.v3);

        keypadScroll = findViewById(R.id.keypad_body);

        closeIcon = findViewById(R.id.close);
        // Set mic click listener
        micView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpeechRecognition();
            }
        });
        // Initial focus goes to the mic so the text box does not take focus and raise the keyboard
        // at start.
        micView.requestFocus();
        // Initialize hidden search panel
        searchPanel = findViewById(R.id.search_panel);

        // The panel starts hidden; the search button toggles it.
        searchPanel.setVisibility(View.GONE);

        bindButton(RokuKey.POWER_OFF, R.id.power);

        bindButton(RokuKey.INPUTTUNER, R.id.input_tuner);
        bindButton(RokuKey.INPUTAV1, R.id.av_input);
        bindButton(RokuKey.INPUTHDMI1, R.id.hdmi1);
        bindButton(RokuKey.INPUTHDMI2, R.id.hdmi2);
        bindButton(RokuKey.INPUTHDMI3, R.id.hdmi3);
        bindButton(RokuKey.INPUTHDMI4, R.id.hdmi4);
        bindButton(RokuKey.BACK, R.id.back);
        bindImageButton(RokuKey.UP, R.id.up);
        bindButton(RokuKey.HOME, R.id.home);
        bindImageButton(RokuKey.LEFT, R.id.left);
        bindButton(RokuKey.SELECT, R.id.select);
        bindImageButton(RokuKey.RIGHT, R.id.right);
        bindButton(RokuKey.INTANT_REPLAY, R.id.replay);
        bindImageButton(RokuKey.DOWN, R.id.down);
        bindButton(RokuKey.INFO, R.id.info);
        bindButton(RokuKey.REV, R.id.rev);
        bindButton(RokuKey.PLAY, R.id.play);
        bindButton(RokuKey.FWD, R.id.fwd);
        bindButton(RokuKey.VOLUME_UP, R.id.v_up);
        bindButton(RokuKey.VOLUME_DOWN, R.id.v_down);
        bindButton(RokuKey.VOLUME_MUTE, R.id.v_mute);
        bindButton(RokuKey.CHANNELDOWN, R.id.c_down);
        bindButton(RokuKey.CHANNELUP, R.id.c_up);


        Button appsButton = findViewById(R.id.open_apps);
        appsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent appsIntent = new Intent(getApplicationContext(), AppsListRoku.class);
                // Passes the current device, which may be null when it came from the picker
                // instead.
                appsIntent.putExtra("selected_device", selectedDevice);
                startActivity(appsIntent);
                vibrator.vibrate(5L);

                if (!purchased) {

                    adManager.showInterstitial(Remote_roku.this, ()->null);
                }

            }
        });


        // The box's normal background is kept so RevealTask can restore it, then removed until the
        // panel is revealed; the focus listener removes it again when focus is lost.
        defaultBackground = textInput.getBackground();
        textInput.setBackgroundResource(0);

        textInput.setOnEditorActionListener((v, actionId, event) ->
                handleEditorAction(v, actionId, event)
        );

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Mirrors edits onto the device by comparing the new text with searchText, the text
            // the device is taken to hold. There are three cases: the box was cleared, one
            // character was typed or erased at the end, or any other edit. searchText is updated in
            // every branch so the next edit compares against it.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                int added = newText.length() - searchText.length();
                // True when exactly one character was added at the end or removed from the end.
                // Example: "abc" to "abcd" gives added 1 with the old text as prefix, so true;
                // "abc" to "abd" gives added 0, so false.
                boolean oneAtEnd = added == 1 ? newText.startsWith(searchText) : added == -1 && searchText.startsWith(newText);
                // Checked before oneAtEnd, so clearing a one-character box also comes here.
                // Example: searchText "abc" cleared gives erased 3 and three backspace requests.
                if (newText.equals("")) {
                    int erased = searchText.length() - newText.length();
                    for (int i = 0; i < erased; i++) {
                        sendBackspace();
                    }

                    searchText = newText;
                } else if (!oneAtEnd) {
                    // Covers pastes and voice results. Text that does not start with the old text
                    // replaces it, so the old is erased first, one backspace per character. The
                    // part after the old text is then sent, so "ab" to "abcd" sends "cd" as one
                    // literal keypress.
                    if (!newText.startsWith(searchText)) {
                        for (int i = 0; i < searchText.length(); i++) {
                            sendBackspace();
                        }
                        searchText = "";
                    }
                    String appended = newText.substring(searchText.length());
                    searchText = newText;

                    sendTextKey(appended);
                } else {
                    // For a removal the new text may still be non-empty, so changed first takes
                    // its last character and is then replaced by the BACKSPACE marker; for an
                    // addition it is the typed character.
                    String changed = null;
                    if (newText.length() > 0) {
                        changed = newText.substring(newText.length() - 1);
                    }
                    if (searchText.length() > newText.length()) {
                        changed = "BACKSPACE";
                    }
                    searchText = newText;
                    if (changed != null) {
                        if (changed.equals("BACKSPACE")) {
                            sendBackspace();
                        } else {
                            sendTextKey(changed);
                        }
                    }
                }
            }

        });

        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus loss during a reveal is ignored; otherwise icons are hidden, the
                // background removed and the keyboard closed.
                if (!hasFocus && !searching) {
                    closeIcon.setVisibility(View.INVISIBLE);
                    micView.setVisibility(View.INVISIBLE);

                    textInput.setBackgroundResource(0);

                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                    }

                }
            }


        });

        Button searchBtn = findViewById(R.id.open_search);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing through this button hides the panel and keyboard but leaves focus and
                // the typed text in place.
                if (searchPanel.getVisibility() == View.VISIBLE) {
                    searchPanel.setVisibility(View.GONE);

                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                    }

                } else {
                    searchPanel.setVisibility(View.VISIBLE);
                    // Set before RevealTask starts so focus moves during the 500 ms wait do not
                    // trigger the focus listener's hiding.
                    searching = true;
                    new RevealTask().execute();

                    textInput.requestFocus();
                    // Show keyboard automatically
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(textInput, 0);
                    }

                }
            }
        });


    }


    /**
     * Vibrates on the calling thread, then posts on a new thread per key, so requests from quick
     * taps run in parallel and may arrive in any order.
     */
    private void postKeypress(final StringBuilder builder) {
        vibrator.vibrate(5L);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                InputStream responseStream = null;
                BufferedOutputStream outputStream = null;
                int bytesRead;
                ByteArrayOutputStream responseBuffer = null;

                try {

                    URL url = new URL(builder.toString());
                    if (url.getProtocol().equalsIgnoreCase("http")) {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    } else {
                        urlConnection = (HttpsURLConnection) url.openConnection();
                    }
                    urlConnection.setRequestProperty("User-Agent", "Roku");
                    urlConnection.setConnectTimeout(6000);
                    urlConnection.setReadTimeout(6000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    // The POST carries an empty body; the Content-Type header is sent with it
                    // regardless.
                    byte[] data = "".getBytes(StandardCharsets.UTF_8);
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    urlConnection.connect();
                    outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                    outputStream.write(data);
                    final byte[] chunk = new byte[4096];
                    responseStream = urlConnection.getInputStream();
                    // The response is read until read returns 0 or less, into a buffer created
                    // only once data arrives; it is not used afterwards.
                    while ((bytesRead = responseStream.read(chunk)) > 0) {
                        if (responseBuffer == null) {
                            responseBuffer = new ByteArrayOutputStream();
                        }
                        responseBuffer.write(chunk, 0, bytesRead);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
        thread.start();
    }


    private void clearInput() {
        // Setting empty text fires onTextChanged, which sends one backspace per character of
        // searchText to the device, then clearing focus lets the focus listener hide the icons.
        textInput.setText("");
        textInput.clearFocus();
    }

    private void startSpeechRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Request code 0 is the value onActivityResult checks for.
        startActivityForResult(intent, 0);
    }

    private void closeSearchPanel() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        }
        searchPanel.setVisibility(View.GONE);
        // Clearing focus makes the focus listener hide the icons and remove the background, since
        // searching is false by then.
        textInput.clearFocus();
    }

    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {

        // Accepts the keyboard's Done action or an Enter key release; the text has already been
        // sent character by character, so only the panel is closed.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_UP)) {

            // Close keyboard and search panel
            closeSearchPanel();
            return true;
        }

        // Returning false lets the system handle any other editor action as usual.
        return false;
    }

    private void logInAppReview(Task<Void> task) {
        Bundle bundle = new Bundle();
        // Logs the same event whatever the task's result.
        analytics.logEvent("InAppReview_ROKU_utrc", bundle);
    }

    private void bindButton(RokuKey key, int keyId) {
        Button button = findViewById(keyId);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the key is sent the search box is cleared, so any typed text is also
                // erased on the device by backspaces.
                sendRemoteKey(key);
                clearInput();
            }
        });
    }

    private void bindImageButton(RokuKey key, int keyId) {
        ImageButton button = findViewById(keyId);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRemoteKey(key);
                clearInput();
            }
        });
    }

    // Send a remote key command to the selected device's IP
    private void sendRemoteKey(RokuKey key) {

        StringBuilder builder = new StringBuilder();

        builder.append("http://");

        if (selectedDevice == null) {
            builder.append(DevicePickerFragment.deviceIp);
            builder.append(":");
        } else {
            builder.append(selectedDevice.getIp());
            builder.append(":");
        }

        builder.append(8060);
        builder.append("/");
        builder.append("keypress/");
        builder.append(key.getCode());
        lastUrl = builder.toString();
        postKeypress(builder);
    }

    // Send typed text as a literal key press
    private void sendTextKey(String textKey) {
        try {
            // Null or empty text sends nothing.
            if (textKey == null || textKey.isEmpty()) return;
            // URLEncoder turns a space into "+", which is changed to "%20" so the path carries a
            // real space. Example: "a b" becomes "a%20b", appended directly after the literal key
            // code.
            String encodedText = java.net.URLEncoder.encode(textKey, "UTF-8")
                    .replace("+", "%20");
            StringBuilder builder = new StringBuilder();
            builder.append("http://");

            if (selectedDevice == null) {
                builder.append(DevicePickerFragment.deviceIp);
                builder.append(":");
            } else {
                builder.append(selectedDevice.getIp());
                builder.append(":");
            }

            builder.append(8060);
            builder.append("/");
            builder.append("keypress/");
            builder.append(RokuKey.LIT_.getCode());
            builder.append(encodedText);

            lastUrl = builder.toString();

            postKeypress(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handle backspace input
    private void sendBackspace() {
        StringBuilder builder = new StringBuilder();

        builder.append("http://");

        if (selectedDevice == null) {
            builder.append(DevicePickerFragment.deviceIp);
            builder.append(":");
        } else {
            builder.append(selectedDevice.getIp());
            builder.append(":");
        }

        builder.append(8060);
        builder.append("/");
        builder.append("keypress/");
        // Same URL shape as sendRemoteKey with the backspace key code, called once per erased
        // character by the text watcher.
        builder.append(RokuKey.BACKSPACE.getCode());

        lastUrl = builder.toString();

        postKeypress(builder);
    }

    private void requestInAppReview() {

        ReviewInfo request = ReviewHelper.reviewRequest;
        // The review flow is launched only if ReviewHelper has already produced a request object;
        // otherwise nothing happens.
        if (request != null) {
            ReviewHelper.reviewManager.launchReviewFlow(this, request).addOnCompleteListener(task -> {
                logInAppReview(task);
            });
        }
    }
}
