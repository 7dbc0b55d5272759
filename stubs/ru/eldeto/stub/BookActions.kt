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
        "studio_event" to ::studioEvent,
        "studio_questions" to ::studioQuestions,
        "studio_ask" to ::studioAsk,
        "social_feed" to ::socialFeed,
        "post_comments" to ::postComments,
        "comment_add" to ::commentAdd,
        "comment_like" to ::commentLike,
        "comment_delete" to ::commentDelete,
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
            obj("id" to e.id, "title" to e.title, "cover" to absUrl(base, e.cover), "status" to status(e, now),
                "room_type" to e.room_type, "starts_at" to DATE.format(Instant.ofEpochSecond(e.starts_ts)),
                "starts_ts" to e.starts_ts, "duration_min" to e.duration_min,
                "host" to s.userById(e.host_id)?.let(::authorJson), "url" to base + "studio/event/" + e.id)
        })
    }

    /** StudioEventResp: event `id` in full; participants are those who asked; the host may start it. */
    fun studioEvent(r: Req): JsonObject {
        val e = eventParam(r, "id")
        val people = s.questions.filter { it.event_id == e.id }.map { it.user_id }.distinct().mapNotNull(s::userById)
        return obj("ok" to true, "event" to obj("id" to e.id, "title" to e.title, "description" to e.description,
            "cover" to absUrl(base, e.cover), "status" to status(e, System.currentTimeMillis() / 1000),
            "stream_type" to e.room_type, "scheduled_at" to DATE.format(Instant.ofEpochSecond(e.starts_ts)),
            "starts_ts" to e.starts_ts, "duration_min" to e.duration_min, "host" to s.userById(e.host_id)?.let(::authorJson),
            "participants_count" to people.size, "viewers" to 0, "donations_kop" to 0,
            "participants" to people.map { obj("id" to it.id, "name" to it.name, "avatar" to absUrl(base, it.avatar)) },
            "can_start" to (r.user?.id == e.host_id).i, "url" to base + "studio/event/" + e.id, "book_id" to 0))
    }

    /** StudioQuestionsResp: the questions to event `id`, oldest first. */
    fun studioQuestions(r: Req): JsonObject {
        val e = eventParam(r, "id")
        return obj("ok" to true, "questions" to s.questions.filter { it.event_id == e.id }.sortedBy { it.time }.map {
            obj("id" to it.id, "text" to it.text, "created_ts" to it.time, "donate_kop" to 0,
                "user" to s.userById(it.user_id)?.let(::authorJson))
        })
    }

    /** Adds the user's question `text` to event_id; needs auth. */
    fun studioAsk(r: Req): JsonObject {
        val u = r.needUser()
        val e = eventParam(r, "event_id")
        val text = r.str("text").ifEmpty { throw ApiFail("empty", "Напишите вопрос") }
        val q = StubState.Question((s.questions.maxOfOrNull { it.id } ?: 0) + 1, e.id, u.id, text, System.currentTimeMillis() / 1000)
        s.questions.add(q)
        return obj("ok" to true, "id" to q.id)
    }

    /** SocialFeedResp: posts newest first, FEED_PAGE a page; before = the last id of the previous page. */
    fun socialFeed(r: Req): JsonObject {
        val before = r.int("before")
        val list = s.posts.filter { before <= 0 || it.id < before }.sortedByDescending { it.id }
        val page = list.take(FEED_PAGE)
        return obj("ok" to true, "posts" to page.map { postJson(it, r.user) },
            "next_before" to if (list.size > FEED_PAGE) page.last().id else 0)
    }

    /** CommentsResp: the comments of post_id, oldest first, each with its replies. */
    fun postComments(r: Req): JsonObject {
        val p = postParam(r)
        val all = s.comments.filter { it.post_id == p.id }.sortedBy { it.time }
        return obj("ok" to true, "comments" to all.filter { it.parent_id == 0 }.map { c ->
            commentJson(c, r.user, all.filter { it.parent_id == c.id }.map { commentJson(it, r.user, emptyList()) })
        })
    }

    /** FeedCommentAddResp: adds a comment to post_id, or a reply when parent_id is given; needs auth. */
    fun commentAdd(r: Req): JsonObject {
        val u = r.needUser()
        val p = postParam(r)
        val text = r.str("text").ifEmpty { throw ApiFail("empty", "Напишите комментарий") }
        val parent = r.int("parent_id").takeIf { it > 0 }?.let { id ->
            s.comments.firstOrNull { it.id == id && it.post_id == p.id } ?: throw ApiFail("not_found", "Комментарий не найден")
        }
        // Threads are one level deep: a reply to a reply answers its top-level comment.
        val c = StubState.Comment((s.comments.maxOfOrNull { it.id } ?: 0) + 1, p.id, u.id, text,
            parent?.let { if (it.parent_id > 0) it.parent_id else it.id } ?: 0, System.currentTimeMillis() / 1000)
        s.comments.add(c)
        return obj("ok" to true, "id" to c.id, "comments" to s.comments.count { it.post_id == p.id })
    }

    /** PostLikeResp: toggles the user's like on comment_id; needs auth. */
    fun commentLike(r: Req): JsonObject {
        val u = r.needUser()
        val c = commentParam(r)
        if (!c.liked_by.remove(u.id)) c.liked_by.add(u.id)
        return obj("ok" to true, "liked" to (u.id in c.liked_by).i, "likes" to c.liked_by.size)
    }

    /** Deletes the user's own comment_id with its replies; needs auth; others' comments are refused. */
    fun commentDelete(r: Req): JsonObject {
        val u = r.needUser()
        val c = commentParam(r)
        if (c.user_id != u.id) throw ApiFail("forbidden", "Можно удалить только свой комментарий")
        s.comments.removeAll { it.id == c.id || it.parent_id == c.id }
        return obj("ok" to true)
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

    /** FeedPost for [u]: mutual when each follows the other. */
    private fun postJson(p: StubState.Post, u: User?): JsonObject {
        val a = s.userById(p.user_id)
        return obj("id" to p.id, "user_id" to p.user_id, "name" to a?.name.orEmpty(), "username" to a?.username.orEmpty(),
            "avatar" to absUrl(base, a?.avatar.orEmpty()), "text" to p.text, "image" to absUrl(base, p.image), "youtube" to "",
            "time" to p.time, "likes" to p.liked_by.size, "comments" to s.comments.count { it.post_id == p.id },
            "url" to absUrl(base, p.url), "liked" to (u != null && u.id in p.liked_by).i, "is_mine" to (u?.id == p.user_id).i,
            "mutual" to (u != null && p.user_id in u.following && a != null && u.id in a.following).i)
    }

    /** FeedComment for [u], with [replies]. */
    private fun commentJson(c: StubState.Comment, u: User?, replies: List<JsonObject>): JsonObject {
        val a = s.userById(c.user_id)
        return obj("id" to c.id, "user_id" to c.user_id, "name" to a?.name.orEmpty(), "username" to a?.username.orEmpty(),
            "avatar" to absUrl(base, a?.avatar.orEmpty()), "text" to c.text, "time" to c.time, "likes" to c.liked_by.size,
            "liked" to (u != null && u.id in c.liked_by).i, "is_mine" to (u?.id == c.user_id).i, "replies" to replies)
    }

    /** upcoming / live / ended, by the clock. */
    private fun status(e: StubState.Event, now: Long): String = when {
        now < e.starts_ts -> "upcoming"
        now < e.starts_ts + e.duration_min * 60L -> "live"
        else -> "ended"
    }

    private fun eventParam(r: Req, name: String): StubState.Event =
        s.events.firstOrNull { it.id == r.int(name) } ?: throw ApiFail("not_found", "Встреча не найдена")

    private fun postParam(r: Req): StubState.Post =
        s.posts.firstOrNull { it.id == r.int("post_id") } ?: throw ApiFail("not_found", "Пост не найден")

    private fun commentParam(r: Req): StubState.Comment =
        s.comments.firstOrNull { it.id == r.int("comment_id") } ?: throw ApiFail("not_found", "Комментарий не найден")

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
        const val FEED_PAGE = 5
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Europe/Moscow"))
    }
}
