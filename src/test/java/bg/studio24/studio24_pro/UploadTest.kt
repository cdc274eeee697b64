/*
 * Checks the WebView's file chooser and its handling of page camera permission. choose() opens a
 * chooser for the given accept types and records in answers what the page's callback receives, and
 * answer() delivers the activity result. request() builds a PermissionRequest that records a grant
 * or a deny. Tests cover camera photos, single and multiple picks, cancel, a chooser replaced
 * while open, and page camera access with and without CAMERA.
 */
package bg.studio24.studio24_pro

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    private val app = RuntimeEnvironment.getApplication()
    private val screen = MainScreen()
    private val chrome get() = shadowOf(screen.webView).webChromeClient
    /**
     * One entry per callback call, in order; null when the page got no files.
     */
    private var answers = mutableListOf<List<Uri>?>()

    private fun choose(vararg types: String, mode: Int = FileChooserParams.MODE_OPEN): Intent {
        val params = object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // true tells the WebView the chooser was taken over, so the callback is answered later.
        assertTrue(chrome.onShowFileChooser(screen.webView, { answers += it?.toList() }, params))
        return shadowOf(screen.activity).nextStartedActivityForResult.intent
    }

    private fun answer(chooser: Intent, resultCode: Int, data: Intent?) =
        shadowOf(screen.activity).receiveResult(chooser, resultCode, data)

    private fun request(vararg resources: String) = object : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://portal.company.example")
        override fun getResources() = arrayOf(*resources)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun imageUploadOffersTheCameraAndReturnsItsPhoto() {
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
        }
        // Registering a camera app makes the capture intent resolvable, so the chooser offers the
        // camera.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)

        val chooser = choose("image/*", ".jpg")
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        // Only MIME types go into EXTRA_MIME_TYPES; the .jpg extension is left out.
        assertArrayEquals(arrayOf("image/*"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        fun photoOf(offer: Intent) = (offer.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = photoOf(chooser)
        // The photo URI comes from the app's FileProvider authority, which is the package name
        // plus .provider.
        assertEquals("bg.studio24.studio24_pro.provider", photo.authority)
        val pictures = app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!
        // Opening the chooser already creates one .jpg file in the app's Pictures folder for the
        // camera to write into.
        assertEquals(1, pictures.listFiles()!!.count { it.name.endsWith(".jpg") })

        // No data came back from the camera, so the prepared photo URI is answered.
        answer(chooser, Activity.RESULT_OK, null)
        // some camera apps answer with an empty intent
        val again = choose("image/*")
        answer(again, Activity.RESULT_OK, Intent())
        // Each chooser prepared its own photo URI, and each answer carries it.
        assertEquals(listOf(listOf(photo), listOf(photoOf(again))), answers)
    }

    @Test
    fun otherTypesOpenTheirContentAndReturnTheChoiceOrNull() {
        val first = choose("application/pdf", ".docx", mode = FileChooserParams.MODE_OPEN_MULTIPLE)
        first.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals(Intent.ACTION_GET_CONTENT, it.action)
            // For non-image types the first MIME type becomes the intent type, and
            // MODE_OPEN_MULTIPLE allows several picks.
            assertEquals("application/pdf", it.type)
            assertTrue(it.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        }
        val a = Uri.parse("content://docs/a")
        val b = Uri.parse("content://docs/b")
        answer(first, Activity.RESULT_OK, Intent().apply {
            // With several picks, every URI in clipData is answered, in order.
            clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        })
        answer(choose("application/pdf"), Activity.RESULT_OK, Intent().setData(a))
        // Cancel answers null.
        answer(choose("application/pdf"), Activity.RESULT_CANCELED, null)
        // a second chooser first answers the one still open
        choose("application/pdf")
        // Opening this chooser answers the previous, still open one with null; this one stays
        // open.
        choose("application/pdf")
        assertEquals(listOf(listOf(a, b), listOf(a), null, null), answers)
    }

    @Test
    fun pageCameraIsGrantedOnlyWithTheCameraPermission() {
        val audio = request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(audio)
        // Audio capture is denied outright.
        assertTrue(audio.denied)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val video = request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(video)
        // With CAMERA already granted, video capture is granted at once without asking.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)
    }

    /**
     * The timeout ends the test if a request is never answered.
     */
    @Test(timeout = 20000)
    fun pageCameraAsksForThePermissionAndWaitsForTheAnswer() {
        for (answer in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            val video = request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            chrome.onPermissionRequest(video)
            val asked = shadowOf(screen.activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
            // Nothing is decided until the permission answer comes.
            assertNull(video.granted)

            screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
            // The grant or deny happens on the main looper, so it is given 200 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (answer == PackageManager.PERMISSION_GRANTED) {
                assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)
            } else {
                assertTrue(video.denied)
            }
        }
    }
}
