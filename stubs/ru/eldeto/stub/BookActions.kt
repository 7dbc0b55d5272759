// Stand-in of the site's server for tests and the start command: NOT the real backend.
// The book_api.php actions: one function per action, registered in [BookActions.actions].
// Keys and types follow the app's response classes in ru.eldeto.app.data (not imported here).
package ru.eldeto.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import ru.eldeto.stub.StubState.Book
import ru.eldeto.stub.StubState.Genre
import ru.eldeto.stub.StubState.Poem
import ru.eldeto.stub.StubState.User
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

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
        "kurs_list" to ::kursList,
        "kurs_get" to ::kursGet,
        "kurs_enroll" to ::kursEnroll,
        "kurs_plan_set" to ::kursPlanSet,
        "kurs_cert_request" to ::kursCertRequest,
        "kurs_lesson" to ::kursLesson,
        "kurs_lesson_done" to ::kursLessonDone,
        "kurs_quiz_check" to ::kursQuizCheck,
        "kurs_homework_send" to ::kursHomeworkSend,
        "kurs_homework_status" to ::kursHomeworkStatus,
        "kurs_anketa" to ::kursAnketa,
        "kurs_anketa_save" to ::kursAnketaSave,
        "my_books" to ::myBooks,
        "my_chapters" to ::myChapters,
        "import_state" to ::importState,
        "import_preview" to ::importPreview,
        "import_create" to ::importCreate,
        "radio_cats" to ::radioCats,
        "radio_book_chapters" to ::radioBookChapters,
        "radio_feedback" to ::radioFeedback,
        "radio_pref_set" to ::radioPrefSet,
        "tts_status" to ::ttsStatus,
        "tts_submit" to ::ttsSubmit,
        "studio_event" to ::studioEvent,
        "studio_questions" to ::studioQuestions,
        "studio_ask" to ::studioAsk,
        "social_feed" to ::socialFeed,
        "post_comments" to ::postComments,
        "comment_add" to ::commentAdd,
        "comment_like" to ::commentLike,
        "comment_delete" to ::commentDelete,
        "contest_get" to ::contestGet,
        "contest_vote" to ::contestVote,
        "contest_enter" to ::contestEnter,
        "awards" to ::awards,
        "people_list" to ::peopleList,
        "top_authors" to ::topAuthors,
        "pay_balance" to ::payBalance,
        "pay_history" to ::payHistory,
        "topup_start" to ::topupStart,
        "topup_status" to ::topupStatus,
        "account" to ::account,
        "geo_recommend" to ::geoRecommend,
        "geo_set" to ::geoSet,
        "tags" to ::tags,
        "biblio" to ::biblio,
        "biblio_chapter" to ::biblioChapter,
        "notify_prefs" to ::notifyPrefs,
        "notify_prefs_save" to ::notifyPrefsSave,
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
            "content_html" to c.html, "audio_url" to voiceUrl(b, idx),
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
        val a = s.toggleFollow(u, r.int("author_id"))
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
            obj("id" to e.id, "title" to e.title, "cover" to absUrl(base, e.cover), "status" to status(e, now),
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

    // ---- courses -------------------------------------------------------------------------------

    /** KursListResp: every course as a card for the user; needs auth. */
    fun kursList(r: Req): JsonObject {
        val u = r.needUser()
        return obj("ok" to true, "total" to s.courses.size, "courses" to s.courses.map { kursCard(it, u) })
    }

    /** KursGetResp: course_id with its lessons (open / done for the user), progress, plan and certificate; needs auth. */
    fun kursGet(r: Req): JsonObject {
        val u = r.needUser()
        val c = courseParam(r)
        val e = s.enrolments[u.id to c.id]
        val teacher = c.teacher_id == u.id
        val left = certLeft(u, c)
        return obj("ok" to true, "course" to kursCard(c, u),
            "access" to obj("can" to (e != null || teacher).i, "teacher" to teacher.i, "enrolled" to (e != null).i, "paid" to 0,
                "reason" to if (e != null || teacher) "" else if (c.price_kop > 0) "Курс платный" else "Запишитесь на курс"),
            "lessons" to c.lessons.map { lessonRow(u, c, it) },
            "next_lesson" to (if (e == null) 0 else c.lessons.firstOrNull { !done(u, it) && open(u, c, it) }?.id ?: 0),
            "progress" to progress(u, c), "plan" to e?.let(::planJson),
            "anketa_need" to (e != null && u.id !in s.anketaAnswers).i,
            "cert" to e?.takeIf { it.cert.isNotEmpty() }?.let(::certJson),
            "cert_ready" to (e != null && left.isEmpty()).i, "cert_left" to left)
    }

    /** KursEnrollResp: enrols the user in course_id; a paid course is refused, as the stub sells nothing; needs auth. */
    fun kursEnroll(r: Req): JsonObject {
        val u = r.needUser()
        val c = courseParam(r)
        if (c.price_kop > 0) throw ApiFail("paid", "Курс платный: оплата на сайте")
        val already = (u.id to c.id) in s.enrolments
        s.enrolments.getOrPut(u.id to c.id) { StubState.Enrolment() }
        return obj("ok" to true, "enrolled" to 1, "paid" to 0, "already" to already.i,
            "progress" to progress(u, c)["pct"], "anketa_need" to (u.id !in s.anketaAnswers).i)
    }

    /** KursPlanResp: on=1 turns the twice-a-week schedule of course_id on, on=0 off; needs enrolment. */
    fun kursPlanSet(r: Req): JsonObject {
        val e = enrolment(r.needUser(), courseParam(r))
        e.plan = r.str("on") == "1"
        return obj("ok" to true, "plan" to planJson(e))
    }

    /** KursCertResp: issues the certificate of course_id once nothing is left (then "already"); needs enrolment. */
    fun kursCertRequest(r: Req): JsonObject {
        val u = r.needUser()
        val c = courseParam(r)
        val e = enrolment(u, c)
        val left = certLeft(u, c)
        if (left.isNotEmpty()) return obj("ok" to false, "left" to left, "error" to obj("code" to "not_ready", "msg" to "Курс ещё не пройден"))
        val already = e.cert.isNotEmpty()
        if (!already) {
            val scores = c.lessons.mapNotNull { l ->
                if (l.quiz.isNotEmpty()) s.quizTries[u.id to l.id]?.score else s.homework[u.id to l.id]?.score
            }
            e.cert = "EL-%d-%04d".format(c.id, u.id)
            e.certScore = if (scores.isEmpty()) 100 else scores.sum() / scores.size
            e.certIssued = DAY.format(Instant.now())
        }
        return obj("ok" to true, "already" to already.i, "cert" to certJson(e), "left" to left)
    }

    /** KursLessonResp: lesson_id if it is open to the user, with its quiz (answers hidden) and homework; needs auth. */
    fun kursLesson(r: Req): JsonObject {
        val u = r.needUser()
        val (c, l) = lessonParam(r, u)
        val i = c.lessons.indexOf(l)
        val q = s.quizTries[u.id to l.id]
        val lesson = obj("id" to l.id, "course_id" to c.id, "num" to l.num, "title" to l.title, "image" to absUrl(base, l.image),
            "minutes" to l.minutes, "duration" to "${l.minutes} мин", "lead" to l.lead, "cards" to l.cards,
            "practice" to l.practice, "body" to l.body, "has_hw" to l.hw_task.isNotEmpty().i, "hw_task" to l.hw_task,
            "has_quiz" to l.quiz.isNotEmpty().i, "has_audio" to l.audio_url.isNotEmpty().i, "audio_url" to absUrl(base, l.audio_url),
            "prev" to (c.lessons.getOrNull(i - 1)?.id ?: 0), "next" to (c.lessons.getOrNull(i + 1)?.id ?: 0),
            "done" to done(u, l).i, "preview" to ((u.id to c.id) !in s.enrolments).i)
        return obj("ok" to true, "lesson" to lesson,
            "course" to obj("id" to c.id, "title" to c.title, "cover" to absUrl(base, c.cover), "url" to base + "kurs/" + c.id),
            "quiz" to l.quiz.map { obj("id" to it.id, "question" to it.question, "opts" to it.opts) },
            "quiz_score" to (q?.score ?: 0), "quiz_tries" to (q?.tries ?: 0), "quiz_pass" to QUIZ_PASS,
            "hw" to s.homework[u.id to l.id]?.let { obj(*hwFields(it), "answer" to it.answer, "tries" to it.tries) })
    }

    /** KursLessonDoneResp: marks open lesson_id done, which opens the next one; needs enrolment. */
    fun kursLessonDone(r: Req): JsonObject {
        val u = r.needUser()
        val (c, l) = lessonParam(r, u)
        enrolment(u, c)
        s.lessonsDone.add(u.id to l.id)
        return obj("ok" to true, "lesson_id" to l.id, "teacher" to 0, "progress" to progress(u, c))
    }

    /**
     * KursQuizResp: scores answers ("questionId:optionIndex,...") on open lesson_id: right answers as a percentage,
     * passed from QUIZ_PASS; the best score is kept; needs auth.
     */
    fun kursQuizCheck(r: Req): JsonObject {
        val u = r.needUser()
        val (c, l) = lessonParam(r, u)
        if (l.quiz.isEmpty()) throw ApiFail("no_quiz", "В занятии нет теста")
        val given = r.str("answers").split(',').associate { it.substringBefore(':').trim() to it.substringAfter(':', "").trim().toIntOrNull() }
        val right = l.quiz.count { given[it.id.toString()] == it.correct }
        val score = right * 100 / l.quiz.size
        val t = s.quizTries.getOrPut(u.id to l.id) { StubState.QuizTry() }
        t.tries++
        t.score = maxOf(t.score, score)
        return obj("ok" to true, "score" to score, "right" to right, "total" to l.quiz.size, "passed" to (score >= QUIZ_PASS),
            "pass_score" to QUIZ_PASS, "progress" to progress(u, c), "answers" to l.quiz.map {
                val g = given[it.id.toString()] ?: -1
                obj("id" to it.id, "given" to g, "correct" to it.correct, "ok" to (g == it.correct), "explanation" to it.explanation)
            })
    }

    /** KursHomeworkSendResp: hands in text for lesson_id's homework (queued for review); HW_TRIES tries; needs enrolment. */
    fun kursHomeworkSend(r: Req): JsonObject {
        val u = r.needUser()
        val (c, l) = lessonParam(r, u)
        enrolment(u, c)
        if (l.hw_task.isEmpty()) throw ApiFail("no_hw", "В занятии нет домашней работы")
        val text = r.str("text")
        if (text.length < 30) throw ApiFail("short", "Напишите хотя бы несколько строк")
        val old = s.homework[u.id to l.id]
        when {
            old?.passed == true -> throw ApiFail("passed", "Работа уже принята")
            old != null && old.status != "done" -> throw ApiFail("busy", "Прошлая работа ещё на разборе")
            (old?.tries ?: 0) >= HW_TRIES -> throw ApiFail("tries", "Попытки закончились")
        }
        val hw = StubState.Homework(text, (old?.tries ?: 0) + 1)
        s.homework[u.id to l.id] = hw
        return obj("ok" to true, "id" to l.id, *hwFields(hw), "msg" to "Работа у куратора")
    }

    /** KursHomeworkStatusResp: each request moves the sent work on: queued, doing, then done with a review; needs auth. */
    fun kursHomeworkStatus(r: Req): JsonObject {
        val u = r.needUser()
        val hw = s.homework[u.id to r.int("lesson_id")] ?: throw ApiFail("not_found", "Работа не сдана")
        if (hw.status != "done" && ++hw.polls >= REVIEW_POLLS) {
            val words = hw.answer.split(Regex("\\s+")).size
            hw.score = minOf(100, 40 + words * 2)
            hw.passed = hw.score >= HW_PASS
            hw.review = if (hw.passed) "Сцена держится: $words слов, конфликт виден, диалог живой."
            else "Пока набросок: $words слов. Разверните сцену — дайте героям действовать и спорить."
            hw.reviewed = DATE.format(Instant.now())
            hw.status = "done"
        } else if (hw.status == "queued") hw.status = "doing"
        return obj("ok" to true, *hwFields(hw))
    }

    /** KursAnketaResp: the questionnaire filled with the user's saved answers, and their map once saved; needs auth. */
    fun kursAnketa(r: Req): JsonObject {
        val u = r.needUser()
        val saved = s.anketaAnswers[u.id]
        val a = saved.orEmpty()
        val steps = s.anketa.steps.map { st ->
            obj("key" to st.key, "type" to st.type, "title" to st.title, "sub" to st.sub, "max" to st.max,
                "items" to st.items.map { obj("key" to it.key, "label" to it.label, "hint" to it.hint, "min" to it.min, "max" to it.max,
                    "value" to (a[it.key]?.toIntOrNull() ?: it.min)) },
                "options" to st.options.map { obj("key" to it.key, "label" to it.label, "checked" to (it.key in picked(a, st.key)).i) })
        }
        return obj("ok" to true, "has_anketa" to (saved != null).i, "need" to (saved == null).i, "title" to s.anketa.title,
            "intro" to s.anketa.intro, "submit" to s.anketa.submit, "note" to s.anketa.note, "steps" to steps,
            "answers" to obj(*s.anketa.steps.flatMap { st ->
                st.items.map { it.key to (a[it.key]?.toIntOrNull() ?: 0) } + (if (st.options.isEmpty()) emptyList() else listOf(st.key to picked(a, st.key)))
            }.toTypedArray()),
            "map" to saved?.let(::anketaMap))
    }

    /**
     * KursAnketaSaveResp: saves the answers (a number per item key, clamped to its range; picked option keys per
     * step key, at most the step's max) and builds the map from them; nothing is sent to Telegram; needs auth.
     */
    fun kursAnketaSave(r: Req): JsonObject {
        val u = r.needUser()
        val a = s.anketa.steps.flatMap { st ->
            st.items.map { it.key to r.int(it.key).coerceIn(it.min, it.max).toString() } +
                (if (st.options.isEmpty()) emptyList() else listOf(st.key to st.options.map { it.key }
                    .filter { it in r.str(st.key).split(',') }.let { if (st.max > 0) it.take(st.max) else it }.joinToString(",")))
        }.toMap()
        s.anketaAnswers[u.id] = a
        val want = labels(a, "want")
        return obj("ok" to true, "saved" to 1, "map" to anketaMap(a), "msg" to "Карта собрана",
            "goal" to if (want.isEmpty()) "" else "Цель: " + want.joinToString(", "), "sent" to false)
    }

    /** MyBooksResp: the caller's published books and drafts, newest first; needs auth. */
    fun myBooks(r: Req): JsonObject {
        val u = r.needUser()
        val mine = (s.books + s.drafts).filter { it.author_id == u.id }.sortedWith(compareByDescending<Book> { it.created }.thenBy { it.id })
        return obj("ok" to true, "items" to mine.map { b ->
            val published = b !in s.drafts
            val buys = s.users.count { b.id in it.owned }
            obj("id" to b.id, "title" to b.title, "slug" to b.slug, "cover" to "", "cover_thumb" to "",
                "status" to published.i, "price" to b.price_kop / 100.0, "free_chapters" to b.free_chapters,
                "completed" to b.completed, "views" to b.views, "char_count" to b.chapters.sumOf { chars(it.html) },
                "chapters" to b.chapters.size + b.unpublished.size, "chapters_pub" to if (published) b.chapters.size else 0,
                "chapters_sched" to b.unpublished.count { it.in_min > 0 }, "updated" to b.created,
                "buys" to buys, "earned" to buys * b.price_kop / 100.0)
        })
    }

    /**
     * MyChaptersResp: the chapters of book_id, one of the caller's books or drafts; a draft's chapters
     * are unpublished, and the unpublished ones (drafts, scheduled with publish_at) come last; needs auth.
     */
    fun myChapters(r: Req): JsonObject {
        val u = r.needUser()
        val b = (s.books + s.drafts).firstOrNull { it.id == r.int("book_id") && it.author_id == u.id }
            ?: throw ApiFail("not_found", "Книга не найдена")
        val published = b.chapters.mapIndexed { i, c ->
            obj("id" to chapterId(b, i + 1), "idx" to i + 1, "title" to c.title, "status" to (b !in s.drafts).i,
                "publish_at" to "", "publish_ts" to 0, "char_count" to chars(c.html))
        }
        val later = b.unpublished.mapIndexed { i, p ->
            val idx = b.chapters.size + i + 1
            val ts = if (p.in_min > 0) s.loaded + p.in_min * 60 else 0L
            obj("id" to chapterId(b, idx), "idx" to idx, "title" to p.title, "status" to 0,
                "publish_at" to if (ts > 0) DATE.format(Instant.ofEpochSecond(ts)) else "", "publish_ts" to ts,
                "char_count" to chars(p.html))
        }
        return obj("ok" to true, "items" to published + later)
    }

    /** ImportStateResp: the caller's import quota over the last 24 hours and the supported sites; needs auth. */
    fun importState(r: Req): JsonObject = obj("ok" to true, *quota(r.needUser()), "sites" to s.importSites)

    /** ImportPreviewResp: what the book page at url holds, with the caller's quota; needs auth. */
    fun importPreview(r: Req): JsonObject {
        val u = r.needUser()
        val p = externalPage(r.str("url"))
        return obj("ok" to true, *quota(u), "preview" to obj("source" to pageKey(p.url).substringBefore('/'),
            "source_url" to p.url, "title" to p.title, "author" to p.author, "annotation" to p.annotation, "cover_url" to "",
            "genre_id" to p.genre_id, "genre_name" to s.genreById(p.genre_id)?.name.orEmpty(),
            "chapters" to p.chapters, "volume_text" to p.volume_text))
    }

    /** ImportCreateResp: a draft of the caller's from a previewed page's data, within the daily quota; needs auth. */
    fun importCreate(r: Req): JsonObject {
        val u = r.needUser()
        val p = externalPage(r.str("source_url"))
        if (used24(u) >= IMPORT_LIMIT) throw ApiFail("limit", "Лимит переносов на сутки исчерпан, попробуйте завтра")
        val id = (s.books + s.drafts).maxOf { it.id } + 1
        val title = r.str("title").ifEmpty { p.title }
        s.drafts.add(Book(id, "draft-$id", title, u.id, r.int("genre_id"), created = LocalDate.now().toString(),
            annotation = r.str("annotation")))
        s.imports.add(StubState.Imported(u.id, id, System.currentTimeMillis() / 1000))
        return obj("ok" to true, "book_id" to id, "slug" to "draft-$id", *quota(u),
            "msg" to "Черновик «$title» создан и ушёл на модерацию.")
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

    /** TtsResp: queues a voiceover of a chapter that can be heard (paid chapters stay locked); needs auth; a refusal as {ok: false, e, msg}. */
    fun ttsSubmit(r: Req): JsonObject = try {
        r.needUser()
        val t = s.voicedById(r.int("chapter_id")) ?: throw ApiFail("locked", "Эту главу нельзя озвучить")
        val job = s.ttsJobs.firstOrNull { it.chapter_id == t.id && it.voice == r.int("voice") }
            ?: StubState.TtsJob(t.id, r.int("voice")).also { s.ttsJobs.add(it) }
        ttsJson(job)
    } catch (e: ApiFail) {
        obj("ok" to false, "e" to e.code, "msg" to e.msg)   // TtsResp reads the refusal at the top level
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

    // ---- contests, awards, people, top authors -------------------------------------------------

    /** ContestGetResp: contest id, entries by votes, and the caller's own books of its genre not yet entered. */
    fun contestGet(r: Req): JsonObject {
        val c = s.contests.firstOrNull { it.id == r.int("id") } ?: throw ApiFail("not_found", "Конкурс не найден")
        val u = r.user
        val entries = c.entries.sortedWith(compareByDescending<StubState.Entry> { it.voters.size }.thenBy { it.id }).map { e ->
            val b = s.bookById(e.book_id)!!
            obj("id" to e.id, "book_id" to b.id, "title" to b.title, "slug" to b.slug, "cover" to "",
                "author_name" to s.userById(b.author_id)?.name.orEmpty(), "votes" to e.voters.size,
                "my_vote" to (u != null && u.id in e.voters).i, "is_winner" to e.is_winner)
        }
        val mine = s.books.filter { b -> b.author_id == u?.id && b.genre_id == c.genre_id && c.entries.none { it.book_id == b.id } }
        return obj("ok" to true, "contest" to obj("id" to c.id, "title" to c.title, "description" to c.description,
            "rules" to c.rules, "prize" to c.prize, "genre" to s.genreById(c.genre_id)?.name.orEmpty(), "deadline" to c.deadline,
            "status" to c.status, "active" to c.active, "entries" to entries,
            "my_books" to mine.map { obj("id" to it.id, "title" to it.title) }))
    }

    /** ContestActionResp: the caller's vote for entry_id while the contest is open; a second vote changes nothing; needs auth. */
    fun contestVote(r: Req): JsonObject {
        val u = r.needUser()
        val c = s.contests.firstOrNull { c -> c.entries.any { it.id == r.int("entry_id") } } ?: throw ApiFail("not_found", "Работа не найдена")
        if (c.active != 1) return contestFail("closed", "Голосование закрыто")
        val e = c.entries.first { it.id == r.int("entry_id") }
        e.voters.add(u.id)
        return obj("ok" to true, "voted" to 1, "votes" to e.voters.size)
    }

    /** ContestActionResp: enters the caller's own book_id of the contest's genre in contest_id while it is open; needs auth. */
    fun contestEnter(r: Req): JsonObject {
        val u = r.needUser()
        val c = s.contests.firstOrNull { it.id == r.int("contest_id") } ?: throw ApiFail("not_found", "Конкурс не найден")
        val b = s.bookById(r.int("book_id"))
        return when {
            c.active != 1 -> contestFail("closed", "Приём работ закрыт")
            b == null || b.author_id != u.id || b.genre_id != c.genre_id -> contestFail("forbidden", "Книга не подходит")
            c.entries.any { it.book_id == b.id } -> contestFail("already", "Уже заявлена")
            else -> {
                c.entries.add(StubState.Entry((s.contests.flatMap { it.entries }.maxOfOrNull { it.id } ?: 0) + 1, b.id))
                obj("ok" to true, "msg" to "Книга заявлена на конкурс")
            }
        }
    }

    /** AwardsResp of the caller: badges earned by their books, views, likes, reviews and shelf; needs auth. */
    fun awards(r: Req): JsonObject {
        val u = r.needUser()
        val mine = s.books.filter { it.author_id == u.id }
        val list = listOf(
            Award("first_book", "Первая книга", "Автор", "Опубликуйте свою первую книгу", mine.size, 1),
            Award("five_books", "Пять книг", "Автор", "Пять опубликованных книг", mine.size, 5),
            Award("views_100", "Сотня прочтений", "Автор", "Сто прочтений ваших книг", mine.sumOf { it.views }, 100),
            Award("first_like", "Первый лайк", "Читатель", "Отметьте понравившуюся книгу", u.liked.size, 1),
            Award("first_review", "Первая рецензия", "Читатель", "Напишите рецензию", s.reviews.count { it.user_id == u.id }, 1),
            Award("shelf_5", "Полка из пяти книг", "Читатель", "Пять книг в библиотеке", (u.liked + u.owned + u.read).size, 5))
        return obj("ok" to true, "mine" to 1, "total" to list.size, "got" to list.count { it.done },
            "next" to list.filter { !it.done }.maxByOrNull { it.progress }?.json(),
            "groups" to list.groupBy { it.group }.map { (name, items) ->
                obj("name" to name, "got" to items.count { it.done }, "total" to items.size, "items" to items.map { it.json() })
            },
            "awards" to list.map { it.json() }, "site_url" to base + "nagrady.php")
    }

    /** PeopleListResp: q in name or username, role (writer: has books; reader: none), city, sort = rating|new|active, 20 a page. */
    fun peopleList(r: Req): JsonObject {
        val q = r.str("q")
        val role = r.str("role")
        val found = s.users.filter { (q.isEmpty() || it.name.contains(q, true) || it.username.contains(q, true)) &&
            (role.isEmpty() || role == "all" || roleOf(it) == role) }
        val list = found.filter { r.str("city").isEmpty() || it.city == r.str("city") }.sortedWith(when (r.str("sort")) {
            "rating" -> compareByDescending<User> { personRating(it) }
            "new" -> compareByDescending { it.joined }
            else -> compareBy { it.seen_min }
        }.thenBy { it.id })
        val page = maxOf(1, r.int("page"))
        val me = r.user
        return obj("ok" to true, "total" to list.size, "page" to page, "per" to PEOPLE_PAGE, "has_more" to (page * PEOPLE_PAGE < list.size).i,
            "cities" to found.filter { it.city.isNotEmpty() }.groupingBy { it.city }.eachCount().entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).map { obj("city" to it.key, "count" to it.value) },
            "people" to list.drop((page - 1) * PEOPLE_PAGE).take(PEOPLE_PAGE).map { p ->
                obj("id" to p.id, "username" to p.username, "name" to p.name, "avatar" to absUrl(base, p.avatar), "verified" to p.verified,
                    "online" to (p.seen_min < 5).i, "seen" to seenText(p.seen_min), "role" to roleOf(p),
                    "books_count" to s.books.count { it.author_id == p.id }, "rating" to personRating(p), "city" to p.city,
                    "is_following" to (me != null && p.id in me.following).i)
            })
    }

    /** TopAuthorsResp: authors by views of their books published within period (1w, 1m, 6m, 1y; else all time), at most limit. */
    fun topAuthors(r: Req): JsonObject {
        val today = LocalDate.now(MSK)
        val since = when (r.str("period")) {
            "1w" -> today.minusWeeks(1)
            "1m" -> today.minusMonths(1)
            "6m" -> today.minusMonths(6)
            "1y" -> today.minusYears(1)
            else -> LocalDate.MIN
        }
        val ranked = s.books.filter { !LocalDate.parse(it.created).isBefore(since) }.groupBy { it.author_id }.toList()
            .sortedWith(compareByDescending<Pair<Int, List<Book>>> { (_, bs) -> bs.sumOf { it.views } }.thenBy { it.first })
            .take(r.int("limit").takeIf { it > 0 } ?: 50)
        val items = ranked.mapIndexedNotNull { i, (id, bs) -> s.userById(id)?.let { u ->
            obj("rank" to i + 1, "id" to u.id, "username" to u.username, "name" to u.name, "avatar" to absUrl(base, u.avatar),
                "verified" to u.verified, "books" to bs.size, "views" to bs.sumOf { it.views }, "likes" to bs.sumOf { s.likes(it) },
                "rating" to bs.map { it.rating }.average())
        } }
        return obj("ok" to true, "period" to r.str("period"), "count" to items.size, "items" to items)
    }

    // ---- wallet and account: billing is not rebuilt, so a top-up starts and is never paid ----------

    /** PayBalanceResp: the user's balances (kopecks and roubles) and the top-up tiers; needs auth. */
    fun payBalance(r: Req): JsonObject {
        val u = r.user ?: return payAuth
        return obj("ok" to true, "main_kop" to u.main_kop, "bonus_kop" to u.bonus_kop, "main" to u.main_kop / 100.0,
            "bonus" to u.bonus_kop / 100.0, "total" to (u.main_kop + u.bonus_kop) / 100.0,
            "tiers" to s.topupTiers.map { obj("amount" to it, "title" to "$it ₽") })
    }

    /** PayHistoryResp: the user's latest `limit` (default 20) ledger entries in roubles; bonus ones carry a badge. */
    fun payHistory(r: Req): JsonObject {
        val u = r.user ?: return payAuth
        return obj("ok" to true, "items" to ledgerOf(u).take(r.int("limit").takeIf { it > 0 } ?: 20).map { e ->
            obj("kind" to e.kind, "amount" to e.amount_kop / 100.0, "note" to e.note.ifEmpty { e.title }, "created" to e.created,
                "badge" to if (e.account == "bonus") "бонусы" else "")
        })
    }

    /** TopupStartResp: a new top-up of one of the tiers and its payment page; needs auth. */
    fun topupStart(r: Req): JsonObject {
        val u = r.user ?: return payAuth
        val amount = r.int("amount")
        if (amount !in s.topupTiers) throw ApiFail("amount", "Выберите сумму из списка")
        val t = StubState.Topup(s.topups.size + 1, u.id, amount).also { s.topups.add(it) }
        return obj("ok" to true, "topup_id" to t.id, "amount" to amount, "url" to base + "popolnenie.php?topup=${t.id}", "test" to 0)
    }

    /** TopupStatusResp of the caller's own top-up: nothing here takes a payment, so it stays unpaid. */
    fun topupStatus(r: Req): JsonObject {
        val u = r.user ?: return payAuth
        val t = s.topups.firstOrNull { it.id == r.int("topup_id") && it.user_id == u.id } ?: throw ApiFail("not_found", "Платёж не найден")
        return obj("ok" to true, "paid" to false, "msg" to "Ожидаем оплату", "amount" to t.amount.toDouble(),
            "balance" to (u.main_kop + u.bonus_kop) / 100.0)
    }

    /** AccountResp: the balances and the ledger, newest first, each row with its account's balance after it; needs auth. */
    fun account(r: Req): JsonObject {
        val u = r.needUser()
        val left = mutableMapOf("main" to u.main_kop, "bonus" to u.bonus_kop)
        val rows = ledgerOf(u).map { e ->
            val after = left.getValue(e.account)
            left[e.account] = after - e.signed
            obj("direction" to e.direction, "amount_kop" to e.amount_kop, "kind" to e.kind, "title" to e.title, "note" to e.note,
                "created" to e.created, "account" to e.account, "balance_after_kop" to after)
        }
        return obj("ok" to true, "main_kop" to u.main_kop, "bonus_kop" to u.bonus_kop, "ledger" to rows,
            "is_author" to s.books.any { it.author_id == u.id }.i)
    }

    /** GeoRecommendResp: authors (users with books) who live in `city`, most books first, the caller left out. */
    fun geoRecommend(r: Req): JsonObject {
        val city = r.str("city")
        val found = s.users.filter { it.city.equals(city, ignoreCase = true) && it.id != r.user?.id }
            .map { it to s.books.count { b -> b.author_id == it.id } }.filter { it.second > 0 }.sortedByDescending { it.second }
        return obj("ok" to true, "city" to (found.firstOrNull()?.first?.city ?: city), "authors" to found.map { (a, n) ->
            obj("id" to a.id, "username" to a.username, "name" to a.name, "avatar" to absUrl(base, a.avatar), "city" to a.city,
                "books" to n, "verified" to a.verified, "online" to 0)
        })
    }

    /** {ok}: saves the caller's city; needs auth. */
    fun geoSet(r: Req): JsonObject {
        val u = r.needUser()
        u.city = r.str("city").ifEmpty { throw ApiFail("city", "Укажите город") }
        return obj("ok" to true)
    }

    /** notify_prefs: every notification kind's label and the user's value as 0/1; needs auth. */
    fun notifyPrefs(r: Req): JsonObject {
        val u = r.needUser()
        return obj("ok" to true, "labels" to JsonObject(s.notifyKinds.mapValues { json(it.value) }),
            "prefs" to JsonObject(s.notifyKinds.mapValues { json((u.notify[it.key] ?: true).i) }))
    }

    /** notify_prefs_save: stores the posted kind (<key>=0|1) for the user; needs auth. */
    fun notifyPrefsSave(r: Req): JsonObject {
        val u = r.needUser()
        val key = s.notifyKinds.keys.firstOrNull { it in r.params } ?: throw ApiFail("bad_key", "Нет такой рассылки")
        u.notify[key] = r.str(key) == "1"
        return obj("ok" to true)
    }

    /** TagsResp: the books' topics by number of books, at most `limit` (default 40); weight is the share of the commonest. */
    fun tags(r: Req): JsonObject {
        val counts = s.books.flatMap { it.tags }.groupingBy { it }.eachCount().toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
        val top = counts.firstOrNull()?.second ?: 1
        return obj("ok" to true, "total" to counts.size, "items" to counts.take(r.int("limit").takeIf { it > 0 } ?: 40).map { (tag, n) ->
            obj("tag" to tag, "books" to n, "weight" to n.toDouble() / top)
        })
    }

    /** BiblioResp: the book's characters, relations, locations and world (empty when it has none). */
    fun biblio(r: Req): JsonObject {
        val b = bookParam(r, "book_id")
        val bb = s.biblio.firstOrNull { it.book_id == b.id } ?: StubState.Biblio(b.id)
        return obj("ok" to true, "book_id" to b.id, "biblio" to obj("characters" to bb.characters, "relations" to bb.relations,
            "locations" to bb.locations, "world" to bb.world))
    }

    /** BiblioResp with only the characters whose appears_chapters hold `chapter`. */
    fun biblioChapter(r: Req): JsonObject {
        val b = bookParam(r, "book_id")
        val chars = s.biblio.firstOrNull { it.book_id == b.id }?.characters.orEmpty()
            .filter { c -> c["appears_chapters"]?.jsonArray?.any { it.jsonPrimitive.int == r.int("chapter") } == true }
        return obj("ok" to true, "book_id" to b.id, "biblio" to obj("characters" to chars))
    }

    // ---- shapes and helpers --------------------------------------------------------------------

    /** The pay API's refusal to a guest: its own e and msg besides the usual error. */
    private val payAuth = obj("ok" to false, "e" to "auth", "msg" to "Нужно войти", "error" to obj("code" to "auth", "msg" to "Нужно войти"))

    private fun ledgerOf(u: User) = s.ledger.filter { it.user_id == u.id }.sortedByDescending { it.created }

    private fun courseParam(r: Req): StubState.Course =
        s.courses.firstOrNull { it.id == r.int("course_id") } ?: throw ApiFail("not_found", "Курс не найден")

    /** The course and lesson of lesson_id, refused ("locked") unless the lesson is open to [u]. */
    private fun lessonParam(r: Req, u: User): Pair<StubState.Course, StubState.Lesson> {
        val c = s.courses.firstOrNull { c -> c.lessons.any { it.id == r.int("lesson_id") } } ?: throw ApiFail("not_found", "Занятие не найдено")
        val l = c.lessons.first { it.id == r.int("lesson_id") }
        if (!open(u, c, l)) throw ApiFail("locked",
            if ((u.id to c.id) in s.enrolments) "Занятие откроется, когда пройдёте предыдущее" else "Запишитесь на курс, чтобы открыть занятие")
        return c to l
    }

    private fun enrolment(u: User, c: StubState.Course): StubState.Enrolment =
        s.enrolments[u.id to c.id] ?: throw ApiFail("not_enrolled", "Сначала запишитесь на курс")

    private fun done(u: User, l: StubState.Lesson) = (u.id to l.id) in s.lessonsDone

    /** The teacher sees every lesson; others a free preview, or, enrolled, the first and any whose previous one is done. */
    private fun open(u: User, c: StubState.Course, l: StubState.Lesson): Boolean {
        val i = c.lessons.indexOf(l)
        return c.teacher_id == u.id || l.free_preview == 1 ||
            ((u.id to c.id) in s.enrolments && (i == 0 || done(u, c.lessons[i - 1])))
    }

    private fun progress(u: User, c: StubState.Course): JsonObject {
        val done = c.lessons.count { done(u, it) }
        return obj("total" to c.lessons.size, "done" to done, "pct" to if (c.lessons.isEmpty()) 0 else done * 100 / c.lessons.size)
    }

    /** What stands between an enrolled user and the certificate: lessons, quizzes and homework not yet passed. */
    private fun certLeft(u: User, c: StubState.Course): List<String> = c.lessons.flatMap { l ->
        listOfNotNull(
            "Занятие ${l.num}: ${l.title}".takeIf { !done(u, l) },
            "Тест к занятию ${l.num}".takeIf { l.quiz.isNotEmpty() && (s.quizTries[u.id to l.id]?.score ?: 0) < QUIZ_PASS },
            "Домашняя работа к занятию ${l.num}".takeIf { l.hw_task.isNotEmpty() && s.homework[u.id to l.id]?.passed != true })
    }

    /** KursCard for [u]. */
    private fun kursCard(c: StubState.Course, u: User): JsonObject {
        val enrolled = (u.id to c.id) in s.enrolments
        val done = c.lessons.filter { done(u, it) }
        val finished = enrolled && done.size == c.lessons.size
        return obj("id" to c.id, "title" to c.title, "summary" to c.summary, "descr" to c.descr, "cover" to absUrl(base, c.cover),
            "level" to c.level, "level_label" to c.level_label, "price_kop" to c.price_kop,
            "price" to if (c.price_kop > 0) (c.price_kop / 100).toString() else "", "free" to (c.price_kop <= 0).i,
            "lessons_count" to c.lessons.size, "lessons_done" to done.size, "progress" to progress(u, c)["pct"],
            "students" to s.enrolments.keys.count { it.second == c.id }, "cert_on" to c.cert_on, "status" to 1,
            "url" to base + "kurs/" + c.id, "teacher" to s.userById(c.teacher_id)?.let {
                obj("id" to it.id, "name" to it.name, "username" to it.username, "avatar" to absUrl(base, it.avatar), "url" to base + "author/" + it.username)
            },
            "enrolled" to enrolled.i, "paid" to 0, "finished" to finished.i, "in_progress" to (enrolled && !finished).i,
            "last_lesson_id" to (done.lastOrNull()?.id ?: 0))
    }

    /** KursLessonRow for [u]. */
    private fun lessonRow(u: User, c: StubState.Course, l: StubState.Lesson): JsonObject {
        val open = open(u, c, l)
        val hw = s.homework[u.id to l.id]
        return obj("id" to l.id, "num" to l.num, "title" to l.title, "minutes" to l.minutes, "duration" to "${l.minutes} мин",
            "image" to absUrl(base, l.image), "has_audio" to l.audio_url.isNotEmpty().i, "has_quiz" to l.quiz.isNotEmpty().i,
            "has_hw" to l.hw_task.isNotEmpty().i, "free_preview" to l.free_preview,
            "state" to if (done(u, l)) "done" else if (open) "open" else "locked", "done" to done(u, l).i, "open" to open.i,
            "quiz_score" to (s.quizTries[u.id to l.id]?.score ?: 0), "hw_status" to hw?.status.orEmpty(), "hw_passed" to (hw?.passed == true).i)
    }

    /** KursPlan: Tuesdays and Fridays at 19:00 Moscow time, the next one counted from now. */
    private fun planJson(e: StubState.Enrolment): JsonObject {
        if (!e.plan) return obj("active" to 0)
        val now = ZonedDateTime.now(MSK)
        val next = generateSequence(now.withHour(19).truncatedTo(ChronoUnit.HOURS)) { it.plusDays(1) }
            .first { it.isAfter(now) && (it.dayOfWeek == DayOfWeek.TUESDAY || it.dayOfWeek == DayOfWeek.FRIDAY) }
        return obj("active" to 1, "day1" to 2, "day2" to 5, "hour" to 19, "minute" to 0, "text" to "по вторникам и пятницам в 19:00",
            "next_at" to DATE.format(next), "next_text" to NEXT.format(next), "missed" to 0)
    }

    private fun certJson(e: StubState.Enrolment): JsonObject =
        obj("number" to e.cert, "score" to e.certScore, "issued" to e.certIssued, "url" to base + "kurs/cert/" + e.cert)

    /** KursHomework / status fields shared by the homework answers. */
    private fun hwFields(hw: StubState.Homework): Array<Pair<String, Any?>> = arrayOf("status" to hw.status,
        "score" to hw.score, "passed" to hw.passed.i, "review" to hw.review, "tries_left" to HW_TRIES - hw.tries, "reviewed" to hw.reviewed)

    private fun picked(a: Map<String, String>, step: String): List<String> = a[step].orEmpty().split(',').filter { it.isNotEmpty() }

    /** Labels of the options picked on [step]. */
    private fun labels(a: Map<String, String>, step: String): List<String> =
        s.anketa.steps.firstOrNull { it.key == step }?.options.orEmpty().filter { it.key in picked(a, step) }.map { it.label }

    /** AnketaMap: level from finished books and stories; what is hard is worked on first, the rest counts as strong. */
    private fun anketaMap(a: Map<String, String>): JsonObject {
        val books = a["books"]?.toIntOrNull() ?: 0
        val stories = a["stories"]?.toIntOrNull() ?: 0
        val gaps = labels(a, "hard")
        val strong = s.anketa.steps.firstOrNull { it.key == "hard" }?.options.orEmpty().map { it.label } - gaps.toSet()
        val want = labels(a, "want")
        val block = labels(a, "block")
        return obj("level" to when {
                books > 0 -> "Опытный автор: есть законченные книги"
                stories >= 3 -> "Пишущий автор: есть рассказы"
                else -> "Начинающий автор"
            },
            "strong" to strong, "gaps" to gaps, "goal" to if (want.isEmpty()) "" else "Курс ведёт к цели: " + want.joinToString(", "),
            "first" to gaps.take(2), "deep" to gaps.drop(2), "skip" to strong.take(2),
            "note" to if (block.isEmpty()) "" else "Что мешает писать: " + block.joinToString(", "))
    }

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

    /** TtsResp of a job; done gives la_audio.php's clip, relative to the site as the app expects. */
    private fun ttsJson(j: StubState.TtsJob): JsonObject = when {
        j.done -> obj("ok" to true, "state" to "done", "progress" to 100, "mp3" to j.mp3)
        j.polls > 0 -> obj("ok" to true, "state" to "processing", "progress" to 100 * j.polls / RadioActions.TTS_POLLS, "mp3" to "")
        else -> obj("ok" to true, "state" to "queued", "progress" to 5, "mp3" to "")
    }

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

    /** ContestActionResp's refusal: e is the code the screen tells apart. */
    private fun contestFail(e: String, msg: String) = obj("ok" to false, "e" to e, "msg" to msg)

    /** A badge: have of need done; AwardItem's fields. */
    private class Award(val code: String, val name: String, val group: String, val about: String, val have: Int, val need: Int) {
        val done get() = have >= need
        val progress get() = minOf(1f, have.toFloat() / need)
        fun json() = obj("code" to code, "name" to name, "group" to group, "about" to about, "done" to done.i, "have" to have,
            "need" to need, "left" to maxOf(0, need - have), "progress" to progress, "percent" to (progress * 100).toInt(),
            "hint" to if (done) "" else "Осталось: ${need - have}")
    }

    private fun roleOf(u: User) = if (s.books.any { it.author_id == u.id }) "writer" else "reader"

    /** Likes (votes_up) the person's books have gathered. */
    private fun personRating(u: User) = s.books.filter { it.author_id == u.id }.sumOf { it.votes_up }.toDouble()

    private fun seenText(min: Int) = when {
        min < 60 -> "был(а) $min мин назад"
        min < 1440 -> "был(а) ${min / 60} ч назад"
        else -> "был(а) ${min / 1440} дн назад"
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

    /** la_audio.php's link for a chapter with a voiceover (its book is narrated, or a TTS job of it is done), else null. */
    private fun voiceUrl(b: Book, idx: Int): String? {
        val id = chapterId(b, idx)
        if (s.voicedById(id) == null) return null
        if (s.narrations.any { it.book_id == b.id }) return base + "la_audio.php?chapter=$id"
        return s.ttsJobs.firstOrNull { it.chapter_id == id && it.done }?.let { base + it.mp3 }
    }

    private fun used24(u: User) = s.imports.count { it.user_id == u.id && it.ts > System.currentTimeMillis() / 1000 - 86400 }

    private fun quota(u: User): Array<Pair<String, Any?>> =
        used24(u).let { arrayOf("used24" to it, "limit" to IMPORT_LIMIT, "left" to maxOf(0, IMPORT_LIMIT - it)) }

    /** The seed's page at url on a supported site; the scheme, "www." and a closing "/" do not matter. */
    private fun externalPage(url: String): StubState.ExtPage {
        if (url.isEmpty()) throw ApiFail("url", "Вставьте ссылку на книгу")
        val key = pageKey(url)
        if (key.substringBefore('/') !in s.importSites) throw ApiFail("site", "С этой площадки перенос пока не поддерживается")
        return s.external.firstOrNull { pageKey(it.url) == key } ?: throw ApiFail("not_book", "По ссылке не нашлось книги")
    }

    private fun pageKey(url: String) = url.substringAfter("://").removePrefix("www.").removeSuffix("/")

    /** Characters of text, tags left out. */
    private fun chars(html: String) = html.replace(Regex("<[^>]*>"), "").length

    private companion object {
        const val PAGE = 10
        const val PEOPLE_PAGE = 20
        const val QUIZ_PASS = 60
        const val HW_PASS = 60
        const val HW_TRIES = 3
        /** Status requests before a sent homework comes back reviewed. */
        const val REVIEW_POLLS = 2
        val MSK: ZoneId = ZoneId.of("Europe/Moscow")
        const val IMPORT_LIMIT = 2
        const val FEED_PAGE = 5
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Europe/Moscow"))
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(MSK)
        val NEXT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM, HH:mm", Locale.forLanguageTag("ru"))
    }
}
