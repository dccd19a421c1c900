/*
 * Drives the stock screen of LocalActivity under Robolectric through its Arabic labels, then
 * checks the result both on screen and in the database reached through the activity's repository.
 * The init block runs startHost before the rule launches the activity. openStock switches to the
 * stock tab before every test, and addCategory fills and submits the category form that two of the
 * tests share.
 */
package com.caldalin.networks.local

import android.content.ClipboardManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.caldalin.networks.local.data.CardEntity
import com.caldalin.networks.local.data.CategoryEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StockTest {
    init {
        startHost()
    }

    @get:Rule val rule = createAndroidComposeRule<LocalActivity>()
    /**
     * A getter rather than a stored value, so each use reads the repository of the rule's current
     * activity.
     */
    private val db get() = rule.activity.repository.db

    @Before
    fun openStock() {
        rule.onNodeWithText("المخزون").performClick()
    }

    private fun addCategory(name: String, price: String) {
        // Matching on the label plus a set-text action picks the editable field, not another node
        // with the same text.
        rule.onNode(hasText("اسم الفئة") and hasSetTextAction()).performTextReplacement(name)
        rule.onNode(hasText("السعر") and hasSetTextAction()).performTextReplacement(price)
        rule.onNodeWithText("إضافة الفئة").performClick()
    }

    @Test
    fun categoriesAreAddedAndImportCountsAddedDuplicateAndInvalidLines() {
        addCategory("صغيرة", "100")
        rule.waitForText("صغيرة")
        addCategory("كبيرة", "200.0")
        rule.waitForText("كبيرة")
        // Several nodes read استيراد here, and the first one is taken.
        rule.onAllNodesWithText("استيراد")[0].performScrollTo().performClick()
        // Six lines: "u1 p1" and "u2,p2" are added (space or comma separates), the blank line is
        // not counted, "u1 other" repeats username u1, "a b c" has three fields and is invalid,
        // and "solo" is added with an empty password, giving 3, 1 and 1.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("u1 p1\nu2,p2\n\nu1 other\na b c\nsolo")
        rule.onNode(dialogButton("استيراد")).performClick()
        rule.waitForText("أُضيف 3 — مكرر 1 — غير صالح 1")
        rule.onNodeWithText("المتاح 3 من 3").assertExists()
        rule.onNodeWithText("المتاح 0 من 0").assertExists()
        // The price was typed as 200.0 and is shown as 200.
        rule.onNodeWithText("السعر 200 ريال").assertExists()
        val cards = runBlocking { db.cards().observeAll().first() }
        assertEquals(setOf("u1" to "p1", "u2" to "p2", "solo" to ""), cards.map { it.username to it.password }.toSet())
    }

    @Test
    fun aPriceThatIsNotAnAmountIsRefusedWithItsReason() {
        addCategory("مجانية", "abc")
        rule.waitForText("السعر غير صالح")
        assertTrue(runBlocking { db.categories().listAll() }.isEmpty())
    }

    @Test
    fun extractThenDeleteHandsOverTheAvailableCardsAndRemovesTheCategory() {
        runBlocking {
            db.categories().upsert(CategoryEntity("c1", "صغيرة", "100", 1))
            // Index i becomes the password suffix, so u1 gets p0 and u3 gets p2, as the extracted
            // text expects.
            listOf("u1", "u2", "u3").forEachIndexed { i, name -> db.cards().insert(CardEntity(name, "c1", name, "p$i", CardEntity.AVAILABLE, null, i.toLong())) }
            // Selling u2 leaves 2 of 3 available, so only u1 and u3 are handed over.
            db.cards().markSold("u2")
        }
        rule.waitForText("المتاح 2 من 3")
        rule.onNodeWithText("سحب ثم حذف").performScrollTo().performClick()
        rule.onNode(dialogButton("تأكيد")).performClick()
        rule.waitForText("صغيرة\nu1 p0\nu3 p2")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals("صغيرة\nu1 p0\nu3 p2", clip)
        // Both the category and all of its cards, the sold one included, are removed.
        runBlocking {
            assertTrue(db.categories().listAll().isEmpty())
            assertTrue(db.cards().observeAll().first().isEmpty())
        }
    }
}
