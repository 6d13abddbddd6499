// Stand-in for the in-app billing library, which can't be had here. The store that the billing
// stand-in talks to, kept in memory: it lists the catalogued products asked for and the purchases
// owned, and answers every purchase with an error (the app is unpaid here) unless a test has
// called purchasesSucceed(true); then a purchase is granted with an order id "GPA.…" and a JSON
// receipt. Answers arrive on the main looper.
package com.getkeepsafe.cashier.billing.debug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getkeepsafe.cashier.ConsumeListener;
import com.getkeepsafe.cashier.Inventory;
import com.getkeepsafe.cashier.InventoryListener;
import com.getkeepsafe.cashier.Product;
import com.getkeepsafe.cashier.Purchase;
import com.getkeepsafe.cashier.PurchaseListener;
import com.getkeepsafe.cashier.Vendor;
import com.getkeepsafe.cashier.billing.GooglePlayBillingPurchase;
import com.getkeepsafe.cashier.logging.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FakeGooglePlayBillingApi {
    private static final String TAG = "FakeBillingStore";

    // Store response codes reported as Vendor.Error.vendorCode.
    private static final int STORE_BILLING_UNAVAILABLE = 3;
    private static final int STORE_ITEM_ALREADY_OWNED = 7;
    private static final int STORE_ITEM_NOT_OWNED = 8;

    private static final Object LOCK = new Object();
    private static final Map<String, Product> testProducts = new LinkedHashMap<>();
    /** Owned, unconsumed purchases by order id. */
    private static final Map<String, GooglePlayBillingPurchase> owned = new LinkedHashMap<>();
    private static volatile boolean purchasesSucceed = false;

    private static final SecureRandom random = new SecureRandom();

    private volatile Logger logger;

    public FakeGooglePlayBillingApi(Context context) {
    }

    /** Adds a product to the store's list beside those the app has defined. */
    public static void addTestProduct(Product product) {
        synchronized (LOCK) {
            testProducts.put(product.sku(), product);
        }
    }

    /**
     * Test hook: with true, purchases succeed and yield a purchase with an order id "GPA.…" and a
     * JSON receipt; with false (the default) every purchase fails with
     * Vendor.Error.PURCHASE_UNAVAILABLE. The app itself never calls this.
     */
    public static void purchasesSucceed(boolean succeed) {
        purchasesSucceed = succeed;
    }

    /** Test hook: forgets owned purchases and test products and makes purchases fail again. */
    public static void reset() {
        synchronized (LOCK) {
            owned.clear();
            testProducts.clear();
        }
        purchasesSucceed = false;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    private void log(String message) {
        Logger l = logger;
        if (l != null) l.i(TAG, message);
    }

    private static Product known(String sku) {
        Product p = testProducts.get(sku);
        return p != null ? p : Product.catalogued(sku);
    }

    public void getInventory(String vendorId, Collection<String> itemSkus,
                             Collection<String> subscriptionSkus, InventoryListener listener) {
        List<Product> products = new ArrayList<>();
        List<Purchase> purchases = new ArrayList<>();
        synchronized (LOCK) {
            if (itemSkus != null) {
                for (String sku : itemSkus) {
                    Product p = known(sku);
                    if (p != null) products.add(p.withVendor(vendorId, false));
                }
            }
            if (subscriptionSkus != null) {
                for (String sku : subscriptionSkus) {
                    Product p = known(sku);
                    if (p != null) products.add(p.withVendor(vendorId, true));
                }
            }
            for (GooglePlayBillingPurchase purchase : owned.values()) {
                String sku = purchase.product().sku();
                if ((itemSkus != null && itemSkus.contains(sku))
                        || (subscriptionSkus != null && subscriptionSkus.contains(sku))) {
                    purchases.add(purchase);
                }
            }
        }
        log("inventory: " + products.size() + " products, " + purchases.size() + " purchases");
        Inventory inventory = new Inventory(products, purchases);
        onMain(() -> listener.success(inventory));
    }

    public void purchase(Product product, PurchaseListener listener) {
        if (!purchasesSucceed) {
            log("purchase of " + product.sku() + " refused: billing unavailable");
            Vendor.Error error = new Vendor.Error(Vendor.Error.PURCHASE_UNAVAILABLE,
                    STORE_BILLING_UNAVAILABLE);
            onMain(() -> listener.failure(product, error));
            return;
        }
        GooglePlayBillingPurchase purchase;
        synchronized (LOCK) {
            for (GooglePlayBillingPurchase p : owned.values()) {
                if (p.product().sku().equals(product.sku())) {
                    log("purchase of " + product.sku() + " refused: already owned");
                    Vendor.Error error = new Vendor.Error(Vendor.Error.PURCHASE_ALREADY_OWNED,
                            STORE_ITEM_ALREADY_OWNED);
                    onMain(() -> listener.failure(product, error));
                    return;
                }
            }
            purchase = new GooglePlayBillingPurchase(product, newOrderId(),
                    UUID.randomUUID().toString());
            owned.put(purchase.orderId(), purchase);
        }
        log("purchased " + product.sku() + ": " + purchase.orderId());
        onMain(() -> listener.success(purchase));
    }

    public void consume(Purchase purchase, ConsumeListener listener) {
        boolean removed;
        synchronized (LOCK) {
            removed = owned.remove(purchase.orderId()) != null;
        }
        if (removed) {
            log("consumed " + purchase.orderId());
            onMain(() -> listener.success(purchase));
        } else {
            log("consume of " + purchase.orderId() + " refused: not owned");
            Vendor.Error error = new Vendor.Error(Vendor.Error.CONSUME_FAILURE,
                    STORE_ITEM_NOT_OWNED);
            onMain(() -> listener.failure(purchase, error));
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** "GPA." followed by four groups of digits, the form store order ids have. */
    private static String newOrderId() {
        return "GPA." + digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(5);
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append((char) ('0' + random.nextInt(10)));
        return sb.toString();
    }
}
