/*
 * Robolectric tests of audio playback: the radio feed, an artist page, a poem's recording, a
 * narrator's recordings, TTS voiceover, the playlist controller, like and dislike feedback, and
 * the playback service's notification. StubRule starts the stub server before the compose rule.
 * Shadow MediaPlayers report each data source they are given to `played`, which the tests compare
 * against expected URLs. AudioController is shared by every test through static calls, so each
 * test starts by emptying its radio queue and ends by releasing it. Tests also check
 * AudioController's playlist, index and playing flag, and which service was started.
 */
package ru.eldeto.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.audio.AudioController.Track
import ru.eldeto.app.audio.AudioService
import ru.eldeto.app.data.RadioTrack
import ru.eldeto.app.ui.screens.NarratorScreen
import ru.eldeto.app.ui.screens.Palette
import ru.eldeto.app.ui.screens.PoemScreen
import ru.eldeto.app.ui.screens.RadioArtistScreen
import ru.eldeto.app.ui.screens.RadioScreen
import ru.eldeto.app.ui.screens.TtsNarration
import ru.eldeto.app.ui.screens.feedback
import ru.eldeto.app.ui.theme.EldeToTheme
import ru.eldeto.stub.solidPng
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadioTest {
    /**
     * Used to read the services and activities the app started, and to reach the shadow
     * notification manager.
     */
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    /** What each MediaPlayer was handed to play, in order; every clip lasts one second. */
    private val played = mutableListOf<DataSource>()

    /**
     * MediaInfo takes a duration and a preparation delay: 1000 ms and 0, so each clip prepares at
     * once and completes after one second of looper time.
     */
    @Before fun player() {
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        AudioController.setRadioPlaylist(emptyList())   // nothing left queued by another test
    }

    /**
     * Releases the shared player so nothing carries over into the next test.
     */
    @After fun release() = AudioController.release()

    /**
     * The URL the stub streams a chapter from. DataSource equality compares this string, so the
     * query must match exactly.
     */
    private fun audio(chapter: Int) = DataSource.toDataSource(stub.server.base + "la_audio.php?chapter=$chapter")

    @Test
    fun radioPlaysTheFeedAndCountsThePlay() {
        // Toggling this removes RadioScreen from the composition and brings it back, as when the
        // user leaves the screen and returns.
        val shown = mutableStateOf(true)
        rule.setContent { EldeToTheme { if (shown.value) RadioScreen() } }
        rule.waitForText("книг озвучено")
        rule.onNodeWithText("Включить эфир").performClick()
        rule.waitUntil(10_000) { played.isNotEmpty() }
        rule.waitForIdle()   // the player has prepared the clip
        val t = AudioController.current!!
        // Exactly one clip was handed to a player, and it is the current track's chapter.
        assertEquals(audio(t.id), played.single())
        assertTrue(AudioController.playing.value)
        assertEquals(AudioService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        // The play count reaches the server asynchronously, so the test polls until the track's
        // counter equals 1.
        rule.waitUntil(10_000) { stub.server.state.plays[t.id] == 1 }
        // Back on the screen while it plays, another book liked meanwhile: the list is still the queue that plays.
        stub.signIn("reader")
        // A book other than the one playing, marked liked directly in server state. The lock is
        // held because the server's threads read the same state.
        val other = AudioController.playlist().first { it.bookId != t.bookId }.bookId
        synchronized(stub.server.state) { stub.server.state.user("reader").radioMarks[other] = 1 }
        shown.value = false
        rule.waitForIdle()
        shown.value = true
        rule.waitForText("книг озвучено")
        // This succeeds only if the reloaded list still contains the playing book's row with its ▶
        // marker.
        rule.lazyList().performScrollToNode(hasText("▶") and hasText(t.bookTitle))
    }

    @Test
    fun artistIsFollowedAndPlayed() {
        stub.signIn("reader")
        // Artist 3; the same id is expected in the reader's follow list after the tap.
        rule.setContent { EldeToTheme { RadioArtistScreen(3, {}, {}, {}, {}) } }
        rule.waitForText("Нравится")
        rule.onNodeWithText("Нравится").performClick()
        rule.waitForText("Вы подписались на автора")
        assertTrue(3 in stub.server.state.user("reader").following)
        rule.onNodeWithText("Слушать").performClick()
        assertEquals(AudioController.Source.RADIO, AudioController.source)
        // Listen switches the controller to the radio source and hands the first track of its
        // playlist to a player.
        assertEquals(audio(AudioController.playlist().first().id), played.last())
    }

    @Test
    fun thePoemsAudioPlaysThroughTheController() {
        rule.setContent { EldeToTheme { PoemScreen("pervyy-sneg") } }
        rule.waitForText("▶ Слушать")
        rule.onNodeWithText("▶ Слушать").performClick()
        rule.waitForText("▶ Первый снег")
        rule.onNodeWithText("▶ Первый снег").performClick()
        // The poem's single recording forms the whole playlist: book id 1001, played as a full
        // book from index 0.
        assertEquals(listOf(stub.server.base + "files/poem-1001.mp3"), AudioController.playlist().map { it.url })
        assertEquals(1001, AudioController.book!!.id)
        assertTrue(AudioController.fullBook)
        assertEquals(0, AudioController.index.value)
        assertEquals(AudioService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }

    @Test
    fun narratorRecordingsPlayAsOnePlaylist() {
        rule.setContent { EldeToTheme { NarratorScreen("reader", onBack = {}, onOpenBook = {}, onOpenWeb = { _, _ -> }) } }
        rule.waitForText("Анна Читалкина")
        rule.onNodeWithContentDescription("Слушать").performClick()
        // All of the narrator's recordings form one queue in this order, and playback starts at
        // the first one.
        assertEquals(listOf(201, 202, 203, 204, 205, 2101, 2102, 2103), AudioController.playlist().map { it.id })
        assertEquals(0, AudioController.index.value)
        assertEquals(audio(201), played.last())
    }

    @Test
    fun ttsVoiceoverIsSubmittedPolledAndPlayed() {
        stub.signIn("reader")
        // Players refuse calls in a wrong state, as on a device (reset after release throws).
        ShadowMediaPlayer.setCreateListener { _, p -> p.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        // The chapter id and its ready audio URL. A null URL means the chapter is not voiced yet,
        // so the voice button is offered.
        val chapter = mutableStateOf<Pair<Int, String?>>(201 to null)
        rule.setContent { EldeToTheme { TtsNarration(chapter.value.first, chapter.value.second, Palette(Color.White, Color.Black, Color.Gray)) } }
        rule.onNodeWithText("🎧 Озвучить главу").performClick()
        rule.waitUntil(30_000) { played.isNotEmpty() }
        // The job was submitted and then polled twice before its audio, with the voice parameter,
        // came back and played.
        assertEquals(DataSource.toDataSource(stub.server.base + "la_audio.php?chapter=201&voice=2"), played.last())
        assertEquals(2, stub.server.state.ttsJobs.single().polls)
        // A new chapter that already has a URL is played directly, with no new job.
        chapter.value = 202 to stub.server.base + "la_audio.php?chapter=202"   // the next chapter, already voiced
        rule.waitForIdle()
        assertEquals(audio(202), played.last())
    }

    @Test
    fun aRefusedVoiceoverShowsTheServersReason() {
        // With no session the server refuses the job, and the screen shows the server's own
        // message.
        rule.setContent { EldeToTheme { TtsNarration(201, null, Palette(Color.White, Color.Black, Color.Gray)) } }
        rule.onNodeWithText("🎧 Озвучить главу").performClick()
        rule.waitForText("Нужно войти")
    }

    @Test
    fun playlistSkipsSilentTracksAndStopsAtTheEnd() {
        // The fourth argument is the audio URL, which is empty for track 2. The last argument is
        // the book id, shared by tracks 2 and 3, which dropBook uses.
        AudioController.setRadioPlaylist(listOf(Track(1, 1, "1", "a", 1), Track(2, 2, "2", "", 2), Track(3, 3, "3", "c", 2)))
        AudioController.playIndex(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // a ends, the silent track is skipped
        assertEquals(listOf("a", "c").map(DataSource::toDataSource), played)
        assertEquals(2, AudioController.index.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // c ends: nothing follows
        assertEquals(2, AudioController.index.value)
        assertFalse(AudioController.playing.value)
        // At the last track, next keeps index 2. Prev then lands on 0, skipping the silent track
        // backwards as well, and plays "a" again.
        AudioController.next()
        assertEquals(2, AudioController.index.value)
        AudioController.prev()
        assertEquals(0, AudioController.index.value)
        AudioController.stop()
        AudioController.dropBook(2)   // a book disliked while nothing plays leaves no track current
        assertEquals(-1, AudioController.index.value)
        AudioController.toggle()   // so play starts from the first track
        // The trace is: a (start), c (after the skip), a (prev), a (toggle after the drop).
        assertEquals(listOf("a", "c", "a", "a").map(DataSource::toDataSource), played)
    }

    @Test
    fun feedbackTogglesTheMarkDropsDislikedBooksAndRollsBackWhenRefused() {
        // Two chapters of book 2 and one of book 5. Each tap sends feedback about the first one.
        val feed = listOf(RadioTrack(201, book_id = 2, mp3 = "a"), RadioTrack(202, book_id = 2, mp3 = "b"), RadioTrack(501, book_id = 5, mp3 = "c"))
        val tracks = mutableStateOf(feed)
        val marks = mutableStateMapOf<Int, Int>()
        val msg = mutableStateOf("")
        // runBlocking waits for work that feedback launches in its scope, so the assertions that
        // follow see the finished request.
        fun tap(value: Int) = runBlocking { feedback(feed[0], true, marks, this, msg, tracks, mutableStateOf(0), value) }
        // The controller's queue mirrors the feed, so dropping a book can be checked both in the
        // list state and in the playlist.
        AudioController.setRadioPlaylist(feed.map { Track(it.chapter_id, 1, "", it.mp3, it.book_id) })
        AudioController.playIndex(0)

        // StubRule started signed out, so this first like is refused.
        tap(1)   // the session is gone: the server refuses and the mark goes back
        assertEquals(0, marks[2])
        assertEquals("Не удалось сохранить отметку", msg.value)
        stub.signIn("reader")
        tap(1)
        assertEquals(1, stub.server.state.user("reader").radioMarks[2])
        tap(0)
        // A zero mark removes the book's entry on the server rather than storing 0.
        assertNull(stub.server.state.user("reader").radioMarks[2])
        tap(-1)   // the book's other chapters leave the queue and the next book plays
        assertEquals(listOf(201, 501), tracks.value.map { it.chapter_id })
        assertEquals(listOf(201, 501), AudioController.playlist().map { it.id })
        // Chapter 202 left the queue, so index 1 now points at 501, the next book.
        assertEquals(1, AudioController.index.value)
    }

    @Test
    fun serviceNotificationHasTheControlsAndFollowsThem() {
        AudioController.setRadioPlaylist(listOf(Track(1, 1, "1", "a"), Track(2, 2, "2", "b")))
        AudioController.playIndex(0)
        shadowOf(Looper.getMainLooper()).idle()
        // The service is built directly, so its commands can be sent by hand and its shadow
        // inspected.
        val svc = Robolectric.buildService(AudioService::class.java).create().get()
        // Each command idles the main looper so the work it posts has run before the assertions.
        fun command(action: String) {
            svc.onStartCommand(Intent(ctx, AudioService::class.java).setAction(action), 0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
        command(AudioService.ACT_NEXT)
        assertEquals(1, AudioController.index.value)
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals(listOf("Назад", "Пауза", "Вперёд"), n.actions.map { it.title.toString() })
        // Each button's pending intent carries the matching action constant, in the order back,
        // toggle, next.
        assertEquals(listOf(AudioService.ACT_PREV, AudioService.ACT_TOGGLE, AudioService.ACT_NEXT),
            n.actions.map { shadowOf(it.actionIntent).savedIntent.action })
        command(AudioService.ACT_TOGGLE)
        assertFalse(AudioController.playing.value)
        // Once paused, the middle button turns into play.
        assertEquals("Играть", shadowOf(svc).lastForegroundNotification.actions[1].title.toString())
        command(AudioService.ACT_PREV)
        assertEquals(0, AudioController.index.value)
        // The user stops while the book's cover is still loading: nothing is posted once the service is gone.
        val cover = File(ctx.cacheDir, "cover.png").apply { writeBytes(solidPng(8, 8, 0x336699)) }
        AudioController.setPlaylist(AudioController.BookMeta(1, "Книга", cover.toURI().toString()), AudioController.playlist())
        svc.onStartCommand(Intent(ctx, AudioService::class.java), 0, 2)
        svc.onStartCommand(Intent(ctx, AudioService::class.java).setAction(AudioService.ACT_STOP), 0, 3)
        svc.onDestroy()
        // Gives the cover load about half a second to finish and post its result to the main
        // looper, after the service has been destroyed.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
