// Stand-in for Play Billing's BillingClient: connects, serves the products of stubs/billing-catalogue.properties, finds no purchases, and every purchase flow ends unpaid (USER_CANCELED) unless test code says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    /**
     * For tests only: the purchases every client reports as owned (their product's type comes from
     * the catalogue). The stand-in itself never adds one and no main code touches this, so the app
     * is unpaid unless a test puts a purchase here. A purchase flow for a product held here ends
     * with it (OK), or with ITEM_ALREADY_OWNED once it is PURCHASED and acknowledged.
     */
    public static final List<Purchase> testPurchases = new CopyOnWriteArrayList<>();

    /**
     * For tests only: how each connection ends. OK connects; another code finishes the setup with
     * that code, and SERVICE_DISCONNECTED reports the service lost. Only OK makes a client ready.
     */
    public static volatile int testConnectionResponse = BillingResponseCode.OK;

    /** For tests only: how a purchase flow ends for a product testPurchases does not hold. */
    public static volatile int testFlowResponse = BillingResponseCode.USER_CANCELED;

    /** Play reports each purchase flow's outcome to every connected client of the app. */
    private static final List<BillingClient> connected = new CopyOnWriteArrayList<>();

    /** The catalogue: "product id = type price currency" lines, e.g. "remove_ads_week = subs 1.00 USD". */
    static final String CATALOGUE = "billing-catalogue.properties";

    private static final String TAG = "BillingClient";
    private static Properties catalogue;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /** Every callback below comes on the main thread, as Play Billing's do. */
    public void startConnection(BillingClientStateListener listener) {
        connect(listener::onBillingSetupFinished, listener::onBillingServiceDisconnected);
    }

    private void connect(Consumer<BillingResult> setupFinished, Runnable serviceLost) {
        int response = testConnectionResponse;
        main.post(() -> {
            ready = response == BillingResponseCode.OK;
            if (ready && !connected.contains(this)) connected.add(this);
            if (response == BillingResponseCode.SERVICE_DISCONNECTED) {
                serviceLost.run();
            } else {
                setupFinished.accept(result(response, ready ? "connected" : "billing unavailable"));
            }
        });
    }

    /**
     * The flow launches and the user leaves it without paying (USER_CANCELED), unless test code set
     * another outcome.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams product = params.productDetailsParamsList.get(0);
        String productId = product.productDetails.getProductId();
        BillingResult outcome = result(testFlowResponse, "purchase flow ended unpaid");
        List<Purchase> purchases = null;
        for (Purchase purchase : testPurchases) {
            if (!purchase.getProducts().contains(productId)) continue;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "item already owned");
            } else {
                outcome = result(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(purchase.snapshot());
            }
        }
        Log.i(TAG, "Purchase flow for " + productId + (product.offerToken != null ? " (" + product.offerToken + ")" : "")
                + " ends with " + outcome.getResponseCode());
        BillingResult ended = outcome;
        List<Purchase> bought = purchases;
        main.post(() -> {
            for (BillingClient client : connected) {
                if (client.ready) client.purchasesUpdatedListener.onPurchasesUpdated(ended, bought);
            }
        });
        return result(BillingResponseCode.OK, "purchase flow launched");
    }

    /** Answers each asked product that the catalogue holds under the asked type. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String[] entry = catalogueEntry(product.productId);
            if (entry != null && entry[0].equals(product.productType)) {
                found.add(new ProductDetails(product.productId, entry[0], formatPrice(entry[1], entry[2])));
            }
        }
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        answerPurchases(params.productType, listener);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        acknowledge(params.purchaseToken, listener);
    }

    private void answerPurchases(String productType, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : testPurchases) {
            String[] entry = catalogueEntry(purchase.getProducts().get(0));
            if (entry != null && entry[0].equals(productType)) {
                owned.add(purchase.snapshot());
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    private void acknowledge(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        BillingResult answer = result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase has this token");
        for (Purchase purchase : testPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchase.acknowledge();
                answer = result(BillingResponseCode.OK, "");
            }
        }
        Log.i(TAG, "Acknowledge " + purchaseToken + ": " + answer.getResponseCode());
        BillingResult acknowledged = answer;
        main.post(() -> listener.onAcknowledgePurchaseResponse(acknowledged));
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    /** The formatted price, e.g. "$9.99" for 9.99 USD. */
    private static String formatPrice(String amount, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(new BigDecimal(amount));
    }

    /** The product's type, price and currency, or null when the catalogue does not hold it. */
    private static String[] catalogueEntry(String productId) {
        String entry = catalogue().getProperty(productId);
        return entry == null ? null : entry.trim().split("\\s+");
    }

    /**
     * Read once: from the class path's root when the build puts the file there, else from the
     * stubs folder under the working directory (the project folder in Maven's test and start runs).
     */
    private static synchronized Properties catalogue() {
        if (catalogue == null) {
            Properties products = new Properties();
            try (InputStream in = openCatalogue()) {
                products.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Billing stand-in cannot read " + CATALOGUE, e);
            }
            catalogue = products;
        }
        return catalogue;
    }

    private static InputStream openCatalogue() throws IOException {
        InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOGUE);
        if (in != null) {
            return in;
        }
        File file = new File("stubs", CATALOGUE);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        throw new FileNotFoundException(CATALOGUE + " is neither on the class path nor in " + file.getAbsolutePath());
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
