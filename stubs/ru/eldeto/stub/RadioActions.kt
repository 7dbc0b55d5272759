// Stand-in of the site's server for tests and the start command: NOT the real backend.
// la_radio.php (feed, stats, plays, artist and narrator pages) and la_audio.php's clip, plus the
// radio helpers that BookActions' radio_* and tts_* actions share.
package ru.eldeto.stub

import kotlinx.serialization.json.JsonObject
import ru.eldeto.stub.StubState.Book
import ru.eldeto.stub.StubState.Chapter
import ru.eldeto.stub.StubState.User
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * A chapter that can be heard. la_audio.php gets no token, so only free chapters have audio and
 * paid ones stay locked. The id is book_api's chapter id (book id * 100 + idx).
 */
class Voiced(val book: Book, val idx: Int, val ch: Chapter) {
    val id: Int get() = book.id * 100 + idx
    /** Seconds, read at about two characters a second. */
    val dur: Int get() = ch.html.replace(Regex("<[^>]*>"), "").length / 2
}

fun StubState.voiced(b: Book): List<Voiced> =
    b.chapters.indices.map { Voiced(b, it + 1, b.chapters[it]) }.filter { chapterFree(b, it.idx) }

fun StubState.voicedById(id: Int): Voiced? = bookById(id / 100)?.let { b -> voiced(b).firstOrNull { it.idx == id % 100 } }

fun StubState.narratorOf(b: Book): User? = narrations.firstOrNull { it.book_id == b.id }?.let { userById(it.user_id) }

fun StubState.bookPlays(b: Book): Int = voiced(b).sumOf { plays[it.id] ?: 0 }

/** 75 → "1:15". */
fun durTxt(sec: Int): String = "%d:%02d".format(sec / 60, sec % 60)

/** A WAV clip of a sine tone (8 kHz, 8-bit mono), made here in code. */
fun toneWav(hz: Int, ms: Int = 1000): ByteArray {
    val n = 8 * ms
    val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(n)
    for (i in 0 until n) b.put((128 + 60 * sin(2 * PI * hz * i / 8000)).toInt().toByte())
    return b.array()
}

/** All handlers run under synchronized(state) (see StubServer.serve). */
class RadioActions(private val s: StubState, private val base: String) {

    /** action name -> handler for la_radio.php. */
    val actions: Map<String, (Req) -> JsonObject> = mapOf(
        "feed" to ::feed,
        "stats" to ::stats,
        "play" to ::play,
        "artist" to ::artist,
        "artist_follow" to ::artistFollow,
        "narrator" to ::narrator,
    )

    /**
     * RadioFeedResp: chapters of the books in the moods cats=1,2 (genre ids), each book's in order,
     * books shuffled by seed; too few for the moods and other books are added (narrowed). For the
     * caller, disliked books are left out and liked ones come first (personal).
     */
    fun feed(r: Req): JsonObject {
        val marks = r.user?.radioMarks.orEmpty()
        val cats = r.str("cats").split(',').mapNotNull { it.trim().toIntOrNull() }
        val books = s.books.filter { marks[it.id] != -1 && s.voiced(it).isNotEmpty() }
        val chosen = books.filter { cats.isEmpty() || it.genre_id in cats }
        val narrowed = cats.isNotEmpty() && chosen.sumOf { s.voiced(it).size } < NARROW
        val pool = if (narrowed) chosen + (books - chosen.toSet()) else chosen
        val seed = r.int("seed")
        val order = (if (seed > 0) pool.shuffled(Random(seed)) else pool).sortedByDescending { marks[it.id] == 1 }
        val tracks = order.flatMap { s.voiced(it) }.take(r.int("limit").takeIf { it > 0 } ?: 60)
        return obj("ok" to true, "count" to tracks.size, "cats" to cats, "narrowed" to narrowed,
            "personal" to marks.containsValue(1).i, "auth" to (r.user != null).i, "tracks" to tracks.map { t ->
                val b = t.book
                val a = s.userById(b.author_id)
                val n = s.narratorOf(b)
                obj("chapter_id" to t.id, "chapter" to t.ch.title, "order" to t.idx, "dur" to t.dur,
                    "kind" to if (n != null) "human" else "tts", "book_id" to b.id, "book" to b.title, "slug" to b.slug,
                    "author" to a?.name.orEmpty(), "author_username" to a?.username.orEmpty(), "liked" to (marks[b.id] == 1).i,
                    "mp3" to audioUrl(t.id), "narrator" to n?.name.orEmpty(), "narrator_username" to n?.username.orEmpty(),
                    "plays" to (s.plays[t.id] ?: 0), "book_plays" to s.bookPlays(b))
            })
    }

    /** RadioStats: what can be heard; queue = voiceovers not done yet, today = those done. */
    fun stats(r: Req): JsonObject {
        val all = s.books.flatMap { s.voiced(it) }
        val done = s.ttsJobs.filter { it.done }.mapNotNull { s.voicedById(it.chapter_id) }
        return obj("ok" to true, "chapters" to all.size, "books" to s.books.count { s.voiced(it).isNotEmpty() },
            "hours" to all.sumOf { it.dur } / 3600, "queue" to s.ttsJobs.size - done.size,
            "today" to obj("chapters" to done.size, "minutes" to done.sumOf { it.dur } / 60))
    }

    /** RadioPlayAck: counts one play of chapter_id. */
    fun play(r: Req): JsonObject {
        val t = s.voicedById(r.int("chapter_id")) ?: throw ApiFail("not_found", "Глава не найдена")
        s.plays[t.id] = (s.plays[t.id] ?: 0) + 1
        return obj("ok" to true, "chapter_id" to t.id, "book_id" to t.book.id, "chapter_plays" to s.plays[t.id],
            "book_plays" to s.bookPlays(t.book), "counted" to 1)
    }

    /** RaResp: the author (id or username) with their books and chapters that can be heard. */
    fun artist(r: Req): JsonObject {
        val a = person(r) ?: throw ApiFail("not_found", "Автор не найден")
        val books = s.books.filter { it.author_id == a.id && s.voiced(it).isNotEmpty() }
        val chapters = books.flatMap { s.voiced(it) }
        val read = s.narrations.filter { it.user_id == a.id }.mapNotNull { s.bookById(it.book_id) }.flatMap { s.voiced(it) }
        val author = obj("id" to a.id, "username" to a.username, "name" to a.name, "avatar" to absUrl(base, a.avatar),
            "about" to a.about, "followers" to s.subscribers(a), "i_follow" to (r.user?.following?.contains(a.id) == true).i,
            "books_count" to s.books.count { it.author_id == a.id }, "audio_chapters" to chapters.size,
            "plays_total" to chapters.sumOf { s.plays[it.id] ?: 0 },
            "narrator" to obj("chapters" to read.size, "books" to read.map { it.book.id }.distinct().size,
                "seconds" to read.sumOf { it.dur }, "plays" to read.sumOf { s.plays[it.id] ?: 0 }),
            "narrator_url" to base + "narrators/" + a.username, "profile_url" to base + "author/" + a.username)
        return obj("ok" to true, "author" to author, "books" to books.map(::bookJson), "chapters" to chapters.map(::chapterJson))
    }

    /** Toggles following author_id, as book_api's author_follow; needs auth. */
    fun artistFollow(r: Req): JsonObject {
        val u = r.needUser()
        val a = s.toggleFollow(u, r.int("author_id"))
        return obj("ok" to true, "i_follow" to (a.id in u.following).i, "followers" to s.subscribers(a))
    }

    /** NrResp: a narrator (id or username), the books they read and those recordings. */
    fun narrator(r: Req): JsonObject {
        val n = person(r)
        val books = s.narrations.filter { it.user_id == n?.id }.mapNotNull { s.bookById(it.book_id) }
        if (n == null || books.isEmpty()) throw ApiFail("not_found", "Чтеца не нашли")
        val chapters = books.flatMap { s.voiced(it) }
        val seconds = chapters.sumOf { it.dur }
        val person = obj("id" to n.id, "username" to n.username, "name" to n.name, "avatar" to absUrl(base, n.avatar),
            "about" to n.about, "url" to base + "narrators/" + n.username, "profile_url" to base + "author/" + n.username,
            "chapters" to chapters.size, "books" to books.size, "seconds" to seconds, "dur_txt" to durTxt(seconds),
            "plays" to chapters.sumOf { s.plays[it.id] ?: 0 }, "followers" to s.subscribers(n),
            "i_follow" to (r.user?.following?.contains(n.id) == true).i)
        return obj("ok" to true, "narrator" to person, "books" to books.map(::bookJson), "chapters" to chapters.map(::chapterJson))
    }

    private fun person(r: Req): User? =
        if (r.str("username").isNotEmpty()) s.users.firstOrNull { it.username == r.str("username") } else s.userById(r.int("id"))

    private fun audioUrl(id: Int) = base + "la_audio.php?chapter=" + id

    /** NrBook (also RaResp's books). */
    private fun bookJson(b: Book): JsonObject {
        val a = s.userById(b.author_id)
        return obj("id" to b.id, "slug" to b.slug, "title" to b.title, "cover" to "", "audio_chapters" to s.voiced(b).size,
            "seconds" to s.voiced(b).sumOf { it.dur }, "plays" to s.bookPlays(b), "author" to a?.name.orEmpty(),
            "author_username" to a?.username.orEmpty())
    }

    /** RaChapter / NrTrack. */
    private fun chapterJson(t: Voiced): JsonObject = obj("id" to t.id, "book_id" to t.book.id, "book_title" to t.book.title,
        "book_slug" to t.book.slug, "cover" to "", "title" to t.ch.title, "order" to t.idx, "dur" to t.dur,
        "plays" to (s.plays[t.id] ?: 0), "audio_url" to audioUrl(t.id))

    companion object {
        /** Fewer chapters than this in the chosen moods and the feed adds other books. */
        const val NARROW = 10
        /** Status polls after which a voiceover is done. */
        const val TTS_POLLS = 2
    }
}
