/*
 * Tests that launch MainActivity against the stub server: the start screen and the bottom tabs,
 * the web route with its session cookie, and the update banner. The activity is started with
 * launchApp, so the compose rule is an empty one that finds whatever composition is showing.
 * Expected texts are read from the stub's state, so they follow its data. A tall window keeps more
 * of each screen in view.
 */
package ru.eldeto.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.Net

/** S1–S3: the start, the tabs, the update banner and the web route. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class StartTest {
    @get:Rule(order = 0) val stub = StubRule()
    /**
     * Ordered after the stub, so the server base property is set before the app starts.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val state get() = stub.server.state

    /**
     * Tab bar items are selectable nodes. A missing node therefore means the bar is not shown.
     */
    private fun tab(label: String) = rule.onNode(isSelectable() and hasText(label))

    @Test
    fun startsOnTheCatalogAndEachTabOpensItsScreenNestedOnesWithoutTheBar() {
        launchApp()
        // The catalog opens first and shows the most viewed book.
        rule.waitForText(state.books.maxBy { it.views }.title)
        // Each tab is paired with a text only its screen shows: the newest post, the first event,
        // or a fixed label.
        mapOf("Лента" to state.posts.maxBy { it.id }.text, "Студия" to state.events.first().title,
            "Чат" to "Личные сообщения", "Профиль" to "Вы не вошли").forEach { (label, text) ->
            tab(label).performClick()
            rule.waitForText(text)
        }
        // Login is a nested screen, so the tab bar must be gone while it shows.
        rule.onNodeWithText("Войти").performClick()
        rule.waitForText("Логин или e-mail")
        tab("Лента").assertDoesNotExist()
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.waitForText("Вы не вошли")
        tab("Книги").performClick()
        rule.waitForText(state.books.maxBy { it.views }.title)
    }

    @Test
    fun webRouteLoadsItsPageWithTheSessionCookieAndGoesBack() {
        // Signed in before launch, so the session token exists for the cookie check below.
        stub.signIn("reader")
        val app = launchApp()
        tab("Профиль").performClick()
        rule.onNodeWithText("Все разделы сайта").performScrollTo().performClick()
        rule.onNodeWithText("Справка · Вики").performScrollTo().performClick()
        rule.waitForIdle()
        // The shadow web view records the last URL it was asked to load.
        assertEquals("${Net.base}wiki.php", shadowOf(app.webView()).lastLoadedUrl)
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(Net.base)!!.contains("user_id=${Session.token.value}"))
        // onFirst takes the first node when several carry this description.
        rule.onAllNodesWithContentDescription("Назад").onFirst().performClick()
        rule.waitForText("Все разделы")
    }

    @Test
    fun updateBannerOffersAHigherVersionUntilLater() {
        val latest = stub.server.state.latest
        launchApp()
        rule.waitForText("Доступна версия ${latest.version_name}")
        rule.onNodeWithText("Установить").performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Only the file name is compared, since the opened URL may differ in its base.
        assertTrue(opened.dataString!!.endsWith(latest.apk_url.substringAfterLast('/')))
        // Later hides the banner without reloading the screen.
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithText("Доступна версия ${latest.version_name}").assertDoesNotExist()
    }

    @Test
    fun noBannerForTheInstalledVersion() {
        // A version code of 1 means the server offers no higher version than the installed one.
        stub.server.state.latest = stub.server.state.latest.copy(version_code = 1)
        launchApp()
        rule.waitForText(stub.server.state.books.maxBy { it.views }.title)
        Thread.sleep(1000)          // the update check runs beside the catalog's loading
        rule.waitForIdle()
        // The Later button belongs only to the banner, so its absence means no banner.
        rule.onNodeWithText("Позже").assertDoesNotExist()
    }
}
