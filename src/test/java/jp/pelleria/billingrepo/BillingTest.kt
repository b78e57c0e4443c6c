/*
 * Exercises Billing under Robolectric against the real billing client, with results collected from
 * its BillingCompleteListener. Launching stores the pack's bonus and the current cookie per
 * product, and a second launch within a second is ignored. A purchase broadcast leads to the
 * reserved and saved records plus a post to the game server, which fails through a hanging-up
 * proxy. Failed purchase codes map to PostPaymentResult values, and a consume reports its
 * BillingItem only on success.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = PreferenceManager.getDefaultSharedPreferences(app)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Both listener callbacks feed this one queue, so tests read results in arrival order.
     */
    private val results = LinkedBlockingQueue<Any>()
    /**
     * A real Billing on the test application, wired the same way MainActivity wires it.
     */
    private val billing = Billing(app, sp).apply {
        setCompleteListener(object : BillingCompleteListener {
            override fun onPurchaseComplete(result: PostPaymentResult) {
                results.add(result)
            }

            override fun onConsumeComplete(item: BillingItem?) {
                results.add(item.toString() to item?.price)
            }
        })
        startConnections()
    }
    /**
     * A purchase of product1, which the consume test expects to be priced 120, the first entry of
     * PAYMENT_PRICE_LIST.
     */
    private val purchaseJson = """{"orderId":"GPA.1","productId":"jp.dgmn.product1","purchaseToken":"t1","purchaseState":0}"""

    /** What Play sends the billing client when a purchase flow ends. */
    private fun purchasesUpdated(code: Int, vararg purchases: String) {
        // Sends the broadcast the billing client listens for; one "sig" per purchase keeps the
        // data and signature lists the same length.
        app.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED")
            .putExtra("RESPONSE_CODE", code)
            .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", arrayListOf(*purchases))
            .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", ArrayList(purchases.map { "sig" })))
    }

    private fun nextResult(): Any? {
        val deadline = System.currentTimeMillis() + 10000
        // Idles the main looper between polls so posted callbacks run; it waits up to 10 s and
        // returns null if nothing arrives.
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return results.poll()
    }

    @Test
    fun launchStoresThePacksBonusAndCookieAndIgnoresASecondLaunchWithinASecond() {
        sp.edit().putString("cookieString", "session=abc").commit()
        // Charge number "3" becomes product "jp.dgmn.product3", and the bonus and current cookie
        // are stored under keys ending in that id.
        billing.launchBillingFlowByChargeNo(activity, "3", 5)
        assertEquals(5, sp.getInt("selectedBonusId_jp.dgmn.product3", 0))
        assertEquals("session=abc", sp.getString("selectedCookieString_jp.dgmn.product3", null))

        // Coming within a second of the first launch, this launch stores nothing.
        billing.launchBillingFlowByChargeNo(activity, "2", 6)
        assertFalse(sp.contains("selectedCookieString_jp.dgmn.product2"))
    }

    @Test
    fun purchaseIsReservedSavedAndPostedAndKeptWhenTheServerCannotBeReached() {
        // The game's server is reached only through a local proxy that takes the request and hangs up.
        val proxy = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val requestLines = LinkedBlockingQueue<String>()
        // The daemon thread records the first line of each connection and closes it; runCatching
        // ends the loop once the server socket is closed.
        thread(isDaemon = true) {
            runCatching { while (true) proxy.accept().use { requestLines.add(it.getInputStream().bufferedReader().readLine()) } }
        }
        val defaultProxySelector = ProxySelector.getDefault()
        // Every connection from the JVM now goes to the local socket, so the post cannot reach the
        // real server.
        ProxySelector.setDefault(ProxySelector.of(proxy.localSocketAddress as InetSocketAddress))
        try {
            sp.edit().putString("cookieString", "session=abc").commit()
            billing.launchBillingFlowByChargeNo(activity, "1", 7)
            purchasesUpdated(BillingResponseCode.OK, purchaseJson)
            // With the server unreachable, the post yields InvalidPayment.
            assertEquals(PostPaymentResult.InvalidPayment, nextResult())
        } finally {
            ProxySelector.setDefault(defaultProxySelector)
            proxy.close()
        }
        // An HTTPS request through a proxy opens with CONNECT, so the first line names the game
        // host and port 443.
        assertEquals("CONNECT game.example:443 HTTP/1.1", requestLines.poll())
        // All four records are keyed by order id GPA.1 and outlive the failed post: the reserved
        // bonus and cookie, the bonus under the bare id, and the cookie under "cookieString_".
        assertEquals(7, sp.getInt("reservedBonusId_GPA.1", -1))
        assertEquals("session=abc", sp.getString("reservedCookieString_GPA.1", null))
        assertEquals(7, sp.getInt("GPA.1", -1))
        assertEquals("session=abc", sp.getString("cookieString_GPA.1", null))
    }

    @Test
    fun failedPurchaseCodesMapToTheirResults() {
        // A cancelled flow carries no purchases.
        purchasesUpdated(BillingResponseCode.USER_CANCELED)
        assertEquals(PostPaymentResult.UserCanceled, nextResult())
        purchasesUpdated(BillingResponseCode.ITEM_ALREADY_OWNED)
        // ITEM_ALREADY_OWNED is reported as InProgress.
        assertEquals(PostPaymentResult.InProgress, nextResult())
    }

    @Test
    fun finishedConsumeReportsItsBillingItem() {
        val purchase = Purchase(purchaseJson, "sig")
        // The ERROR consume reports nothing; only the OK one does, with product1 and price 120.
        billing.onConsumeFinished(purchase, BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), "t1")
        billing.onConsumeFinished(purchase, BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), "t1")
        assertEquals("jp.dgmn.product1" to 120, results.single())
    }
}
