/*
 * Checks the start path. The splash hands over to MainActivity, whose WebView loads the portal
 * root. A deep link opens only portal pages, and a link to the running activity goes through
 * onNewIntent. Page history survives recreation.
 */
package bg.studio24.studio24_pro

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.time.Duration

import bg.studio24.studio24_pro.ui.main.MainFragment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest {

    @Test
    fun launcherShowsSplashThenMainScreenLoadsPortal() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val text = splash.findViewById<TextView>(R.id.textView)!!.text
        // Advances the looper clock far enough to run the delayed hand-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MILLIS))
        val next = shadowOf(splash).nextStartedActivity
        assertTrue(splash.isFinishing)

        // Starting MainActivity with the intent the splash sent mirrors a real launch.
        val main = MainScreen(next)
        val fragment = main.activity.supportFragmentManager.findFragmentById(R.id.container)
        println("splash: $text")
        println("activity: ${next.component?.className}, showing ${fragment?.javaClass?.simpleName}")
        println("WebView loads: ${main.shadow.lastLoadedUrl}")

        assertEquals("Portal", text.toString())
        assertTrue(fragment is MainFragment)
        assertEquals("https://portal.company.example", main.shadow.lastLoadedUrl)
    }

    @Test
    fun deepLinkOpensPortalPagesOnly() {
        fun open(url: String) = MainScreen(Intent(Intent.ACTION_VIEW, Uri.parse(url))).shadow.lastLoadedUrl
        assertEquals("https://portal.company.example/x", open("https://portal.company.example/x"))
        // A link to another host falls back to the portal root.
        assertEquals("https://portal.company.example", open("https://other.example/x"))

        // a link that reaches the running app
        val screen = MainScreen()
        // Delivered to the already running activity rather than a new MainScreen.
        screen.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.company.example/y")))
        assertEquals("https://portal.company.example/y", screen.shadow.lastLoadedUrl)
    }

    @Test
    fun recreatedScreenGetsItsPageHistoryBack() {
        val screen = MainScreen()
        screen.shadow.pushEntryToHistory("https://portal.company.example")
        screen.shadow.pushEntryToHistory("https://portal.company.example/orders")
        screen.controller.recreate()
        val history = screen.webView.copyBackForwardList()
        // Both entries come back, with the second still current.
        assertEquals(2, history.size)
        assertEquals("https://portal.company.example/orders", history.currentItem!!.url)
    }
}
