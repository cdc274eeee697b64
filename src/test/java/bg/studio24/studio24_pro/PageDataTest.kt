/*
 * Checks what MainFragment tells a finished portal page and what it does with the page's answers.
 * finish() loads a URL and fires onPageFinished, then returns the scripts that ran. uuid() answers
 * the localStorage read with a JSON value. The push service follows that uuid, and notification
 * and in-app message clicks load their URL into the current WebView. An SMS consent result becomes
 * a page event.
 */
package bg.studio24.studio24_pro

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper

import bg.studio24.studio24_pro.ui.main.MainFragment

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.onesignal.OneSignal
import com.onesignal.inAppMessages.IInAppMessageClickEvent
import com.onesignal.notifications.INotificationClickEvent

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PageDataTest {

    private val app = RuntimeEnvironment.getApplication()
    private val screen = MainScreen()

    /**
     * Clears the recording first so that only this page's scripts are returned.
     */
    private fun finish(url: String): List<String> {
        screen.shadow.scripts.clear()
        screen.webView.loadUrl(url)
        screen.shadow.webViewClient.onPageFinished(screen.webView, url)
        return screen.shadow.scripts.map { it.first }
    }

    /** The page's localStorage 'uuid' when the page has finished. */
    private fun uuid(value: String) {
        finish("https://portal.company.example/home")
        // The callback gets the raw JavaScript result: the text null for a missing item, or a
        // quoted string otherwise.
        screen.shadow.scripts.first { it.first == "window.localStorage.getItem('uuid')" }.second!!.onReceiveValue(value)
    }

    @Test
    fun finishedPortalPageGetsTheAppVersion() {
        assertEquals(
            listOf(
                "window.localStorage.getItem('uuid')",
                "window.ProgressFlutterVersion = \"2.0.35\";window.ProgressFlutterPackage = \"bg.studio24.studio24_pro\";",
                "window.androidFontScale = 1.0",
            ),
            finish("https://portal.company.example/home"),
        )
        // Pages on other hosts get no scripts at all, not even the uuid read.
        assertEquals(emptyList<String>(), finish("https://other.example/"))
    }

    @Test
    fun pushFollowsThePageUserAndItsClicksOpenPages() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A missing uuid leaves push uninitialised, even with notification permission granted.
        uuid("null")
        assertFalse(OneSignal.isInitialized)
        uuid("\"u1\"")
        assertTrue(OneSignal.isInitialized)
        assertEquals("u1", OneSignal.getUser().externalId)
        assertEquals("bg_BG", OneSignal.getUser().language)
        // Opt-in completes asynchronously, so this polls for up to two seconds (200 × 10 ms).
        for (i in 0 until 200) if (!OneSignal.getUser().pushSubscription.optedIn) Thread.sleep(10)
        assertTrue(OneSignal.getUser().pushSubscription.optedIn)

        uuid("\"u2\"")
        assertEquals("u2", OneSignal.getUser().externalId)
        // Going back to no uuid opts the push subscription out.
        uuid("null")
        assertFalse(OneSignal.getUser().pushSubscription.optedIn)

        OneSignal.Notifications.deliverClick(INotificationClickEvent.Notification("https://portal.company.example/n/1", null))
        assertEquals("https://portal.company.example/n/1", screen.shadow.lastLoadedUrl)
        val data = JSONObject().put("url", "https://portal.company.example/n/2")
        // With no launch URL, the url field of the notification's additional data is loaded
        // instead.
        OneSignal.Notifications.deliverClick(INotificationClickEvent.Notification(null, data))
        assertEquals("https://portal.company.example/n/2", screen.shadow.lastLoadedUrl)
        OneSignal.getInAppMessages().deliverClick(IInAppMessageClickEvent.Result("https://portal.company.example/m"))
        assertEquals("https://portal.company.example/m", screen.shadow.lastLoadedUrl)

        // a recreated screen gets the clicks in its new WebView
        screen.controller.recreate()
        // After recreate(), screen reads the new activity's WebView, so this shows that clicks are
        // routed to it.
        OneSignal.Notifications.deliverClick(INotificationClickEvent.Notification("https://portal.company.example/n/3", null))
        assertEquals("https://portal.company.example/n/3", screen.shadow.lastLoadedUrl)
    }

    @Test
    fun smsConsentSendsTheOneTimeCodeToThePage() {
        // Google Play services are not available here, so the page gets no AndroidOTP
        assertNull(screen.shadow.getJavascriptInterface("AndroidOTP"))

        val fragment = screen.activity.supportFragmentManager.findFragmentById(R.id.container)!!
        // Read by reflection because the receiver is a private field of the fragment.
        val receiver = MainFragment::class.java.getDeclaredField("smsVerificationReceiver")
            .apply { isAccessible = true }.get(fragment) as BroadcastReceiver
        val consent = Intent("com.google.android.gms.auth.api.phone.USER_CONSENT")
        receiver.onReceive(app, Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent))
        // A successful SMS_RETRIEVED broadcast starts the consent intent for a result.
        val asked = shadowOf(screen.activity).nextStartedActivityForResult.intent
        assertEquals(consent.action, asked.action)

        screen.shadow.scripts.clear()
        for (message in listOf("Your code: 123456", "Code @portal.company.example #123456")) {
            // Two approved messages in different formats, both carrying the same code.
            shadowOf(screen.activity).receiveResult(asked, Activity.RESULT_OK,
                Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Only one smsOTP event reaches the page for the two results.
        assertEquals(listOf("window.dispatchEvent(new CustomEvent('smsOTP',{detail:{code:'123456'}}))"),
            screen.shadow.scripts.map { it.first })
    }
}
