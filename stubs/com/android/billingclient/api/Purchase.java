// Stand-in for Play Billing's Purchase. The stand-in never makes one: only tests do (see BillingClient.testPurchases); clients get snapshots, as Play's purchases are.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    private volatile boolean acknowledged;

    public Purchase(String productId, int purchaseState, String purchaseToken) {
        this.products = Collections.singletonList(productId);
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    /** This purchase as it stands now; a later acknowledgement does not change the copy. */
    Purchase snapshot() {
        Purchase copy = new Purchase(products.get(0), purchaseState, purchaseToken);
        copy.acknowledged = acknowledged;
        return copy;
    }
}
