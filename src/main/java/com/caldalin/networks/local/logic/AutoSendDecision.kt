package com.caldalin.networks.local.logic

/** Outcome of the auto-send decision for one parsed SMS. */
sealed class AutoSendDecision {
    /** All gates passed: send the card of [categoryId] to [phone]. */
    data class Send(val categoryId: String, val phone: String) : AutoSendDecision()

    //    The SMS could not be parsed.
    data object Unparsed : AutoSendDecision()
    //    Gate 1: no category price equals the received amount.
    data object NoMatchingCategory : AutoSendDecision()
    //    Gate 2: receipt phone fails the Yemeni-mobile check.
    data object NonYemeniPhone : AutoSendDecision()
    //    Gate 3: no matching category has available stock.
    data object OutOfStock : AutoSendDecision()
}
