// Stand-in for the in-app billing library, which can't be had here. Answer to a consume request.
package com.getkeepsafe.cashier;

public interface ConsumeListener {
    void success(Purchase purchase);

    void failure(Purchase purchase, Vendor.Error error);
}
