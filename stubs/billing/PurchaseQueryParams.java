// Stand-in for Play Billing's QueryPurchasesParams under its renamed package (billing.*).
package billing;

public final class PurchaseQueryParams {

    private final String productType;

    private PurchaseQueryParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductType() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public PurchaseQueryParams build() {
            return new PurchaseQueryParams(productType);
        }
    }
}
