// Stand-in of the site's server for tests and the start command: NOT the real backend.
// The book_api.php actions: one function per action, registered in [BookActions.actions].
// Keys and types follow the app's response classes in ru.eldeto.app.data (not imported here).
package ru.eldeto.stub

import kotlinx.serialization.json.JsonObject
import ru.eldeto.stub.StubState.Book
import ru.eldeto.stub.StubState.Genre
import ru.eldeto.stub.StubState.User
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** All handlers run under synchronized(state) (see StubServer.serve). */
class BookActions(private val s: StubState, private val base: String) {

    /** action name -> handler. To add an action: write `fun x(r: Req): JsonObject` and add a line here. */
    val actions: Map<String, (Req) -> JsonObject> = mapOf(
        "genres" to ::genres,
        "catalog" to ::catalog,
        "book" to ::book,
        "chapters" to ::chapters,
        "chapter" to ::chapter,
        "me" to ::me,
        "search" to ::search,
        "author" to ::author,
        "reviews" to ::reviews,
        "library" to ::library,
        "book_like" to ::bookLike,
        "author_follow" to ::authorFollow,
        "notifications" to ::notifications,
        "notif_seen" to ::notifSeen,
        "studio_afisha" to ::studioAfisha,
        "radio_cats" to ::radioCats,
        "radio_book_chapters" to ::radioBookChapters,
        "radio_feedback" to ::radioFeedback,
        "radio_pref_set" to ::radioPrefSet,
        "tts_status" to ::ttsStatus,
        "tts_submit" to ::ttsSubmit,
    )

    // ---- actions -------------------------------------------------------------------------------

    /** GenresResp. */
    fun genres(r: Req): JsonObject = obj("ok" to true, "genres" to s.genres.map(::genreJson))

    /** CatalogResp: genre=<slug>, free=1, sort=hot|new|rating|likes, page (1-based, 10 a page). */
    fun catalog(r: Req): JsonObject {
        val genre = r.str("genre")
        val list = s.books
            .filter { genre.isEmpty() || s.genreById(it.genre_id)?.slug == genre }
            .filter { r.str("free") != "1" || s.isFree(it) }
            .sortedWith(order(r.str("sort")))
        val page = maxOf(1, r.int("page"))
        val items = list.drop((page - 1) * PAGE).take(PAGE)
        return obj("ok" to true, "page" to page, "total" to list.size,
            "has_more" to (page * PAGE < list.size).i, "items" to items.map(::bookItem))
    }

    /** BookResp: the full book by slug, with "my" for the caller. */
    fun book(r: Req): JsonObject {
        val b = s.bookBySlug(r.str("slug")) ?: throw ApiFail("not_found", "Книга не найдена")
        return obj("ok" to true, "book" to bookFull(b, r.user))
    }

    /** ChaptersResp: the chapter list of book_id, each marked free / locked for the caller. */
    fun chapters(r: Req): JsonObject {
        val b = bookParam(r, "book_id")
        val access = s.hasAccess(b, r.user)
        val rows = b.chapters.mapIndexed { i, c ->
            val idx = i + 1
            val free = s.chapterFree(b, idx)
            obj("idx" to idx, "id" to chapterId(b, idx), "title" to c.title, "char_count" to chars(c.html),
                "is_free" to free.i, "locked" to (!free && !access).i, "has_audio" to 0)
        }
        return obj("ok" to true, "book_id" to b.id, "free_chapters" to b.free_chapters,
            "has_access" to access.i, "chapters" to rows)
    }

    /** ChapterResp: chapter idx of book_id, or locked with a paywall when the caller may not read it. */
    fun chapter(r: Req): JsonObject {
        val b = bookParam(r, "book_id")
        val idx = r.int("idx")
        val c = b.chapters.getOrNull(idx - 1) ?: throw ApiFail("not_found", "Глава не найдена")
        val nav = obj("prev_idx" to (idx - 1).takeIf { it >= 1 }, "next_idx" to (idx + 1).takeIf { it <= b.chapters.size })
        if (!s.chapterFree(b, idx) && !s.hasAccess(b, r.user)) {
            return obj("ok" to true, "locked" to true, "chapter" to null, "nav" to nav,
                "paywall" to obj("book_id" to b.id, "book_title" to b.title, "price" to b.price_kop / 100.0,
                    "price_kop" to b.price_kop, "free_chapters" to b.free_chapters))
        }
        r.user?.read?.add(b.id)
        val content = obj("id" to chapterId(b, idx), "idx" to idx, "title" to c.title, "char_count" to chars(c.html),
            "content_html" to c.html, "audio_url" to null,
            "book" to obj("id" to b.id, "title" to b.title, "slug" to b.slug))
        return obj("ok" to true, "locked" to false, "chapter" to content, "nav" to nav, "paywall" to null)
    }

    /** MeResp (+ "stats" shaped like MeStats): needs auth. */
    fun me(r: Req): JsonObject {
        val u = r.needUser()
        val books = s.books.count { it.author_id == u.id }
        return obj("ok" to true, "user" to authorJson(u),
            "balance" to obj("main_kop" to u.main_kop, "bonus_kop" to u.bonus_kop, "currency" to "RUB"),
            "stats" to obj("books" to books, "followers" to s.subscribers(u), "following" to u.following.size,
                "is_author" to (books > 0).i))
    }

    /** SearchResp: q matched case-insensitively against title and author name. */
    fun search(r: Req): JsonObject {
        val q = r.str("q")
        val found = if (q.isEmpty()) emptyList() else s.books.filter {
            it.title.contains(q, ignoreCase = true) || s.userById(it.author_id)?.name.orEmpty().contains(q, ignoreCase = true)
        }.sortedWith(order("hot"))
        return obj("ok" to true, "q" to q, "books" to found.map(::bookItem))
    }

    /** AuthorResp: the author page of user `id` and their books, newest first. */
    fun author(r: Req): JsonObject {
        val a = s.userById(r.int("id")) ?: throw ApiFail("not_found", "Автор не найден")
        val info = obj("id" to a.id, "name" to a.name, "username" to a.username, "avatar" to absUrl(base, a.avatar),
            "about" to a.about, "verified" to a.verified, "following" to (r.user?.following?.contains(a.id) == true).i,
            "subscribers" to s.subscribers(a), "url" to base + "author/" + a.username)
        return obj("ok" to true, "author" to info,
            "books" to s.books.filter { it.author_id == a.id }.sortedWith(order("new")).map(::bookItem))
    }

    /** ReviewsResp: reviews of book_id, newest first. */
    fun reviews(r: Req): JsonObject {
        val b = bookParam(r, "book_id")
        val list = s.reviews.filter { it.book_id == b.id }.sortedWith(compareByDescending<StubState.Review> { it.created }.thenByDescending { it.id })
        return obj("ok" to true, "total" to list.size, "reviews" to list.map {
            obj("id" to it.id, "rating" to it.rating, "text" to it.text, "created" to it.created,
                "user" to s.userById(it.user_id)?.let(::authorJson))
        })
    }

    /** LibraryResp: books the user liked, owns or has read (opening a chapter counts); needs auth. */
    fun library(r: Req): JsonObject {
        val u = r.needUser()
        val items = s.books.filter { it.id in u.liked || it.id in u.owned || it.id in u.read }.sortedWith(order("new"))
        return obj("ok" to true, "items" to items.map(::bookItem))
    }

    /** LikeResp: toggles the user's like on book_id; needs auth. */
    fun bookLike(r: Req): JsonObject {
        val u = r.needUser()
        val b = bookParam(r, "book_id")
        if (!u.liked.remove(b.id)) u.liked.add(b.id)
        return obj("ok" to true, "liked" to (b.id in u.liked).i, "likes" to s.likes(b))
    }

    /** FollowResp: toggles following author_id; needs auth; nobody follows themselves. */
    fun authorFollow(r: Req): JsonObject {
        val u = r.needUser()
        val a = s.userById(r.int("author_id")) ?: throw ApiFail("not_found", "Автор не найден")
        if (a.id == u.id) throw ApiFail("self", "Нельзя подписаться на себя")
        if (!u.following.remove(a.id)) u.following.add(a.id)
        return obj("ok" to true, "following" to (a.id in u.following).i, "subscribers" to s.subscribers(a))
    }

    /** NotifResp: the user's notifications, newest first; needs auth. */
    fun notifications(r: Req): JsonObject {
        val u = r.needUser()
        val mine = s.notifications.filter { it.user_id == u.id }.sortedByDescending { it.time }
        return obj("ok" to true, "unseen" to mine.count { it.seen == 0 }, "items" to mine.map {
            obj("text" to it.text, "avatar" to absUrl(base, s.userById(it.from_id)?.avatar.orEmpty()),
                "seen" to it.seen, "time" to it.time)
        })
    }

    /** Marks all the user's notifications seen; needs auth. */
    fun notifSeen(r: Req): JsonObject {
        val u = r.needUser()
        s.notifications.filter { it.user_id == u.id }.forEach { it.seen = 1 }
        return obj("ok" to true)
    }

    /** StudioAfishaResp: events by start time; status follows the clock (upcoming / live / ended). */
    fun studioAfisha(r: Req): JsonObject {
        val now = System.currentTimeMillis() / 1000
        return obj("ok" to true, "events" to s.events.sortedBy { it.starts_ts }.map { e ->
            val status = when {
                now < e.starts_ts -> "upcoming"
                now < e.starts_ts + e.duration_min * 60L -> "live"
                else -> "ended"
            }
            obj("id" to e.id, "title" to e.title, "cover" to absUrl(base, e.cover), "status" to status,
                "room_type" to e.room_type, "starts_at" to DATE.format(Instant.ofEpochSecond(e.starts_ts)),
                "starts_ts" to e.starts_ts, "duration_min" to e.duration_min,
                "host" to s.userById(e.host_id)?.let(::authorJson), "url" to base + "studio/event/" + e.id)
        })
    }

    /** RadioCatsResp: the genres as radio moods with the chapters each can play, and the caller's choice. */
    fun radioCats(r: Req): JsonObject = obj("ok" to true, "cats" to s.genres.map { g ->
        obj("id" to g.id, "name" to g.name, "slug" to g.slug, "tracks" to s.books.filter { it.genre_id == g.id }.sumOf { s.voiced(it).size })
    }, "selected" to r.user?.radioCats.orEmpty(), "auth" to (r.user != null).i)

    /** RadioChaptersResp: the chapters of book_id that can be heard. */
    fun radioBookChapters(r: Req): JsonObject {
        val b = bookParam(r, "book_id")
        val list = s.voiced(b)
        val a = s.userById(b.author_id)
        val n = s.narratorOf(b)
        val total = list.sumOf { it.dur }
        return obj("ok" to true, "book" to obj("id" to b.id, "title" to b.title, "slug" to b.slug, "author" to a?.name.orEmpty(),
            "author_url" to base + "author/" + a?.username.orEmpty(), "plays" to s.bookPlays(b),
            "narrator" to n?.name.orEmpty(), "narrator_username" to n?.username.orEmpty()),
            "chapters" to list.map { obj("chapter_id" to it.id, "title" to it.ch.title, "order" to it.idx, "dur" to it.dur,
                "dur_txt" to durTxt(it.dur), "plays" to (s.plays[it.id] ?: 0)) },
            "count" to list.size, "total_dur" to total, "total_dur_txt" to durTxt(total))
    }

    /** RadioFeedbackResp: val=1 likes book_id on the radio, -1 dislikes it (the feed leaves it out), 0 clears; needs auth. */
    fun radioFeedback(r: Req): JsonObject {
        val u = r.needUser()
        val b = bookParam(r, "book_id")
        val v = r.int("val").coerceIn(-1, 1)
        if (v == 0) u.radioMarks.remove(b.id) else u.radioMarks[b.id] = v
        return obj("ok" to true, "val" to v, "book_id" to b.id)
    }

    /** RadioPrefResp: saves up to three moods (genre ids) from cats=1,2,3; needs auth. */
    fun radioPrefSet(r: Req): JsonObject {
        val u = r.needUser()
        u.radioCats = r.str("cats").split(',').mapNotNull { it.trim().toIntOrNull() }.filter { s.genreById(it) != null }.distinct().take(3)
        return obj("ok" to true, "selected" to u.radioCats)
    }

    /** TtsResp: the voiceover of chapter_id in voice; each poll moves it on, queued → processing → done. */
    fun ttsStatus(r: Req): JsonObject {
        val job = s.ttsJobs.firstOrNull { it.chapter_id == r.int("chapter_id") && it.voice == r.int("voice") }
            ?: return obj("ok" to true, "state" to "none", "progress" to 0, "mp3" to "")
        job.polls++
        return ttsJson(job)
    }

    /** TtsResp: queues a voiceover of a chapter that can be heard (paid chapters stay locked); needs auth. */
    fun ttsSubmit(r: Req): JsonObject {
        r.needUser()
        val t = s.voicedById(r.int("chapter_id")) ?: throw ApiFail("locked", "Эту главу нельзя озвучить")
        val job = s.ttsJobs.firstOrNull { it.chapter_id == t.id && it.voice == r.int("voice") }
            ?: StubState.TtsJob(t.id, r.int("voice")).also { s.ttsJobs.add(it) }
        return ttsJson(job)
    }

    // ---- shapes and helpers --------------------------------------------------------------------

    /** Author: {id, name, username, avatar, verified}. */
    private fun authorJson(u: User): JsonObject =
        obj("id" to u.id, "name" to u.name, "username" to u.username, "avatar" to absUrl(base, u.avatar), "verified" to u.verified)

    private fun genreJson(g: Genre): JsonObject =
        obj("id" to g.id, "name" to g.name, "slug" to g.slug, "books_count" to s.books.count { it.genre_id == g.id })

    /** Fields BookItem and BookFull share. */
    private fun bookCommon(b: Book): Array<Pair<String, Any?>> = arrayOf(
        "id" to b.id, "slug" to b.slug, "title" to b.title, "cover" to "",
        "author" to s.userById(b.author_id)?.let(::authorJson), "price" to b.price_kop / 100.0,
        "price_kop" to b.price_kop, "is_free" to s.isFree(b).i, "free_chapters" to b.free_chapters,
        "rating" to b.rating, "votes_up" to b.votes_up, "views" to b.views,
        "completed" to b.completed, "exclusive" to b.exclusive)

    /** BookItem. */
    private fun bookItem(b: Book): JsonObject = obj(*bookCommon(b), "genre_id" to b.genre_id,
        "annotation_short" to if (b.annotation.length <= 140) b.annotation else b.annotation.take(139) + "…")

    /** BookFull, with My {purchased, is_author, has_access, liked} for [u]. */
    private fun bookFull(b: Book, u: User?): JsonObject = obj(*bookCommon(b),
        "annotation_html" to "<p>" + b.annotation + "</p>",
        "chapters_count" to b.chapters.size, "total_chars" to b.chapters.sumOf { chars(it.html) },
        "old_price" to 0.0, "age_label" to b.age_label, "likes" to s.likes(b),
        "reviews_count" to s.reviews.count { it.book_id == b.id }, "reviews_url" to base + "book/" + b.slug + "#reviews",
        "genres" to listOfNotNull(s.genreById(b.genre_id)).map(::genreJson),
        "my" to obj("purchased" to (u != null && b.id in u.owned).i, "is_author" to (u?.id == b.author_id).i,
            "has_access" to s.hasAccess(b, u).i, "liked" to (u != null && b.id in u.liked).i))

    /** TtsResp of a job; done gives la_audio.php's clip, relative to the site as the app expects. */
    private fun ttsJson(j: StubState.TtsJob): JsonObject = when {
        j.polls >= RadioActions.TTS_POLLS -> obj("ok" to true, "state" to "done", "progress" to 100,
            "mp3" to "la_audio.php?chapter=${j.chapter_id}&voice=${j.voice}")
        j.polls > 0 -> obj("ok" to true, "state" to "processing", "progress" to 100 * j.polls / RadioActions.TTS_POLLS, "mp3" to "")
        else -> obj("ok" to true, "state" to "queued", "progress" to 5, "mp3" to "")
    }

    private fun bookParam(r: Req, name: String): Book = s.bookById(r.int(name)) ?: throw ApiFail("not_found", "Книга не найдена")

    /** hot = views, new = created, rating, likes (then votes_up); all descending, ties by id. */
    private fun order(sort: String): Comparator<Book> = when (sort) {
        "new" -> compareByDescending<Book> { it.created }
        "rating" -> compareByDescending { it.rating }
        "likes" -> compareByDescending<Book> { s.likes(it) }.thenByDescending { it.votes_up }
        else -> compareByDescending { it.views }
    }.thenBy { it.id }

    private fun chapterId(b: Book, idx: Int) = b.id * 100 + idx

    /** Characters of text, tags left out. */
    private fun chars(html: String) = html.replace(Regex("<[^>]*>"), "").length

    private companion object {
        const val PAGE = 10
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Europe/Moscow"))
    }
}
