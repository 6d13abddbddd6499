// Stand-in for the in-app billing library, which can't be had here. The app's entry point to
// billing: it passes inventory, purchase and consume requests to the vendor it was built with.
package com.getkeepsafe.cashier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getkeepsafe.cashier.logging.Logger;

import java.util.Collection;

/**
 * Holds one vendor, initialized once in the constructor with the application context when there is
 * one, and hands each call to it unchanged; build throws without a vendor.
 */
public final class Cashier {
    private final Vendor vendor;

    private Cashier(Context context, Vendor vendor, Logger logger) {
        this.vendor = vendor;
        vendor.initialize(context.getApplicationContext() != null
                ? context.getApplicationContext() : context, logger);
    }

    public String vendorId() {
        return vendor.id();
    }

    public void getInventory(Collection<String> itemSkus, Collection<String> subscriptionSkus,
                             InventoryListener listener) {
        vendor.getInventory(itemSkus, subscriptionSkus, listener);
    }

    public void purchase(Activity activity, Product product, PurchaseListener listener) {
        vendor.purchase(activity, product, listener);
    }

    public void consume(Purchase purchase, ConsumeListener listener) {
        vendor.consume(purchase, listener);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return vendor.onActivityResult(requestCode, resultCode, data);
    }

    public static final class Builder {
        private final Context context;
        private Vendor vendor;
        private Logger logger;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder forVendor(Vendor vendor) {
            this.vendor = vendor;
            return this;
        }

        public Builder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Cashier build() {
            if (vendor == null) throw new IllegalStateException("no vendor given");
            return new Cashier(context, vendor, logger);
        }
    }
}
