package jp.pelleria.support

object constant {
    /**
     * Prices of the billing packs; BillingItem numbers them from 1.
     */
    val PAYMENT_PRICE_LIST = listOf(120, 610, 1220, 3060, 5000, 10000)
}
