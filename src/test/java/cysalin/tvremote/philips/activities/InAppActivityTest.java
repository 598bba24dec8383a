/*
 * Drives the purchase screen end to end. The screen is opened from the home screen's button, waits
 * for its prices, then takes clicks on its buy and restore buttons. BillingClient's static test
 * fields decide the connection answer, the purchase-flow answer and the purchases that come back.
 * Results are read from toasts, the status text, the BillingClient log and the remove-ads flag in
 * RemoveAdsPrefs. Each test starts with ads enabled, and @After restores no purchases, a good
 * connection and a canceled flow so the next test starts the same way.
 */
package cysalin.tvremote.philips.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.ads.AdManager;
import app.ads.RemoveAdsPrefs;
import cysalin.tvremote.philips.R;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {
    /**
     * The lifetime, weekly, monthly and yearly buy buttons, in the order their flows are logged in
     * the cancel test.
     */
    private static final int[] BUY = {R.id.in_app_buttonBuy, R.id.week_buttonBuy, R.id.month_buttonBuy, R.id.yearly_buttonBuy};

    @Before
    public void freeUser() {
        // The ad manager needs a context, so a plain set-up activity serves for it.
        AdManager.getInstance(Robolectric.setupActivity(Activity.class)).setRemoveAds(false);
    }

    @After
    public void standInAnswersUnpaidAgain() {
        BillingClient.testPurchases.clear();
        BillingClient.testConnectionResponse = BillingClient.BillingResponseCode.OK;
        BillingClient.testFlowResponse = BillingClient.BillingResponseCode.USER_CANCELED;
    }

    /** Taps the home screen's remove-ads button and starts the screen it asks for. */
    private static Activity openFromHome() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity_Philips.class).setup().get();
        home.findViewById(R.id.in_app_button).performClick();
        // Robolectric records the intent the home screen asks for rather than starting it, so it
        // is checked and then started here.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), next.getComponent().getClassName());
        return Host.start(next);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (!done.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean pricesShown(Activity activity) {
        // Prices count as loaded only when all four buy buttons are enabled.
        return Arrays.stream(BUY).allMatch(id -> activity.findViewById(id).isEnabled());
    }

    private static boolean adsRemoved(Activity activity) {
        return RemoveAdsPrefs.INSTANCE.isAllAdsRemoved(activity);
    }

    private static void buy(Activity activity, int button, String toast) throws InterruptedException {
        // Resetting first stops a toast with the same text from an earlier buy from ending the
        // wait early.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        await(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTheCataloguePricesAndSavings() throws Exception {
        Activity screen = openFromHome();
        await("prices", () -> pricesShown(screen));
        assertEquals("$9.99 lifetime", text(screen, R.id.in_app_priceText));
        assertEquals("$1.00", text(screen, R.id.week_priceText));
        assertEquals("$3.00", text(screen, R.id.month_priceText));
        assertEquals("Save $1.00", text(screen, R.id.month_savingText));
        assertEquals("$40.00", text(screen, R.id.yearly_priceText));
        assertEquals("Save $12.00", text(screen, R.id.yearly_savingText));
    }

    @Test
    public void eachBuyEndsCanceledAndTheAdsStayOnThenCloseFinishes() throws Exception {
        Activity screen = openFromHome();
        await("prices", () -> pricesShown(screen));
        // With the flow answer left at USER_CANCELED, every button ends with the cancel toast.
        for (int id : BUY) buy(screen, id, "Purchase canceled.");

        List<String> flows = ShadowLog.getLogsForTag("BillingClient").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("Purchase flow")).collect(Collectors.toList());
        // Subscriptions name their offer in parentheses and the lifetime product has none; each
        // line ends with the flow's response code.
        assertEquals(Arrays.asList(
                "Purchase flow for remove_all_ads_onn ends with 1",
                "Purchase flow for remove_ads_week (offer-remove_ads_week) ends with 1",
                "Purchase flow for remove_ads_month (offer-remove_ads_month) ends with 1",
                "Purchase flow for remove_ads_yearly (offer-remove_ads_yearly) ends with 1"), flows);
        assertFalse(adsRemoved(screen));
        // Both the stored flag and the ad manager's flow stay off.
        assertFalse(AdManager.getInstance(screen).getRemoveAdsFlow().getValue());

        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void restoreReconnectsWhenBillingIsNotReadyThenFindsNothing() throws Exception {
        BillingClient.testConnectionResponse = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        Activity screen = openFromHome();
        shadowOf(Looper.getMainLooper()).idle();
        // With billing unavailable no prices arrive, so every buy button stays disabled.
        for (int id : BUY) assertFalse(screen.findViewById(id).isEnabled());

        BillingClient.testConnectionResponse = BillingClient.BillingResponseCode.OK;
        screen.findViewById(R.id.restore_button).performClick();
        // The status is set within the click itself, before the looper has processed any
        // reconnect.
        assertEquals("BillingClient is not ready. Retrying...", text(screen, R.id.status_text));

        // The four answers land one by one: the savings are worked out again after each.
        List<String> savings = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5_000;
        // Tasks run one at a time, with short sleeps while the looper is empty, so each partial
        // state of the savings texts can be seen. A pair is recorded only when it is non-empty and
        // differs from the last one.
        while (!pricesShown(screen)) {
            assertTrue("waiting for prices", System.currentTimeMillis() < end);
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            String now = text(screen, R.id.month_savingText) + " / " + text(screen, R.id.yearly_savingText);
            if (!now.equals(" / ") && (savings.isEmpty() || !savings.get(savings.size() - 1).equals(now))) savings.add(now);
        }
        // The pairs fit savings worked from the $1.00 weekly price, with prices not yet known
        // counted as zero. That gives 4 × 1.00 = 4.00 and 52 × 1.00 = 52.00, then 4.00 − 3.00 =
        // 1.00 once the month price lands, then 52.00 − 40.00 = 12.00 for the year.
        assertEquals(Arrays.asList("Save $4.00 / Save $52.00", "Save $1.00 / Save $52.00", "Save $1.00 / Save $12.00"), savings);

        screen.findViewById(R.id.restore_button).performClick();
        // Waiting until the status no longer starts with "BillingClient" gets past the not-ready
        // message.
        await("restore", () -> !text(screen, R.id.status_text).startsWith("BillingClient"));
        assertEquals("No in-app purchases found to restore.", text(screen, R.id.status_text));
        assertFalse(adsRemoved(screen));
    }

    @Test
    public void onlyPaidPurchasesRemoveTheAdsAndOnlyNewOnesAreAcknowledged() throws Exception {
        Purchase month = new Purchase("remove_ads_month", Purchase.PurchaseState.PURCHASED, "token-month");
        // The pending weekly purchase is in place before the screen opens; the paid monthly one is
        // added only just before its buy.
        Purchase week = new Purchase("remove_ads_week", Purchase.PurchaseState.PENDING, "token-week");
        BillingClient.testPurchases.add(week);
        Activity screen = openFromHome();
        await("prices", () -> pricesShown(screen));

        // A pending purchase is restored but neither acknowledged nor paid.
        screen.findViewById(R.id.restore_button).performClick();
        await("restore", () -> !text(screen, R.id.status_text).isEmpty());
        assertFalse(week.isAcknowledged());
        assertFalse(adsRemoved(screen));

        BillingClient.testPurchases.add(month);
        buy(screen, R.id.month_buttonBuy, "Purchase successful, ads removed");
        // Buying the month acknowledges the paid purchase and sets the flag.
        assertTrue(month.isAcknowledged());
        assertTrue(adsRemoved(screen));

        buy(screen, R.id.week_buttonBuy, "Purchase pending. Please complete the transaction.");
        // A pending result turns the flag back off even though the monthly purchase was paid, and
        // the pending purchase stays unacknowledged.
        assertFalse(adsRemoved(screen));
        assertFalse(week.isAcknowledged());

        screen.findViewById(R.id.month_buttonBuy).performClick();
        // Buying the owned month again sets the flag back on and reports the ownership in the
        // status text.
        await("already owned", () -> adsRemoved(screen));
        assertEquals("You already own this item. Ads have been removed.", text(screen, R.id.status_text));

        // Acknowledge lines are counted before a restore; the same count afterwards shows the
        // restore acknowledges no purchase a second time.
        long acknowledgements = ShadowLog.getLogsForTag("BillingClient").stream().filter(log -> log.msg.startsWith("Acknowledge")).count();
        screen.findViewById(R.id.restore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(acknowledgements, ShadowLog.getLogsForTag("BillingClient").stream().filter(log -> log.msg.startsWith("Acknowledge")).count());

        BillingClient.testFlowResponse = BillingClient.BillingResponseCode.ERROR;
        screen.findViewById(R.id.in_app_buttonBuy).performClick();
        // A flow ending in ERROR clears the flag that the earlier buy had set.
        await("error clears the flag", () -> !adsRemoved(screen));
    }
}
