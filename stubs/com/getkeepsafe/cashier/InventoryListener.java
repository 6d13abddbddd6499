// Stand-in for the in-app billing library, which can't be had here. Answer to an inventory query.
package com.getkeepsafe.cashier;

public interface InventoryListener {
    void success(Inventory inventory);

    void failure(Vendor.Error error);
}
