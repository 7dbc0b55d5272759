/*
 * Drives the account screens end to end under Robolectric. Each test launches the app against the
 * stub server from StubRule and moves through the UI by tapping the visible Russian labels. It
 * then checks the result both on screen and in the stub's state: tokens, users, notifications and
 * follows. Tests that need a signed-in user call stub.signIn before launching the app. Site pages
 * are checked through the last URL loaded into the app's WebView, and the session through
 * CookieManager.
 */
package ru.eldeto.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.eldeto.app.audio.AudioCache
import ru.eldeto.app.core.Prefs
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.Net
import ru.eldeto.stub.StubState

/** A1–A8: login, profile, notifications, account pages, more, settings and push settings, followers, info. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class AccountTest {
    /**
     * Rule order 0 makes this the outer rule, so the stub is set up before the compose rule and
     * torn down after it.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * A getter, so each read goes to the server's current state object.
     */
    private val state get() = stub.server.state
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Every account flow starts from the Профиль tab. The launched scenario is returned so a test
     * can reach the activity and its WebView.
     */
    private fun openProfile() = launchApp().also { rule.onNodeWithText("Профиль").performClick() }
    /** Taps a text, scrolling it into view first where it sits in a scrolled or lazy list. */
    private fun tap(text: String) {
        // Retried while the screen is still loading and laying out (after a navigation or a restart).
        rule.waitUntil(10_000) {
            // The outer runCatching turns any failure into false, so waitUntil keeps retrying for
            // up to 10 seconds. A node that is not there yet or a click that throws both count as
            // failures.
            runCatching {
                // performScrollTo needs the node to be composed already. For a lazy-list item that
                // is not composed yet it fails, and the fallback asks the scrollable container to
                // scroll until a node with that text exists.
                runCatching { rule.onNodeWithText(text).performScrollTo() }
                    .onFailure { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) } }
                // The click runs whether or not either scroll worked, so a text that needs no
                // scrolling is still tapped.
                rule.onNodeWithText(text).performClick()
            }.isSuccess
        }
        rule.waitForIdle()
    }

    /**
     * Types into both fields, then clicks the form's own Войти button. The caller waits for the
     * outcome.
     */
    private fun login(user: String, password: String) {
        openProfile()
        tap("Войти")
        rule.onNodeWithText("Логин или e-mail").performTextInput(user)
        rule.onNodeWithText("Пароль").performTextInput(password)
        rule.onNodeWithText("Войти").performClick()
    }

    @Test
    fun loginSavesTheSessionAndTheProfileShowsTheUser() {
        login("reader", "reader123")
        rule.waitForText(state.user("reader").name)
        // state.tokens maps issued tokens to user ids, so this proves the token the app saved
        // belongs to the reader.
        assertEquals(state.user("reader").id, state.tokens[Session.token.value])
        Session.token.value = null              // as after a restart: the saved token comes back
        runBlocking { Session.load() }
        assertTrue(Session.loggedIn)
    }

    @Test
    fun wrongPasswordAndEmptyFieldsShowAnErrorAndSaveNothing() {
        // A wrong password gives one error. Clearing the password then leaves a field empty, which
        // gives a different message.
        login("reader", "nope")
        rule.waitForText("Неверный логин или пароль")
        rule.onNodeWithText("Пароль").performTextClearance()
        rule.onNodeWithText("Войти").performClick()
        rule.waitForText("Введите логин и пароль")
        assertNull(Session.token.value)
    }

    @Test
    fun registerOpensTheSitesRegistrationPage() {
        val app = openProfile()
        tap("Войти"); tap("Регистрация")
        assertEquals("${Net.base}index.php?link1=register", app.webView().let { shadowOf(it).lastLoadedUrl })
    }

    @Test
    fun profileShowsBalanceAndLogoutReturnsTheGuest() {
        stub.signIn("reader")
        openProfile()
        rule.waitForText(state.user("reader").name)
        rule.waitForText("500", substring = true)               // main balance: 50000 kopecks
        tap("Выйти")
        rule.waitForText("Вы не вошли")
        assertFalse(Session.loggedIn)
    }

    @Test
    fun notificationsAreListedAndMarkedSeen() {
        stub.signIn("reader")
        val app = openProfile()
        tap("Уведомления")
        // Only the reader's notifications count, since the stub also holds other users'.
        val mine = state.notifications.filter { it.user_id == state.user("reader").id }
        rule.waitForText(mine.first().text, substring = true)
        // Opening the list must mark every one of them seen on the stub. This is polled for up to
        // 5 seconds.
        rule.waitUntil(5_000) { mine.all { it.seen == 1 } }
        rule.onNodeWithText(mine.first().text, substring = true).performClick()   // opens its link
        // The WebView exists only after the tap navigates, so webView() is retried until it
        // succeeds.
        rule.waitUntil(5_000) { runCatching { app.webView() }.isSuccess }
        // The notification's link is the author page of its sender, built from the sender's
        // username.
        assertEquals(Net.base + "author/" + state.userById(mine.first().from_id)!!.username, shadowOf(app.webView()).lastLoadedUrl)
    }

    @Test
    fun accountAndTopupPagesLoadWithTheSessionCookie() {
        stub.signIn("reader")
        val app = openProfile()
        tap("Мой счёт и история")
        assertEquals("${Net.base}schet.php", shadowOf(app.webView()).lastLoadedUrl)
        // The cookie for the base URL must carry user_id equal to the current token, so the site
        // page gets the session.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(Net.base)!!.contains("user_id=${Session.token.value}"))
        // Back returns to the profile so the second page can be opened from it.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap("Пополнить")
        assertEquals("${Net.base}popolnenie.php", shadowOf(app.webView()).lastLoadedUrl)
    }

    @Test
    fun moreOpensEachSectionOnTheSite() {
        stub.signIn("reader")
        val app = openProfile()
        tap("Все разделы сайта")
        tap("Конкурсы")
        assertEquals("${Net.base}konkursy.php", shadowOf(app.webView()).lastLoadedUrl)
    }

    @Test
    fun settingsTogglesPersistAndTheAudioCacheClears() {
        stub.signIn("reader")
        AudioCache.prefetchBatch(ctx, listOf(Net.base + "book_api.php?action=genres"))
        // One prefetched URL gives exactly one cached file, so the clear step below has something
        // to remove.
        rule.waitUntil(5_000) { AudioCache.countFiles(ctx) == 1 }
        val app = openProfile()
        tap("Настройки")
        val sounds = Prefs.sounds.value
        tap("Звуки интерфейса")
        // Reads the stored preference directly, defaulting to the old value. The assert therefore
        // fails if the toggle was never written to la_prefs.
        assertEquals(!sounds, ctx.getSharedPreferences("la_prefs", Context.MODE_PRIVATE).getBoolean("sounds", sounds))
        // After the activity is recreated, the app must still report the flipped value.
        app.recreate()
        assertEquals(!sounds, Prefs.sounds.value)
        tap("Очистить")
        rule.waitUntil(5_000) { AudioCache.countFiles(ctx) == 0 }
    }

    @Test
    fun pushSettingsTurnAKindOffAndItStaysOff() {
        stub.signIn("reader")
        val app = openProfile()
        tap("Настройки")
        tap("Что присылать")
        val label = state.notifyKinds.getValue("replies")
        rule.waitForText(label)
        // The kind must start on. The click turns it off and the app saves it.
        rule.onNodeWithText(label).assertIsOn().performClick()
        rule.waitForText("Сохранено")
        assertEquals(false, state.user("reader").notify["replies"])
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap("Что присылать")
        rule.waitForText(label)
        // Reopening the screen reloads the kinds from the stub, and the switch must come back off.
        rule.onNodeWithText(label).assertIsOff()
    }

    @Test
    fun followersListFollowsBackAndOpensAPerson() {
        stub.signIn("author")
        openProfile()
        rule.waitForText("Читателей")
        tap("Читателей")
        rule.waitForText(state.user("reader").name)
        tap("В ответ")
        // Follow-back is checked on the stub: the author's following set must gain the reader's
        // id.
        rule.waitUntil(5_000) { state.user("reader").id in state.user("author").following }
        tap(state.user("reader").name)
        // Tapping the follower opens that person's page, recognised by their about text.
        rule.waitForText(state.user("reader").about, substring = true)
    }

    /** 26 followers, pages of 10: the end of page 1 is in view as it arrives, and page 2 follows. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun ownFollowersShowPageTwoWhenPageOneEndsInView() {
        stub.signIn("author")
        // Adds users 101 to 125, named Читатель 1 to 25, each following id 2. This is done inside
        // a block synchronized on the state object.
        synchronized(state) { (1..25).forEach { state.users += StubState.User(100 + it, "r$it", "x", "Читатель $it", following = mutableSetOf(2)) } }
        // A SlowProxy over the stub server's base is put in the app's path through the eldeto.base
        // property. The property is set before the app is launched.
        val slow = SlowProxy(stub.server.base, 300)
        System.setProperty("eldeto.base", slow.base)
        openProfile()
        tap("Читателей")
        // Page 1 is the reader and Читатель 1–9, by id; page 2 begins with Читатель 10, at index 10.
        rule.waitForItem(10)
        rule.waitForText("Читатель 10")
        // The proxy is stopped once page 2 has shown.
        slow.stop()
    }

    @Test
    fun infoOpensDocumentsAndHandsMailToTheSystem() {
        stub.signIn("reader")
        val app = openProfile()
        tap("Настройки"); tap("Правовая информация")
        tap("Пользовательское соглашение")
        assertEquals("${Net.base}pravila.php?doc=terms", shadowOf(app.webView()).lastLoadedUrl)
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap("Служба поддержки")
        // The support entry starts an activity rather than a screen. The application's shadow
        // hands back the intent it was given.
        val sent = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // Mail goes to the system as an ACTION_VIEW intent with a mailto: address.
        assertTrue(sent.dataString!!.startsWith("mailto:"))
    }
}
