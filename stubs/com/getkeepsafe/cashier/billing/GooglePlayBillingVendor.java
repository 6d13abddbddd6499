// Stand-in for the in-app billing library, which can't be had here. The app-store vendor: it
// answers through the stand-in store (FakeGooglePlayBillingApi), which sells nothing unless a test
// has switched purchases on.
package com.getkeepsafe.cashier.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getkeepsafe.cashier.ConsumeListener;
import com.getkeepsafe.cashier.InventoryListener;
import com.getkeepsafe.cashier.Product;
import com.getkeepsafe.cashier.Purchase;
import com.getkeepsafe.cashier.PurchaseListener;
import com.getkeepsafe.cashier.Vendor;
import com.getkeepsafe.cashier.billing.debug.FakeGooglePlayBillingApi;
import com.getkeepsafe.cashier.logging.Logger;

import java.util.Collection;

public final class GooglePlayBillingVendor implements Vendor {
    public static final String VENDOR_ID = "google-play";

    private FakeGooglePlayBillingApi api;

    public GooglePlayBillingVendor() {
        this(null);
    }

    public GooglePlayBillingVendor(FakeGooglePlayBillingApi api) {
        this.api = api;
    }

    @Override
    public String id() {
        return VENDOR_ID;
    }

    @Override
    public void initialize(Context context, Logger logger) {
        if (api == null) api = new FakeGooglePlayBillingApi(context);
        api.setLogger(logger);
    }

    private FakeGooglePlayBillingApi api() {
        if (api == null) throw new IllegalStateException("vendor not initialized");
        return api;
    }

    @Override
    public void getInventory(Collection<String> itemSkus, Collection<String> subscriptionSkus,
                             InventoryListener listener) {
        api().getInventory(VENDOR_ID, itemSkus, subscriptionSkus, listener);
    }

    @Override
    public void purchase(Activity activity, Product product, PurchaseListener listener) {
        // The activity is ignored here. The library needs it to open the store's purchase screen;
        // this stub answers from the in-memory store.
        api().purchase(product, listener);
    }

    @Override
    public void consume(Purchase purchase, ConsumeListener listener) {
        api().consume(purchase, listener);
    }

    /** Always false: the stand-in store completes purchases without an activity result. */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
