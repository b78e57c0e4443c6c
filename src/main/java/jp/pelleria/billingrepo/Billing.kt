/*
 * Carries a purchase from launch to a server report and then consumption, keeping per-purchase
 * data in SharedPreferences. The bonus ID and cookie string pass through three key sets. Selected
 * keys are per product ID and written at launch. Reserved keys are per order ID and written by
 * onPurchasesStart. Send keys are per order ID and written by onPurchaseSuccess. Each set is read
 * with a fallback to the previous one, and processPurchase posts the result through
 * PostPaymentAPI, after which afterPurchaseFinished consumes the purchase and clears keys for
 * consumable outcomes.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import jp.pelleria.support.BasicAuthInterceptor
import jp.pelleria.support.Environment
import jp.pelleria.support.UrlManager

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Billing操作を管理するクラス。
 */
class Billing(application : Application, private val mSp : SharedPreferences) : BillingRepositoryListener {

    private val mBillingRepo = BillingRepository(application)
    /**
     * Must be set through setCompleteListener before any finish or consume callback arrives, or
     * reading this lateinit property throws UninitializedPropertyAccessException.
     */
    private lateinit var mBillingCompleteListener : BillingCompleteListener
    /**
     * Zero means no launch has been accepted yet; otherwise it holds the time of the last accepted
     * launch for the one-second debounce.
     */
    private var lastLaunchTimeMillis: Long = 0

    /**
     * For product "jp.dgmn.product2" and order "A1", the keys are
     * "selectedBonusId_jp.dgmn.product2" and "reservedBonusId_A1".
     */
    private fun getSelectedBonusIdKey(sku : String) : String = "selectedBonusId_$sku"
    private fun getReservedBonusIdKey(orderId : String) : String = "reservedBonusId_$orderId"
    private fun getSelectedCookieStringKey(sku : String) : String = "selectedCookieString_$sku"
    private fun getReservedCookieStringKey(orderId : String) : String = "reservedCookieString_$orderId"
    private fun getCookieStringKey(orderId : String) : String = "cookieString_$orderId"

    init {
        mBillingRepo.setListener(this)
    }

    fun setCompleteListener(listener : BillingCompleteListener) {
        mBillingCompleteListener = listener
    }

    /**
     * 購入フローを開始する。
     * @param activity 購入フローの実行が要求されたActivity。
     * @param chargeNo ユーザが購入しようとしている課金パックを示す番号。BillingItemで管理されている。
     * @param bonusId 現在選択されているボーナスキャンペーンのID。0以下の場合は適用されない。
     */
    fun launchBillingFlowByChargeNo(activity: Activity, chargeNo: String, bonusId: Int) {
        // 前回の起動から1秒以内の連続起動は無視する
        if (lastLaunchTimeMillis > 0 && System.currentTimeMillis() < lastLaunchTimeMillis + 1000) {
            // A launch accepted at 5000 ms makes a call at 5800 return here, while a call at 6000
            // proceeds because the check is strictly less than.
            return
        }
        lastLaunchTimeMillis = System.currentTimeMillis()

        // Turns the pack number into the item's product ID, so "2" becomes "jp.dgmn.product2",
        // which keys both the selection and the flow.
        val packID = BillingItem.number(chargeNo).toString()
        // Stored before the flow starts so that reservePurchaseInfo can find this selection when
        // purchases are reported.
        selectPurchaseInfo(bonusId, packID)
        mBillingRepo.launchBillingFlow(activity, packID)
    }

    /**
     * 未処理の購入を非同期で問い合わせる。
     */
    fun remainingPurchasesAsync() {
        mBillingRepo.queryPurchasesAsync()
    }

    fun startConnections() {
        mBillingRepo.startDataSourceConnections()
    }

    override fun onPurchasesStart(billingResult: BillingResult?, purchasesResult: List<Purchase>?) {
        // A null billingResult also fails this check, so nothing is reserved.
        if (billingResult?.responseCode != BillingClient.BillingResponseCode.OK) {
            android.util.Log.d("Billing", "onPurchasesStart $billingResult")
            return
        }

        // toSet drops equal duplicates so that each purchase is reserved once; a null or empty
        // list does nothing.
        purchasesResult?.takeIf { it.isNotEmpty() }?.toSet()?.forEach {
            reservePurchaseInfo(it)
        }
    }

    private fun selectPurchaseInfo(bonusId : Int, sku : String) {
        val cookieString = mSp.getString("cookieString", null)
        val bonusIdKey = getSelectedBonusIdKey(sku)
        val cookieStringKey = getSelectedCookieStringKey(sku)
        mSp.edit().also {
            if (bonusId > 0) {
                it.putInt(bonusIdKey, bonusId)
            } else {
                // Clears the global bonusId as well as the per-product one, so later fallbacks
                // resolve to 0 instead of an older bonus.
                it.remove("bonusId")
                it.remove(bonusIdKey)
            }

            // Snapshots the current global cookieString under the product key, so a later change
            // to it does not reach this purchase.
            it.putString(cookieStringKey, cookieString)
        }.commit()
    }

    private fun reservePurchaseInfo(purchase: Purchase) {
        val bonusIdKey = getReservedBonusIdKey(purchase.orderId)
        // -1 marks an order with no reservation yet; an existing reservation is never overwritten,
        // so repeated reports keep the first snapshot.
        if (mSp.getInt(bonusIdKey, -1) != -1) return

        val defaultBonusId = mSp.getInt("bonusId", 0)
        // Only the purchase's first product is used; with no selection the global bonusId is
        // taken, and with neither the value is 0.
        val bonusId = mSp.getInt(getSelectedBonusIdKey(purchase.products.first()), defaultBonusId)
        val cookieString = mSp.getString(getSelectedCookieStringKey(purchase.products.first()), null)

        mSp.edit().also {
            it.putInt(bonusIdKey, bonusId)
            it.putString(getReservedCookieStringKey(purchase.orderId), cookieString)
        }.commit()
    }

    /**
     * Resolves each value as reserved, then selected, then (for the bonus only) the global
     * bonusId, then 0. It writes the bonus under the bare order ID and the cookie under
     * cookieString_<orderId>, which are the keys processPurchase reads.
     */
    private fun savePurchaseInfoForSending(purchase: Purchase) {
        val defaultBonusId = mSp.getInt("bonusId", 0)
        val selectedBonusId = mSp.getInt(getSelectedBonusIdKey(purchase.products.first()), defaultBonusId)
        val reservedBonusId = mSp.getInt(getReservedBonusIdKey(purchase.orderId), selectedBonusId)
        val selectedCookieString = mSp.getString(getSelectedCookieStringKey(purchase.products.first()), null)
        val reservedCookieString = mSp.getString(getReservedCookieStringKey(purchase.orderId), selectedCookieString)

        mSp.edit().also {
            it.putInt(purchase.orderId, reservedBonusId)
            it.putString(getCookieStringKey(purchase.orderId), reservedCookieString)
        }.commit()
    }

    override fun onPurchaseSuccess(purchase: Purchase?) {
        purchase?.also {
            savePurchaseInfoForSending(it)
        }
    }

    override fun onPurchaseFinished(purchase: Purchase?, billingResponseCode: Int) {
        // Only an OK code with a purchase is posted to the server; an OK code with a null purchase
        // still reports Success through responseCodeToPaymentResult.
        when (purchase != null && billingResponseCode == BillingClient.BillingResponseCode.OK) {
            true -> {
                this.processPurchase(purchase)
            }
            false -> {
                mBillingCompleteListener.onPurchaseComplete(this.responseCodeToPaymentResult(billingResponseCode))
            }
        }
    }

    /**
     * onPurchaseFinishedメソッドの引数billingResponseCodeを適応するPostPaymentResult型に変換する。
     * @param billingResponseCode onPurchaseFinished()で受け取ったBillingResponseCode。
     * @return PostPaymentResult型での購入結果を示す。
     */
    private fun responseCodeToPaymentResult(billingResponseCode : Int) = when (billingResponseCode) {
        // Any code not listed here, such as SERVICE_UNAVAILABLE, becomes UnknownError.
        BillingResponseCode.OK -> PostPaymentResult.Success
        BillingResponseCode.USER_CANCELED -> PostPaymentResult.UserCanceled
        // アイテムが所有されている時
        BillingResponseCode.ITEM_ALREADY_OWNED -> PostPaymentResult.InProgress
        else -> PostPaymentResult.UnknownError
    }

    /**
     * 購入結果をサーバーへ送信する。
     * @param purchase onPurchaseFinished()の引数purchase。
     */
    private fun processPurchase(purchase: Purchase) {
        // 必要な情報をSharedPreferencesから取得
        val cookieString = mSp.getString(getCookieStringKey(purchase.orderId), null) ?: ((mSp.getString("appToken", null)?.let { "appToken=$it" }) ?: return)
        // The cookie above comes from the send key, otherwise from "appToken=<token>"; with
        // neither, the method returns without notifying the listener. The bonus falls back only to
        // the per-product selection and then 0.
        val defaultBonusId = mSp.getInt(getSelectedBonusIdKey(purchase.products.first()), 0)
        val bonusId = mSp.getInt(purchase.orderId, defaultBonusId)
        android.util.Log.d("BILLING", "${purchase.orderId} => $bonusId")

        // 送信
        val retrofitBuilder = Retrofit.Builder().also {
            it.addConverterFactory(GsonConverterFactory.create())
            it.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            it.baseUrl(UrlManager.baseUrlString)
            // The basic-auth client is set only when the environment requires it; otherwise
            // Retrofit keeps its default client.
            if (Environment.mustBasicAuth()) {
                it.client(OkHttpClient.Builder().also {
                    it.addInterceptor(BasicAuthInterceptor())
                }.build())
            }
        }
        val regRetrofit = retrofitBuilder.build().create(PostPaymentAPI::class.java)

        // The request runs on a new thread, and both handlers run on the main thread, where the
        // listener is notified.
        regRetrofit.save(cookieString, purchase.originalJson, purchase.signature, bonusId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    android.util.Log.d("BillingRepository", "決済結果のサーバーへの送信終了")
                    // A successful save becomes SuccessOOAP when the response marks an out-of-app
                    // purchase, otherwise Success; an unsuccessful response becomes Failed.
                    val resultType = if (it.isSuccess) {
                        if (it.isOutOfAppPurchase) {
                            PostPaymentResult.SuccessOOAP
                        } else {
                            PostPaymentResult.Success
                        }
                    } else {
                        PostPaymentResult.Failed
                    }
                    this.afterPurchaseFinished(purchase, resultType)
                }, {
                    // Any error from the request or the response parsing becomes InvalidPayment.
                    this.afterPurchaseFinished(purchase, PostPaymentResult.InvalidPayment)
                })
    }

    /**
     * 送信結果が消費対象であれば購入アイテムを消費して保存情報を削除し、結果を通知する。
     */
    private fun afterPurchaseFinished(purchase: Purchase, resultType: PostPaymentResult) {
        // Order keys are removed only for consumable results, and other results keep them. The
        // per-product selected keys are kept in both cases.
        if (resultType.isConsumableType()) {
            // Consumption runs asynchronously, so the listener gets onPurchaseComplete below
            // before onConsumeFinished can report onConsumeComplete.
            mBillingRepo.consumePurchaseAsync(purchase)

            mSp.edit().also {
                it.remove(getReservedCookieStringKey(purchase.orderId))
                it.remove(getReservedBonusIdKey(purchase.orderId))
                it.remove(getCookieStringKey(purchase.orderId))
                it.remove(purchase.orderId)
            }.commit()
        }
        mBillingCompleteListener.onPurchaseComplete(resultType)
    }

    /**
     * 消化の終了を受けとったら呼ばれる。
     * @param purchase 消化が終了したアイテム。
     * @param billingResult 消化の結果。
     * @param purchaseToken 消化した購入のトークン。
     */
    override fun onConsumeFinished(purchase: Purchase, billingResult: BillingResult, purchaseToken: String) {
        // A failed consume is only logged, and the listener gets no onConsumeComplete.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            android.util.Log.d("Billing", "consume finished. ${billingResult.responseCode}:${billingResult.debugMessage}")
            return
        }

        val consumedID = purchase.products.first()

        // Maps the first product ID back to its BillingItem, which is null when no item has that
        // ID.
        mBillingCompleteListener.onConsumeComplete(BillingItem.id(consumedID))
    }
}
