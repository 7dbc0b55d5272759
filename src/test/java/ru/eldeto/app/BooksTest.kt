/*
 * Covers the book side of the app under Robolectric against the stub server: catalog, search,
 * library, book page, reader, author page and buying. Tests launch the app, tap visible texts, and
 * compare the book titles on screen, in order, with the stub's books. The reader's chapter text is
 * an Android TextView, not Compose, so tests find it by walking the activity window's view tree.
 * Site pages are checked through the WebView's last loaded URL, and local reading state through
 * Reading.
 */
package ru.eldeto.app

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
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
import org.robolectric.shadows.ShadowToast
import ru.eldeto.app.core.Reading
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.Net
import java.io.ByteArrayOutputStream

/**
 * B1–B7: catalog, search, library, book page, reader, author page, buy. The screen is tall and wide
 * enough that three catalog pages and every pill are laid out whole, so what is not shown is not there.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h3200dp")
class BooksTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val state get() = stub.server.state
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Titles come from the stub's data, so the tests never repeat them.
     */
    private fun title(id: Int) = state.bookById(id)!!.title

    /** Waits for a text and taps it. */
    private fun tap(text: String) {
        // Waits first, because a tap right after navigation may come before the text is composed.
        rule.waitForText(text)
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    /** Waits until the books listed, in order, are these. */
    private fun listed(vararg ids: Int) {
        val want = ids.map(::title)
        // The wait is wrapped so its timeout is swallowed. The assert below then fails showing the
        // expected and actual lists rather than a bare timeout.
        runCatching { rule.waitUntil(10_000) { titles() == want } }
        assertEquals(want, titles())
    }
    /**
     * Keeps, in screen order, only texts that exactly equal some book's title, so labels, authors
     * and genres drop out.
     */
    private fun titles() = rule.screenTexts().filter { t -> state.books.any { it.title == t } }

    /**
     * The book page counts as loaded once its «Содержание · » header, followed by the chapter
     * count, shows.
     */
    private fun openBook(id: Int) = launchApp().also { tap(title(id)); rule.waitForText("Содержание · ", substring = true) }
    private fun ActivityScenario<MainActivity>.back() { onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    /** The reader's chapter body, a TextView. */
    private fun ActivityScenario<MainActivity>.body(): TextView? {
        var found: TextView? = null
        // Walks the views depth first. Each TextView found overwrites the previous one, so the
        // result is the last TextView in that order, or null when there is none.
        fun look(v: View) { if (v is TextView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { look(v.getChildAt(it)) } }
        onActivity { look(it.window.decorView) }
        return found
    }
    private fun ActivityScenario<MainActivity>.waitForChapter(idx: Int) =
        rule.waitUntil(10_000) { body()?.text?.contains("глава $idx.") == true }

    @Test
    fun catalogPagesOnToTheEndAndFiltersByGenreSortAndFree() {
        launchApp()
        // Page 1 of the catalog holds 10 books in the stub's default order.
        listed(15, 6, 1, 11, 22, 2, 7, 16, 18, 20)
        tap("Ещё книги")
        // The second page is appended below the first, for 20 in all.
        listed(15, 6, 1, 11, 22, 2, 7, 16, 18, 20, 8, 12, 24, 17, 3, 9, 14, 4, 13, 10)
        tap("Ещё книги")
        // The third page brings the rest: 24 books means it held 4, and the button is gone.
        rule.waitUntil(10_000) { titles().size == 24 }
        assertEquals(title(19), titles().last())
        rule.onNodeWithText("Ещё книги").assertDoesNotExist()        // the last page
        tap("Фэнтези")
        // The filters stack. The genre comes first, then the sort reorders the same five books,
        // then free-only narrows them to three.
        listed(1, 2, 3, 4, 5)
        tap("Новые")
        listed(5, 3, 4, 2, 1)
        tap("Бесплатные")
        listed(5, 4, 2)
        tap(title(4))
        rule.waitForText("Содержание · 4")
    }

    @Test
    fun searchListsMatchesThatOpenTheBookOrSaysNothingWasFound() {
        val app = launchApp()
        rule.onNodeWithContentDescription("Поиск").performClick()
        // The search field is the only node here that accepts text.
        val field = rule.onNode(hasSetTextAction())
        // The search runs on the IME action, not on each keystroke.
        field.performTextInput("zzz"); field.performImeAction()
        rule.waitForText("По запросу «zzz» ничего не найдено")
        field.performTextClearance(); field.performTextInput("башн"); field.performImeAction()
        listed(1)
        tap(title(1))
        rule.waitForText("Содержание · 4")
        app.back()
        listed(1)                                    // back from the book: the results for the query in the field
    }

    @Test
    fun libraryListsTheUsersBooksAndAsksAGuestToLogIn() {
        stub.signIn("reader")
        // Owning book 15 puts it at the top of the library, above the reader's liked and read
        // books.
        state.user("reader").owned += 15
        val app = launchApp()
        tap("Профиль"); tap("Моя библиотека")
        listed(15, 7, 2, 1)                      // owned, liked, read; newest first
        tap(title(15))
        rule.waitForText("Содержание · 3")
        app.back()
        runBlocking { Session.logout() }
        // After logout the library asks the guest to log in, and Войти leads to the login form.
        tap("Войти")
        rule.waitForText("Логин или e-mail")
    }

    @Test
    fun bookPageShowsChaptersAndReviewsKeepsTheLikeAndOpensTheSitePage() {
        stub.signIn("writer")
        val app = openBook(1)
        rule.waitForText("Глава 4. Поворот")
        rule.waitForText("Не могла оторваться до утра. Жду продолжения!")
        rule.onNodeWithText("Отзывы · 2").assertExists()
        tap("1")                                   // the like count: the reader's like
        rule.waitForText("2")
        // The like is stored on the stub for the writer.
        assertTrue(1 in state.user("writer").liked)
        // Leaving and reopening the book reloads it, so the count of 2 must come from the stub.
        app.back(); tap(title(1))
        rule.waitForText("Содержание · 4")
        rule.onNodeWithText("2").assertExists()
        tap("Читать на сайте")
        // The site page for a book is built from BookApi.WEB and the book's slug.
        assertEquals("${BookApi.WEB}/book/${state.bookById(1)!!.slug}", shadowOf(app.webView()).lastLoadedUrl)
        rule.waitForText(title(1))                 // the web page's title
    }

    @Test
    fun readerPagesChaptersSetsFontAndThemeBookmarksAndExports() {
        stub.signIn("reader")
        val app = openBook(2)
        tap("Глава 2. Встреча")
        app.waitForChapter(2)
        rule.onNodeWithContentDescription("Аудио").assertExists()      // the book is narrated
        tap("◀ Назад"); app.waitForChapter(1)
        tap("Вперёд ▶"); app.waitForChapter(2)
        tap("Вперёд ▶"); app.waitForChapter(3)
        // Reading.lastRead follows the paging, so chapter 3 is now the last read.
        assertEquals(3, Reading.lastRead(ctx)!!.idx)
        val size = app.body()!!.textSize
        tap("A+")
        assertTrue(app.body()!!.textSize > size)
        rule.onNodeWithContentDescription("Тема").performClick(); rule.waitForIdle()
        assertEquals(0xFF4A3F2F.toInt(), app.body()!!.currentTextColor)          // sepia
        rule.onNodeWithContentDescription("Закладка").performClick(); rule.waitForIdle()
        // The first tap adds a bookmark for book 2, chapter 3, with a toast; the second tap
        // removes it.
        assertTrue(Reading.isBookmarked(ctx, 2, 3))
        assertEquals("Закладка добавлена", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithContentDescription("Закладка").performClick(); rule.waitForIdle()
        assertFalse(Reading.isBookmarked(ctx, 2, 3))
        val file = ByteArrayOutputStream()
        // The shadow content resolver hands out this stream for that Downloads URI, so the
        // exported text can be read back from file.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), file)
        rule.onNodeWithContentDescription("Скачать").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Загрузки/book2_ch3.txt" }
        // The file starts with the chapter title followed by a blank line.
        assertTrue(file.toString().startsWith("Глава 3. Тайна\n\n"))
    }

    @Test
    fun authorPageListsTheBooksAndFollowsAndUnfollows() {
        stub.signIn("writer")
        val app = openBook(1)
        val author = state.user("author")
        tap(author.name)
        rule.waitForText(author.about)
        // The author page must list exactly the author's books. Sets are compared, so order does
        // not matter.
        assertEquals(state.books.filter { it.author_id == author.id }.map { it.title }.toSet(), titles().toSet())
        tap("Подписаться")
        // Following raises the count from 1 to 2 subscribers, and unfollowing lowers it back. The
        // noun form changes with the number.
        rule.waitForText("2 подписчика")
        assertTrue(author.id in state.user("writer").following)
        tap("Вы подписаны")
        rule.waitForText("1 подписчик")
        assertFalse(author.id in state.user("writer").following)
        tap("Страница на сайте")
        assertEquals("${Net.base}author/${author.username}", shadowOf(app.webView()).lastLoadedUrl)
        // Back from the web page returns to the author page, where book 15 opens with its three
        // chapters.
        app.back(); tap(title(15))
        rule.waitForText("Содержание · 3")
    }

    @Test
    fun buyOpensTheSitesPurchasePageWithTheSession() {
        stub.signIn("reader")
        val app = openBook(1)
        tap("Купить · 149 ₽")
        assertEquals("${Net.base}oplata.php?book=1", shadowOf(app.webView()).lastLoadedUrl)
        // The session cookie is set for the site, so the purchase page sees the user.
        assertTrue(CookieManager.getInstance().getCookie(Net.base)!!.contains("user_id=${Session.token.value}"))
        rule.waitForText("Покупка книги")
    }

    @Test
    fun aGuestReadsTheFreeChaptersAndIsSentToLoginAtAPaidOne() {
        val app = openBook(1)
        // A guest sees two chapters marked as demo.
        assertEquals(2, rule.onAllNodesWithText("Демо-глава").fetchSemanticsNodes().size)
        tap("Глава 2. Встреча")
        app.waitForChapter(2)
        rule.onNodeWithContentDescription("Аудио").assertDoesNotExist()   // no voiceover of this book
        tap("Вперёд ▶")
        // Chapter 3 is paid, so the guest gets the locked view instead of its text.
        rule.waitForText("Глава платная")
        assertEquals(2, Reading.lastRead(ctx)!!.idx)          // a locked chapter is never the last read
        tap("Войти, чтобы открыть")
        rule.waitForText("Логин или e-mail")
    }

    @Test
    fun aPaidChapterOffersTheBuyUntilTheBookIsOwned() {
        stub.signIn("reader")
        val app = openBook(1)
        tap("Глава 3. Тайна")
        // A signed-in reader who does not own the book is offered the purchase inside the locked
        // chapter.
        tap("Купить за 149 ₽")
        assertEquals("${Net.base}oplata.php?book=1", shadowOf(app.webView()).lastLoadedUrl)
        // The book is marked owned on the stub. Going back then makes the reader load chapter 3
        // again, now open.
        state.user("reader").owned += 1
        app.back()                                   // the reader loads the chapter again
        app.waitForChapter(3)
        app.back()
        // Читать on the book page opens chapter 1.
        tap("Читать")
        app.waitForChapter(1)
    }
}
