// Stand-in for the in-app billing library, which can't be had here. A purchase of a product: its
// order id and the receipt the app hands to its server.
package com.getkeepsafe.cashier;

public interface Purchase {
    Product product();

    String orderId();

    String receipt();
}
