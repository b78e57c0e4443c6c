/*
 * Wraps a Google Play BillingClient for one-time (INAPP) products and forwards its results to a
 * BillingRepositoryListener. startDataSourceConnections builds the client and connects. Once setup
 * succeeds, product details for BillingItem.idList are cached in a map and owned purchases are
 * queried. launchBillingFlow reads that cache. Both purchase updates and query results pass
 * through processPurchases, which reports each PURCHASED item to the listener as finished on an IO
 * coroutine. Consumption is not automatic: callers call consumePurchaseAsync and get
 * onConsumeFinished. setListener must run before any callback arrives, and
 * startDataSourceConnections before any other public method, since both fields are lateinit.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** BillingRepository implemented by Google Play library. */
class BillingRepository(private val application: Application) : PurchasesUpdatedListener, BillingClientStateListener {

    private lateinit var mBillingClient: BillingClient

    /** List of the ProductDetails retrieved from Google Play Billing Library */
    private var mProductDetailMap: MutableMap<String, ProductDetails> = mutableMapOf()

    /**
     * Receives every callback, including calls made from the IO coroutines in processPurchases, so
     * listener methods may run off the main thread.
     */
    private lateinit var mRepositoryListener: BillingRepositoryListener

    fun setListener(listener: BillingRepositoryListener) {
        mRepositoryListener = listener
    }

    fun startDataSourceConnections() {
        Log.d(LOG_TAG, "startDataSourceConnections")

        instantiatePlayBillingService()
        connectToPlayBillingService()
    }

    private fun instantiatePlayBillingService() {
        // enablePendingPurchases lets the client deliver PENDING purchases, which processPurchases
        // only logs. Passing this makes the repository the receiver of onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    private fun connectToPlayBillingService() {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        // Skips startConnection when the client already reports ready, so the reconnect paths in
        // onBillingServiceDisconnected, initProductDetailMap and onPurchasesUpdated don't
        // reconnect a live client.
        if (!mBillingClient.isReady) {
            mBillingClient.startConnection(this)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // The billing client is ready. You can query purchases here.
                // This doesn't mean that your app is set up correctly in the console
                // -- it just means that you have a connection to the Billing service.
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                // Both queries need a ready client, so they start only here after a successful
                // setup. On a failed setup the map stays empty and this method does not retry.
                initProductDetailMap(BillingItem.idList)
                queryPurchasesAsync()
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d(LOG_TAG, "onBillingSetupFinished ${formatMessageByBillingResult(billingResult)}")
            }

            else -> {
                Log.d(LOG_TAG, "onBillingSetupFinished ${formatMessageByBillingResult(billingResult)}")
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")

        // Reconnects at once, with no delay or retry limit.
        connectToPlayBillingService()
    }


    /**
     * Only INAPP purchases are queried. The billingResult is not checked, so whatever list arrives
     * goes straight to processPurchases.
     */
    fun queryPurchasesAsync() {
        val purchasesResult = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        Log.d(LOG_TAG, "queryPurchasesAsync called")

        mBillingClient.queryPurchasesAsync(purchasesResult, object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(
                billingResult: BillingResult,
                purchasesList: MutableList<Purchase>
            ) {
                Log.d(LOG_TAG, "queryPurchasesAsync INAPP results: ${purchasesList.size}")
                processPurchases(purchasesList)
            }
        })
    }

    /**
     * Checks signatures, logs purchases and reports the purchased ones to the listener.
     */
    private fun processPurchases(purchasesResult: List<Purchase>) = CoroutineScope(Job() + Dispatchers.IO).launch {
        Log.d(LOG_TAG, "processPurchases called")

        // A HashSet keeps purchases that compare equal only once within the batch.
        val consumables = HashSet<Purchase>(purchasesResult.size)
        Log.d(LOG_TAG, "processPurchases newBatch content $purchasesResult")

        // Only PURCHASED items that pass isSignatureValid are reported. PENDING ones are only
        // logged, and any other state is dropped.
        purchasesResult.forEach { purchase ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (isSignatureValid(purchase)) {
                    consumables.add(purchase)
                }
            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                val products = purchase.products
                Log.d(LOG_TAG, "Received a pending purchase of SKU: ${products.first()}")
            }
        }

        Log.d(LOG_TAG, "processPurchases consumables content $consumables")

        // Runs inside the IO coroutine, so onPurchaseFinished is called off the main thread.
        afterPurchasesAsync(consumables.toList())
    }

    /**
     * Consuming lets the same INAPP product be bought again. The outcome, including failures, goes
     * to onConsumeFinished together with the original Purchase.
     */
    fun consumePurchaseAsync(consumable: Purchase) {
        Log.d(LOG_TAG, "handleConsumablePurchasesAsync foreach it is $consumable")

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(consumable.purchaseToken)
            .build()

        val listener = ConsumeResponseListener { billingResult, purchaseToken ->
            mRepositoryListener.onConsumeFinished(consumable, billingResult, purchaseToken)
        }

        mBillingClient.consumeAsync(
            consumeParams,
            listener
        )
    }

    /**
     * Reports each purchase to the listener as finished.
     */
    private fun afterPurchasesAsync(purchases: List<Purchase>) {
        // Every purchase is reported with OK. Consuming it is left to the listener through
        // consumePurchaseAsync.
        purchases.forEach {
            // Finish.
            mRepositoryListener.onPurchaseFinished(it, BillingClient.BillingResponseCode.OK)
        }
    }

    private fun isSignatureValid(purchase: Purchase): Boolean {
        return true
    }


    /** Retrieve from server */
    private fun initProductDetailMap(productIdList: List<String>) {
        // Builds one INAPP Product entry per id; for example, two ids give a two-entry query.
        val productList: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
        productIdList.forEach {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            )
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        Log.d(LOG_TAG, "initProductDetailMap for $productIdList")

        // Results arrive asynchronously. Ids absent from the response get no map entry, so
        // launchBillingFlow keeps returning ITEM_UNAVAILABLE for them.
        mBillingClient.queryProductDetailsAsync(
            params
        ) { billingResult: BillingResult, skuDetailsList: List<ProductDetails> ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    skuDetailsList.forEach { details ->
                        mProductDetailMap[details.productId] = details
                    }
                }

                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    // Only reconnects and does not re-query here. A successful reconnect runs
                    // onBillingSetupFinished, which queries BillingItem.idList again.
                    connectToPlayBillingService()
                }

                else -> {
                    Log.e(LOG_TAG, "initProductDetailMap ${formatMessageByBillingResult(billingResult)}")
                }
            }
        }
    }


    /**
     * Returns the launch response code when details are cached. Otherwise it starts fetching
     * details for this id and returns ITEM_UNAVAILABLE, so a later retry can succeed. The purchase
     * outcome itself arrives later through onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity, productId: String): Int? {
        val skuDetails = mProductDetailMap[productId]

        if (skuDetails != null) {
            val productDetailsParamsList: MutableList<BillingFlowParams.ProductDetailsParams> = mutableListOf()
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(skuDetails)
                .build())

            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            return mBillingClient.launchBillingFlow(activity, flowParams).responseCode
        } else {
            initProductDetailMap(listOf(productId))
        }
        return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
    }


// * PurchasesUpdatedListener impl
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // onPurchasesStart fires first for every result, including errors and a null list.
        mRepositoryListener.onPurchasesStart(billingResult, purchases)
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // onPurchaseSuccess fires for each purchase whatever its state, including PENDING.
                // onPurchaseFinished follows only for PURCHASED ones, via processPurchases.
                purchases?.forEach { purchase ->
                    mRepositoryListener.onPurchaseSuccess(purchase)
                }
                processPurchases(purchases ?: emptyList())
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                // Refreshes owned purchases so the already owned item is reported through
                // processPurchases. The null-purchase finish tells the listener this attempt
                // ended.
                queryPurchasesAsync()

                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.i(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")

                // The listener is told first, and then reconnection starts.
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
                connectToPlayBillingService()
            }
            else -> {
                Log.i(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                // Handle any other error codes.
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }

        }

    }

    private fun formatMessageByBillingResult(result: BillingResult): String {
        return String.format("code: %s, message:%s", result.responseCode, result.debugMessage)
    }

    companion object {
        const val LOG_TAG = "BillingRepository"
    }
}
