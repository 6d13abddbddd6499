// Stand-in for the in-app billing library, which can't be had here. What a store query returns:
// the products asked for that the store knows, and the purchases the user owns.
package com.getkeepsafe.cashier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Inventory {
    private final List<Product> products;
    private final List<Purchase> purchases;

    public Inventory(List<Product> products, List<Purchase> purchases) {
        this.products = Collections.unmodifiableList(new ArrayList<>(products));
        this.purchases = Collections.unmodifiableList(new ArrayList<>(purchases));
    }

    public List<Product> products() { return products; }

    public List<Purchase> purchases() { return purchases; }
}
