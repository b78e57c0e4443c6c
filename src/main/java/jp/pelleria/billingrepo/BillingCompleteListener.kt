/*
 * Receives billing outcomes: a purchase's result and a consumed item, possibly null.
 */
package jp.pelleria.billingrepo

interface BillingCompleteListener {
    fun onPurchaseComplete(result: PostPaymentResult)
    fun onConsumeComplete(item: BillingItem?)
}
