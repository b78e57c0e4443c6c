/*
 * Ties each payment outcome to a reasonKey string and marks which outcomes count as consumable
 * successes.
 */
package jp.pelleria.billingrepo

enum class PostPaymentResult(val reasonKey: String) {
    Success("payment.success"),
    SuccessOOAP("payment.success.ooap"),
    Failed("payment.failed"),
    InProgress("payment.error.inprogress"),
    Owned("payment.error.owned"),
    UserCanceled("payment.cancel"),
    Ignore(""),
    InvalidPayment("payment.error.invalid"),
    UnknownError("payment.error.unknown");

    /**
     * True only for Success and SuccessOOAP.
     */
    fun isConsumableType(): Boolean {
        return this == Success || this == SuccessOOAP
    }
}
