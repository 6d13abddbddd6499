// Stand-in for the in-app billing library, which can't be had here. A purchase made in the phone's
// app store: order id "GPA.…", a purchase token, and a receipt that is the JSON object
// {"orderId":…, "productId":…, "purchaseToken":…}.
package com.getkeepsafe.cashier.billing;

import com.getkeepsafe.cashier.Product;
import com.getkeepsafe.cashier.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public final class GooglePlayBillingPurchase implements Purchase {
    private final Product product;
    private final String orderId;
    private final String token;
    private final String receipt;

    public GooglePlayBillingPurchase(Product product, String orderId, String token) {
        this.product = product;
        this.orderId = orderId;
        this.token = token;
        try {
            this.receipt = new JSONObject()
                    .put("orderId", orderId)
                    .put("productId", product.sku())
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Product product() { return product; }

    @Override
    public String orderId() { return orderId; }

    @Override
    public String receipt() { return receipt; }

    public String token() { return token; }

    /** Always true: the stand-in store only hands out completed purchases. */
    public boolean purchased() { return true; }

    /** Always false: nothing cancels a subscription here. */
    public boolean canceled() { return false; }

    @Override
    public String toString() {
        return "GooglePlayBillingPurchase(" + product.sku() + ", " + orderId + ")";
    }
}
