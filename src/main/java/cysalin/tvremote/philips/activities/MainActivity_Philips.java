/*
 * Home menu of the app. It collects ad consent, starts the ads SDK, loads interstitial and native
 * ads unless ads are paused, and wires each menu entry to a remote screen, the purchase screen,
 * help, sharing, support email or rating. Consent goes through the UMP flow, and the shared static
 * adsStarted flag starts ads at most once per process. BaseAdActivity.adsPaused is reloaded from
 * preferences in onResume and decides whether an interstitial shows after a remote opens. The
 * rate-us entry chooses between the store page and an in-app rating screen, based on IR support
 * and flags kept in several preference files.
 */
package cysalin.tvremote.philips.activities;

import app.ads.LogoScreenInterstitials;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import review.ReviewHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;

import i.f.i.philips.Remote_Android;
import i.f.i.philips.Remote_roku;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

import cysalin.tvremote.philips.R;

import app.ads2.BaseAdActivity;
import app.ads2.NativeAdDisplay;
import app.ads2.NativeAdLoader;

public class MainActivity_Philips extends AppCompatActivity {
    public static String remotePrefix;

    static ListView menuList;
    private static LinearLayout listContainer;

    public static boolean adsInitialized;
    public static final AtomicBoolean adsStarted = new AtomicBoolean(false);

    FirebaseAnalytics analytics;

    RelativeLayout rokuRemoteLayout, androidRemoteLayout,
            shareLayout, rateUsLayout, irRemoteLayout, inAppLayout;
    ImageView supportImage;

    Button infoButton;

    boolean configFlag;
    Boolean hasIrBlaster, irCheckFlag;
    String[] supportEmails = {"help@mail.example"};

    LinearLayout adContainer;

    private ConsentInformation consentInformation;

    /**
     * Asks UMP for the current consent state: on success loadConsentForm shows a form if one is
     * needed, and on error the failure is only logged. The canRequestAds check right after the
     * request uses consent stored earlier, so ads can start without waiting for the update.
     */
    private void initConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                this::loadConsentForm,
                (error) -> Log.w("ContentValues", String.format("%s: %s", error.getErrorCode(), error.getMessage())));

        if (consentInformation.canRequestAds()) {
            initAds();
        }
    }

    /**
     * Because adsStarted is static and set with getAndSet, only the first caller initializes
     * MobileAds, across both consent paths and all instances; every later call returns at once.
     */
    private void initAds() {
        if (adsStarted.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(this);
    }

    /**
     * Runs after the form is dismissed or when none was needed; a form error is logged, but ads
     * still start if the consent state allows them.
     */
    private void onConsentInfoUpdated(FormError consentError) {
        if (consentError != null) {
            Log.w("ContentValues", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
        }
        if (consentInformation.canRequestAds()) {
            initAds();
        }
    }

    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this,
                this::onConsentInfoUpdated);
    }

    /**
     * Picks a random entry of supportEmails; with one entry the index is always 0. random is
     * created in onCreate before any click can reach this method, and a missing email app gives a
     * toast.
     */
    protected void sendSupportEmail() {
        int index = random.nextInt(supportEmails.length);
        String selectedEmail = supportEmails[index];

        String subject = "";
        String body = "";
        String uri = "mailto:" + selectedEmail + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(MainActivity_Philips.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    Random random;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences themePrefs = getSharedPreferences("SelectThemePrefsFile", MODE_PRIVATE);
        remotePrefix = "universal.";
        // Only XLARGE screens reset the requested orientation to unspecified; other sizes are left
        // unchanged here.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        irCheckFlag = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_main);
        EdgeToEdge.enable(this);
        View mainView = findViewById(R.id.main_remote_id);
        // Pads the root by the system bar heights so edge-to-edge content is not covered, keeping
        // the side padding.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), systemBars.bottom);
            return insets;
        });

        adsInitialized = false;

        analytics = FirebaseAnalytics.getInstance(this);
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        initConsent();

        // The shared interstitials holder is set before loadAds here and before showAd in the
        // remote buttons.
        BaseAdActivity.interstitials = LogoScreenInterstitials.getInstance();
        ReviewHelper.init(this);
        configFlag = BaseAdActivity.adsShowing;

        adContainer = findViewById(R.id.ad_container);

        // adsPaused is read here before this activity's onResume reloads it, so at creation it
        // holds whatever the static field already has; when paused, the ad container is hidden and
        // nothing loads.
        if (!BaseAdActivity.adsPaused) {
            BaseAdActivity.interstitials.loadAds(this);
            NativeAdLoader.loadSmallAd(this);
           NativeAdDisplay.showAvailableAd(this, NativeAdDisplay.smallAd, NativeAdDisplay.mediumAd, NativeAdDisplay.largeAd);
        } else {
            adContainer.setVisibility(View.GONE);
        }

        random = new Random();
        try {
            // Detects a consumer IR emitter; the rate-us entry sends IR-capable devices straight
            // to the store.
            hasIrBlaster = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fs_hasIR_exception", String.valueOf(e));
        }

        // Each rate-us flag counts only when it equals its own value, from 1 to 6, and all default
        // to 0; onResume reloads them so values stored while away are seen.
        smartRateUsId = getSharedPreferences("smart_rate_us", MODE_PRIVATE).getInt("smart_rate_us_id", 0);

        androidRateUsId = getSharedPreferences("android_rate_us", MODE_PRIVATE).getInt("android_rate_us_id", 0);

        rokuRateUsId = getSharedPreferences("roku_rate_us", MODE_PRIVATE).getInt("roku_rate_us_id", 0);

        sonyRateUsId = getSharedPreferences("sony_rate_us", MODE_PRIVATE).getInt("sony_rate_us_id", 0);

        vizioRateUsId = getSharedPreferences("vizio_rate_us", MODE_PRIVATE).getInt("vizio_rate_us_id", 0);

        samsungRateUsId = getSharedPreferences("samsung_rate_us", MODE_PRIVATE).getInt("samsung_rate_us_id", 0);

        inAppLayout = findViewById(R.id.in_app_button);
        inAppLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(MainActivity_Philips.this, InAppActivity.class));

                Bundle bundle = new Bundle();
                analytics.logEvent("InApps_fs", bundle);

            }
        });

        rateUsLayout = findViewById(R.id.rate_us_layout);
        rateUsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the store page if the device has an IR blaster or any flag matches, and
                // otherwise the in-app rating screen. For example, a device without IR and with
                // every flag still 0 opens OneScreenActivity.
                if (hasIrBlaster || smartRateUsId == 1 || androidRateUsId == 2 || rokuRateUsId == 3 || sonyRateUsId == 4 || vizioRateUsId == 5 || samsungRateUsId == 6) {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);

                    Bundle bundle = new Bundle();
                    analytics.logEvent("Rate_Us_PlayStore", bundle);
                } else {
                    startActivity(new Intent(MainActivity_Philips.this, OneScreenActivity.class));

                    Bundle bundle = new Bundle();
                    analytics.logEvent("Rate_Us_OneScreenActivity", bundle);
                }

            }
        });

        supportImage = findViewById(R.id.SupportImage);
        supportImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendSupportEmail();

                Bundle bundle = new Bundle();
                analytics.logEvent("Customer_Support", bundle);
            }
        });

        infoButton = findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                analytics.logEvent("Info_fs", bundle);

                Intent intent = new Intent(MainActivity_Philips.this, Info_help.class);
                startActivity(intent);
            }
        });

        shareLayout = findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {

                // The second putExtra replaces the first EXTRA_TEXT, so the shared text is the
                // message with the store page URL appended.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                String shareText = "This is a Philips TV remote control app. Download Now to use your phone as a Smart TV Remote!";
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareText += "\nhttps://play.google.com/store/apps/details?id=cysalin.tvremote.philips";
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, "share"));

                Bundle bundle = new Bundle();
                analytics.logEvent("ShareApp", bundle);
            }
        });

        menuList = findViewById(R.id.universal_list_view);
        listContainer = findViewById(R.id.list_container);

        androidRemoteLayout = findViewById(R.id.android_remote_layout);
        androidRemoteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(MainActivity_Philips.this, Remote_Android.class));

                // The remote screen is started first, and the interstitial shows only while ads
                // are not paused; the Roku and IR entries follow the same order.
                if (!BaseAdActivity.adsPaused) {
                    BaseAdActivity.interstitials.showAd(MainActivity_Philips.this);
                }
                Bundle bundle = new Bundle();
                analytics.logEvent("TCL_Android_fs_button", bundle);
            }
        });

        rokuRemoteLayout = findViewById(R.id.roku_remote_layout);
        rokuRemoteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                startActivity(new Intent(MainActivity_Philips.this, Remote_roku.class));

                if (!BaseAdActivity.adsPaused) {
                    BaseAdActivity.interstitials.showAd(MainActivity_Philips.this);
                }
                Bundle bundle = new Bundle();
                analytics.logEvent("TCL_Roku_fs_button", bundle);
            }
        });

        irRemoteLayout = findViewById(R.id.ir_remote_layout);
        irRemoteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "IR_Remote");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fs_IR_button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                startActivity(new Intent(MainActivity_Philips.this, Philips.class));
                if (!BaseAdActivity.adsPaused) {
                    BaseAdActivity.interstitials.showAd(MainActivity_Philips.this);
                }
            }
        });

        // Back goes through this dispatcher callback and finishes the activity directly.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MainActivity_Philips.this.finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops anything still queued on the main-thread handler so no posted work runs after
        // destroy.
        handler.removeCallbacksAndMessages(null);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int retryCount = 0;

    @Override
    protected void onPause() {
        super.onPause();
    }

    int smartRateUsId, androidRateUsId, rokuRateUsId, sonyRateUsId, vizioRateUsId, samsungRateUsId;

    @Override
    public void onResume() {
        // Reloads ad removal each time the screen shows, so a value stored while away takes effect
        // on return and controls the interstitials behind the remote buttons.
        SharedPreferences preferences_fs = getSharedPreferences("utrc_tv_remove_ads", MODE_PRIVATE);
        BaseAdActivity.adsPaused = preferences_fs.getBoolean("remove_all_ads", false);

        smartRateUsId = getSharedPreferences("smart_rate_us", MODE_PRIVATE).getInt("smart_rate_us_id", 0);

        androidRateUsId = getSharedPreferences("android_rate_us", MODE_PRIVATE).getInt("android_rate_us_id", 0);

        rokuRateUsId = getSharedPreferences("roku_rate_us", MODE_PRIVATE).getInt("roku_rate_us_id", 0);

        sonyRateUsId = getSharedPreferences("sony_rate_us", MODE_PRIVATE).getInt("sony_rate_us_id", 0);

        vizioRateUsId = getSharedPreferences("vizio_rate_us", MODE_PRIVATE).getInt("vizio_rate_us_id", 0);

        samsungRateUsId = getSharedPreferences("samsung_rate_us", MODE_PRIVATE).getInt("samsung_rate_us_id", 0);

        super.onResume();
    }
}
