/*
 * Exercises the app's shared billing manager against BillingClient's static test fields, which set
 * the purchases returned, the connection answer and the purchase-flow answer. Each test sets those
 * fields, calls connect() or clicks buy buttons on InAppActivity, then polls with await(). Polling
 * idles the main looper until a log line, an event or an enabled button shows the work is done.
 * assertPremium checks that the billing flow, the stored premium setting and the ad manager's
 * remove-ads flow agree. Because the manager outlives a test, @After cancels the event collectors
 * and puts the fields back to no purchases, a good connection and a canceled flow.
 */
package app.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import app.discovery.DiscoveryManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import cysalin.tvremote.philips.R
import cysalin.tvremote.philips.activities.InAppActivity
import discovery.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val billing = AppContainer.from(app).billing()
    private val settings = DiscoveryManager.getInstance(app).getSettings()
    private val collectors = mutableListOf<Job>()

    @After
    fun standInAnswersUnpaidAgain() {
        collectors.forEach { it.cancel() }
        BillingClient.testPurchases.clear()
        BillingClient.testConnectionResponse = BillingClient.BillingResponseCode.OK
        BillingClient.testFlowResponse = BillingClient.BillingResponseCode.USER_CANCELED
    }

    /**
     * Polls done() against a wall-clock deadline, idling the main looper and sleeping 10 ms each
     * round so work on other threads can move on. It fails with the waiting message once millis
     * pass, 5 s by default.
     */
    private fun await(what: String, millis: Long = 5_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            assertTrue("waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun logs(tag: String, start: String) = ShadowLog.getLogsForTag(tag).map { it.msg }.filter { it.startsWith(start) }

    /** connect(), then waits until it has restored the purchases. */
    private fun connect() {
        // The restore count is taken first because earlier connects leave their lines in the log;
        // only a new line shows that this connect has finished.
        val restores = logs("BillingManager", "Purchases restored").size
        billing.connect()
        await("restore") { logs("BillingManager", "Purchases restored").size > restores }
    }

    private fun events(): List<BillingEvent> {
        val events = CopyOnWriteArrayList<BillingEvent>()
        // On the Unconfined dispatcher the collector starts inside launch itself, so it is already
        // collecting when events() returns. The thread-safe list accepts emissions from whatever
        // thread emits them while the test reads it.
        collectors += CoroutineScope(Dispatchers.Unconfined).launch { billing.eventFlow.collect { events += it } }
        return events
    }

    private fun purchaseScreen(): Activity {
        val screen = Robolectric.buildActivity(InAppActivity::class.java).setup().get()
        // Waiting until the yearly buy button is enabled gives the screen its prices before any
        // click.
        await("prices") { screen.findViewById<View>(R.id.yearly_buttonBuy).isEnabled }
        return screen
    }

    private fun assertPremium(premium: Boolean) {
        assertEquals(premium, billing.premiumFlow.value)
        assertEquals(premium, settings.isPremium())
        assertEquals(premium, AdManager.getInstance(app).removeAdsFlow.value)
    }

    @Test
    fun connectKeepsAFreeUserFreeAndGrantsARestoredPurchaseAcknowledgingItOnce() {
        // Premium and removed ads are set beforehand, so the first connect, finding no purchases,
        // has to turn all three back off.
        settings.setPremium(true)
        AdManager.getInstance(app).setRemoveAds(true)
        connect()
        assertPremium(false)

        val weekly = Purchase("remove_ads_weekly_new", Purchase.PurchaseState.PURCHASED, "token-1")
        BillingClient.testPurchases += weekly
        connect()
        assertPremium(true)
        assertTrue(weekly.isAcknowledged)
        // A third connect restores the same purchase, already acknowledged, and the log still
        // holds a single acknowledgement.
        connect()
        assertEquals(listOf("Acknowledged: [remove_ads_weekly_new]"), logs("BillingManager", "Acknowledged"))
    }

    @Test
    fun aPurchaseOnThePurchaseScreenStartsThenChangesThePlan() {
        connect()
        assertPremium(false)
        val events = events()
        val screen = purchaseScreen()

        // The purchase is queued before the click so that the flow finds it paid; analytics
        // records it as a new plan, not a change.
        BillingClient.testPurchases += Purchase("remove_ads_yearly", Purchase.PurchaseState.PURCHASED, "token-2")
        screen.findViewById<View>(R.id.yearly_buttonBuy).performClick()
        await("subscription started") { BillingEvent.SubscriptionStarted in events }
        assertPremium(true)
        assertEquals(listOf("Acknowledged: [remove_ads_yearly]"), logs("BillingManager", "Acknowledged"))
        assertEquals(listOf("subscription_started {is_plan_change=false, sku=remove_ads_yearly}"), logs("FirebaseAnalytics", "subscription_"))

        // The weekly plan is restored as the current one; buying the yearly plan then changes it.
        BillingClient.testPurchases.clear()
        BillingClient.testPurchases += Purchase("remove_ads_weekly_new", Purchase.PurchaseState.PURCHASED, "token-3")
        // connect() restores the weekly purchase, so the next yearly purchase is logged with
        // is_plan_change=true and emits SubscriptionChanged.
        connect()
        BillingClient.testPurchases += Purchase("remove_ads_yearly", Purchase.PurchaseState.PURCHASED, "token-4")
        screen.findViewById<View>(R.id.yearly_buttonBuy).performClick()
        await("subscription changed") { BillingEvent.SubscriptionChanged in events }
        assertEquals("subscription_changed {is_plan_change=true, sku=remove_ads_yearly}", logs("FirebaseAnalytics", "subscription_").last())
        assertPremium(true)
    }

    @Test
    fun aCancelAndAnErrorEmitTheirEventsAndGrantNothing() {
        AdManager.getInstance(app).setRemoveAds(false)
        connect()
        val events = events()
        val screen = purchaseScreen()

        screen.findViewById<View>(R.id.week_buttonBuy).performClick()
        // The first click meets USER_CANCELED, the flow answer @After restores; waiting for its
        // first event keeps the two flows apart.
        await("cancel") { events.isNotEmpty() }
        BillingClient.testFlowResponse = BillingClient.BillingResponseCode.ERROR
        screen.findViewById<View>(R.id.week_buttonBuy).performClick()
        await("error") { events.size == 2 }
        // Across both clicks only Loading and the error arrive, and neither grants premium.
        assertEquals(listOf(BillingEvent.Loading, BillingEvent.Error("Error 6: purchase flow ended unpaid")), events)
        assertPremium(false)
    }

    @Test
    fun aLostServiceIsRetriedFiveTimesWithGrowingPauses() {
        BillingClient.testConnectionResponse = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        // A manager of its own, so that the app's connected one stays as it is.
        val lost = BillingManager(app)
        val start = System.currentTimeMillis()
        lost.connect()
        // The map is keyed by log message and keeps insertion order, so each attempt keeps the
        // time the polling loop first saw it.
        val attempts = LinkedHashMap<String, Long>()
        // Five doubling pauses starting at 1 s add up to 31 s, inside the 60 s allowed.
        await("retries to end", 60_000) {
            logs("BillingManager", "Reconnecting").forEach { attempts.putIfAbsent(it, System.currentTimeMillis()) }
            logs("BillingManager", "Max retries reached").isNotEmpty()
        }
        assertEquals((1..5).toList(), attempts.keys.map { it.substringAfter("attempt ").takeWhile(Char::isDigit).toInt() })
        // Six disconnect lines are the first connection plus one for each of the five retries.
        assertEquals(6, logs("BillingManager", "Billing service disconnected").size)
        // The gaps run from start to attempt 1, then between attempts. For example, attempt 2 seen
        // near 3000 ms and attempt 3 near 7000 ms give a 4000 ms pause. The window runs from 100
        // ms early to 1500 ms late because times are sampled by the polling loop.
        val pauses = (listOf(start) + attempts.values).zipWithNext { a, b -> b - a }
        listOf(1000L, 2000L, 4000L, 8000L, 16000L).zip(pauses).forEach { (want, got) ->
            assertTrue("pause of $got ms, back-off $want ms", got in want - 100..want + 1500)
        }
        assertFalse(lost.premiumFlow.value)
    }
}
