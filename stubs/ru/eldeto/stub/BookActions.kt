// Stand-in of the site's server for tests and the start command: NOT the real backend.
// The book_api.php actions: one function per action, registered in [BookActions.actions].
// Keys and types follow the app's response classes in ru.eldeto.app.data (not imported here).
package ru.eldeto.stub

import kotlinx.serialization.json.JsonObject
import ru.eldeto.stub.StubState.Book
import ru.eldeto.stub.StubState.Genre
import ru.eldeto.stub.StubState.Poem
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
        "followers_list" to ::followersList,
        "poem_cats" to ::poemCats,
        "poems_list" to ::poemsList,
        "poem_get" to ::poemGet,
        "set_like" to ::setLike,
        "book_audio" to ::bookAudio,
        "create_work" to ::createWork,
        "add_version" to ::addVersion,
        "publish_work" to ::publishWork,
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
            val from = s.userById(it.from_id)
            obj("text" to it.text, "avatar" to absUrl(base, from?.avatar.orEmpty()),
                "seen" to it.seen, "time" to it.time, "url" to base + (from?.let { f -> "author/" + f.username } ?: ""))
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

    /**
     * FollowersResp: kind=followers|following of user_id (0 = the signed-in user, which needs auth), by id, 10 a page.
     * i_follow and following: the caller follows that person; mutual: and that person follows the caller.
     */
    fun followersList(r: Req): JsonObject {
        val uid = r.int("user_id")
        val owner = if (uid == 0) r.needUser() else s.userById(uid) ?: throw ApiFail("not_found", "Пользователь не найден")
        val kind = if (r.str("kind") == "following") "following" else "followers"
        val list = (if (kind == "following") s.users.filter { it.id in owner.following } else s.users.filter { owner.id in it.following })
            .sortedBy { it.id }
        val page = maxOf(1, r.int("page"))
        val me = r.user
        val people = list.drop((page - 1) * PAGE).take(PAGE).map { p ->
            val iFollow = me != null && p.id in me.following
            obj("id" to p.id, "name" to p.name, "avatar" to absUrl(base, p.avatar), "verified" to p.verified,
                "mutual" to (iFollow && me!!.id in p.following).i, "books" to s.books.count { it.author_id == p.id },
                "i_follow" to iFollow.i, "following" to iFollow.i)
        }
        return obj("ok" to true, "kind" to kind, "user_id" to owner.id, "total" to list.size, "is_mine" to (owner.id == me?.id).i,
            "page" to page, "has_more" to (page * PAGE < list.size), "people" to people)
    }

    /** PoemCatsResp: the categories with their counts of published poems; total counts them all. */
    fun poemCats(r: Req): JsonObject {
        val published = s.poems.filter { it.published }
        return obj("ok" to true, "total" to published.size, "cats" to s.poemCats.map { c ->
            obj("id" to c.id, "name" to c.name, "slug" to c.slug, "count" to published.count { it.cat_id == c.id })
        })
    }

    /** PoemsListResp: cat = category id (empty: all), sort = new|rating|views|audio (voiced only, newest first), page. */
    fun poemsList(r: Req): JsonObject {
        val cat = r.str("cat")
        val sort = r.str("sort").ifEmpty { "new" }
        val list = s.poems
            .filter { it.published && (cat.isEmpty() || it.cat_id.toString() == cat) }
            .filter { sort != "audio" || it.audio.isNotEmpty() }
            .sortedWith(when (sort) {
                "rating" -> compareByDescending<Poem> { it.rating }
                "views" -> compareByDescending { it.views }
                else -> compareByDescending { it.created }
            }.thenBy { it.id })
        val page = maxOf(1, r.int("page"))
        val c = s.poemCats.firstOrNull { it.id.toString() == cat }
        return obj("ok" to true, "page" to page, "limit" to PAGE, "total" to list.size, "sort" to sort,
            "has_more" to (page * PAGE < list.size).i, "cat" to c?.let { obj("id" to it.id, "name" to it.name, "slug" to it.slug) },
            "items" to list.drop((page - 1) * PAGE).take(PAGE).map { poemItem(it, r.user) })
    }

    /** PoemGetResp: the poem by key (slug or id; a draft only for its author), more by its author, also from its category. */
    fun poemGet(r: Req): JsonObject {
        val key = r.str("key")
        val p = s.poems.firstOrNull { (it.slug == key || it.id.toString() == key) && (it.published || it.author_id == r.user?.id) }
            ?: throw ApiFail("not_found", "Стихотворение не найдено")
        val others = s.poems.filter { it.published && it.id != p.id }.sortedByDescending { it.created }
        return obj("ok" to true, "poem" to poemFull(p, r.user),
            "more" to others.filter { it.author_id == p.author_id }.take(5).map { poemItem(it, r.user) },
            "also" to others.filter { it.author_id != p.author_id && it.cat_id == p.cat_id }.take(5).map { poemItem(it, r.user) })
    }

    /** LikeResp: value=1 likes poem id, 0 takes the like back; needs auth. */
    fun setLike(r: Req): JsonObject {
        val u = r.needUser()
        val p = s.poems.firstOrNull { it.id == r.int("id") && it.published } ?: throw ApiFail("not_found", "Стихотворение не найдено")
        if (r.int("value") == 1) u.liked.add(p.id) else u.liked.remove(p.id)
        return obj("ok" to true, "liked" to (p.id in u.liked).i, "likes" to s.poemLikes(p))
    }

    /** BookAudioResp of a poem: its one recording, with no mp3 and not playable unless the caller may read it. */
    fun bookAudio(r: Req): JsonObject {
        val p = s.poems.firstOrNull { it.id == r.int("book_id") && it.published } ?: throw ApiFail("not_found", "Книга не найдена")
        val open = s.poemAccess(p, r.user)
        val chapters = if (p.audio.isEmpty()) emptyList() else listOf(obj("id" to p.id, "order" to 1, "title" to p.title,
            "state" to "ready", "mp3" to if (open) absUrl(base, p.audio) else "", "playable" to open.i, "kind" to "voice"))
        return obj("ok" to true, "any_audio" to chapters.isNotEmpty().i, "mode" to "full", "chapters" to chapters,
            "book" to obj("id" to p.id, "title" to p.title, "slug" to p.slug, "is_paid" to (p.price_kop > 0).i,
                "bought" to (r.user != null && p.id in r.user.owned).i, "free_n" to 0, "price" to p.price_kop / 100.0))
    }

    /** {ok, work_id}: a new unpublished poem of the caller (type=poem) in category_id, subtitle credited as its poet; needs auth. */
    fun createWork(r: Req): JsonObject {
        val u = r.needUser()
        if (r.str("type") != "poem") throw ApiFail("type", "Неизвестный тип произведения")
        val cat = s.poemCats.firstOrNull { it.id == r.int("category_id") } ?: throw ApiFail("cat", "Выберите направление")
        if (r.str("title").isEmpty()) throw ApiFail("title", "Напишите название")
        val id = s.nextBookId()
        s.poems.add(Poem(id, "poem-$id", r.str("title"), u.id, cat.id, poet = r.str("subtitle"), published = false))
        return obj("ok" to true, "work_id" to id)
    }

    /** {ok}: sets the text (and the title, if given) of the caller's own work; needs auth. */
    fun addVersion(r: Req): JsonObject {
        val p = ownWork(r)
        if (r.str("text").isEmpty()) throw ApiFail("empty", "Нет текста")
        p.text = r.str("text")
        if (r.str("title").isNotEmpty()) p.title = r.str("title")
        return obj("ok" to true)
    }

    /** {ok}: publishes the caller's own work with a text, dated now; poems_list shows it from then on. */
    fun publishWork(r: Req): JsonObject {
        val p = ownWork(r)
        if (p.text.isEmpty()) throw ApiFail("empty", "Нет текста")
        p.published = true
        p.created = DATE.format(Instant.now())
        return obj("ok" to true, "url" to base + "stih.php?slug=" + p.slug)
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

    /** Fields PoemItem and PoemFull share. */
    private fun poemCommon(p: Poem): Array<Pair<String, Any?>> = arrayOf(
        "id" to p.id, "slug" to p.slug, "title" to p.title, "author" to s.userById(p.author_id)?.let(::authorJson),
        "poet" to p.poet, "has_audio" to p.audio.isNotEmpty().i, "price" to p.price_kop / 100.0,
        "is_free" to (p.price_kop <= 0).i, "views" to p.views)

    /** Strophes of the text: lines, parted by blank lines. */
    private fun strophes(text: String): List<List<String>> =
        text.split(Regex("\\n\\s*\\n")).map { st -> st.lines().map { it.trim() }.filter { it.isNotEmpty() } }.filter { it.isNotEmpty() }

    /** PoemItem; the opening lines only for a caller who may read the poem. */
    private fun poemItem(p: Poem, u: User?): JsonObject = obj(*poemCommon(p), "genre_id" to p.cat_id,
        "lines" to if (s.poemAccess(p, u)) strophes(p.text).flatten().take(4) else emptyList(),
        "price_kop" to p.price_kop, "rating" to p.rating, "votes_up" to s.poemLikes(p))

    /** PoemFull for [u]: a paid poem the caller does not own comes locked, without its text and audio. */
    private fun poemFull(p: Poem, u: User?): JsonObject {
        val open = s.poemAccess(p, u)
        return obj(*poemCommon(p), "year" to p.year, "note" to p.note, "genre" to s.poemCats.firstOrNull { it.id == p.cat_id }?.name,
            "created" to p.created, "audio_url" to if (open) absUrl(base, p.audio) else "", "likes" to s.poemLikes(p),
            "liked" to (u != null && p.id in u.liked).i, "locked" to (!open).i, "strophes" to if (open) strophes(p.text) else emptyList(),
            "url" to base + "stih.php?slug=" + p.slug, "cert" to p.cert, "ai_check" to p.ai_check)
    }

    private fun ownWork(r: Req): Poem {
        val u = r.needUser()
        return s.poems.firstOrNull { it.id == r.int("work_id") && it.author_id == u.id } ?: throw ApiFail("not_found", "Произведение не найдено")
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
