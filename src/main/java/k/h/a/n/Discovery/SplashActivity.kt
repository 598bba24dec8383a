/*
 * Records this launch, shows a Compose splash screen, then runs the startup sequence in one
 * lifecycle coroutine. A random 4–6 second minimum timer, the billing connection, a premium check
 * and consent gathering run at the same time. Once both premium status and consent are in, it
 * registers the review helper, preloads one native and one interstitial ad only for non-premium
 * users, and logs an analytics session event. It then waits out the timer, opens the main screen
 * and finishes.
 */
package k.h.a.n.Discovery

import app.ads.AdManager
import app.ads.ConsentHelper
import app.ads.RemoveAdsPrefs
import cysalin.tvremote.philips.activities.MainActivity_Philips as MainActivity
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import discovery.AppContainer
import discovery.LaunchCounter
import discovery.SplashScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import review.ReviewHelper

/**
 * Splash screen activity
 * - Waits for billing query + consent to complete before initializing ads
 * - Never initializes ads for premium users
 */
@SuppressLint("CustomSplashScreen")
class SplashActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The returned count is reused at the end as the analytics launch count and to choose the
        // milestone label.
        val launchCount = LaunchCounter.record(this)
        Log.d("AppLaunchCounter", "Launch #$launchCount")

        // Splash screen
        setContent {
            SplashScreen()
        }

        lifecycleScope.launch {

            // 1. Start minimum display timer
            val minTimeJob = async { delay((4000L..6000L).random()) }

            // 2. Connect billing
            val container = AppContainer.from(this@SplashActivity)
            container.billing().connect()

            // 3. Wait for premium status and consent
            val premiumCheckJob = async(Dispatchers.IO) {
                // Waits up to 10 s for premiumFlow to emit true and then false. On timeout
                // `resolved` is null and only a warning is logged. In both cases the job's result
                // is read from RemoveAdsPrefs, not from the flow.
                val resolved = withTimeoutOrNull(10_000L) {
                    // Wait for the billing flow to turn true, then false again
                    AppContainer.from(this@SplashActivity).billing().premiumFlow.first { it }
                    AppContainer.from(this@SplashActivity).billing().premiumFlow.first { !it }
                }
                if (resolved == null) {
                    Log.w("SplashActivity", "Billing timed out — using cached status")
                }
                RemoveAdsPrefs.INSTANCE.isAllAdsRemoved(this@SplashActivity)
            }

            val consentJob = async(Dispatchers.Main) {
                // Suspends until gatherConsent calls back; unlike the billing check, this wait has
                // no timeout.
                suspendCancellableCoroutine<Unit> { cont ->
                    ConsentHelper.INSTANCE.gatherConsent(this@SplashActivity) {
                        // The empty lambda is the cancellation handler passed with the resumed
                        // value.
                        cont.resume(Unit) {}
                    }
                }
            }

            // 4. Wait for both premium status and consent
            val isPremiumLater = premiumCheckJob.await()
            // Both awaits must finish before step 5, because ad preloading depends on the premium
            // result and follows consent.
            consentJob.await()

            // 5. Preload Ads & Review
            ReviewHelper.register(this@SplashActivity)
            ReviewHelper.onLaunch()

            // Ads are preloaded only when RemoveAdsPrefs reports that ads are not removed.
            if (!isPremiumLater) {
                val adManager = AdManager.getInstance(this@SplashActivity)
                AppContainer.from(this@SplashActivity).ads().loadNativeAd1()
                adManager.loadInterstitial()
                Log.d("SplashActivity", "Ads preloaded (free user)")
            } else {
                Log.d("SplashActivity", "Premium user — ad preload skipped")
            }

            // Log session start
            Firebase.analytics.logEvent("app_session") {
                param("launch_count", launchCount.toLong())
                // For example, launchCount 3 gives new_user, 7 gives returning_user and 51 gives
                // loyal_user.
                param("launch_milestone",
                    when {
                        launchCount == 1 -> "first_open"
                        launchCount <= 3 -> "new_user"
                        launchCount <= 10 -> "returning_user"
                        launchCount <= 50 -> "engaged_user"
                        else -> "loyal_user"
                    }
                )
                param("is_premium", if (isPremiumLater) "true" else "false")
            }

            // 6. Wait for minimum delay logic to finish
            minTimeJob.await()

            // Navigate to MainActivity
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            // Finishing removes the splash from the back stack, so pressing back on the main
            // screen does not return here.
            finish()
        }
    }
}
