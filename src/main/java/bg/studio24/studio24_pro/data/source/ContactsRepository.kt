/*
 * Reads the device contacts provider into a list of ContactData, one entry per contact ID with at
 * most one name, phone and email. updateContacts does the whole job in one pass: it checks the
 * read permission, queries every data row, merges rows that share a contact ID and normalizes
 * phones through formatPhone. It returns only contacts with both a name and a phone, sorted by
 * name.
 */
package bg.studio24.studio24_pro.data.source

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract

import bg.studio24.studio24_pro.data.model.ContactData

class ContactsRepository(private val context: Context?) {

    private var _contacts: List<ContactData> = ArrayList()
    /**
     * Columns requested from the Data table; each row's MIME type decides which of them carry
     * values.
     */
    private val projection = arrayOf(
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.Contactables.CONTACT_LAST_UPDATED_TIMESTAMP,
        ContactsContract.CommonDataKinds.StructuredName.PREFIX,
        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
        ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL,
        ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
        ContactsContract.CommonDataKinds.Email.ADDRESS,
        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Email.TYPE,
        ContactsContract.CommonDataKinds.Email.LABEL,
        ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
    )

    /**
     * Reduces a phone to digits: a leading plus becomes 00 before symbols are stripped, then a
     * leading 00359 collapses to 0, so "+359 88 1234" becomes "00359 88 1234", then "00359881234",
     * then "0881234".
     */
    private fun formatPhone(phone: String): String {
        var fixed = phone.trim()
        // some phones starts "00" instead of "+"
        fixed = fixed.replace("^\\+".toRegex(), "00")
        // remove all special characters
        fixed = fixed.replace("[^\\d]+".toRegex(), "")
        // some phones start "00" but some starts "0"
        fixed = fixed.replace("^00359".toRegex(), "0")
        return fixed
    }

    fun updateContacts(): List<ContactData> {
        // Without a context or a granted READ_CONTACTS permission nothing is queried and the
        // result is empty.
        if (context == null || context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }

        val cr = context.applicationContext.contentResolver
        val cursor = cr.query(
            ContactsContract.Data.CONTENT_URI,
            projection,
            null,
            null,
            null
        )

        val list = ArrayList<ContactData>()

        // A null, closed or empty cursor skips the loop and yields an empty result.
        if (cursor != null && !cursor.isClosed && cursor.count > 0) {
            // Maps each contact ID to its position in list, so several rows of one contact merge
            // into one entry in first-seen order.
            val indices = HashMap<String, Int>()
            while (cursor.moveToNext() && !cursor.isAfterLast) {
                val mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE))
                val id =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))
                if (!indices.containsKey(id))
                    // size is read before add, so it is the new entry's index: with two entries
                    // already present, the third is stored at 2.
                    indices[id!!] = list.size.also { list.add(ContactData(id)) }
                val contact = list[indices[id]!!]
                when (mimetype) {
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                        // The first non-empty email is kept, but a later row flagged primary
                        // overwrites it.
                        if (contact.email.isNullOrEmpty() || cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_PRIMARY)) > 0)
                            contact.email =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                    }
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                        // Same rule as for email, and the chosen number is normalized.
                        if (contact.phone.isNullOrEmpty() || cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) > 0) {
                            val phone: String =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA))
                            contact.phone = formatPhone(phone)
                        }
                    }
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        // Falls back to the given name when the display name is null, and a later
                        // name row replaces an earlier one.
                        contact.name =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
                                ?: cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
                    }
                }
            }
        }
        // The cursor is closed once the loop has finished, whether or not it returned rows.
        cursor?.close()
        _contacts = list
        // Contacts without a name or phone are dropped, and sorting by name makes the order
        // independent of provider row order.
        return list
            .filter { c -> !c.name.isNullOrEmpty() && !c.phone.isNullOrEmpty() }
            .sortedBy { c -> c.name }
            .toList()
    }
}
