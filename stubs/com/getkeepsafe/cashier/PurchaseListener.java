// Stand-in for the in-app billing library, which can't be had here. Answer to a purchase.
package com.getkeepsafe.cashier;

public interface PurchaseListener {
    void success(Purchase purchase);

    void failure(Product product, Vendor.Error error);
}
