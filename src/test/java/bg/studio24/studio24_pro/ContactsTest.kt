/*
 * Checks how device contacts reach MainViewModel and the page. FakeContacts serves fixed
 * ContactsContract.Data rows under the contacts authority, and each test grants or withholds
 * READ_CONTACTS through Robolectric. waitFor idles the main looper until LiveData posts or page
 * scripts arrive. The expected list shows the rules the repository must keep: merging by
 * contact_id, choosing and formatting one phone, dropping contacts that have no phone, and sorting
 * by name. contactsScript builds the exact script the page should receive.
 */
package bg.studio24.studio24_pro

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

import androidx.lifecycle.ViewModelProvider

import bg.studio24.studio24_pro.data.model.ContactData

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.util.Base64

/** The device's contacts: one row a data item, as ContactsContract.Data has them. */
class FakeContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores projection, selection and order, so every query sees the same nine rows. The rows of
     * contacts 1 and 2 are interleaved, so the merge cannot rely on them being grouped.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("contact_id", "mimetype", "data1", "data2", "is_primary")).apply {
            addRow(arrayOf("1", StructuredName.CONTENT_ITEM_TYPE, "Ivan Petrov", "Ivan", 0))
            addRow(arrayOf("1", Phone.CONTENT_ITEM_TYPE, "+359 888 123 456", null, 0))
            addRow(arrayOf("1", Email.CONTENT_ITEM_TYPE, "ivan@company.example", null, 0))
            addRow(arrayOf("2", Phone.CONTENT_ITEM_TYPE, "+359 2 987 65 43", null, 0))
            // Marked primary (is_primary 1), so this is contact 1's expected phone, as digits only
            // (0899000000), even though an unmarked phone came first.
            addRow(arrayOf("1", Phone.CONTENT_ITEM_TYPE, "0899-000-000", null, 1))
            addRow(arrayOf("1", Email.CONTENT_ITEM_TYPE, "other@company.example", null, 0))
            addRow(arrayOf("2", Phone.CONTENT_ITEM_TYPE, "0700 33 44", null, 0))
            // No display name in data1, so contact 2's expected name comes from data2.
            addRow(arrayOf("2", StructuredName.CONTENT_ITEM_TYPE, null, "Ana", 0))
            // Contact 3 has no phone rows and is absent from the expected list.
            addRow(arrayOf("3", StructuredName.CONTENT_ITEM_TYPE, "Boris", "Boris", 0))
        }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ContactsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sorted by name, not by id. Contact 2 has no primary phone, so its first one is kept, with
     * +359 turned into 0 and spaces removed: 029876543.
     */
    private val expected = listOf(
        ContactData("2", "Ana", "029876543"),
        ContactData("1", "Ivan Petrov", "0899000000", "ivan@company.example"),
    )

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Polls up to 500 times with 10 ms sleeps (about five seconds). It idles the main looper each
     * round so that values posted from the IO dispatcher get delivered.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun contactsScript(list: List<ContactData>): String {
        // Gson JSON of the list, Base64-encoded so it fits inside single-quoted JavaScript
        // strings.
        val b64 = Base64.getEncoder().encodeToString(com.google.gson.Gson().toJson(list).toByteArray())
        return "window.progress_contacts = '$b64'; window.localStorage.setItem('contacts','$b64');"
    }

    @Test
    fun contactsAreMergedFormattedAndSorted() {
        val viewModel = MainViewModel(app)
        viewModel.getContacts()
        waitFor { viewModel.contacts.value != null }
        // Without READ_CONTACTS the test expects an empty list rather than a failure.
        assertEquals(emptyList<ContactData>(), viewModel.contacts.value)

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        viewModel.getContacts()
        waitFor { viewModel.contacts.value!!.isNotEmpty() }
        assertEquals(expected, viewModel.contacts.value)
    }

    @Test
    fun contactsReachThePageAtStartAndOnReload() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val screen = MainScreen()
        val script = contactsScript(expected)
        // With the permission held, the contacts script runs on the page without any request from
        // the page.
        waitFor { screen.shadow.scripts.any { it.first == script } }

        // while a page loads the script is held back, and it runs when the page has finished
        screen.shadow.scripts.clear()
        screen.shadow.webViewClient.onPageStarted(screen.webView, "https://portal.company.example", null)
        var posted = 0
        // observeForever delivers the current value at once, so the reload's new list is the
        // second call, hence posted == 2.
        ViewModelProvider(screen.activity)[MainViewModel::class.java].contacts.observeForever { posted++ }
        screen.post("ReloadContacts", "{}")
        waitFor { posted == 2 }
        // The script is held back while a page has started loading and not yet finished.
        assertTrue(screen.shadow.scripts.isEmpty())
        screen.shadow.webViewClient.onPageFinished(screen.webView, "https://portal.company.example")
        // Exactly one copy runs at onPageFinished.
        assertEquals(1, screen.shadow.scripts.count { it.first == script })
    }

    @Test
    fun reloadAsksForTheContactsPermissionWhenMissing() {
        val screen = MainScreen()
        // Runs on a separate thread, like the page's JavaBridge thread. This keeps the test thread
        // free to deliver the permission answer while the bridge call waits for it.
        val bridge = Thread { screen.post("ReloadContacts", "{}") }
        bridge.start()
        waitFor { shadowOf(screen.activity).lastRequestedPermission != null }
        val asked = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())

        screen.shadow.scripts.clear()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Result 0 is PackageManager.PERMISSION_GRANTED. The grant is made in the shadow first so
        // the permission check passes when the contacts are read.
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        bridge.join(5000)
        waitFor { screen.shadow.scripts.any { it.first == contactsScript(expected) } }
    }
}
