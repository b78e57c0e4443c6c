/*
 * Callbacks for each stage of a Play purchase: the flow's start, a success, its finishing response
 * code, and a consume with its result and token.
 */
package jp.pelleria.billingrepo

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

interface BillingRepositoryListener {
    fun onPurchasesStart(billingResult: BillingResult?, purchasesResult: List<Purchase>?)
    fun onPurchaseSuccess(purchase: Purchase?)
    fun onPurchaseFinished(purchase: Purchase?, billingResponseCode: Int)
    fun onConsumeFinished(purchase: Purchase, billingResult: BillingResult, purchaseToken: String)
}
