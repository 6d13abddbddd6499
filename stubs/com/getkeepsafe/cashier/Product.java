// Stand-in for the in-app billing library, which can't be had here. A product as the app defines it
// (SKU, display price, currency, title, description, subscription or not, price in micros).
package com.getkeepsafe.cashier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Product {
    /** Every product made through create(), by SKU: the stand-in store's catalogue. */
    private static final Map<String, Product> CATALOGUE = new ConcurrentHashMap<>();

    private final String vendorId;
    private final String sku;
    private final String price;
    private final String currency;
    private final String name;
    private final String description;
    private final boolean subscription;
    private final long microsPrice;

    private Product(String vendorId, String sku, String price, String currency, String name,
                    String description, boolean subscription, long microsPrice) {
        this.vendorId = vendorId;
        this.sku = sku;
        this.price = price;
        this.currency = currency;
        this.name = name;
        this.description = description;
        this.subscription = subscription;
        this.microsPrice = microsPrice;
    }

    public static Product create(String vendorId, String sku, String price, String currency,
                                 String name, String description, boolean isSubscription,
                                 long microsPrice) {
        if (sku == null) throw new IllegalArgumentException("sku is null");
        Product product = new Product(vendorId, sku, price, currency, name, description,
                isSubscription, microsPrice);
        CATALOGUE.putIfAbsent(sku, product);
        return product;
    }

    /** The catalogue entry for a SKU (the first product made with it), or null. */
    public static Product catalogued(String sku) {
        return CATALOGUE.get(sku);
    }

    /** A copy of this product as listed by another vendor. */
    public Product withVendor(String vendorId, boolean isSubscription) {
        return new Product(vendorId, sku, price, currency, name, description, isSubscription,
                microsPrice);
    }

    public String vendorId() { return vendorId; }
    public String sku() { return sku; }
    public String price() { return price; }
    public String currency() { return currency; }
    public String name() { return name; }
    public String description() { return description; }
    public boolean isSubscription() { return subscription; }
    public long microsPrice() { return microsPrice; }

    @Override
    public String toString() {
        return "Product(" + sku + ", " + price + (subscription ? ", subscription" : "") + ")";
    }
}
