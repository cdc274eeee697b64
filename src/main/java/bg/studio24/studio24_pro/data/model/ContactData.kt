/*
 * Immutable contact ID with a mutable name, phone and email.
 */
package bg.studio24.studio24_pro.data.model

data class ContactData(
    val id: String,
    var name: String? = null,
    var phone: String? = null,
    var email: String? = null,
)
