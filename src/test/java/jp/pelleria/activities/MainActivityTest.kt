/*
 * Drives MainActivity under Robolectric through its WebViewClient, its tap layout and its listener
 * callbacks. The tests cover the first page load with the loading overlay and cookie capture, and
 * touches handed on to the WebView with the tap effect added and removed. They also check
 * BaseActivity's private tap detection through reflection, and URL routing to PreferenceSender and
 * the sound effect player, including the "playSE" switch. The last test covers the purchase toast.
 * Each test gets a freshly set-up activity and the default preferences it shares with the
 * activity.
 */
package jp.pelleria.activities

import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.RelativeLayout
import jp.pelleria.R
import jp.pelleria.audio.AudioPlayerBase
import jp.pelleria.billingrepo.PostPaymentResult
import jp.pelleria.listeners.AudioPlayerBaseListener
import jp.pelleria.listeners.AudioPlayerBaseStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through onCreate and onResume, so the first page has already been
     * requested when each test starts.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!
    private val sp = PreferenceManager.getDefaultSharedPreferences(activity)

    private fun event(action: Int, x: Float, y: Float) =
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0)

    /**
     * Calls the activity's own client directly, so the result is whether overrideUrlLoading
     * claimed the URL.
     */
    private fun openUrl(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    @Test
    fun startLoadsTheFirstPageUnderTheLoadingOverlay() {
        val url = shadowOf(webView).lastLoadedUrl
        println("MainActivity loads $url")
        // Fresh preferences hold no appToken, so the first page is the top page.
        assertTrue(url.startsWith("https://game.example/top/index?app-ver=28"))

        val loading = activity.findViewById<View>(R.id.loadingLayout)!!
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        assertEquals(View.VISIBLE, loading.visibility)
        // The cookie is set before onPageFinished, which reads it back and stores it as
        // "cookieString".
        CookieManager.getInstance().setCookie(url, "session=abc")
        client.onPageFinished(webView, url)
        assertEquals(View.GONE, loading.visibility)
        assertEquals("session=abc", sp.getString("cookieString", null))
    }

    @Test
    fun touchDownShowsTheEffectUntilItsFramesHavePlayed() {
        val tapLayout = activity.findViewById<RelativeLayout>(R.id.tap_layout)!!
        val touches = mutableListOf<Int>()
        // Records each event that tap_layout hands on, and returns true so the WebView consumes
        // it.
        webView.setOnTouchListener { _, e -> touches.add(e.action); true }

        shadowOf(tapLayout).onTouchListener.onTouch(tapLayout, event(MotionEvent.ACTION_DOWN, 40f, 60f))
        shadowOf(tapLayout).onTouchListener.onTouch(tapLayout, event(MotionEvent.ACTION_UP, 40f, 60f))
        // Both the down and the up reach the WebView, in order.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches)
        assertEquals(1, tapLayout.childCount)
        val effect = tapLayout.getChildAt(0) as AnimationImageView
        // The 48 px frames are centred on the touch.
        assertEquals(40f - 24, effect.translationX)
        assertEquals(60f - 24, effect.translationY)

        // The frames of drawable "effect" take 200 ms.
        val start = System.currentTimeMillis()
        // Idling the main looper every 20 ms lets the effect's frames advance until the view
        // removes itself; the loop gives up after 5 s.
        while (tapLayout.childCount > 0 && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(0, tapLayout.childCount)
        assertTrue(System.currentTimeMillis() - start >= 200)
    }

    @Test
    fun isTouchViewCountsADownAndUpInsideAsATapAndAMoveOutAsCancel() {
        // isTouchView is private in BaseActivity, so it is reached by reflection.
        val isTouchView = BaseActivity::class.java.getDeclaredMethod("isTouchView", View::class.java, MotionEvent::class.java)
            .apply { isAccessible = true }
        val view = View(activity).apply { layout(0, 0, 100, 100) }
        fun touch(action: Int, x: Float) = isTouchView.invoke(activity, view, event(action, x, 50f)) as Boolean

        // A down alone is not a tap; an up inside the 100 px view after it is, even 10 px away
        // from the down.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 50f))
        assertTrue(touch(MotionEvent.ACTION_UP, 60f))
        touch(MotionEvent.ACTION_DOWN, 50f)
        // A move to x 150, outside the view, cancels the touch, so the following up is not a tap.
        touch(MotionEvent.ACTION_MOVE, 150f)
        assertFalse(touch(MotionEvent.ACTION_UP, 50f))
    }

    @Test
    fun pageUrlsReachPreferenceSenderAndTheSoundPlayer() {
        // The stored push type and user id become the ptype and puid of the sent URL.
        sp.edit().putString("pushType", "1").putString("pushUserId", "u9").commit()
        assertTrue(openUrl("app://PUSH_CHECK_ON"))
        val sent = shadowOf(webView).lastLoadedUrl
        assertTrue(sent.startsWith("https://game.example/app/send/registerPushUserId?"))
        assertTrue(sent.contains("ptype=1") && sent.contains("puid=u9"))

        val statuses = mutableListOf<AudioPlayerBaseStatus>()
        AudioPlayerBase.statusListener = object : AudioPlayerBaseListener {
            override fun onStatusChanged(category: String, value: String, status: AudioPlayerBaseStatus) {
                assertEquals("se" to "tap", category to value)
                statuses.add(status)
            }
        }
        // Every media file reports a 100 ms duration with no preparation delay, so the tap effect
        // has finished within the 200 ms idled below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        assertTrue(openUrl("app://sound?secheck=tap"))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals(listOf(AudioPlayerBaseStatus.Finish), statuses)

        // "secheck=off" is claimed and switches "playSE" off, so the next tap reports Incapable
        // instead of playing.
        assertTrue(openUrl("app://settings?secheck=off"))
        assertTrue(openUrl("app://sound?secheck=tap"))
        assertEquals(listOf(AudioPlayerBaseStatus.Finish, AudioPlayerBaseStatus.Incapable), statuses)
        // An ordinary page URL is claimed by no hook, so the WebView loads it.
        assertFalse(openUrl("https://game.example/home/index"))
        // The listener is static, so it is cleared to keep it out of other tests.
        AudioPlayerBase.statusListener = null
    }

    @Test
    fun purchaseResultReachesTheUser() {
        activity.onPurchaseComplete(PostPaymentResult.UserCanceled)
        // The text comes from R.string.purchase_result with the result's name.
        assertEquals("Purchase: UserCanceled", ShadowToast.getTextOfLatestToast())
    }
}
