/*
 * Unit tests of the rules for incoming payment SMS: parseSms with a named-group pattern, phone
 * normalisation, the auto-send decision, the amount helpers from the stock package, and the sales
 * search. The code helper turns either outcome into a string, the ParsedSms toString on success or
 * the ParseError code on failure, so successes and each failure compare the same way.
 */
package com.caldalin.networks.local.logic

import com.caldalin.networks.stock.amountsEqual
import com.caldalin.networks.stock.formatAmount
import com.caldalin.networks.stock.parseAmount
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules an incoming payment SMS goes through: parsing, phones, auto-send, amounts, search. */
class SmsRulesTest {
    /**
     * Named groups amount, currency and phone; the tests rely on the currency group to tell ر.ي
     * from foreign currencies.
     */
    private val pattern = "استلمت (?<amount>[\\d.,]+) (?<currency>\\S+) من (?<phone>[+\\d ]+)"

    private fun code(body: String, regex: String = pattern, flags: List<String> = emptyList()): String =
        try {
            parseSms(body, regex, flags).toString()
        } catch (e: ParseError) {
            e.code
        }

    @Test
    fun parseSmsReadsNamedGroupsAndRejectsEachFault() {
        // "1500,5" has a comma that is not followed by three digits, so it is read as a decimal
        // point, and the 00967 prefix is dropped to leave the nine-digit local number.
        assertEquals(ParsedSms("771234567", BigDecimal("1500.5")), parseSms("لقد استلمت 1500,5 ر.ي من 00967771234567", pattern))
        // Commas before three-digit groups separate thousands.
        assertEquals(BigDecimal("12500.00"), parseSms("استلمت 12,500.00 ر.ي من 771234567", pattern).amount)
        // phone2 and amount2 stand in for missing phone and amount groups.
        assertEquals(ParsedSms("712345678", BigDecimal("200")), parseSms("200 from 0712345678", "(?<amount2>\\d+) from (?<phone2>\\d+)"))
        // A currency other than ر.ي gives foreign_currency.
        assertEquals("foreign_currency", code("استلمت 100 USD من 771234567"))
        // The optional phone group matches nothing, so a field is missing even though the pattern
        // matched.
        assertEquals("missing_fields", code("paid 100", "paid (?<amount>\\d+)(?<phone>x)?"))
        assertEquals("bad_phone", code("استلمت 100 ر.ي من +"))
        assertEquals("bad_amount", code("استلمت 0 ر.ي من 771234567"))
        assertEquals("bad_amount", code("استلمت 1.2.3 ر.ي من 771234567"))
        assertEquals("no_match", code("رسالة أخرى"))
        // A body of 2001 characters is refused before any matching.
        assertEquals("too_long", code("x".repeat(2001)))
        assertEquals("bad_pattern", code("any", "(?<amount"))
        // A blank pattern gives no_pattern, unlike a pattern that fails to compile, which gives
        // bad_pattern.
        assertEquals("no_pattern", code("any", " "))
    }

    @Test
    fun regexFlagsDefaultToCaseInsensitiveAndFollowTheGivenNames() {
        val regex = "PAID (?<amount>\\d+) BY (?<phone>\\d+)"
        // With no flags given, the upper-case PAID matches the lower-case body.
        assertEquals("ParsedSms(phone=771234567, amount=5)", code("paid 5 by 771234567", regex))
        // A given flag list replaces the default, so dotall alone drops case-insensitivity.
        assertEquals("no_match", code("paid 5 by 771234567", regex, listOf("dotall")))
        // Flag names are matched regardless of case.
        assertEquals("ParsedSms(phone=771234567, amount=5)", code("paid 5 by 771234567", regex, listOf("IgnoreCase")))
    }

    @Test
    fun phonesNormaliseToTheLocalMobileOrTheirOwnDigits() {
        // A country code, a trunk 0, Arabic-Indic digits and punctuation all reduce to 771234567.
        listOf("+967 77-123-4567", "00967771234567", "0771234567", "٧٧١٢٣٤٥٦٧", "(77) 123.4567").forEach {
            assertEquals(it, "771234567", normalizeYemeni(it))
        }
        // A nine-digit number that starts with 76 is not taken as a local mobile.
        assertNull(normalizeYemeni("761234567"))
        assertNull(normalizeYemeni(" - "))
        // identifier keeps only the digits of a foreign number and gives null once a letter
        // appears.
        assertEquals("44207946", identifier("+44 20 7946"))
        assertNull(identifier("77a123"))
    }

    @Test
    fun autoSendChecksPriceThenPhoneThenStock() {
        val parsed = ParsedSms("771234567", BigDecimal("100.00"))
        val a = CategoryPrice("a", "100", 0)
        val b = CategoryPrice("b", "100", 3)
        assertEquals(AutoSendDecision.Unparsed, decideAutoSend(null, listOf(b)))
        // An amount of 5 matches no price, and this result comes before the foreign-phone check,
        // so the price is checked first.
        assertEquals(AutoSendDecision.NoMatchingCategory, decideAutoSend(parsed.copy(phone = "44207946", amount = BigDecimal(5)), listOf(b)))
        assertEquals(AutoSendDecision.NonYemeniPhone, decideAutoSend(parsed.copy(phone = "44207946"), listOf(b)))
        // The only category at this price has no stock.
        assertEquals(AutoSendDecision.OutOfStock, decideAutoSend(parsed, listOf(a)))
        // Both categories match 100.00 as "100", and the one with stock is chosen.
        assertEquals(AutoSendDecision.Send("b", "771234567"), decideAutoSend(parsed, listOf(a, b)))
    }

    @Test
    fun amountsParseCompareAndPrintWithoutScale() {
        assertEquals(BigDecimal("12.5"), parseAmount(" 12,5 "))
        // A comma before three digits separates thousands, so "1,000" is 1000.
        assertEquals(BigDecimal("1000"), parseAmount("1,000"))
        assertNull(parseAmount("0"))
        assertNull(parseAmount("-3"))
        assertNull(parseAmount("ten"))
        // Formatting drops both the exponent and any trailing zeros.
        assertEquals("100", formatAmount(BigDecimal("1E+2")))
        assertEquals("10.5", formatAmount(BigDecimal("10.50")))
        assertTrue(amountsEqual(BigDecimal("10.0"), "10"))
        assertFalse(amountsEqual(BigDecimal("10"), "abc"))
        // The price 10.00 is printed as 10, and the category name does not appear in the label.
        assertEquals("فئة 10 ريال - متبقي 3 كرت", inboxCategoryLabel("كبيرة", "10.00", 3))
    }

    @Test
    fun salesSearchMatchesPhoneFormsPartsAndUsernames() {
        // A blank query matches every sale.
        assertTrue(matchesSalesSearch("  ", "771234567", null))
        // The international form of a number matches the stored local form.
        assertTrue(matchesSalesSearch("+967771234567", "771234567", null))
        assertTrue(matchesSalesSearch("1234", "771234567", null))
        // Username matching ignores case and accepts a part of the name.
        assertTrue(matchesSalesSearch("AB12", null, "xab123"))
        assertFalse(matchesSalesSearch("999", "771234567", "user1"))
    }
}
