/*
 * Hosts the portal site in one WebView and connects its scripts to native features through
 * JavaScript objects, each called with postMessage(string): opening links, sharing, copying text,
 * saving base64 files and reloading contacts. MyWebViewClient.shouldOverrideUrlLoading decides
 * routing: portal pages stay inside, while other main-frame pages, store links and non-https
 * schemes go to outside apps. Contacts from the activity-scoped MainViewModel are pushed into the
 * page as base64 JSON. While a page loads they are queued in pendingJavascript, and onPageFinished
 * runs them. onPageFinished also syncs the page's stored uuid with OneSignal. Pickers,
 * permissions, SMS codes and file saves each return through an activity-result launcher created as
 * a field or inside a bridge object.
 */
package bg.studio24.studio24_pro.ui.main

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import bg.studio24.studio24_pro.MainViewModel
import bg.studio24.studio24_pro.R

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.gson.Gson
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.inAppMessages.IInAppMessageClickEvent
import com.onesignal.inAppMessages.IInAppMessageClickListener
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.Base64
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONException
import org.json.JSONObject

/**
 * The WebView lives from onViewCreated to onDestroyView. The SMS receiver and the AndroidOTP
 * bridge exist only between onResume and onPause.
 */
class MainFragment : Fragment() {

    companion object {
        /**
         * Log tag for the camera file set up in onShowFileChooser.
         */
        private const val TAG = "Portal.Company"
        fun newInstance() = MainFragment()
    }

    /**
     * Content URI string of the last file made by setImageUri. startForResultLauncher uses it when
     * the picker returns neither data nor clipData, which is how a camera capture with
     * EXTRA_OUTPUT comes back. It is kept after use.
     */
    private var mCameraPhotoPath: String? = null

    /**
     * File-chooser callback the WebView is waiting on. Each request is answered once: by
     * startForResultLauncher, or with null when a newer request replaces it.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    private var webView: WebView? = null
    /**
     * True from onPageStarted to onPageFinished. While it is set, the contacts observer queues its
     * script, because a page still loading would drop the globals it sets.
     */
    private var webViewIsLoading: Boolean = false

    /**
     * Scoped to the activity, so url and permissionResult survive the activity.recreate() in
     * onRenderProcessGone.
     */
    private val viewModel: MainViewModel by activityViewModels()

    /**
     * Scripts held back during a load. onPageFinished runs them in order and then empties the
     * array.
     */
    private var pendingJavascript: Array<String> = arrayOf()

    /**
     * External id this fragment last logged into OneSignal. Empty means no user is logged in from
     * here.
     */
    private var uuid = ""

    /**
     * The postMessage payload, a data URL or bare base64, kept until the document-creation result
     * arrives.
     */
    private var base64Data: String = ""

    /**
     * Exposed to the page as AndroidOTP only while resumed with Play services. A null sender means
     * the one-time-code message may come from any number.
     */
    private val smsOTP = object {
        @JavascriptInterface
        fun initOTP() {
            SmsRetriever.getClient(requireContext()).startSmsUserConsent(null)
        }
    }
    /**
     * Gets the message text once the user has agreed on the consent screen. A cancelled screen has
     * no extra, so nothing happens.
     */
    private val smsUserConsentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        try {
            result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)?.let {
                try {
                    // The host comes from the fixed portal URL, and Regex.escape makes its dots
                    // match only literal dots.
                    val domain = Uri.parse("https://portal.company.example").host!!
                    // The code must follow "@host #". For example, "Code @portal.company.example
                    // #123456" matches and captures 123456.
                    val codeRegex = "@${Regex.escape(domain)}\\s#(\\d+)".toRegex()
                    codeRegex.find(it)?.let { m ->
                        Log.d("SMSOTP match result", m.toString())
                        // The first and only capture group: the digits after '#'.
                        val otpCode = m.destructured.component1()
                        webView?.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('smsOTP',{detail:{code:'${otpCode}'}}))",
                            null
                        )
                    }
                } catch (_: ActivityNotFoundException) { }
            }
        } catch (_: Exception) {}
    }
    /**
     * The receiver holds the consent launcher so it can start the consent screen when a matching
     * SMS arrives.
     */
    private val smsVerificationReceiver = SmsVerificationReceiver(smsUserConsentLauncher)


    /**
     * One launcher serves the contacts, camera and media-image requests. The result is true only
     * if every requested permission was granted. Callers first set permissionResult to null, then
     * poll until this callback replaces it.
     */
    private val activityResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            // Handle Permission granted/rejected
            var permissionGranted = true
            // Once one denial is seen the flag stays false. An empty result map leaves it true.
            for (entry in permissions.entries) {
                if (permissionGranted && entry.value == false) permissionGranted = false
            }
            viewModel.setPermissionResult(permissionGranted)
        }

    /**
     * Turns the picker result into the Uri array the WebView expects. A cancelled or failed pick
     * leaves uris null, which tells the page that no file was chosen.
     */
    private val startForResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        var uris: Array<Uri>? = null
        if (result.resultCode == Activity.RESULT_OK) {
            // With no data and no clipData the camera was used, and the photo is already in the
            // file set up by setImageUri.
            if (result.data?.data == null && result.data?.clipData == null) {
                if (mCameraPhotoPath != null) {
                    val uri = Uri.parse(mCameraPhotoPath)
                    uris = arrayOf(uri)
                }
            } else {
                // clipData holds a multi-select result; every item is passed on. A single pick
                // arrives as dataString.
                if (result.data?.clipData != null) {
                    uris = Array(result.data?.clipData!!.itemCount) { i ->
                        result.data?.clipData!!.getItemAt(i).uri
                    }
                } else {
                    val dataString = result.data?.dataString
                    if (dataString != null) {
                        val uri = Uri.parse(dataString)
                        uris = arrayOf(uri)
                    }
                }
            }
        }

        // it is very important you send back the data since the filePathCallback
        // will direct back to webView via specific instructions.
        // the next code « mFilePathCallback.onReceiveValue(uris) » will send back that data.
        mFilePathCallback?.onReceiveValue(uris)
        // Cleared so a later chooser request or result does not answer this callback again.
        mFilePathCallback = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout must contain R.id.webview, which onViewCreated looks up.
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Pauses and resumes WebView timers and media together with the fragment.
        webView?.onResume()

        val googleApi = GoogleApiAvailability()
        // Without Play services there is no SmsRetriever, so the OTP bridge and the receiver are
        // both skipped.
        val hasGApi = googleApi.isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS
        if (hasGApi) {
            val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)

            // Objects added to a WebView appear in page JavaScript only after the next page load.
            webView?.addJavascriptInterface(smsOTP, "AndroidOTP")
            // From API 33 a receiver must be registered as exported or not. The broadcast comes
            // from Play services, and SEND_PERMISSION limits which senders are delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(
                    smsVerificationReceiver,
                    filter,
                    SmsRetriever.SEND_PERMISSION,
                    null,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                requireContext().registerReceiver(
                    smsVerificationReceiver,
                    filter,
                    SmsRetriever.SEND_PERMISSION,
                    null
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()

        webView?.onPause()

        val googleApi = GoogleApiAvailability()
        val hasGApi = googleApi.isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS
        if (hasGApi) {
            // unregisterReceiver throws if the receiver is not registered, for example when the
            // Play services check differed at resume, so such failures are swallowed.
            try {
                webView?.removeJavascriptInterface("AndroidOTP")
                requireContext().unregisterReceiver(smsVerificationReceiver)
            } catch (_: Exception) { }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        WebView.setWebContentsDebuggingEnabled(true)
        webView = view.findViewById(R.id.webview)

        webView?.let {
            it.settings.javaScriptEnabled = true
            it.settings.databaseEnabled = true
            it.settings.domStorageEnabled = true
            it.settings.mediaPlaybackRequiresUserGesture = false
            it.settings.allowContentAccess = true
            it.settings.allowFileAccess = true
            it.settings.loadsImagesAutomatically = true
            // With multiple windows off, target=_blank and window.open load in this same WebView.
            it.settings.setSupportMultipleWindows(false)
            it.setBackgroundColor(Color.rgb(245, 245, 245))

            it.webChromeClient = MyWebChromeClient()
            it.webViewClient = MyWebViewClient()

            // These names become global objects in the page. Scripts call, for example,
            // LinkOpen.postMessage('{"url":"..."}').
            it.addJavascriptInterface(JavascriptLinkOpen(),"LinkOpen")
            it.addJavascriptInterface(JavascriptLinkShare(),"LinkShare")
            it.addJavascriptInterface(JavascriptClipboardCopy(),"ClipboardCopy")
            it.addJavascriptInterface(JavascriptSaveBase64StringToFile(),"SaveBase64StringToFile")



            // Downloads go through launchUrl: blob: and data: URLs are saved through
            // SaveBase64StringToFile, and other URLs open in an outside app.
            it.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                Log.i("CompanyDownload", "Starting download: $url, $userAgent, $contentDisposition, $mimetype, $contentLength")
                launchUrl(url)
            }
        }

        // Bundle written under this key by onSaveInstanceState.
        val webViewState: Bundle? = savedInstanceState?.getBundle("WebViewStatePro")
        webViewState?.let {
            Log.i("webView", "restoring webView state")
            webView?.restoreState(it)
        }

        var url = "https://portal.company.example"
        // A deep link is used only if isPortalUrl accepts it; any other link opens the portal
        // root.
        val isOpenIntent = requireActivity().intent.action == Intent.ACTION_VIEW
        if(isOpenIntent) {
            val action = requireActivity().intent.dataString
            if(action != null && isPortalUrl(action)) {
                url = action
            }
            // The elvis operator binds tighter than !=, so a WebView with no url counts as "" and
            // always loads. A restored state already on that url is not reloaded.
            if(webView?.url?:"" != url) {
                Log.i("webView", "loading new url $url")
                webView?.loadUrl(url)
            }
        } else {
            // Launched normally: use the url kept in the view model, for example one saved before
            // a recreate, or the portal root.
            webView?.loadUrl(viewModel.url.value ?: url)
        }

        activity?.actionBar?.hide()

        // Observers go in before getContacts, so the first contacts value reaches the page.
        initObservers()

        // If OneSignal is already running from an earlier view, the listeners removed in
        // onDestroyView are added again. Otherwise initNotifications adds them the first time a
        // uuid appears.
        if (OneSignal.isInitialized) {
            OneSignal.Notifications.addClickListener(notificationClickListener)
            OneSignal.getInAppMessages().addClickListener(inAppMessageClickListener)
        }

        webView?.addJavascriptInterface(JavascriptReloadContacts(),"ReloadContacts")
        // Loads contacts; the contacts observer then pushes them into the page.
        viewModel.getContacts()

        val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.i("webView", "Back pressed")
                // WebView history goes first. With no history, the callback turns itself off and
                // hands the press to the next handler, which can close the screen. Calling the
                // dispatcher while still enabled would re-enter this same callback.
                if (webView != null && webView!!.canGoBack()) {
                    webView?.goBack()
                } else {
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        // Bound to the view lifecycle, so the callback goes away with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)
    }

    /**
     * The page calls this to refresh contacts; the message itself is ignored. The wait runs on the
     * WebView bridge thread, not the main thread, and the permission answer comes through
     * activityResultLauncher.
     */
    private inner class JavascriptReloadContacts {
        @JavascriptInterface
        fun postMessage(message: String) {
            val context = activity ?: context
            if (context?.applicationContext?.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
                viewModel.setPermissionResult(null)
                activityResultLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS))

                // wait for permissions result to be sent...
                runBlocking {
                    var timeout = 0
                    // Polls every 100 ms until an answer is stored or 10000 ms pass, so at most
                    // 100 checks, about 10 seconds.
                    while (viewModel.permissionResult.value == null && timeout < 10000) {
                        delay(100)
                        timeout += 100
                    }
                }
            }

            // Permission is checked again rather than read from the result. If the wait timed out
            // with no grant, no reload happens.
            val context2 = activity ?: context
            if (context2?.applicationContext?.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
                viewModel.getContacts()
            }
        }
    }

    /**
     * Expects JSON like {"url":"..."}. Bad JSON or a missing url key does nothing. The url goes to
     * launchUrl, which shows a chooser.
     */
    private inner class JavascriptLinkOpen {
        @JavascriptInterface
        fun postMessage(message: String) {
            println("LinkOpen: $message")

            val json: JSONObject? = try {
                JSONObject(message)
            } catch ( ex:JSONException) {
                println("Error in JSON parsing: ${ex.message}")
                null
            }

            if (json != null) {
                if (json.has("url")) {
                    val openUrl: String = json.getString("url")

                    launchUrl(openUrl)
                }
            }
        }
    }

    private inner class JavascriptLinkShare {
        @JavascriptInterface
        fun postMessage(message: String) {
            println("LinkShare: $message")

            val json: JSONObject? = try {
                JSONObject(message)
            } catch ( ex:JSONException) {
                println("Error in JSON parsing: ${ex.message}")
                null
            }

            if (json != null) {
                if (json.has("url")) {
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND

                        type = "text/plain"

                        if (json.has("title")) putExtra(Intent.EXTRA_TITLE, json.getString("title"))

                        if (json.has("text")) {
                            putExtra(Intent.EXTRA_TEXT, "${json.getString("text")} ${json.getString("url")}")
                        } else {
                            putExtra(Intent.EXTRA_TEXT, json.getString("url"))
                        }
                    }

                    // A chooser with no title, so the user picks the target app each time.
                    val shareIntent = Intent.createChooser(sendIntent, null)
                    try {
                        if (activity != null) {
                            this@MainFragment.activity?.startActivity(shareIntent)
                        } else if (this@MainFragment.context != null) {
                            this@MainFragment.context?.startActivity(shareIntent)
                        } else {
                            println("Activity and context are both NULL")
                        }

                    } catch (ex: ActivityNotFoundException) {
                        println("Error starting SHARE activity: ${ex.message}")

                    }
                }
            }
        }
    }

    /**
     * Expects JSON like {"text":"..."} and puts that text on the clipboard as a plain-text clip. A
     * missing text key or no context does nothing.
     */
    private inner class JavascriptClipboardCopy {
        @JavascriptInterface
        fun postMessage(message: String) {
            println("ClipboardCopy: $message")

            val json: JSONObject? = try {
                JSONObject(message)
            } catch ( ex:JSONException) {
                println("Error in JSON parsing: ${ex.message}")
                null
            }

            if (json != null) {
                if (json.has("text")) {
                    var context: Context? = null
                    if (activity != null) {
                        context = activity!!.applicationContext
                    } else if (this@MainFragment.context != null) {
                        context = this@MainFragment.context!!.applicationContext
                    }
                    if (context != null) {
                        // Gets a handle to the clipboard service.
                        val clipboard = ContextCompat.getSystemService(context, ClipboardManager::class.java)
                        // Creates a new text clip to put on the clipboard
                        val clip = ClipData.newPlainText("copied text", json.getString("text"))
                        // Set the clipboard's primary clip.
                        clipboard?.setPrimaryClip(clip)
                    }
                }
            }
        }
    }

    /**
     * Saves a payload from the page or from launchUrl: postMessage chooses a type and file name
     * and opens a create-document screen, and getResult writes the decoded bytes into the file the
     * user picks.
     */
    private inner class JavascriptSaveBase64StringToFile {
        /**
         * Registered when this object is built in onViewCreated, before the fragment is started.
         * The activity result API requires that order.
         */
        private val getResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            if (it.resultCode == Activity.RESULT_OK) {
                // With no target URI the save is dropped.
                val uri = it.data?.data ?: return@registerForActivityResult

                try {
                    // A data URL is cut after its first comma. For example,
                    // "data:image/png;base64,iVBO..." leaves "iVBO...". A bare string is decoded
                    // whole, and the MIME decoder skips line breaks.
                    val b = if (base64Data.startsWith("data:")) base64Data.split(",")[1] else base64Data
                    val decoded = Base64.getMimeDecoder().decode(b)
                    // With no context or no output stream nothing is written. Decode and write
                    // errors are only printed.
                    val os: OutputStream? = context?.contentResolver?.openOutputStream(uri)
                    os?.use { it.write(decoded) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JavascriptInterface
        fun postMessage(message: String) {
            // Defaults apply when the message is bare base64, such as a stripped payload from the
            // blob path in launchUrl.
            var name = "export.xlsx"
            var mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

            if (message.startsWith("data:")) {
                // The text between "data:" and the first ';' is the type. For example,
                // "data:image/png;base64,..." gives image/png and the name download.png.
                mimeType = message.removePrefix("data:").split(";")[0]
                if (MimeTypeMap.getSingleton().hasMimeType(mimeType)) {
                    name = "download." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                } else if (message.contains("ms-excel")) {
                    mimeType = "application/octet-stream"
                    name = "download.xls"
                }
            }

            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                type = mimeType
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_TITLE, name)
            }

            // Stored before launch because getResult reads it when the user returns. A second call
            // before then replaces the first payload.
            base64Data = message

            getResult.launch(intent)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        Log.i("webView", "saving webView state")
        val webViewState = Bundle()
        webView?.saveState(webViewState)
        // Saved under the key that onViewCreated reads to restore history.
        outState.putBundle("WebViewStatePro", webViewState)
    }

    private fun initObservers() {
        viewModel.contacts.observe(viewLifecycleOwner) { contacts ->
            val contactsBase64 = Base64.getEncoder().encodeToString(Gson().toJson(contacts).toByteArray())
            val javascript = "window.progress_contacts = '$contactsBase64'; window.localStorage.setItem('contacts','$contactsBase64');"
            // A page still loading would replace window and lose these values, so the script waits
            // for onPageFinished.
            if(webViewIsLoading) {
                pendingJavascript += javascript
                return@observe
            }

            webView?.evaluateJavascript(javascript) { r ->
                println("Javascript result: $r")
            }
        }

        // Loads any new url set in the view model; the url the WebView already shows is skipped.
        viewModel.url.observe(viewLifecycleOwner) { v ->
            if (webView?.url == v) return@observe

            webView?.loadUrl(v.toString())
        }
    }

    /**
     * Called from onPageFinished the first time the page has a uuid. It starts OneSignal, logs in
     * with that uuid as external id, turns off location sharing and adds the click listeners.
     */
    private fun initNotifications(externalId: String) {
        OneSignal.initWithContext(requireContext(), "YOUR_ONESIGNAL_APP_ID")
        OneSignal.login(externalId)
        OneSignal.getUser().setLanguage("bg_BG")

        // Initialize default
        OneSignal.getDebug().logLevel = LogLevel.INFO
        OneSignal.getDebug().alertLevel = LogLevel.NONE

        OneSignal.getLocation().isShared = false

        // requestPermission suspends until the user answers, so it runs in its own IO coroutine.
        // Push is opted in only on a grant.
        CoroutineScope(Dispatchers.IO).launch {
            val permission = OneSignal.getNotifications().requestPermission(true)
            if(permission) {
                OneSignal.getUser().pushSubscription.optIn()
            }
        }

        OneSignal.Notifications.addClickListener(notificationClickListener)
        OneSignal.getInAppMessages().addClickListener(inAppMessageClickListener)
    }

    /**
     * Opens a tapped notification's launchURL. If that URL is missing or already shown, it falls
     * back to the "url" key in additionalData. Either one is loaded only if it differs from the
     * current page.
     */
    private val notificationClickListener = object : INotificationClickListener {
        override fun onClick(event: INotificationClickEvent) {
            if (event.notification.launchURL != null && event.notification.launchURL != webView?.url) {
                webView?.loadUrl(event.notification.launchURL.toString())
            } else if (event.notification.additionalData != null) {
                if (event.notification.additionalData!!.has("url")) {
                    if (event.notification.additionalData!!.get("url").toString() != webView?.url) {
                        webView?.loadUrl(event.notification.additionalData!!.get("url").toString())
                    }
                }
            }
        }
    }

    /**
     * Loads the URL of a clicked in-app message unless it is already shown.
     */
    private val inAppMessageClickListener = object : IInAppMessageClickListener {
        override fun onClick(event: IInAppMessageClickEvent) {
            if (event.result.url != null && event.result.url != webView?.url) {
                webView?.loadUrl(event.result.url.toString())
            }
        }
    }

    /**
     * Tears down what onViewCreated set up: observers, the JavaScript objects and OneSignal
     * listeners. Only then is the WebView destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        Log.i("webView", "destroyView")
        if (viewModel.url.hasActiveObservers()) {
            viewModel.url.removeObservers(viewLifecycleOwner)
        }

        if (viewModel.contacts.hasActiveObservers()) {
            viewModel.contacts.removeObservers(viewLifecycleOwner)
        }

        webView?.removeJavascriptInterface("LinkOpen")
        webView?.removeJavascriptInterface("LinkShare")
        webView?.removeJavascriptInterface("ClipboardCopy")
        webView?.removeJavascriptInterface("SaveBase64StringToFile")
        webView?.removeJavascriptInterface("ReloadContacts")

        if (OneSignal.isInitialized) {
            OneSignal.Notifications.removeClickListener(notificationClickListener)
            OneSignal.getInAppMessages().removeClickListener(inAppMessageClickListener)
        }

        webView?.destroy()
        // Cleared so later callbacks, such as an SMS code or a notification click, do nothing
        // through the null-safe calls.
        webView = null
    }

    /**
     * Routes navigations. Returning true means this code handled the URL; returning false lets the
     * WebView load it.
     */
    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            Log.i("LOADURL", "${request?.url}")

            val requestUri = request?.url
            if (requestUri != null && requestUri.scheme == "https") {
                val url = requestUri.toString()
                if (url.isNotEmpty()) {
                    try {
                        val packageName = this@MainFragment.context?.packageName
                        println("Package name: $packageName")

                        // Checked before the next prefix, which also matches these URLs. Adds
                        // pn=<package name> and opens with a chooser.
                        if (url.startsWith("https://company.example/getapp")) {
                            launchUrl(requestUri.buildUpon().appendQueryParameter("pn", packageName).build().toString())
                            return true
                        }
                        // Other pages on this host open outside, straight in the default handler
                        // with no chooser.
                        if (url.startsWith("https://company.example")) {
                            launchUrl(url, useChooser = false)
                            return true
                        }
                        // Store links go to the store app. If it is missing, the exception is
                        // caught and the return false below loads the link in the WebView.
                        if (url.startsWith("https://play.google.com")) {
                            val intent = Intent(Intent.ACTION_VIEW)

                            intent.data = Uri.parse(url)
                            intent.setPackage("com.android.vending")

                            startActivity(intent)
                            return true
                        }
                        // This host opens that store's app-detail screen with a fixed app id; the
                        // clicked URL itself is not passed on.
                        if (url.startsWith("https://appgallery.huawei.com")) {
                            val intent = Intent("com.huawei.appmarket.appmarket.intent.action.AppDetail.withid")

                            intent.setPackage("com.huawei.appmarket")
                            intent.putExtra("appId", "YOUR_APPGALLERY_APP_ID")

                            startActivity(intent)
                            return true
                        }
                        // Only top-level navigations off the portal host leave the app. Frames
                        // from other hosts still load inside.
                        if (request?.isForMainFrame == true && !isPortalUrl(url)) {
                            launchUrl(url, useChooser = false)
                            return true
                        }
                    } catch (ex: ActivityNotFoundException) {
                        // Nothing to do...
                    }
                }
                return false
            }

            // data: URLs load in the WebView.
            if (requestUri?.scheme == "data") return false

            // Any other scheme, such as tel: or mailto:, goes to a VIEW intent. It counts as
            // handled even if no app is found.
            try {
                activity?.startActivity(
                    Intent(Intent.ACTION_VIEW, request?.url)
                )
            }
            catch(ex: ActivityNotFoundException) {
                println("Activity not found when opening ${request?.url}")
            }

            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            webViewIsLoading = true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            webViewIsLoading = false

            // Uuid sync and page globals apply only to portal pages.
            if (view?.url == null || view.url?.startsWith("https://portal.company.example") == false) return

            // evaluateJavascript returns the value encoded as JSON: a stored id comes back quoted,
            // and a missing key comes back as null. After the quotes are stripped, "null" means no
            // id.
            view.evaluateJavascript("window.localStorage.getItem('uuid')", ValueCallback<String?> { s ->
                println("setting UUID:$uuid")
                val pageUuid = s!!.replace("\"", "")
                if (OneSignal.isInitialized) {
                    // The page had a user but has none now: forget the id and opt out of push. The
                    // OneSignal login stays.
                    if (uuid.isNotEmpty() && (pageUuid.isEmpty() || pageUuid == "null")) {
                        uuid = ""
                        OneSignal.getUser().pushSubscription.optOut()
                    } else if (pageUuid.isNotEmpty() && pageUuid != "null" && uuid != pageUuid) {
                        if (OneSignal.getUser().externalId.isNotEmpty()) {
                            OneSignal.logout()
                        }
                        OneSignal.login(pageUuid)
                        uuid = pageUuid
                    }
                } else if (pageUuid.isNotEmpty() && pageUuid != "null" && uuid != pageUuid) {
                    initNotifications(pageUuid)
                    uuid = pageUuid
                }
            })

            val context = activity ?: this@MainFragment.context
            if (context?.applicationContext != null) {
                val packageManager : PackageManager = context.applicationContext.packageManager
                val packageInfo: PackageInfo? = packageManager.getPackageInfo(context.applicationContext.packageName, 0)

                val packageName = context.applicationContext.packageName
                val appVersion : String? = packageInfo?.versionName
                println("Setting app version = $appVersion and package = $packageName")

                // Exposes the app version and package name to the page as window globals.
                view.evaluateJavascript("window.ProgressFlutterVersion = \"${appVersion}\";window.ProgressFlutterPackage = \"${packageName}\";") { s ->
                    println("Version set result: $s")
                }

                // Passes the system font scale; for example, a 1.3 setting gives
                // window.androidFontScale = 1.3.
                view.evaluateJavascript("window.androidFontScale = ${this@MainFragment.resources.configuration.fontScale}", null)

            }

            // The page is now ready, so the contacts scripts queued during the load run here.
            if (pendingJavascript.isNotEmpty()) {
                for (js in pendingJavascript) {
                    view.evaluateJavascript(js, null)
                }
                pendingJavascript = arrayOf()
            }
        }

        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            super.onRenderProcessGone(view, detail)

            // Returning false after a real crash leaves the outcome to the system, which ends the
            // app.
            if (detail != null && detail.didCrash()) {
                return false
            }

            // Renderer was killed by the system to reclaim memory: the dead WebView cannot be
            // reused, so recreate the screen, which destroys it and loads the page in a new one
            viewModel.url.value = view?.url
            activity?.recreate()
            return true
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        /**
         * No new windows are made, in line with setSupportMultipleWindows(false).
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            return false
        }

        /**
         * Only camera video capture can be granted. The microphone and any other resource a page
         * asks for are always denied.
         */
        private val allowedPermissions = listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

        override fun onPermissionRequest(request: PermissionRequest?) {
            if (request == null) return

            // Only the allowed part of the request is kept. If nothing is left, the whole request
            // is denied.
            val filteredRequestedPermissions = request.resources.intersect(allowedPermissions)
            if (filteredRequestedPermissions.isNotEmpty()) {
                if (filteredRequestedPermissions.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    if (context?.applicationContext?.checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        viewModel.setPermissionResult(null)
                        activityResultLauncher.launch(arrayOf(Manifest.permission.CAMERA))
                        // the answer comes on the main thread: wait for it without blocking it
                        CoroutineScope(Dispatchers.Main).launch {
                            // Checks every 100 ms, with no time limit, until
                            // activityResultLauncher stores the answer.
                            while (viewModel.permissionResult.value == null) {
                                delay(100)
                            }
                            if (!viewModel.permissionResult.value!!) {
                                request.deny()
                            } else {
                                request.grant(filteredRequestedPermissions.toTypedArray())
                            }
                        }
                        return
                    }
                }

                // The app already holds CAMERA, so the page's camera request is granted right
                // away.
                request.grant(filteredRequestedPermissions.toTypedArray())
            } else {
                request.deny()
            }
        }

        /**
         * Chooses a picker from the page's accept types. Types that mention image or jpg lead to
         * camera plus gallery. Other non-empty types lead to a generic file picker. Every path
         * launches startForResultLauncher and returns true.
         */
        override fun onShowFileChooser(view: WebView?, filePath: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            val acceptTypes = fileChooserParams?.acceptTypes
            if (mFilePathCallback != null) {
                // The WebView waits on each callback, so an unanswered earlier request is closed
                // with null first.
                mFilePathCallback!!.onReceiveValue(null)
            }
            mFilePathCallback = filePath

            var isImageAccept = false
            if (acceptTypes?.isNotEmpty() == true) {
                for (type in acceptTypes) {
                    if (type.lowercase(Locale.ROOT).contains("image")) {
                        isImageAccept = true
                        break
                    }

                    if (type.lowercase(Locale.ROOT).contains("jpg")) {
                        isImageAccept = true
                        break
                    }
                }
            }

            if (!isImageAccept && !acceptTypes.isNullOrEmpty()) {
                if (acceptTypes.isNotEmpty()) {
                    val accepts = mutableListOf<String?>()
                    for (type in acceptTypes) {
                        // Only real MIME types, those containing '/', are kept.
                        if(type.contains("/")) {
                            accepts += type
                        }
                    }
                    if (accepts.isNotEmpty()) {
                        val acceptFilters = mutableListOf<String?>()
                        for (type in acceptTypes) {
                            if(type.contains("/")) {
                                acceptFilters += type
                            }
                        }
                        val validTypes = acceptFilters.toTypedArray()

                        val imgFilters = mutableListOf<String?>()
                        for (type in acceptTypes) {
                            if(Regex("\\*\\.\\w+").matches(type)) {
                                imgFilters += type
                            }
                        }
                        val imgTypes = mutableListOf<String?>()
                        for (t in imgFilters) {
                            imgTypes += "image/${t!!.split(".")[1]}"
                        }
                        val imgValidTypes = imgTypes.toTypedArray()

                        val validMimeTypes = validTypes + imgValidTypes

                        val i = Intent(Intent.ACTION_GET_CONTENT)
                        i.addCategory(Intent.CATEGORY_OPENABLE)

                        if (validMimeTypes.size > 1) {
                            i.type = "*/*"
                            i.putExtra(Intent.EXTRA_MIME_TYPES, validMimeTypes)
                        } else {
                            // A single type, such as only "application/pdf", is used as the intent
                            // type.
                            i.type = validMimeTypes.first()
                        }

                        if (fileChooserParams!!.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }

                        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Изберете файл")
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)

                        startForResultLauncher.launch(chooserIntent)

                        return true
                    } else {
                        // No usable MIME type, for example only ".pdf", so any file type may be
                        // picked.
                        val i = Intent(Intent.ACTION_GET_CONTENT)
                        i.addCategory(Intent.CATEGORY_OPENABLE)
                        i.type = "*/*"

                        if (fileChooserParams!!.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }

                        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Изберете файл")
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)

                        startForResultLauncher.launch(chooserIntent)

                        return true
                    }
                }
            }

            // On API 33+ the media permission is requested, but the picker opens at once without
            // waiting for the answer.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    activityResultLauncher.launch(arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
                }
            }

            val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intentCamera.resolveActivity(requireActivity().packageManager) != null) {
                var imagePathUri: Uri? = null
                try {
                    // The camera writes to this file's URI, which the result handler reads through
                    // mCameraPhotoPath.
                    imagePathUri = setImageUri()
                    Log.d(TAG, imagePathUri.toString())
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imagePathUri)
                } catch (ex: IOException) {
                    Log.e(TAG, "Unable to create Image File", ex)
                }
            }

            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "image/*"

            for (type in acceptTypes!!) {
                if(type.contains("image")) {
                    val imgTypes = mutableListOf<String?>()

                    val accepts = mutableListOf<String?>()
                    for (type1 in acceptTypes) {
                        if(type1.contains("/")) {
                            accepts += type1
                        }
                    }
                    val acceptFilters = accepts.toTypedArray()

                    val imgFilters = mutableListOf<String?>()
                    for (t in acceptTypes) {
                        if(Regex("\\*\\.\\w+").matches(t)) {
                            imgFilters += t
                        }
                    }

                    for (t in imgFilters) {
                        imgTypes += "image/${t!!.split(".")[1]}"
                    }

                    val imgTypesFilters = acceptFilters + imgTypes.toTypedArray()

                    i.type = "*/*"
                    i.putExtra(Intent.EXTRA_MIME_TYPES, imgTypesFilters)
                    break
                }
            }

            if (fileChooserParams!!.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

            val chooserIntent = Intent(Intent.ACTION_CHOOSER)

            chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Изберете изображение")
            // The camera intent is offered as an extra choice next to the picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intentCamera))

            startForResultLauncher.launch(chooserIntent)
            return true
        }
    }

    /**
     * Creates an empty file in the app's own Pictures folder, named JPEG_ plus a yyyyMMdd_HHmmss
     * stamp plus "_.jpg". A file with the same stamp is replaced. The FileProvider authority is
     * the app package prefix plus a string resource, and getUriForFile throws if no provider is
     * declared for it.
     */
    @Throws(IOException::class)
    private fun setImageUri(): Uri {
        val folder = File("${requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)}")
        folder.mkdirs()
        val file = File(folder, "JPEG_" + SimpleDateFormat
            ("yyyyMMdd_HHmmss", Locale.GERMANY).format(Date()) + "_.jpg"
        )
        if (file.exists()) file.delete()
        file.createNewFile()
        val imageUri = FileProvider.getUriForFile(requireContext(),
            "bg.studio24.studio24_pro.${resources.getString(R.string.file_provider_name)}",
            file
        )
        mCameraPhotoPath  = imageUri.toString()
        return imageUri
    }

    private fun isPortalUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val portalHost = Uri.parse("https://portal.company.example").host
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(portalHost, ignoreCase = true)
    }

    private fun launchUrl(url: String, useChooser: Boolean = true) {
        val uri = Uri.parse(url)

        // The blob is fetched inside the page, read as a data URL, and posted to
        // SaveBase64StringToFile. The regex strips the header only for types made of word
        // characters on both sides of the slash. A type with dots or hyphens keeps the full data
        // URL, so postMessage reads the type from that header.
        if (url.startsWith("blob:")) {
            Log.i("DOWNLOAD", url)

            webView?.evaluateJavascript(
                "fetch('$uri', {" +
                        "   method: 'GET'," +
                        "   headers: { 'Content-type': 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet' }," +
                        "}).then((response) => response.blob()).then((blob) => {" +
                        "   const fileReader = new FileReader();" +
                        "   fileReader.onloadend = function() {" +
                        "       const base64String = fileReader.result.replace(/^data:(\\w+\\/\\w+);base64,/, \"\");" +
                        "       SaveBase64StringToFile.postMessage(base64String);" +
                        "   };" +
                        "   fileReader.readAsDataURL(blob)" +
                        "});",
                null)
        } else if (url.startsWith("data:")) {
            // Only data URLs with something after "base64," are saved. For example,
            // "data:text/plain,hi" is ignored. The whole URL is passed, so postMessage can read
            // its type.
            val base64 = url.split(Regex("base64,")).getOrElse(1) { "" }
            if (base64.isNotEmpty()) {
                webView?.evaluateJavascript("SaveBase64StringToFile.postMessage(\"${url}\");", null)
            }
        } else {
            Log.i("DOWNLOAD", "${url}")

            val intent: Intent = when (uri.scheme) {
                "tel:" -> {
                    Intent(Intent.ACTION_DIAL).apply {
                        data = uri
                    }
                }
                "sms:" -> {
                    Intent(Intent.ACTION_SEND).apply {
                        data = uri
                    }
                }
                "mailto:" -> {
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(uri.schemeSpecificPart))
                    }
                }
                else -> {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = uri
                    }
                }
            }

            // A new task lets the target open as its own screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Without a chooser the default handler opens the link straight away. With one the
            // user picks an app each time.
            val chooser = if (useChooser) Intent.createChooser(intent, null) else intent

            try {
                startActivity(chooser)
            } catch (ex: ActivityNotFoundException) {
                println("Error starting OPEN activity: ${ex.message}")
            }
        }
    }

    /**
     * Listens for the SmsRetriever broadcast. On SUCCESS it launches the consent screen from the
     * extras through the launcher; other statuses, such as a timeout, are ignored. The user's
     * answer reaches smsUserConsentLauncher.
     */
    private class SmsVerificationReceiver(val smsUserConsentLauncher: ActivityResultLauncher<Intent>) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("Broadcast intent", intent.toString())
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras
                val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS) as Status

                if (smsRetrieverStatus.statusCode == CommonStatusCodes.SUCCESS) {
                    // Ask the user for consent to read the one-time code
                    val consentIntent = extras!!.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                    Log.d("SMSOTP", consentIntent.toString())
                    if (consentIntent != null) {
                        smsUserConsentLauncher.launch(consentIntent)
                    }
                }
            }
        }
    }
}
