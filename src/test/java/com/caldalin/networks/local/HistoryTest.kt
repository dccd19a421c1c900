/*
 * Checks the history tab of LocalActivity under Robolectric. The test seeds three wallets and six
 * sales logs at the first instant of today, the current week and the current month in
 * AdenTime.zone, plus one millisecond before each. It then checks the period, result, wallet and
 * search filters, and the detail view. Each log is identified on screen by its phone number, from
 * 770000000 to 770000005.
 */
package com.caldalin.networks.local

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.caldalin.networks.local.data.SalesLog
import com.caldalin.networks.local.data.WalletEntity
import com.caldalin.networks.local.logic.AdenTime
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HistoryTest {
    /**
     * This init block is declared before rule, so startHost runs before the activity rule is
     * built.
     */
    init {
        startHost()
    }

    @get:Rule val rule = createAndroidComposeRule<LocalActivity>()

    /**
     * Returns the epoch milliseconds of midnight at the start of day in Aden's zone.
     */
    private fun start(day: LocalDate) = day.atStartOfDay(AdenTime.zone).toInstant().toEpochMilli()

    /** Logs at each period's first instant in Aden and one millisecond before it; phones tell them apart. */
    private fun writeLogs() {
        val today = LocalDate.now(AdenTime.zone)
        // Indices 0, 2 and 4 fall on the start of each period, and 1, 3 and 5 fall one millisecond
        // before it. On a Saturday or the first of the month, some starts coincide, but each pair
        // still straddles its boundary.
        val times = listOf(
            start(today), start(today) - 1,
            start(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))), start(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))) - 1,
            start(today.withDayOfMonth(1)), start(today.withDayOfMonth(1)) - 1,
        )
        val db = rule.activity.repository.db
        runBlocking {
            db.wallets().upsert(WalletEntity("amal", "محفظة الأمل", null, "AmalPay", null, "", null))
            db.wallets().upsert(WalletEntity("amal2", "محفظة الأمل", null, "Amal2", null, "", null))
            db.wallets().upsert(WalletEntity("najm", "محفظة النجم", null, "NajmPay", null, "", null))
            // Log i goes to amal, najm, amal2 by i % 3. Even i are successes with a username, and
            // odd i are failures with a reason. Two of its times are a minute apart.
            times.forEachIndexed { i, at ->
                db.logs().insert(
                    SalesLog(
                        "log$i", listOf("amal", "najm", "amal2")[i % 3], "body $i", "AmalPay", at - 60_000, at, i % 2 == 0,
                        "77000000$i", "100", "صغيرة", if (i % 2 == 0) "user$i" else null, if (i % 2 == 0) null else "نفدت كروت الفئة",
                    )
                )
            }
        }
        rule.onNodeWithText("السجل").performClick()
        // Waiting for the count of six ensures every log has reached the screen before any filter
        // is tapped.
        rule.waitForText("6 عملية")
    }

    /**
     * Asserts that exactly the listed logs appear once each and that every other log is absent.
     */
    private fun shown(vararg logs: Int) = (0..5).forEach {
        rule.onAllNodesWithText("77000000$it").assertCountEquals(if (it in logs) 1 else 0)
    }

    @Test
    fun filtersByAdenPeriodResultWalletNameAndSearch() {
        writeLogs()
        // Each period shows its boundary log and hides the one a millisecond earlier.
        rule.onNodeWithText("اليوم").performClick()
        rule.onAllNodesWithText("770000001").assertCountEquals(0)
        rule.onAllNodesWithText("770000000").assertCountEquals(1)
        rule.onNodeWithText("هذا الأسبوع").performClick()
        rule.onAllNodesWithText("770000003").assertCountEquals(0)
        rule.onAllNodesWithText("770000002").assertCountEquals(1)
        rule.onNodeWithText("هذا الشهر").performClick()
        rule.onAllNodesWithText("770000005").assertCountEquals(0)
        rule.onAllNodesWithText("770000004").assertCountEquals(1)
        rule.onNodeWithText("كل الأوقات").performClick()
        rule.onNodeWithText("فاشلة").performClick()
        // Failures are the odd indices.
        shown(1, 3, 5)
        rule.onNodeWithText("الكل").performClick()
        // Two wallet ids under one name make one chip that covers both.
        rule.onAllNodesWithText("محفظة الأمل")[0].performClick()
        // amal holds logs 0 and 3 (i % 3 == 0), and amal2 holds logs 2 and 5 (i % 3 == 2), so the
        // shared chip shows 0, 2, 3 and 5.
        shown(0, 2, 3, 5)
        rule.onNodeWithText("كل المحافظ").performClick()
        rule.onNodeWithText("بحث").performClick()
        // The query carries a country code and a space, and it is still expected to match only log
        // 4.
        rule.onNode(hasSetTextAction()).performTextInput("+967 770000004")
        shown(4)
    }

    @Test
    fun tappingALogOpensItsDetail() {
        writeLogs()
        // Log 1 is a failure, so its detail must show the failed title, the stored reason and the
        // message body.
        rule.onNodeWithText("770000001").performClick()
        rule.onNodeWithText("عملية فاشلة").assertExists()
        rule.onNodeWithText("السبب: نفدت كروت الفئة").assertExists()
        rule.onNodeWithText("body 1").assertExists()
    }
}
