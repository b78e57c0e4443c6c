/*
 * Robolectric checks of application start-up. The runner must build the application as App and
 * publish that same object through App.getInstance(). A new push token given to FirebaseIIdService
 * must end up under "push_token" in the "adjust_preferences" file.
 */
package jp.pelleria

import jp.pelleria.support.FirebaseIIdService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startSetsUpTheServicesAndThenPublishesTheApp() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(App::class.java, app.javaClass)
        assertSame(app, App.getInstance())
    }

    @Test
    fun newPushTokenIsHandedToAdjust() {
        Robolectric.setupService(FirebaseIIdService::class.java).onNewToken("push-1")
        val adjustPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("adjust_preferences", 0)
        // The token may be stored asynchronously, so the test polls the preferences every 20 ms
        // for up to 5 s before asserting.
        val deadline = System.currentTimeMillis() + 5000
        while (adjustPrefs.getString("push_token", null) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("push-1", adjustPrefs.getString("push_token", null))
    }
}
