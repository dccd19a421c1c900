/*
 * Decides whether a sales row matches a search query by trying canonical phone identities, then
 * raw phone digits, then the card username; an empty query matches every row.
 */
package com.caldalin.networks.local.logic

fun matchesSalesSearch(query: String, customerPhone: String?, cardUsername: String?): Boolean {
    val q = query.trim()
    if (q.isEmpty()) return true
    val qDigits = stripSeparators(q).lowercase()
    // A query made only of separators, such as "--", cleans to empty and also matches everything.
    if (qDigits.isEmpty()) return true

    // Compare canonical identities first, so local and international
    // forms of the same number match each other.
    val rowIdentity = identifier(customerPhone)
    // Containment lets a partial number match, since identifier("771") falls back to "771", which
    // the row identity "771234567" contains.
    identifier(q)?.let { normalized ->
        if (rowIdentity != null && (rowIdentity == normalized || rowIdentity.contains(normalized))) return true
    }

    val digits = stripSeparators(customerPhone ?: "").filter { it in '0'..'9' }
    val pureNumber = qDigits.filter { it in '0'..'9' }
    if (pureNumber.isNotEmpty() && digits.contains(pureNumber)) return true

    val username = (cardUsername ?: "").lowercase()
    if (username.isEmpty()) return false
    return username.contains(qDigits) || username.contains(q.lowercase())
}
