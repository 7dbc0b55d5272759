package ru.eldeto.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.ui.screens.PoemNewScreen
import ru.eldeto.app.ui.screens.PoemScreen
import ru.eldeto.app.ui.screens.PoemsScreen
import ru.eldeto.app.ui.theme.EldeToTheme

// Poems come from another version and have no place in the app: the tests show them with setContent.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PoemsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    private val state get() = stub.server.state

    /** Waits until the like pill shows this text and takes taps again (no request in flight). */
    private fun waitForLikePill(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listByCategoryAndSortOpensALockedPoemThatOffersBuy() {
        var bought = 0
        rule.setContent {
            EldeToTheme {
                var key by remember { mutableStateOf<String?>(null) }
                key?.let { PoemScreen(it, onBuy = { id -> bought = id }) } ?: PoemsScreen(onOpenPoem = { key = it })
            }
        }
        rule.waitForText("Все · 13")
        rule.onNodeWithText("Пейзажная").performClick()
        rule.waitForText("Стихов: 5")
        rule.onNodeWithText("Читают").performClick()
        val nature = listOf("Первый снег", "Август", "Река", "Старый сад", "Апрель")
        rule.waitUntil(10_000) { rule.screenTexts().firstOrNull { it in nature } == "Старый сад" }
        assertFalse("Письмо без ответа" in rule.screenTexts())

        rule.onNodeWithText("Старый сад").performClick()
        rule.waitForText("Купить за 50 ₽")
        assertFalse("Старый сад у старой дачи," in rule.screenTexts())
        rule.onNodeWithText("Купить за 50 ₽").performClick()
        assertEquals(1008, bought)
    }

    @Test
    fun likeAndUnlikeReachTheServer() {
        stub.signIn("reader")
        rule.setContent { EldeToTheme { PoemScreen("tebe") } }
        rule.waitForText("Тебе — все окна этого дома,")
        rule.onNodeWithText("♡ 0").performClick()
        waitForLikePill("♥ 1")
        assertTrue(synchronized(state) { 1005 in state.user("reader").liked })
        rule.onNodeWithText("♥ 1").performClick()
        waitForLikePill("♡ 0")
        assertFalse(synchronized(state) { 1005 in state.user("reader").liked })
    }

    @Test
    fun aRefusedLikeIsRolledBack() {
        stub.signIn("reader")
        rule.setContent { EldeToTheme { PoemScreen("1005") } }
        waitForLikePill("♡ 0")
        // The session has expired on the server; holding its lock keeps the reply back until the
        // optimistic like has been seen.
        synchronized(state) {
            state.tokens.clear()
            rule.onNodeWithText("♡ 0").performClick()
            rule.waitForText("♥ 1")
        }
        waitForLikePill("♡ 0")
        assertFalse(synchronized(state) { 1005 in state.user("reader").liked })
    }

    /** The screen is tall enough that the end of page 1 is in view as it arrives, over a slow network. */
    @Test
    @Config(qualifiers = "w800dp-h2400dp")
    fun pagingAppendsTheSecondPageAndStopsAtTheEnd() {
        val slow = SlowProxy(stub.server.base, 300)
        System.setProperty("eldeto.base", slow.base)
        rule.setContent { EldeToTheme { PoemsScreen(onOpenPoem = {}) } }
        rule.waitForText("Стихов: 13")
        // Index 0 is the count line; the 10 poems of page 1 follow, and having them in view asks for page 2.
        rule.waitForItem(13)
        rule.waitForText("Маяк")
        // Nothing after the 13th poem: no loader left and no page asked for again.
        assertTrue(runCatching { rule.lazyList().performScrollToIndex(14) }.isFailure)
        slow.stop()
    }

    @Test
    fun aPoemPublishedBetweenPagesIsListedOnce() {
        stub.signIn("author")
        rule.setContent { EldeToTheme { PoemsScreen(onOpenPoem = {}) } }
        rule.waitForText("Стихов: 13")
        runBlocking {   // the newest poem moves every other one a place down, so page 2 repeats the 10th
            val id = (BookApi.createWork("poem", "content", 1, "Зимний вечер", "", "")["work_id"] as Number).toInt()
            BookApi.addVersion(id, "Снег за окном, и лампа на столе.", "", "")
            BookApi.publishWork(id)
        }
        rule.lazyList().performScrollToIndex(10)
        rule.waitForItem(13)
        rule.waitForText("Маяк")
        assertTrue(runCatching { rule.lazyList().performScrollToIndex(14) }.isFailure)
    }

    @Test
    fun aPublishedPoemIsListedInItsCategory() {
        stub.signIn("author")
        rule.setContent { EldeToTheme { PoemNewScreen() } }
        rule.waitForText("Любовная лирика")
        rule.onNodeWithText("Название").performTextInput("Зимний вечер")
        rule.onNodeWithText("Любовная лирика").performClick()
        rule.onNodeWithText("Текст").performTextInput("Снег за окном, и лампа на столе,\nи тишина, как кошка, на колене.")
        rule.onNodeWithText("Опубликовать").performScrollTo().performClick()
        rule.waitForText("Опубликовано")
        val listed = runBlocking { BookApi.poemsList("1", "new", 1) }
        assertEquals(5, listed.total)
        assertEquals("Зимний вечер", listed.items.first().title)
        assertEquals(listOf("Снег за окном, и лампа на столе,", "и тишина, как кошка, на колене."), listed.items.first().lines)
    }
}
