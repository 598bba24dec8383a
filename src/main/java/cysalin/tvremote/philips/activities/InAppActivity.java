/*
 * Sells ad removal through Play Billing as one one-time product and three subscriptions: weekly,
 * monthly and yearly. onCreate binds views, builds the BillingClient and connects. Once connected,
 * product details are queried, and each response fills a price label and enables and wires its buy
 * button. Buy buttons launch the billing flow, and its results return to onPurchasesUpdated, which
 * acknowledges bought items and, once acknowledged, stores the ads-removed flag through
 * RemoveAdsPrefs. Restore queries owned purchases of both types and sends them down the same
 * acknowledgement path, with view changes handed to runOnUiThread.
 */
package cysalin.tvremote.philips.activities;

import app.ads.RemoveAdsPrefs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import androidx.activity.EdgeToEdge;

import java.util.Collections;
import java.util.List;

import androidx.core.graphics.Insets;

import cysalin.tvremote.philips.R;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class InAppActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Built in setupBillingClient before startConnection runs, and reused for connecting, product
     * queries, acknowledgement and launching the purchase flow.
     */
    private BillingClient billingClient;

    private Button
            inAppButton, monthButton, yearlyButton, weekButton;
    private Button restoreButton, closeButton;
    private TextView statusText;

    private TextView inAppPriceText;
    private TextView weekPriceText, monthPriceText;
    private TextView yearlyPriceText, monthSavingText;
    private TextView yearlySavingText;
    /**
     * Last parsed price of each subscription, 0.0 until that product's details arrive;
     * showSubsPrices compares them to write the savings texts.
     */
    double yearlyPrice;
    double monthPrice;
    double weekPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_app_page);
        EdgeToEdge.enable(this);
        View mainView = findViewById(R.id.in_app_root);
        // Pads the root by the system bar heights so content drawn edge to edge is not covered,
        // keeping the layout's own left and right padding.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), systemBars.bottom);
            return insets;
        });

        // Views are bound before billing starts because the detail callbacks write into these
        // labels and buttons.
        bindViews();
        setupBillingClient();
        startConnection();
    }

    /**
     * Buy buttons get their click listeners only later, when their product details arrive; restore
     * and close are wired here and work at once.
     */
    private void bindViews() {
        inAppButton = findViewById(R.id.in_app_buttonBuy);
        monthButton = findViewById(R.id.month_buttonBuy);
        yearlyButton = findViewById(R.id.yearly_buttonBuy);
        weekButton = findViewById(R.id.week_buttonBuy);

        restoreButton = findViewById(R.id.restore_button);
        closeButton = findViewById(R.id.close_button);
        statusText = findViewById(R.id.status_text);


        weekPriceText = findViewById(R.id.week_priceText);
        monthPriceText = findViewById(R.id.month_priceText);
        yearlyPriceText = findViewById(R.id.yearly_priceText);
        inAppPriceText = findViewById(R.id.in_app_priceText);
        monthSavingText = findViewById(R.id.month_savingText);
        yearlySavingText = findViewById(R.id.yearly_savingText);

        restoreButton.setOnClickListener(this::onRestoreClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setupBillingClient() {
        // Results of the purchase flow report to onPurchasesUpdated; pending one-time purchases
        // are enabled, so a purchase can first arrive in the PENDING state.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .setListener(this::onPurchasesUpdated)
                .build();
    }

    private void startConnection() {
        // A new listener is registered on each call. On success the product queries start; on a
        // failed setup only a log line is written and no retry follows.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("InAppActivity", "Billing connection established");
                    queryAllProductsAsync();
                } else {
                    Log.d("InAppActivity", "Billing connection failed");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("InAppActivity", "Billing service disconnected. Reconnecting...");
                // Reconnects at once with a fresh listener whenever the service drops, with no
                // delay or retry limit.
                startConnection();
            }
        });
    }

    /**
     * Receives purchase flow results. The list is raw, so each element is cast to Purchase. OK
     * with a null list falls through to onBillingError, as does any code other than cancel or
     * already owned.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Object object : purchases) {
                Purchase purchase = (Purchase) object;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Unacknowledged purchases are acknowledged here first; already acknowledged
                    // ones go to acknowledgePurchase, which only acts on purchases that are still
                    // unacknowledged.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgeParams, billingResult_ack ->
                                onPurchaseAcknowledged(purchase, billingResult_ack));
                    } else {
                        acknowledgePurchase(purchase);
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // A pending payment does not remove ads: the flag is cleared and the user is
                    // told to finish paying.
                    setAdsRemoved(false);
                    showMessage("Purchase pending. Please complete the transaction.");
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            showMessage("Purchase canceled.");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            onAlreadyOwned();
        } else {
            onBillingError(billingResult);
        }
    }

    /**
     * The store reports the item as owned, so the flag is set without any acknowledgement request;
     * the status text is posted to the UI thread.
     */
    private void onAlreadyOwned() {
        setAdsRemoved(true);
        runOnUiThread(this::showAlreadyOwned);
    }

    private void showAlreadyOwned() {
        statusText.setText("You already own this item. Ads have been removed.");
    }

    /**
     * Reached for any response other than a usable OK, cancel or already owned; it logs and clears
     * the ads-removed flag.
     */
    private void onBillingError(BillingResult billingResult) {
        Log.e("InAppActivity", "Billing error: " + billingResult.getDebugMessage());
        setAdsRemoved(false);
    }

    /**
     * The only place in this screen that writes the ads-removed flag.
     */
    private void setAdsRemoved(boolean removed) {
        RemoveAdsPrefs.INSTANCE.setAllAdsRemoved(this, removed);
    }

    /**
     * Runs when the acknowledgement sent from onPurchasesUpdated finishes; only an OK result goes
     * on to acknowledgePurchase, which ends in onAcknowledgeResult if it sends a request.
     */
    private void onPurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            acknowledgePurchase(purchase);
        }
    }

    /**
     * End of the acknowledgement path: only an OK result sets the flag and shows the success
     * toast, and a failed acknowledgement leaves the flag as it was.
     */
    private void onAcknowledgeResult(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            setAdsRemoved(true);
            notifyPurchaseSuccess();
        }
    }

    private void notifyPurchaseSuccess() {
        runOnUiThread(this::showPurchaseSuccess);
    }

    private void showPurchaseSuccess() {
        Toast.makeText(this, "Purchase successful, ads removed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends an acknowledgement only for a purchase that is PURCHASED and not yet acknowledged; any
     * other purchase is ignored, with no flag change and no message.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgeParams, this::onAcknowledgeResult);
        }
    }

    /**
     * The product queries are issued from a new background thread; each response is posted back to
     * the UI thread before any view is touched.
     */
    private void queryAllProductsAsync() {
        new Thread(this::queryAllProductDetails).start();
    }

    /**
     * Four separate one-product queries, so responses can arrive in any order. Each response
     * updates only its own product's label and button, and savings are recomputed on every
     * subscription response.
     */
    private void queryAllProductDetails() {
        queryInAppProduct("remove_all_ads_onn");
        querySubsProduct("remove_ads_week");
        querySubsProduct("remove_ads_month");
        querySubsProduct("remove_ads_yearly");
    }

    /**
     * Builds a one-product query of type inapp; querySubsProduct differs only in the type and in
     * the response handler.
     */
    private void queryInAppProduct(String productId) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("inapp")
                .build();
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build();
        billingClient.queryProductDetailsAsync(queryParams, (billingResult, productDetailsList) -> onInAppDetailsResponse(billingResult, productDetailsList));
    }

    /**
     * An OK result posts each returned product to the UI thread; an empty list changes nothing, so
     * that buy button stays unwired. Any other result is only logged.
     */
    private void onInAppDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsResult != null) {
            for (Object object : productDetailsResult.getProductDetailsList()) {
                ProductDetails details = (ProductDetails) object;
                runOnUiThread(() -> onInAppDetailsReceived(details));
            }
        } else {
            Log.e("InAppActivity", "Error querying in-app product details: " + billingResult.getDebugMessage());
        }
    }

    private void onInAppDetailsReceived(ProductDetails productDetails) {
        showInAppPrice(productDetails);
    }

    private void querySubsProduct(String productId) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("subs")
                .build();
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build();
        billingClient.queryProductDetailsAsync(queryParams, (billingResult, productDetailsList) -> onSubsDetailsResponse(billingResult, productDetailsList));
    }

    /**
     * Same handling as onInAppDetailsResponse, except that each product goes on to showSubsPrices.
     */
    private void onSubsDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsResult != null) {
            for (Object object : productDetailsResult.getProductDetailsList()) {
                ProductDetails details = (ProductDetails) object;
                runOnUiThread(() -> onSubsDetailsReceived(details));
            }
        } else {
            Log.e("InAppActivity", "Error querying subscription product details: " + billingResult.getDebugMessage());
        }
    }

    private void onSubsDetailsReceived(ProductDetails productDetails) {
        showSubsPrices(productDetails);
    }

    /**
     * Expects the product to carry one-time offer details. The label shows the formatted price
     * followed by the lifetime string, and the button is enabled and bound to this product for the
     * purchase flow.
     */
    private void showInAppPrice(ProductDetails productDetails) {
        String inappPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        inAppPriceText.setText(String.format("%s %s", inappPrice, getString(R.string.lifetime)));
        inAppButton.setEnabled(true);
        inAppButton.setOnClickListener(v -> onInAppBuyClicked(productDetails, v));
    }

    private void showSubsPrices(ProductDetails productDetails) {
        // Uses the first pricing phase of the first offer; launchPurchaseFlow also takes the first
        // offer's token, so the price shown and the offer bought come from the same offer.
        List<ProductDetails.PricingPhase> pricingPhaseList = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
        ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
        String price = pricingPhase.getFormattedPrice();
        // Strips digits, dots and commas, so $4.99 leaves just $.
        String currencySymbol = price.replaceAll("[\\d.,]", "").trim(); // Keep only the currency symbol
        // Keeps only digits and dots, so $4.99 becomes 4.99; commas are dropped as well.
        String numericPrice = price.replaceAll("[^\\d.]", "");
        // Stays 0.0 when parsing fails; for the weekly product, 0.0 also skips the savings block
        // below.
        double parsedPrice = 0.0;
        try {
            parsedPrice = Double.parseDouble(numericPrice);
        } catch (NumberFormatException e) {
            System.out.println("Invalid input string: " + e.getMessage());
        }
        String getProductId = productDetails.getProductId();
        // Only the three known subscription ids are handled; any other id is parsed but changes no
        // field or view.
        switch (getProductId) {
            case "remove_ads_week":
                weekPrice = parsedPrice;
                weekPriceText.setText(String.format("%s", price));
                weekButton.setEnabled(true);
                weekButton.setOnClickListener(v -> onWeekBuyClicked(productDetails, v));
                break;

            case "remove_ads_month":
                monthPrice = parsedPrice;
                monthPriceText.setText(String.format("%s", price));
                monthButton.setEnabled(true);
                monthButton.setOnClickListener(v -> onMonthBuyClicked(productDetails, v));
                break;

            case "remove_ads_yearly":
                yearlyPrice = parsedPrice;
                yearlyPriceText.setText(String.format("%s", price));
                yearlyButton.setEnabled(true);
                yearlyButton.setOnClickListener(v -> onYearlyBuyClicked(productDetails, v));
                break;
        }

        // Savings compare four and fifty-two weekly prices with the real ones. For example, weekly
        // $1.99 and monthly $4.99 give 7.96 - 4.99, shown as Save $2.97. A monthly or yearly price
        // not yet received is still 0.0, and both texts are rewritten on every later subscription
        // response.
        if (weekPrice > 0) {
            double monthPriceCalculation = weekPrice * 4.0;
            double yearlyPriceCalculation = weekPrice * 52.0;

            double monthSavingCalculation = monthPriceCalculation - monthPrice;
            double yearlySavingCalculation = yearlyPriceCalculation - yearlyPrice;
            monthSavingText.setText(String.format("Save %s%.2f", currencySymbol, monthSavingCalculation));
            yearlySavingText.setText(String.format("Save %s%.2f", currencySymbol, yearlySavingCalculation));
        }

    }


    private void onInAppBuyClicked(ProductDetails productDetails, View v) {
        launchPurchaseFlow(productDetails, "inapp");
    }

    private void onWeekBuyClicked(ProductDetails productDetails, View v) {
        launchPurchaseFlow(productDetails, "subs");
    }

    private void onMonthBuyClicked(ProductDetails productDetails, View v) {
        launchPurchaseFlow(productDetails, "subs");
    }

    private void onYearlyBuyClicked(ProductDetails productDetails, View v) {
        launchPurchaseFlow(productDetails, "subs");
    }

    /**
     * Subscriptions need an offer token, taken from the first offer as in showSubsPrices; one-time
     * products are sent without one. The outcome arrives in onPurchasesUpdated.
     */
    private void launchPurchaseFlow(ProductDetails productDetails, String productType) {
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        if ("subs".equals(productType)) {
            productParams.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    private void onRestoreClicked(View v) {
        restorePurchases();
    }


    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Queries one-time and subscription purchases at the same time; both callbacks write
     * statusText, so whichever finishes last sets the final text. When the client is not ready it
     * reconnects, and the user must tap restore again, because a successful connection only
     * reloads product details.
     */
    void restorePurchases() {
        if (billingClient.isReady()) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                    (billingResult, purchases) -> onInAppPurchasesRestored(billingResult, purchases));

            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                    (billingResult, purchases) -> onSubsPurchasesRestored(billingResult, purchases));
        } else {
            runOnUiThread(this::showBillingNotReady);
            startConnection();
        }
    }


    private void showBillingNotReady() {
        statusText.setText("BillingClient is not ready. Retrying...");
    }

    private void showInAppRestoreFailed() {
        statusText.setText("Failed to restore in-app purchases.");
    }

    private void showSubsRestoreFailed() {
        statusText.setText("Failed to restore in-app purchases.");
    }

    private void showNoInAppRestore() {
        statusText.setText("No in-app purchases found to restore.");
    }

    private void showNoSubsRestore() {
        statusText.setText("No in-app purchases found to restore.");
    }

    /**
     * An empty OK list means nothing to restore. Owned purchases go through acknowledgePurchase,
     * so only unacknowledged ones can change the flag, and already acknowledged ones produce no
     * message.
     */
    private void onInAppPurchasesRestored(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (purchases.isEmpty()) {
                runOnUiThread(this::showNoInAppRestore);
            } else {
                for (Object object : purchases) {
                    Purchase purchase = (Purchase) object;
                    acknowledgePurchase(purchase);
                }
            }
        } else {
            runOnUiThread(this::showInAppRestoreFailed);
        }
    }

    /**
     * Same handling as onInAppPurchasesRestored, applied to subscription purchases.
     */
    private void onSubsPurchasesRestored(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (purchases.isEmpty()) {
                runOnUiThread(this::showNoSubsRestore);
            } else {
                for (Object object : purchases) {
                    Purchase purchase = (Purchase) object;
                    acknowledgePurchase(purchase);
                }
            }
        } else {
            runOnUiThread(this::showSubsRestoreFailed);
        }
    }


    /**
     * Toasts are posted to the UI thread because callers include billing callbacks.
     */
    private void showMessage(String message) {
        runOnUiThread(() -> showToast(message));
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
