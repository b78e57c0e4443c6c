/*
 * Checks UrlManager's URL building under Robolectric. The first page depends on a stored token and
 * carries the install referrer. The page and API builders leave out null parts and ignore a
 * leading slash. Home and top pages count as first view pages whatever their query.
 */
package jp.pelleria.support

import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UrlManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstPageIsTheLoginPageWithAStoredTokenElseTheTopPage() {
        // The stored install referrer is appended as cid on both first pages.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("installationReferrer", "ad1").commit()
        // The token "t+1" is percent-encoded as t%2B1.
        assertEquals("https://game.example/app/top/appLogin?app-ver=28&cid=ad1&unity=false&token=t%2B1",
            UrlManager.firstPageString("t+1", app))
        assertEquals("https://game.example/top/index?app-ver=28&cid=ad1&unity=false", UrlManager.firstPageString(null, app))
    }

    @Test
    fun pageAndApiUrls() {
        assertEquals("https://game.example", UrlManager.baseUrlString)
        assertEquals("https://game.example/home/index", UrlManager.homePageString())
        // The null fifth argument leaves its parameter out, so only BGM, SE and HW appear.
        assertEquals("app://host/others/settings?BGM=1&SE=0&HW=1",
            UrlManager.settingsPageString("app", "host", "1", "0", null, "1"))
        assertEquals("https://game.example/app/send/registerPushUserId?ptype=1",
            UrlManager.sendPageString(null, null, "registerPushUserId", mapOf(UrlManager.QueryParamKey.PushType to "1")))
        assertEquals("https://game.example/api/download/assets", UrlManager.downloadPageString(null, null, "assets", null))
        // A leading slash on the path gives the same URL.
        assertEquals(UrlManager.apiUrlString("user/info"), UrlManager.apiUrlString("/user/info"))
    }

    @Test
    fun firstViewPagesAreTheHomeAndTopPagesWithAnyQuery() {
        // A query on the home page does not stop it counting as a first view page.
        assertTrue(UrlManager.isFirstViewPage("https://game.example/home/index?x=1"))
        assertTrue(UrlManager.isFirstViewPage(UrlManager.firstPageString(null, app)))
        assertFalse(UrlManager.isFirstViewPage("https://game.example/others/settings"))
    }
}
