// Stand-in for the in-app billing library, which can't be had here. A store that lists products,
// sells them and consumes purchases; Error is what it reports when one of these fails.
package com.getkeepsafe.cashier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getkeepsafe.cashier.logging.Logger;

import java.util.Collection;

public interface Vendor {
    String id();

    void initialize(Context context, Logger logger);

    void getInventory(Collection<String> itemSkus, Collection<String> subscriptionSkus,
                      InventoryListener listener);

    void purchase(Activity activity, Product product, PurchaseListener listener);

    void consume(Purchase purchase, ConsumeListener listener);

    /** True when the result belonged to this vendor's purchase flow. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Error {
        /** The user left the purchase flow (the app reads code 1 as a cancel). */
        public static final int PURCHASE_CANCELED = 1;
        /** The store sells nothing here. */
        public static final int PURCHASE_UNAVAILABLE = 2;
        /** The product is already owned and not consumed. */
        public static final int PURCHASE_ALREADY_OWNED = 3;
        /** The purchase to consume is not owned. */
        public static final int CONSUME_FAILURE = 4;

        /** One of the constants above. */
        public final int code;
        /** The store's own response code. */
        public final int vendorCode;

        public Error(int code, int vendorCode) {
            this.code = code;
            this.vendorCode = vendorCode;
        }

        @Override
        public String toString() {
            return "Vendor.Error(code=" + code + ", vendorCode=" + vendorCode + ")";
        }
    }
}
