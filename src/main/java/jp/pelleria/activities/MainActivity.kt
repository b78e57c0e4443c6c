/*
 * Hosts the game in a WebView and routes its page events. Each page start shows the loading
 * overlay; each finish hides it and stores the page's cookie under "cookieString". Each navigation
 * first passes through overrideUrlLoading, which lets debug functions, preference senders and the
 * sound player claim the URL before the WebView loads it. onCreate builds the loading manager,
 * billing and sound player before the WebViewClient, because the client's callbacks use them, and
 * only then loads the first page. Billing results come back through BillingCompleteListener as
 * toasts, and the sound player is released in onDestroy.
 */
package jp.pelleria.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import jp.pelleria.PreferenceSender
import jp.pelleria.R
import jp.pelleria.audio.SoundEffectPlayer
import jp.pelleria.billingrepo.Billing
import jp.pelleria.billingrepo.BillingCompleteListener
import jp.pelleria.billingrepo.BillingItem
import jp.pelleria.billingrepo.PostPaymentResult
import jp.pelleria.debug.FunctionManager
import jp.pelleria.support.LoadingManager
import jp.pelleria.support.UrlManager

/**
 * The launcher: the game's pages in a WebView, with the tap effect, the loading overlay, billing
 * and sound effects.
 */
class MainActivity : BaseActivity(), BillingCompleteListener {
    private val sp by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    private lateinit var webView: WebView
    private lateinit var loadingManager: LoadingManager
    private lateinit var billing: Billing
    private lateinit var soundEffectPlayer: SoundEffectPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setTapLayout()
        loadingManager = LoadingManager(this)
        billing = Billing(application, sp).apply {
            setCompleteListener(this@MainActivity)
            startConnections()
        }
        soundEffectPlayer = SoundEffectPlayer(this, sp)
        webView = findViewById<WebView>(R.id.webView)!!
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loadingManager.showLoadingView()
            }

            override fun onPageFinished(view: WebView, url: String) {
                loadingManager.hideLoadingView()
                setCookieString(url, CookieManager.getInstance().getCookie(url))
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = overrideUrlLoading(url)
        }
        // With no stored "appToken" this is the top page; with one it is the login page carrying
        // the token, as UrlManagerTest shows.
        webView.loadUrl(UrlManager.firstPageString(sp.getString("appToken", null), this))
    }

    /**
     * Hands the URL to the page hooks; false, when none takes it, loads it as usual.
     */
    private fun overrideUrlLoading(url: String): Boolean {
        // The first hook that claims the URL wins, so a URL taken by FunctionManager never reaches
        // the preference senders or the sound player.
        if (FunctionManager.execute(url)) return true
        PreferenceSender.getSender(url)?.let {
            // The sender's action and its preference-derived parameters become a send-page URL;
            // for example PUSH_CHECK_ON with pushType "1" loads
            // .../app/send/registerPushUserId?... with ptype=1 and puid.
            webView.loadUrl(UrlManager.sendPageString(null, null, it.actionName, it.getParams(sp)))
            return true
        }
        // A "secheck=on" or "secheck=off" URL is consumed here as a switch of the "playSE"
        // preference, so it is never played as an effect.
        if (soundEffectPlayer.updatePref(url)) return true
        if (soundEffectPlayer.isMatched(url)) {
            soundEffectPlayer.playMatched(url)
            return true
        }
        // False lets the WebView load the URL itself.
        return false
    }

    override fun setCookieString(url: String, cookie: String?) {
        // The url is not used; only the latest cookie is kept, and a null cookie clears the key.
        sp.edit().putString("cookieString", cookie).apply()
    }

    override fun onTouchLayoutClickListener(event: MotionEvent) {
        // tap_layout lies over the WebView and takes every touch, so each one is handed on.
        webView.dispatchTouchEvent(event)
    }

    override fun onPurchaseComplete(result: PostPaymentResult) {
        Toast.makeText(this, getString(R.string.purchase_result, result.name), Toast.LENGTH_LONG).show()
    }

    override fun onConsumeComplete(item: BillingItem?) {
        // A null item shows price 0.
        Toast.makeText(this, getString(R.string.consume_result, item?.price ?: 0), Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        soundEffectPlayer.release()
        super.onDestroy()
    }
}
