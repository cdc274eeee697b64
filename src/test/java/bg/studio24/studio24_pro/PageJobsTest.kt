/*
 * Checks how MainFragment hands page work to the system. This covers which links stay in the
 * WebView and which go to other apps, Back and renderer loss, and the LinkOpen, LinkShare and
 * ClipboardCopy bridges. It also covers saving downloads through the document picker. Tests drive
 * the WebViewClient, DownloadListener and JavaScript interfaces through MainScreen, then read
 * started intents from the activity's shadow.
 */
package bg.studio24.studio24_pro

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.RenderProcessGoneDetail

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PageJobsTest {

    private val screen = MainScreen()
    /**
     * Each read takes the next started activity off the shadow's queue. Two reads therefore see
     * different intents, and null means nothing further was started.
     */
    private val started get() = shadowOf(screen.activity).nextStartedActivity

    private fun chosen(): Intent {
        val chooser = started
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Unwraps the intent that a chooser was built around.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * Lets a test choose between a renderer that crashed and one the system killed.
     */
    private fun gone(crashed: Boolean) = object : RenderProcessGoneDetail() {
        override fun didCrash() = crashed
        override fun rendererPriorityAtExit() = 0
    }

    @Test
    fun linksStayInThePageOrOpenOutside() {
        // false keeps the URL in the WebView, as for portal pages and data: URLs.
        assertFalse(screen.navigate("https://portal.company.example/orders"))
        assertFalse(screen.navigate("data:text/plain,hi"))
        assertNull(started)

        assertTrue(screen.navigate("https://company.example/getapp?id=7"))
        // A getapp link gets the app's package appended as pn and opens through a chooser.
        assertEquals(Uri.parse("https://company.example/getapp?id=7&pn=bg.studio24.studio24_pro"), chosen().data)

        // Other pages of the company domain, like pages on other hosts, open with a plain
        // ACTION_VIEW.
        assertTrue(screen.navigate("https://company.example/news"))
        started.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse("https://company.example/news"), it.data)
        }
        assertTrue(screen.navigate("https://other.example/page"))
        assertEquals(Uri.parse("https://other.example/page"), started.data)

        assertTrue(screen.navigate("https://play.google.com/store/apps/details?id=x"))
        // Store links are pinned to the store app's package.
        assertEquals("com.android.vending", started.`package`)

        assertTrue(screen.navigate("https://appgallery.huawei.com/app/C1"))
        started.let {
            assertEquals("com.huawei.appmarket.appmarket.intent.action.AppDetail.withid", it.action)
            assertEquals("com.huawei.appmarket", it.`package`)
        }

        // tel: and mailto: links go out with the URL unchanged.
        for (url in listOf("tel:0888123456", "mailto:office@company.example")) {
            assertTrue(screen.navigate(url))
            assertEquals(Uri.parse(url), started.data)
        }
    }

    @Test
    fun backGoesBackAndAKilledRendererIsReplaced() {
        screen.shadow.pushEntryToHistory("https://portal.company.example")
        screen.shadow.pushEntryToHistory("https://portal.company.example/orders")
        screen.activity.onBackPressedDispatcher.onBackPressed()
        // With two history entries, Back goes back once in the WebView instead of closing the
        // activity.
        assertEquals(1, screen.shadow.goBackInvocations)

        val client = screen.shadow.webViewClient
        // A crash is left to the system: false is returned and nothing is reloaded.
        assertFalse(client.onRenderProcessGone(screen.webView, gone(crashed = true)))
        assertEquals(0, screen.shadow.reloadInvocations)
        screen.shadow.pushEntryToHistory("https://portal.company.example/invoices")
        val dead = screen.webView
        assertTrue(client.onRenderProcessGone(dead, gone(crashed = false)))
        // The swap happens on a later main-looper task, so the looper must run before the old
        // WebView shows as destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertNotSame(dead, screen.webView)
        // The new WebView resumes at the entry that was current when the renderer went away.
        assertEquals("https://portal.company.example/invoices", screen.webView.url)
    }

    @Test
    fun pageBridgesOpenShareAndCopy() {
        screen.post("LinkOpen", """{"url":"https://example.org/doc"}""")
        assertEquals(Uri.parse("https://example.org/doc"), chosen().data)

        screen.post("LinkShare", """{"url":"https://portal.company.example/p/1","title":"Offer","text":"Look"}""")
        chosen().let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals("text/plain", it.type)
            assertEquals("Offer", it.getStringExtra(Intent.EXTRA_TITLE))
            // Share text is the page's text, a space, then the URL.
            assertEquals("Look https://portal.company.example/p/1", it.getStringExtra(Intent.EXTRA_TEXT))
        }

        screen.post("ClipboardCopy", """{"text":"copied"}""")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("copied", clipboard!!.primaryClip!!.getItemAt(0).text)

        // Malformed JSON is dropped without starting anything or throwing.
        for (bridge in listOf("LinkOpen", "LinkShare", "ClipboardCopy")) screen.post(bridge, "not json")
        assertNull(started)
    }

    @Test
    fun downloadsAreSavedWhereTheUserChooses() {
        screen.shadow.downloadListener.onDownloadStart("data:text/plain,hello", "", "", "text/plain", 5)
        // A data URL without ;base64 is not forwarded to the save bridge.
        assertTrue(screen.shadow.scripts.none { it.first.startsWith("SaveBase64StringToFile") })
        val dataUrl = "data:text/plain;base64,aGVsbG8="
        screen.shadow.downloadListener.onDownloadStart(dataUrl, "", "", "text/plain", 5)
        assertEquals("SaveBase64StringToFile.postMessage(\"$dataUrl\");", screen.shadow.lastEvaluatedJavascript)
        screen.post("LinkOpen", """{"url":"blob:https://portal.company.example/42"}""")
        // A blob URL is fetched by a script in the page, so its content can come back through
        // SaveBase64StringToFile.
        assertTrue(screen.shadow.lastEvaluatedJavascript.startsWith("fetch('blob:https://portal.company.example/42'"))

        // what the page then hands to SaveBase64StringToFile
        screen.post("SaveBase64StringToFile", dataUrl)
        val ask = shadowOf(screen.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.action)
        // With a MIME header, the suggested name is download plus the extension for that type.
        assertEquals("download.txt", ask.getStringExtra(Intent.EXTRA_TITLE))
        val file = File.createTempFile("saved", ".txt")
        shadowOf(screen.activity).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The chosen file receives the decoded bytes.
        assertArrayEquals("hello".toByteArray(), file.readBytes())
    }

    @Test
    fun savedFilesAreNamedFromTheirDataUrl() {
        // Each case is a message and the expected type and name. An excel header maps to
        // octet-stream with .xls, and a message with no data: header is treated as an xlsx export.
        val names = listOf(
            "data:application/pdf;base64,AA==" to ("application/pdf" to "download.pdf"),
            "data:application/x-ms-excel;base64,AA==" to ("application/octet-stream" to "download.xls"),
            "AA==" to ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "export.xlsx"),
        )
        for ((message, expected) in names) {
            screen.post("SaveBase64StringToFile", message)
            val ask = shadowOf(screen.activity).nextStartedActivityForResult.intent
            assertEquals(expected, ask.type to ask.getStringExtra(Intent.EXTRA_TITLE))
        }
    }
}
