/*
 * Carries a parsed SMS result: the sender phone identity and its amount.
 */
package com.caldalin.networks.local.logic

import java.math.BigDecimal

data class ParsedSms(val phone: String, val amount: BigDecimal)
