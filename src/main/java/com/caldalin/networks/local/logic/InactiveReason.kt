/*
 * Maps wallet flags and server reason codes to an Arabic status line and an EffectiveStatusKind.
 * It also provides helpers for token entry, a WhatsApp support link and a lock-reason code.
 * walletEffectiveStatus tests conditions in a fixed priority order and builds most of its text
 * through inactiveReasonText. profileLockReason yields codes from the same vocabulary that
 * inactiveReasonText reads.
 */
package com.caldalin.networks.local.logic

/** Arabic inactive-reason line. */
fun inactiveReasonText(code: String?, expireAtIso: String?): String {
    // The date suffix is used only for subscription_expired. Without a parseable expiry it is
    // empty, and trim then removes the trailing space.
    val date = AdenTime.formatIso(expireAtIso).takeIf { it.isNotEmpty() }?.let { "منذ $it" } ?: ""
    return when (code) {
        "disabled_by_admin" -> "عطّلته المنصة"
        "device_unbound" -> "فُك ارتباط الجهاز"
        "subscription_expired" -> ("انتهى الاشتراك $date").trim()
        "cancelled" -> "أُلغي الاشتراك"
        "pending_activation" -> "بانتظار التفعيل"
        else -> if (code.isNullOrBlank()) "" else code
    }
}

fun walletEffectiveStatus(
    activated: Boolean,
    serverActive: Boolean,
    inactiveReason: String?,
    subscriptionStatus: String? = null,
    expireAtIso: String? = null
): WalletEffectiveStatus {
    // Admin disable and device unbinding outrank every other flag, including serverActive being
    // false or a pending activation.
    if (inactiveReason == "disabled_by_admin") {
        return WalletEffectiveStatus(
            inactiveReasonText("disabled_by_admin", expireAtIso),
            EffectiveStatusKind.Disabled
        )
    }
    if (inactiveReason == "device_unbound") {
        return WalletEffectiveStatus(
            inactiveReasonText("device_unbound", expireAtIso),
            EffectiveStatusKind.Unbound
        )
    }
    if (!serverActive) {
        return WalletEffectiveStatus("متوقفة على السيرفر", EffectiveStatusKind.WalletStopped)
    }
    // Reached only when the server reports active. An unactivated wallet counts as Pending
    // whatever its subscription state is.
    if (!activated || inactiveReason == "pending_activation") {
        return WalletEffectiveStatus(
            inactiveReasonText("pending_activation", expireAtIso),
            EffectiveStatusKind.Pending
        )
    }
    val terminated = subscriptionStatus == "expired" || subscriptionStatus == "cancelled" ||
        inactiveReason == "subscription_expired" || inactiveReason == "cancelled"
    return if (terminated) {
        // Cancellation wins over expiry when both are signalled. For example, status expired with
        // reason cancelled gives the cancelled text.
        val code = if (subscriptionStatus == "cancelled" || inactiveReason == "cancelled")
            "cancelled" else "subscription_expired"
        WalletEffectiveStatus(inactiveReasonText(code, expireAtIso), EffectiveStatusKind.Expired)
    } else {
        WalletEffectiveStatus("يعمل", EffectiveStatusKind.Active)
    }
}

/** Token entry is offered only while activation is awaited or a device is unbound. */
fun allowsTokenEntry(kind: EffectiveStatusKind): Boolean =
    kind == EffectiveStatusKind.Pending || kind == EffectiveStatusKind.Unbound

/** wa.me link for the support number; null when fewer than 9 digits remain. */
fun whatsappUri(raw: String?): String? {
    // Leading zeros (a local 0 or the 00 international prefix) are dropped first.
    val digits = (raw ?: "").filter { it.isDigit() }.trimStart('0')
    if (digits.length < 9) return null
    // Digits without the 967 prefix get it added, so 123456789 and 0123456789 become 967123456789.
    val withCc = if (digits.startsWith("967")) digits else "967$digits"
    return "https://wa.me/$withCc"
}

/** A non-blank inactiveReason is itself the code. No reason → fall back to
 *  subscription expiry/cancel. */
fun profileLockReason(inactiveReason: String?, subscriptionStatus: String?): String? {
    // A non-blank reason always wins over subscriptionStatus.
    if (!inactiveReason.isNullOrBlank()) return inactiveReason
    return when (subscriptionStatus) {
        "expired" -> "subscription_expired"
        "cancelled" -> "cancelled"
        else -> null
    }
}
