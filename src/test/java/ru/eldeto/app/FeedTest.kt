/*
 * Drives the whole app from launch under Robolectric to check the feed, its comments sheet, the
 * studio schedule, an event room and the chat tab against the state held by StubRule's server.
 * Each test either seeds that state or signs in through stub. It then opens a tab with openTab,
 * acts on the UI, and asserts both what the screen shows and what the server state recorded. The
 * helpers tap, write and openComments wrap the scroll, send and wait steps that the comment tests
 * share. sheetButtons relies on the order of the sheet's buttons in the tree, which is close first
 * and send last.
 */
package ru.eldeto.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.Net
import ru.eldeto.stub.StubState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** F1–F4: the feed with its comments, the studio, a room and the chat, each from the start of the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class FeedTest {
    /**
     * Order 0 makes this the outer rule, so JUnit runs its setup before the compose rule's and its
     * teardown after it. The stub's server state is therefore in place before the app is launched
     * and lasts until the compose rule has finished.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * This is a getter, not a stored value, so every read reaches the server's current state.
     * Tests both seed that state and check what the app wrote into it.
     */
    private val state get() = stub.server.state

    /**
     * Launches the app, taps the selectable node labelled with the tab name, and returns the
     * launch handle so that tests can reach the activity or its web view later.
     */
    private fun openTab(label: String) = launchApp().also { rule.onNode(isSelectable() and hasText(label)).performClick() }
    /** Taps a text, scrolling it into view first where it sits in a scrolled or lazy list. */
    private fun tap(text: String) {
        // performScrollTo fails when the node is not composed yet, as with a lazy-list item
        // outside the window. The fallback asks the scrollable container to bring a node with that
        // text into view. Both failures are swallowed, so the click below is what reports a text
        // that is nowhere.
        runCatching { rule.onNodeWithText(text).performScrollTo() }
            .onFailure { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) } }
        rule.onNodeWithText(text).performClick()
        // Lets recomposition and any work started by the click settle before the next step.
        rule.waitForIdle()
    }
    /** The comments sheet's icon buttons beside its text field: close first, send last. */
    private fun sheetButtons() = rule.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction()))
    private fun write(text: String) {
        // onNode needs exactly one text field on screen, so the sheet must already be open.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        sheetButtons().onLast().performClick()
        // Succeeds once the server has stored the text, not when the UI shows it, and gives up
        // after 5 seconds.
        rule.waitUntil(5_000) { state.comments.any { it.text == text } }
    }
    private fun openComments(postId: Int) {
        openTab("Лента")
        // The comment button's label carries the post's current count. For example, three comments
        // on post 7 give «💬 3», so the count is read from the state before the sheet is opened.
        val n = state.comments.count { it.post_id == postId }
        rule.waitForText("💬 $n")
        tap("💬 $n")
    }
    /**
     * Re-read on every call, so it reflects adds and deletes made through the app.
     */
    private fun comments(postId: Int) = state.comments.filter { it.post_id == postId }

    /**
     * The first page leaves the oldest post out; «Показать ещё» loads the rest and then
     * disappears. Filtering the screen texts down to the post texts keeps screen order, so the
     * equality checks the newest-first order and also that no post appears twice.
     */
    @Test
    @Config(qualifiers = "w400dp-h2400dp")                                  // all seven posts in view
    fun feedShowsPostsNewestFirstPagesAndOpensABookAndARoom() {
        val app = openTab("Лента")
        val newestFirst = state.posts.sortedByDescending { it.id }.map { it.text }
        rule.waitForText(newestFirst.first())
        // Fails if the oldest post is already on the first page.
        rule.onNodeWithText(newestFirst.last()).assertDoesNotExist()
        tap("Показать ещё")
        rule.waitForText(newestFirst.last())
        assertEquals(newestFirst, rule.screenTexts().filter { it in newestFirst })
        rule.onNodeWithText("Показать ещё").assertDoesNotExist()
        rule.onAllNodesWithText("Открыть книгу →").onFirst().performClick()      // post 7: its book
        rule.waitForText(state.book("ubiystvo-v-dome-na-naberezhnoy").title)
        // The back press goes through the activity's OnBackPressedDispatcher, the same path a
        // system back press takes, so the app's own back handling decides where it lands.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Перейти к эфиру →")
        rule.onAllNodesWithText("Перейти к эфиру →").onFirst().performClick()    // post 6: studio event 3
        rule.waitForText(state.events.first { it.id == 3 }.description)
    }

    /**
     * Post 7 starts with three comments, and each step moves the header from «Комментарии · 3». It
     * reads 4 after the new comment, 5 after the reply, and 4 again after the own comment is
     * deleted. Closing the sheet must then leave the post's button at «💬 4».
     */
    @Test
    fun commentsSheetAddsRepliesLikesDeletesOwnAndThePostCountFollows() {
        stub.signIn("reader")
        val reader = state.user("reader").id
        openComments(7)
        rule.waitForText("Тоже хочу прочитать.")
        write("Отличная книга")
        rule.waitForText("Комментарии · 4")
        rule.onAllNodesWithText("Ответить")[2].performClick()                  // under «Тоже хочу прочитать.»
        rule.waitForText("В ответ ${state.user("author").name}")
        write("Согласна")
        // The reply is stored with parent_id 3, the id of the comment whose «Ответить» was tapped.
        assertEquals(3, comments(7).first { it.text == "Согласна" }.parent_id)
        rule.waitForText("Комментарии · 5")
        rule.onAllNodesWithText("♥")[1].performClick()                        // comment 3 gets a like
        rule.waitUntil(5_000) { reader in comments(7).first { it.id == 3 }.liked_by }
        // onAllNodesWithText matches whole texts by default, so a heart that now carries a count
        // drops out of the exact «♥» match.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("♥").fetchSemanticsNodes().size == 3 }   // its heart shows «♥ 1»
        rule.onAllNodesWithText("Удалить").onFirst().performClick()            // the first own: «Жду новую книгу!»
        rule.waitForText("Комментарии · 4")
        rule.onNodeWithText("Жду новую книгу!").assertDoesNotExist()
        // The server holds four comments again, matching the header.
        assertEquals(4, comments(7).size)
        // onFirst is the close button. Back in the feed, the post's button shows the server's new
        // total.
        sheetButtons().onFirst().performClick()
        rule.waitForText("💬 4")
    }

    /**
     * A guest sees no delete buttons. Pressing send opens the login form instead of posting, and
     * post 7 keeps its three comments.
     */
    @Test
    fun aGuestIsAskedToLogInBeforeWriting() {
        openComments(7)
        rule.waitForText("Тоже хочу прочитать.")
        rule.onNodeWithText("Удалить").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextInput("Привет")
        sheetButtons().onLast().performClick()
        rule.waitForText("Логин или e-mail")
        assertEquals(3, comments(7).size)
    }

    /** A reply under a reply joins its top-level thread; deleting a comment takes its replies; others' stay. */
    @Test
    fun commentRulesThreadRepliesAndDeleteOnlyOwnWithTheirReplies() {
        // Signed in as reader, «Мой вопрос» counts as an own comment, while the writer's reply
        // belongs to someone else.
        stub.signIn("reader")
        val (reader, writer) = state.user("reader").id to state.user("writer").id
        val now = System.currentTimeMillis() / 1000
        // Post 3 gets a top-level comment by the reader (id 100, parent 0) and the writer's reply
        // to it (id 101). The timestamps, 60 and 30 seconds back, put the question before the
        // answer.
        state.comments += StubState.Comment(100, 3, reader, "Мой вопрос", 0, now - 60)
        state.comments += StubState.Comment(101, 3, writer, "Мой ответ", 100, now - 30)
        openComments(3)
        rule.waitForText("Мой ответ")
        assertEquals(2, rule.onAllNodesWithText("Удалить").fetchSemanticsNodes().size)   // «Спасибо!» and «Мой вопрос»
        rule.onAllNodesWithText("Ответить").onLast().performClick()           // under the writer's reply
        // The reply header names the reader, who wrote the thread's top-level comment, not the
        // writer whose reply was tapped.
        rule.waitForText("В ответ ${state.user("reader").name}")
        write("И ещё")
        // Replying to comment 101 still stores parent 100, so a reply to a reply joins the
        // top-level thread.
        assertEquals(100, comments(3).first { it.text == "И ещё" }.parent_id)
        // Two seeded comments plus 100, 101 and the new one make 5.
        rule.waitForText("Комментарии · 5")
        // Called straight through the API with the reader's session; the server refuses to delete
        // a comment that is not the reader's.
        assertFalse(runBlocking { BookApi.commentDelete(4) }.ok)              // the author's comment
        rule.onAllNodesWithText("Удалить")[1].performClick()                  // «Мой вопрос» with its two replies
        // Deleting 100 also removes 101 and «И ещё»: 5 − 3 = 2, leaving only the seeded ids 4 and
        // 5.
        rule.waitForText("Комментарии · 2")
        assertEquals(listOf(4, 5), comments(3).map { it.id })
        sheetButtons().onFirst().performClick()
        rule.waitForText("💬 2")
    }

    /**
     * Every event title must appear in the studio list. Tapping event 3 opens its room, where its
     * description and a question already held for it are shown.
     */
    @Test
    fun studioListsTheAfishaAndAnEntryOpensItsRoom() {
        openTab("Студия")
        state.events.forEach { rule.waitForText(it.title) }
        listOf("ЗАПИСЬ", "● В ЭФИРЕ", "СКОРО").forEach { rule.onNodeWithText(it).assertExists() }   // the room page's labels
        val soon = state.events.first { it.id == 3 }.starts_ts
        // The upcoming event's start is shown as day.month hour:minute in Moscow time. The check
        // formats starts_ts the same way with a fixed zone, so it does not depend on the machine's
        // time zone.
        rule.onNodeWithText(DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.of("Europe/Moscow")).format(Instant.ofEpochSecond(soon))).assertExists()
        tap(state.events.first { it.id == 3 }.title)
        rule.waitForText(state.events.first { it.id == 3 }.description)
        rule.waitForText("Как вы придумываете миры?")
    }

    /**
     * Event 1 has ended, so its room offers the recording. Sending a question raises the
     * discussion to «Обсуждение (2)» and stores it for event 1.
     */
    @Test
    fun roomShowsTheEventTakesAQuestionAndEntersOnTheWeb() {
        stub.signIn("reader")
        val app = openTab("Студия")
        val event = state.events.first { it.id == 1 }                          // ended: its record
        rule.waitForText(event.title)
        tap(event.title)
        rule.waitForText("Сколько глав писать до первой публикации?")
        rule.onNode(hasSetTextAction()).performTextInput("Где смотреть запись?")
        rule.onNodeWithContentDescription("Отправить").performClick()
        rule.waitForText("Обсуждение (2)")
        rule.onNodeWithText("Где смотреть запись?").assertExists()               // listed, and the field is cleared
        assertTrue(state.questions.any { it.event_id == 1 && it.text == "Где смотреть запись?" })
        tap("  Смотреть запись")
        // The web view appears only after the tap, so webView() is retried until it stops
        // throwing.
        rule.waitUntil(5_000) { runCatching { app.webView() }.isSuccess }
        // The shadow records the last URL loaded; the recording opens the event's page under the
        // site base.
        assertEquals("${Net.base}studio/event/1", shadowOf(app.webView()).lastLoadedUrl)
    }

    /**
     * A guest on the chat tab is sent to the login form. After the reader signs in, the tab shows
     * the site's messages page in a web view.
     */
    @Test
    fun chatSendsAGuestToLoginThenShowsTheMessagesPage() {
        val app = openTab("Чат")
        rule.waitForText("Личные сообщения")
        tap("Войти")
        rule.onNodeWithText("Логин или e-mail").performTextInput("reader")
        rule.onNodeWithText("Пароль").performTextInput("reader123")
        rule.onNodeWithText("Войти").performClick()
        rule.waitForText("  ·  Чат")
        assertEquals("${Net.base}index.php?link1=messages", shadowOf(app.webView()).lastLoadedUrl)
        // The web view's cookies carry the app's session token as user_id on the site base.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(Net.base)!!.contains("user_id=${Session.token.value}"))
    }
}
