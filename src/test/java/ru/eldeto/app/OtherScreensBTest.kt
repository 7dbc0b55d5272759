/*
 * Renders wallet, account, payment, nearby-authors, news, tags, book-shake, book-world, rich-text
 * and side-menu pieces with setContent inside the app theme, and checks them against the stub's
 * server state. The compose rule runs on a ComponentActivity, so tests can reach the Android views
 * it hosts. find walks the view tree for a WebView or EditText, and Robolectric shadows record
 * started activities, loaded URLs and location data. CityGeocoder is installed for the whole
 * class, and deviceInTheCity sets the location permission and a last known fix before a shelf is
 * shown.
 */
package ru.eldeto.app

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.Author
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.BookItem
import ru.eldeto.app.data.Net
import ru.eldeto.app.data.NewsPost
import ru.eldeto.app.ui.screens.AccountScreen
import ru.eldeto.app.ui.screens.BiblioChapterStrip
import ru.eldeto.app.ui.screens.BiblioSection
import ru.eldeto.app.ui.screens.NearbyAuthorsShelf
import ru.eldeto.app.ui.screens.NewsCarousel
import ru.eldeto.app.ui.screens.PaymentScreen
import ru.eldeto.app.ui.screens.RichTextEditor
import ru.eldeto.app.ui.screens.ShakeBookSheet
import ru.eldeto.app.ui.screens.SideMenuContent
import ru.eldeto.app.ui.screens.TagCloudRow
import ru.eldeto.app.ui.screens.TagItem
import ru.eldeto.app.ui.screens.TagsSheet
import ru.eldeto.app.ui.screens.WalletScreen
import ru.eldeto.app.ui.screens.loadTags
import ru.eldeto.app.ui.theme.EldeToTheme
import java.util.Locale

/** The device's geocoder answers St Petersburg wherever it is asked (Robolectric's own has no addresses to give). */
@Implements(Geocoder::class)
class CityGeocoder {
    /**
     * Robolectric calls this in place of Geocoder.getFromLocation with the same signature. The
     * coordinates and max are ignored, and one address is returned with locality and admin area
     * set.
     */
    @Implementation
    fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> =
        listOf(Address(Locale("ru")).apply { locality = "Санкт-Петербург"; adminArea = "Санкт-Петербург" })
}

// O7–O16: screens and sections from other versions, shown with setContent as a caller would show them.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp", shadows = [CityGeocoder::class])
class OtherScreensBTest {
    /**
     * The outer rule, so the server is ready before any content is set.
     */
    @get:Rule(order = 0) val stub = StubRule()
    /**
     * An Android compose rule exposes rule.activity, which find needs to reach the window's views.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private val state get() = stub.server.state
    /**
     * The application context, used for permissions, system services and the shadow's log of
     * started activities.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The first view of class c that the activity shows. */
    private fun <T : View> find(c: Class<T>, v: View = rule.activity.window.decorView): T? =
        if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(c, g.getChildAt(it)) } }

    /**
     * Sets content inside EldeToTheme; the compose rule accepts setContent only once per test.
     */
    private fun show(content: @Composable () -> Unit) = rule.setContent { EldeToTheme { content() } }

    /**
     * The reader's balance is 515 ₽: 500 ₽ of main money, which is the 50000 kopecks checked at
     * the end, plus 15 ₽ of bonuses. Tapping 300 ₽ creates one topup of 300 and opens its payment
     * page outside the app. The status polling that follows must not mark it paid.
     */
    @Test
    fun walletShowsBalanceAndHistoryAndATopupOpensItsPageAndStaysUnpaid() {
        stub.signIn("reader")
        show { WalletScreen(onBack = {}, onLogin = {}) }
        rule.waitForText("Донат автору")     // the history comes after the balance
        assertTrue(rule.screenTexts().containsAll(listOf("515 ₽", "в т.ч. бонусы 15 ₽", "Игорь Северов", "− 100 ₽", "+ 600 ₽", " бонусы")))
        rule.onNodeWithText("300 ₽").performClick()
        rule.waitForText("Открыли оплату", substring = true)
        val t = state.topups.single()
        assertEquals(300, t.amount)
        // nextStartedActivity takes the intent the screen started; its data is the topup's payment
        // URL.
        assertEquals("${Net.base}popolnenie.php?topup=${t.id}", shadowOf(app).nextStartedActivity.dataString)
        // The compose test clock is virtual, so advancing it runs the delays between status checks
        // without real waiting.
        rule.mainClock.advanceTimeBy(10_000)    // a few status checks go out
        rule.waitForIdle()
        assertFalse(runBlocking { BookApi.topupStatus(t.id) }.paid)
        assertTrue(rule.onAllNodesWithText("Счёт пополнен").fetchSemanticsNodes().isEmpty())
        // No money was credited; the main balance is still 50000 kopecks.
        assertEquals(50000, state.user("reader").main_kop)
    }

    @Test
    fun walletSendsAGuestToLogin() {
        var login = false
        show { WalletScreen(onBack = {}, onLogin = { login = true }) }
        // For a guest, the screen calls onLogin by itself, without any tap.
        rule.waitUntil(10_000) { login }
    }

    @Test
    fun accountShowsBalancesAndTheLedgerNewestFirst() {
        stub.signIn("reader")
        var topup = false
        show { AccountScreen(onBack = {}, onTopup = { topup = true }, onLogin = {}) }
        rule.waitForText("Донат автору")
        val texts = rule.screenTexts()
        assertTrue(texts.containsAll(listOf("500 ₽", "15,00", "− 100 ₽", "+ 15 ₽", "бонусы", "+ 600 ₽")))
        // Position in the screen texts gives the ledger order, newest first.
        assertTrue(texts.indexOf("Донат автору") < texts.indexOf("Приветственный бонус"))
        assertFalse("Финансы автора" in texts)     // for authors only
        rule.onNodeWithText("Пополнить").performClick()
        assertTrue(topup)
    }

    /**
     * The payment page loads in a WebView with the session token set as a user_id cookie. A
     * finished page on the site itself, even with bought=1, must not show «Оплата прошла». After
     * the shop's page finishes, «Назад» reports onDone.
     */
    @Test
    fun paymentPageOpensWithTheSessionAndOnlyTheShopsSuccessPageShowsPaid() {
        stub.signIn("reader")
        val url = "${Net.base}oplata.php?book=1"
        var done = false
        show { PaymentScreen(url, "Покупка книги", onDone = { done = true }, onBack = {}) }
        // Lets the WebView be created and attached before find looks for it.
        rule.waitForIdle()
        val web = find(WebView::class.java)!!
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(Net.base)!!.contains("user_id=${Session.token.value}"))
        // The client's onPageFinished is invoked directly on the UI thread with the given URL,
        // just as if that page had finished loading.
        rule.runOnUiThread { web.webViewClient.onPageFinished(web, "${Net.base}oplata.php?book=1&bought=1") }
        assertTrue(rule.onAllNodesWithText("Оплата прошла").fetchSemanticsNodes().isEmpty())
        rule.runOnUiThread { web.webViewClient.onPageFinished(web, "https://audioshop.example/oplata-ok") }
        rule.onNodeWithText("Назад").performClick()
        assertTrue(done)
    }

    private fun deviceInTheCity(granted: Boolean) {
        // Without the grant, the coarse-location permission stays denied.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The network provider is enabled with a known last location; the geocoder shadow then
        // answers the same city whatever these coordinates are.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 59.94; longitude = 30.31 })
    }

    /**
     * With permission, the shelf names the city from the geocoder, lists that city's authors,
     * opens Игорь Северов as id 2, and saves the city on the reader's profile.
     */
    @Test
    fun nearbyAuthorsShowTheCitysAuthorsAndSaveTheCity() {
        deviceInTheCity(granted = true)
        stub.signIn("reader")
        var opened = 0
        show { NearbyAuthorsShelf(onOpenAuthor = { opened = it }, onSeeAll = {}) }
        rule.waitForText("Авторы рядом · Санкт-Петербург")
        rule.onNodeWithText("Игорь Северов").performClick()
        assertEquals(2, opened)
        rule.waitUntil(10_000) { state.user("reader").city == "Санкт-Петербург" }
        assertTrue("Марина Лесная" !in rule.screenTexts())    // she lives elsewhere
    }

    @Test
    fun nearbyShelfStaysHiddenAndSavesNothingWithoutThePermission() {
        deviceInTheCity(granted = false)
        stub.signIn("reader")
        val city = state.user("reader").city
        show { Column { NearbyAuthorsShelf(onOpenAuthor = {}, onSeeAll = {}) } }
        // waitUntil throws once its 3 seconds pass. The failure here shows that no text appeared
        // and the reader's city was not changed.
        val shown = runCatching { rule.waitUntil(3_000) { rule.screenTexts().isNotEmpty() || state.user("reader").city != city } }
        assertTrue(shown.isFailure)
    }

    @Test
    fun newsCarouselExpandsAPostAndOpensItsLink() {
        val posts = listOf(
            NewsPost(1, "Конкурс рассказов", "Приём работ до 15 декабря, призовой фонд 50000 ₽.", nums = listOf("50000"), url = "${Net.base}konkurs", cta = "Участвовать"),
            NewsPost(2, "Новое в приложении", "Радио и стихи."))
        show { NewsCarousel(posts) }
        rule.onNodeWithText("Подробнее").performClick()
        rule.onNodeWithText("Участвовать").performClick()
        assertEquals("${Net.base}konkurs", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun tagsRowAndSheetPickATopic() {
        var picked = ""
        show {
            var tags by remember { mutableStateOf(emptyList<TagItem>()) }
            var sheet by remember { mutableStateOf(false) }
            var selected by remember { mutableStateOf("") }
            LaunchedEffect(Unit) { tags = loadTags() }
            TagCloudRow(tags, selected, { selected = it; picked = it }, { sheet = true })
            if (sheet) TagsSheet(selected, { selected = it; picked = it; sheet = false }) { sheet = false }
        }
        rule.waitForText("космос")
        // The row begins with its title and the «Все темы →» button, then each tag followed by its
        // count.
        assertEquals(listOf("Темы книг", "Все темы →", "космос", "3", "магия", "3"), rule.screenTexts().take(6))
        rule.onNodeWithText("Все темы →").performClick()
        rule.onNodeWithText("Найти тему").performTextInput("стан")
        rule.waitForText("станция")
        rule.onNodeWithText("станция").performClick()
        assertEquals("станция", picked)
        // The sheet, titled «Все темы книг», closes after the pick.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Все темы книг").fetchSemanticsNodes().isEmpty() }
        // Index 2 is the first tag slot after the title and the button, so the picked topic moves
        // to the front of the row.
        assertEquals("станция", rule.screenTexts()[2])    // the chosen topic leads the row
    }

    /**
     * A price of 149.0 shows as «149 ₽», and free_chapters 2 as «первые 2 глав». Each button
     * reports once through its own callback.
     */
    @Test
    fun shakeBookSheetOffersTheBookAndAnother() {
        val book = BookItem(1, "ten-nad-severnoy-bashney", "Тень над Северной башней", author = Author(name = "Игорь Северов"),
            price = 149.0, free_chapters = 2)
        var opened: BookItem? = null
        var more = 0
        show { ShakeBookSheet(book, loading = false, error = "", onOpen = { opened = it }, onMore = { more++ }, onDismiss = {}) }
        rule.waitForText("149 ₽ · первые 2 глав бесплатно")
        rule.onNodeWithText("Читать сейчас").performClick()
        rule.onNodeWithText("Ещё книгу").performClick()
        assertEquals(book, opened)
        assertEquals(1, more)
    }

    @Test
    fun biblioShowsHeroesAndWorldAndTheChaptersHeroesAndAPortrait() {
        // Book 1's section and the strip for its chapter 2 are shown together in one column.
        show { Column { BiblioSection(1); BiblioChapterStrip(1, 2) } }
        rule.waitForText("Герои и мир книги")
        rule.waitForText("ГЕРОИ ЭТОЙ ГЛАВЫ")
        assertTrue(rule.screenTexts().containsAll(listOf("Персонажи  3", "Карта отношений", "Дружба", "Локации  2", "Северная башня", "Старая магия")))
        // A character shown in both the section and the chapter strip appears twice; one who first
        // appears in chapter 3 appears only in the section.
        assertEquals(2, rule.onAllNodesWithText("Илва").fetchSemanticsNodes().size)     // in the section and in chapter 2
        assertEquals(1, rule.onAllNodesWithText("Морвен").fetchSemanticsNodes().size)   // not until chapter 3
        rule.onNodeWithText("Морвен").performClick()
        // Tapping a name opens a portrait with the description and the chapter of first
        // appearance.
        rule.waitForText("Хозяин тени.")
        rule.onNodeWithText("Появляется с главы 3").assertExists()
    }

    /**
     * Selecting the first six characters and tapping «Ж» must wrap exactly six numeric character
     * entities in <b>, followed by the space.
     */
    @Test
    fun richTextEditorMakesTheSelectionBold() {
        var html = ""
        show { RichTextEditor("<p>Привет мир</p>", { html = it }) }
        rule.waitForIdle()
        // The selection is set on the underlying EditText, found in the view tree, and set on the
        // UI thread.
        rule.runOnUiThread { find(EditText::class.java)!!.setSelection(0, 6) }
        rule.onNodeWithText("Ж").performClick()
        // The html is passed as the failure message, so a mismatch shows what the editor produced.
        assertTrue(html, Regex("<b>(&#\\d+;){6}</b> ").containsMatchIn(html))    // Cyrillic comes as entities
    }

    @Test
    fun sideMenuPassesTheTappedItemsKey() {
        var key = ""
        // The menu passes a key, not the label: «Мой счёт» gives «account».
        show { SideMenuContent { key = it } }
        rule.onNodeWithText("Мой счёт").performClick()
        assertEquals("account", key)
    }
}
