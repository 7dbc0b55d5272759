/*
 * Renders contest, awards, author mark, mentors, people and top-authors screens one at a time with
 * setContent inside the app theme. It also calls their API functions directly, all against the
 * stub's server state. UI tests sign in through stub where needed, act on the screen, and check
 * both visible texts and what the state recorded. API tests inside runBlocking check the server's
 * rules for votes, contest entries, marks and people paging. In the seed data, the reader votes as
 * user 1, the writer as user 3 (Марина Лесная), and Игорь Северов is user 2.
 */
package ru.eldeto.app

import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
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
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.screens.AwardsScreen
import ru.eldeto.app.ui.screens.ContestScreen
import ru.eldeto.app.ui.screens.MarkScreen
import ru.eldeto.app.ui.screens.MentorsScreen
import ru.eldeto.app.ui.screens.PeopleScreen
import ru.eldeto.app.ui.screens.TopAuthorsScreen
import ru.eldeto.app.ui.screens.markIssue
import ru.eldeto.app.ui.theme.EldeToTheme
import ru.eldeto.stub.StubState

// Contest, awards, author mark, mentors, people and top authors come from other versions and have no
// place in the app: the tests show them with setContent.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class OtherScreensATest {
    /**
     * The outer rule, so the server is ready before setContent runs.
     */
    @get:Rule(order = 0) val stub = StubRule()
    /**
     * createComposeRule hosts the content in an activity of its own; no app launch is involved.
     */
    @get:Rule(order = 1) val rule = createComposeRule()

    private val state get() = stub.server.state
    /**
     * Flattens the entries of every contest and picks the one with this id; first throws if none
     * matches.
     */
    private fun entry(id: Int) = synchronized(state) { state.contests.flatMap { it.entries }.first { it.id == id } }

    /**
     * The writer taps a work's vote count «  1», which turns to «  2» with user 3 recorded as a
     * voter. «Участвовать» then lists the writer's books, and entering one raises the work count
     * from 2 to 3, with book 4 among the first contest's entries.
     */
    @Test
    fun contestVoteAndEnterOwnBook() {
        stub.signIn("writer")
        rule.setContent { EldeToTheme { ContestScreen(1, onOpenBook = {}, onLogin = {}, onBack = {}) } }
        rule.waitForText("Работы конкурса · 2")
        rule.onNodeWithText("  1").performClick()
        rule.waitForText("  2")
        assertTrue(3 in entry(1).voters)

        rule.onNodeWithText("Участвовать").performClick()
        rule.waitForText("Ведьма с улицы Лип")
        // onLast takes the later of the «Участвовать» buttons on screen, the one shown with the
        // book.
        rule.onAllNodesWithText("Участвовать").onLast().performClick()
        rule.waitForText("Работы конкурса · 3")
        assertTrue(synchronized(state) { state.contests[0].entries.any { it.book_id == 4 } })
    }

    /**
     * A guest's vote is refused. The reader's second vote on entry 2 leaves the count at 1 and the
     * voter set at {1}. Voting for entry 4 fails with «closed», and the reader's entry call is
     * refused with «forbidden».
     */
    @Test
    fun aVoteCountsOnceAndOnlyWhileTheContestIsOpen() = runBlocking {
        assertFalse(BookApi.contestVote(2).ok)
        stub.signIn("reader")
        assertEquals(1, BookApi.contestVote(2).votes)
        assertEquals(1, BookApi.contestVote(2).votes)
        assertEquals(setOf(1), entry(2).voters)
        assertEquals("closed", BookApi.contestVote(4).e)
        assertEquals("forbidden", BookApi.contestEnter(1, 3).e)
    }

    /**
     * For the author, the first all-digit text on screen must be 5. The next goal is «Полка из
     * пяти книг» with «Осталось: 4».
     */
    @Test
    fun awardsShowEarnedBadgesAndTheNextGoal() {
        stub.signIn("author")
        rule.setContent { EldeToTheme { AwardsScreen(onBack = {}, onLogin = {}, onOpenWeb = { _, _ -> }) } }
        rule.waitForText("из 6 наград")
        // all() on an empty string is true, so an empty text shown before the number would be
        // picked first.
        assertEquals("5", rule.screenTexts().first { it.all(Char::isDigit) })
        rule.onNodeWithText("Ближайшая цель").assertExists()
        assertTrue("Полка из пяти книг" in rule.screenTexts() && "Осталось: 4" in rule.screenTexts())
    }

    /**
     * The author gets mark ЛА-000001, and «Скачать» hands the card to the system DownloadManager;
     * the shadow records the request.
     */
    @Test
    fun markIssuedThenCardDownloaded() {
        stub.signIn("author")
        rule.setContent { EldeToTheme { MarkScreen(onBack = {}, onLogin = {}, onOpenWeb = { _, _ -> }) } }
        rule.waitForText("  Получить знак")
        rule.onNodeWithText("  Получить знак").performClick()
        rule.waitForText("ЛА-000001")
        rule.onNodeWithText("Скачать").performClick()
        val dm = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(DownloadManager::class.java))
        // Request ids are probed from 0 through requestCount, so the last request is found
        // whichever number the shadow starts counting from.
        val req = (0L..dm.requestCount).mapNotNull { dm.getRequest(it) }.last()
        assertEquals(Net.base + "la_mark_card.php?no=%D0%9B%D0%90-000001", shadowOf(req).uri.toString())
    }

    /**
     * A mark is issued only to a signed-in user with books, and only once. A guest fails, the
     * reader gets «no_books», the author gets the first number, a second request gives «already»,
     * and one mark is stored.
     */
    @Test
    fun markIsIssuedOnceAndOnlyToAnAuthor() = runBlocking {
        assertFalse(markIssue().ok)
        stub.signIn("reader")
        assertEquals("no_books", markIssue().e)
        stub.signIn("author")
        assertEquals("ЛА-000001", markIssue().mark_no)
        assertEquals("already", markIssue().e)
        assertEquals(1, synchronized(state) { state.marks.size })
    }

    @Test
    fun markCheckedByNumberShowsItsAuthor() {
        // A mark for user 3 is seeded directly, so the check screen can find it by number without
        // issuing one.
        synchronized(state) { state.marks.add(StubState.Mark(3, "ЛА-000007", "2026-01-02")) }
        rule.setContent { EldeToTheme { MarkScreen(onBack = {}, onLogin = {}, onOpenWeb = { _, _ -> }) } }
        // Typed in lower case, the number is still found and shown in upper case, so the lookup
        // does not depend on letter case.
        rule.onNodeWithText("ЛА-XXXXXX").performTextInput("ла-000007")
        rule.onNodeWithText("  Проверить").performClick()
        rule.waitForText("Марина Лесная")
        rule.onNodeWithText("ЛА-000007 · выдан 2026-01-02").assertExists()
    }

    @Test
    fun mentorsLinksOpenTheirPages() {
        val opened = mutableListOf<Pair<String, String>>()
        // onOpenWeb records each url and title instead of opening a page, so the list below
        // follows the order of the taps.
        rule.setContent { EldeToTheme { MentorsScreen(onBack = {}, onOpenWeb = { u, t -> opened += u to t }) } }
        rule.onNodeWithText("Курсы и слёты").performClick()
        // The later links sit further down the scrolled column, so each one is scrolled into view
        // before its click.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Курсы"))
        rule.onNodeWithText("Курсы").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Открыть Студию-коворкинг"))
        rule.onNodeWithText("Открыть Студию-коворкинг").performClick()
        assertEquals(listOf("https://writing-school.example/" to "Курсы и слёты", "https://writing-school.example/" to "Курсы",
            Net.base + "studiya.php" to "Студия-коворкинг"), opened)
    }

    /**
     * Three seed people are listed. The writers chip leaves two, and the Moscow chip leaves Марина
     * Лесная alone. The follow button then stores user 3 in the reader's following list. Clearing
     * the city and searching «север» finds Игорь Северов by part of his surname.
     */
    @Test
    fun peopleFilteredSearchedAndFollowed() {
        stub.signIn("reader")
        rule.setContent { EldeToTheme { PeopleScreen(onOpenAuthor = {}, onLogin = {}, onBack = {}) } }
        rule.waitForText("Найдено: 3")
        rule.onNodeWithText("✏ Писатели").performClick()
        shows(listOf("Игорь Северов", "Марина Лесная"))
        rule.onNodeWithText("📍 Москва · 1").performClick()
        shows(listOf("Марина Лесная"))
        rule.onNodeWithText("Рядом · Москва").assertExists()
        rule.onNodeWithContentDescription("подписка").performClick()
        rule.waitUntil(10_000) { synchronized(state) { 3 in state.user("reader").following } }

        rule.onNodeWithText("✕ Все города").performClick()
        rule.onNodeWithText("авторы, читатели").performTextInput("север")
        shows(listOf("Игорь Северов"))
    }

    /** On a tablet the end of page 1 is in view as it arrives: page 2 follows with no scroll. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun peopleWithTheEndInViewShowPageTwoAskedForOnce() {
        // 25 readers with ids 101 to 125, all in Kazan: more than one page of 20.
        synchronized(state) { (1..25).forEach { state.users += StubState.User(100 + it, "r$it", "x", "Читатель $it", city = "Казань") } }
        // Routes the screen's requests through a proxy that delays each reply (300 as given) and
        // logs the query strings.
        val slow = SlowProxy(stub.server.base, 300)
        System.setProperty("eldeto.base", slow.base)
        rule.setContent { EldeToTheme { PeopleScreen("Казань", onOpenAuthor = {}, onLogin = {}, onBack = {}) } }
        // Page 1 ends at index 19; index 20 is there once page 2 has come.
        rule.waitForItem(20)
        rule.waitForText("Читатель 21")
        // Exactly one request for page 2. With slow replies, a second trigger for the same page
        // would show up here as another query.
        assertEquals(1, slow.queries.count { "action=people_list" in it && "page=2" in it })
        slow.stop()
    }

    /** Waits until exactly these seed people are listed, in this order. */
    private fun shows(names: List<String>) = rule.waitUntil(10_000) {
        // Comparing with a list checks both which seed names are shown and their order; any other
        // names on screen are ignored.
        rule.screenTexts().filter { it in setOf("Анна Читалкина", "Игорь Северов", "Марина Лесная") } == names
    }

    /**
     * Page 1 of the 25 Kazan people brings 20 with has_more 1, and page 2 the remaining 5 with
     * has_more 0. Twenty-five distinct ids across both pages show that they do not overlap.
     */
    @Test
    fun peopleFiltersAndPagesOfTwenty() = runBlocking {
        synchronized(state) { (1..25).forEach { state.users += StubState.User(100 + it, "r$it", "x", "Читатель $it", city = "Казань") } }
        val p1 = BookApi.peopleList("", "all", "Казань", "new", 1)
        val p2 = BookApi.peopleList("", "all", "Казань", "new", 2)
        assertEquals(listOf(25, 20, 1, 5, 0), listOf(p1.total, p1.people.size, p1.has_more, p2.people.size, p2.has_more))
        assertEquals((p1.people + p2.people).map { it.id }.toSet().size, 25)
        // The writer filter sorted by rating gives author before writer.
        assertEquals(listOf("author", "writer"), BookApi.peopleList("", "writer", "", "rating", 1).people.map { it.username })
        // The first two city counts are Kazan with 25, then Moscow with 2.
        assertEquals(listOf("Казань" to 25, "Москва" to 2), p1.cities.map { it.city to it.count }.take(2))
        // The lower-case fragment «лесн» matches the writer, Марина Лесная.
        assertEquals(listOf("writer"), BookApi.peopleList("лесн", "all", "", "active", 1).people.map { it.username })
    }

    /**
     * The default period has no data. Switching to «Всё время» ranks Игорь Северов first and
     * Марина Лесная second, and tapping his name passes author id 2.
     */
    @Test
    fun topAuthorsByPeriod() {
        var opened = 0
        rule.setContent { EldeToTheme { TopAuthorsScreen(onBack = {}, onOpenAuthor = { opened = it }) } }
        // substring is set because the empty-period message is part of a longer text.
        rule.waitForText("За этот период данных пока нет.", substring = true)
        rule.onNodeWithText("Всё время").performClick()
        rule.waitForText("Игорь Северов")
        assertEquals(listOf("1", "Игорь Северов", "2", "Марина Лесная"),
            rule.screenTexts().filter { it in setOf("1", "2", "Игорь Северов", "Марина Лесная") })
        rule.onAllNodesWithText("Игорь Северов").onFirst().performClick()
        assertEquals(2, opened)
    }
}
