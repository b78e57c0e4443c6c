/*
 * Builds one item per price in constant.PAYMENT_PRICE_LIST, numbered from 1. number() looks an
 * item up by that number, and id() looks one up by its product ID string.
 */
package jp.pelleria.billingrepo

import jp.pelleria.support.constant

/**
 * 各課金パックの課金ID、課金価格を管理するクラス
 * @param id 課金パック番号。nullの場合は無効なIDとなる
 * @param price 課金価格
 */
class BillingItem(id: String?, val price : Int) {

    companion object {

        /**
         * Index 0 gets key "1", so the second price becomes item "2".
         */
        private val billingItemMap = constant.PAYMENT_PRICE_LIST.withIndex().associate { pair ->
            val id = (pair.index + 1).toString()
            id to BillingItem(id, pair.value)
        }

        val idList = billingItemMap.values.map { it.toString() }

        fun number(number : String) =
                billingItemMap[number]

        fun id(productId : String) = billingItemMap.values.firstOrNull {
            it.toString() == productId
        }
    }

    private val id = when(id) {
        null -> "Invalid"
        else -> "jp.dgmn.product$id"
    }

    override fun toString() = id
}
