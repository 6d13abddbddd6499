/*
 * Contract for finding purchasable subscription products and buying them, whether for a new
 * number, for an existing line or on their own; each purchase arrives as a Single of the resulting
 * Purchase.
 */
package com.getkeepsafe.unlisted.billing

import android.content.Intent
import com.getkeepsafe.cashier.Product
import com.getkeepsafe.cashier.Purchase
import com.getkeepsafe.unlisted.domain.lines.model.Line
import io.reactivex.Single

interface PaymentsProvider {
    /**
     * The preferred SKU is optional and defaults to null.
     */
    fun findAvailableSubscription(preferedSku: String? = null): Product?
    fun findAvailableUnlimitedSubscription(isNewLine: Boolean, preferedSku: String? = null): Product?
    fun getAvailableExtendSubscription(line: Line): Product?
    fun purchaseNumber(product: Product, phoneNumber: String, numberDescription: String): Single<Purchase>
    fun purchaseForLine(product: Product, lineId: Int): Single<Purchase>
    fun purchase(product: Product): Single<Purchase>
    /**
     * Returns true when this provider handled the activity result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
