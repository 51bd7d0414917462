// Stand-in for the Play Billing Library's QueryProductDetailsParams (see README):
// the stand-in store sells in-app products alone.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> mProducts;

        public Builder setProductList(List<Product> products) {
            mProducts = products;
            return this;
        }

        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(mProducts); }
    }

    public static final class Product {
        final String productId;

        private Product(String productId) { this.productId = productId; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String mProductId;

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            /**
             * The type is dropped here, while the Play Billing Library keeps it with the product
             * and requires it to be set.
             */
            public Builder setProductType(String productType) { return this; }

            public Product build() { return new Product(mProductId); }
        }
    }
}
