// Stand-in of the site's server for tests and the start command: NOT the real backend.
// This file holds the stub's in-memory state, loaded from stubs/seed.json. Tests may change it
// directly through StubServer.state (own a book, set the latest app version, ...).
package ru.eldeto.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.security.SecureRandom

/** Everything the stub knows. Handlers run under synchronized(state); tests change it between requests. */
class StubState(seed: Seed) {
    /** A site user (reader or author). Money is in kopecks; the sets hold book ids / user ids. */
    @Serializable
    class User(
        val id: Int,
        val username: String,
        val password: String,
        val name: String,
        val avatar: String = "",
        val about: String = "",
        val verified: Int = 0,
        var main_kop: Int = 0,
        var bonus_kop: Int = 0,
        val liked: MutableSet<Int> = mutableSetOf(),
        val owned: MutableSet<Int> = mutableSetOf(),
        val read: MutableSet<Int> = mutableSetOf(),
        val following: MutableSet<Int> = mutableSetOf(),
        /** Radio marks: book id -> 1 (like) or -1 (dislike, left out of the feed). */
        val radioMarks: MutableMap<Int, Int> = mutableMapOf(),
        /** The radio moods chosen (genre ids, at most three). */
        var radioCats: List<Int> = emptyList(),
        /** Where the user lives, as geo_set saved it; authors are recommended by it. */
        var city: String = "",
        /** ISO date of sign-up; people sort "new" on it. */
        val joined: String = "",
        /** Minutes since last seen on the site; under 5 counts as online. */
        val seen_min: Int = 0,
        /** Notification kinds the user set (notify_prefs_save); a kind never set is on. */
        val notify: MutableMap<String, Boolean> = mutableMapOf(),
    )

    @Serializable
    data class Genre(val id: Int, val name: String, val slug: String)

    @Serializable
    data class Chapter(val title: String, val html: String)

    /** A chapter not yet published: a draft, or scheduled in_min minutes after load when in_min > 0. */
    @Serializable
    data class Pending(val title: String, val html: String = "", val in_min: Long = 0)

    /** A book; chapters are numbered idx = 1..n, and 1..free_chapters are free on a paid book. */
    @Serializable
    data class Book(
        val id: Int,
        val slug: String,
        val title: String,
        val author_id: Int,
        val genre_id: Int,
        val price_kop: Int = 0,
        val is_free: Int = 0,
        val free_chapters: Int = 0,
        val rating: Double = 0.0,
        val views: Int = 0,
        val votes_up: Int = 0,
        val completed: Int = 0,
        val exclusive: Int = 0,
        val age_label: String = "",
        /** ISO date; "new" sorts on it. */
        val created: String = "",
        val annotation: String = "",
        val chapters: List<Chapter> = emptyList(),
        /** Seen only in the author's cabinet, after the published chapters. */
        val unpublished: List<Pending> = emptyList(),
        /** Topics the catalog can be filtered by (action=tags counts them). */
        val tags: List<String> = emptyList(),
    )

    @Serializable
    data class Review(val id: Int, val book_id: Int, val user_id: Int, val rating: Int, val text: String, val created: String)

    /** time is Unix seconds; a seed gives ago_min instead, counted back from load time. */
    @Serializable
    class Notif(val user_id: Int, val text: String, val from_id: Int = 0, var time: Long = 0, val ago_min: Long = 0, var seen: Int = 0)

    /** starts_ts is Unix seconds; a seed gives starts_in_min instead, counted from load time. */
    @Serializable
    class Event(
        val id: Int, val title: String, val host_id: Int, val room_type: String = "",
        var starts_ts: Long = 0, val starts_in_min: Long = 0, val duration_min: Int = 60, val cover: String = "",
        val description: String = "",
    )

    /** A question to a studio event's host; time as in [Notif]. */
    @Serializable
    class Question(val id: Int, val event_id: Int, val user_id: Int, val text: String, var time: Long = 0, val ago_min: Long = 0)

    /**
     * A feed post; ids grow with time, so the feed is newest first by id. url is relative to the base:
     * "book/<slug>" links a book, "studio/event/<id>" a studio event (room). time as in [Notif].
     */
    @Serializable
    class Post(
        val id: Int, val user_id: Int, val text: String, val url: String = "", val image: String = "",
        var time: Long = 0, val ago_min: Long = 0, val liked_by: Set<Int> = emptySet(),
    )

    /** A comment on a post; parent_id is the top-level comment it answers, 0 for a top-level one. */
    @Serializable
    class Comment(
        val id: Int, val post_id: Int, val user_id: Int, val text: String, val parent_id: Int = 0,
        var time: Long = 0, val ago_min: Long = 0, val liked_by: MutableSet<Int> = mutableSetOf(),
    )

    @Serializable
    data class PoemCat(val id: Int, val name: String, val slug: String)

    /**
     * A poem; its id is in the books' id space (a poem is liked, owned and bought like a book). text holds
     * lines, strophes parted by a blank line. create_work adds an unpublished one, publish_work publishes it.
     */
    @Serializable
    class Poem(
        val id: Int, val slug: String, var title: String, val author_id: Int, val cat_id: Int,
        val poet: String = "", val year: String = "", val note: String = "", var text: String = "",
        val price_kop: Int = 0, val audio: String = "", val views: Int = 0, val rating: Double = 0.0,
        val cert: Int = 0, val ai_check: Int = 0, var created: String = "", var published: Boolean = true,
    )

    /** A book's page on another site that the import can read (the stub fetches nothing). */
    @Serializable
    data class ExtPage(
        val url: String, val title: String, val author: String = "", val annotation: String = "",
        val genre_id: Int = 0, val chapters: Int = 0, val volume_text: String = "",
    )

    /** One book import of a user at ts (Unix seconds); the daily quota counts these. */
    class Imported(val user_id: Int, val book_id: Int, val ts: Long)
    /** A book that a user (a narrator) has read aloud: its chapters play in a live voice. */
    @Serializable
    data class Narration(val book_id: Int, val user_id: Int)

    /** A TTS voiceover of a chapter in a voice; each status poll moves it on. */
    class TtsJob(val chapter_id: Int, val voice: Int, var polls: Int = 0) {
        val done: Boolean get() = polls >= RadioActions.TTS_POLLS
        /** Its clip on la_audio.php, relative to the stub's base. */
        val mp3: String get() = "la_audio.php?chapter=$chapter_id&voice=$voice"
    }

    /** What app_ping.php answers; a relative apk_url is served under the stub's base. */
    @Serializable
    data class AppVersion(val version_code: Int, val version_name: String, val apk_url: String = "", val notes: String = "")

    /** A quiz question; correct is the index of the right option in opts. */
    @Serializable
    data class QuizQ(val id: Int, val question: String, val opts: List<String>, val correct: Int, val explanation: String = "")

    /**
     * A lesson; cards are passed on as they stand (KursLessonCard). A lesson opens with free_preview, or to an
     * enrolled user once the one before it is done; hw_task and quiz give it homework and a quiz.
     */
    @Serializable
    data class Lesson(
        val id: Int, val num: Int, val title: String, val minutes: Int = 10, val image: String = "",
        val free_preview: Int = 0, val lead: String = "", val cards: List<JsonObject> = emptyList(),
        val practice: String = "", val body: String = "", val hw_task: String = "", val quiz: List<QuizQ> = emptyList(),
        val audio_url: String = "",
    )

    /** A course taught by user teacher_id; price_kop > 0 makes it paid, and the stub enrols nobody in it. */
    @Serializable
    data class Course(
        val id: Int, val title: String, val summary: String = "", val descr: String = "", val cover: String = "",
        val level: String = "", val level_label: String = "", val price_kop: Int = 0, val cert_on: Int = 1,
        val teacher_id: Int = 0, val lessons: List<Lesson> = emptyList(),
    )

    /** A user's enrolment in a course: the twice-a-week schedule, and the certificate once issued. */
    class Enrolment(var plan: Boolean = false, var cert: String = "", var certScore: Int = 0, var certIssued: String = "")

    /** The user's best quiz score on a lesson and the number of tries. */
    class QuizTry(var score: Int = 0, var tries: Int = 0)

    /** A sent homework: status requests (polls) move it from queued through doing to done, reviewed. */
    class Homework(val answer: String, val tries: Int, var status: String = "queued", var polls: Int = 0,
                   var score: Int = 0, var passed: Boolean = false, var review: String = "", var reviewed: String = "")

    /** The course questionnaire: "range" steps hold number items, other steps options to pick (at most max). */
    @Serializable
    data class AnketaItem(val key: String, val label: String, val hint: String = "", val min: Int = 0, val max: Int = 10)

    @Serializable
    data class AnketaOpt(val key: String, val label: String)

    @Serializable
    data class AnketaStep(val key: String, val type: String, val title: String, val sub: String = "", val max: Int = 0,
                          val items: List<AnketaItem> = emptyList(), val options: List<AnketaOpt> = emptyList())

    @Serializable
    data class Anketa(val title: String = "", val intro: String = "", val submit: String = "", val note: String = "",
                      val steps: List<AnketaStep> = emptyList())

    /** A contest for books of genre_id; active = 1 while it takes entries and votes. */
    @Serializable
    class Contest(
        val id: Int, val title: String, val description: String = "", val rules: String = "", val prize: String = "",
        val genre_id: Int = 0, val deadline: String = "", val status: String = "", val active: Int = 0,
        val entries: MutableList<Entry> = mutableListOf(),
    )

    /** A book entered in a contest; voters are the users who voted for it, each counted once. */
    @Serializable
    class Entry(val id: Int, val book_id: Int, val is_winner: Int = 0, val voters: MutableSet<Int> = mutableSetOf())

    /** An author's mark: its number and the day it was issued. */
    class Mark(val user_id: Int, val no: String, val issued: String)
    /** A money movement of a user: direction credit|debit, on account main|bonus; created is ISO. */
    @Serializable
    data class LedgerEntry(val user_id: Int, val direction: String, val amount_kop: Int, val kind: String, val title: String = "",
                     val note: String = "", val created: String, val account: String = "main") {
        val signed: Int get() = if (direction == "credit") amount_kop else -amount_kop
    }

    /** A started top-up of amount roubles. The stub takes no payments, so none is ever paid. */
    class Topup(val id: Int, val user_id: Int, val amount: Int)

    /** A book's characters, relations, locations and world, passed on as they stand (BiblioChar, ...). */
    @Serializable
    data class Biblio(val book_id: Int, val characters: List<JsonObject> = emptyList(), val relations: List<JsonObject> = emptyList(),
                      val locations: List<JsonObject> = emptyList(), val world: List<JsonObject> = emptyList())

    @Serializable
    class Seed(
        val users: List<User> = emptyList(),
        val genres: List<Genre> = emptyList(),
        val books: List<Book> = emptyList(),
        val reviews: List<Review> = emptyList(),
        val notifications: List<Notif> = emptyList(),
        val events: List<Event> = emptyList(),
        val poem_cats: List<PoemCat> = emptyList(),
        val poems: List<Poem> = emptyList(),
        val narrations: List<Narration> = emptyList(),
        val questions: List<Question> = emptyList(),
        val posts: List<Post> = emptyList(),
        val comments: List<Comment> = emptyList(),
        val latest_app: AppVersion,
        val courses: List<Course> = emptyList(),
        val anketa: Anketa = Anketa(),
        val drafts: List<Book> = emptyList(),
        val import_sites: List<String> = emptyList(),
        val external: List<ExtPage> = emptyList(),
        val contests: List<Contest> = emptyList(),
        val topup_tiers: List<Int> = emptyList(),
        val ledger: List<LedgerEntry> = emptyList(),
        val biblio: List<Biblio> = emptyList(),
        val notify_kinds: Map<String, String> = emptyMap(),
    )

    val users: MutableList<User> = seed.users.toMutableList()
    val genres: MutableList<Genre> = seed.genres.toMutableList()
    val books: MutableList<Book> = seed.books.toMutableList()
    val reviews: MutableList<Review> = seed.reviews.toMutableList()
    val notifications: MutableList<Notif> = seed.notifications.toMutableList()
    val events: MutableList<Event> = seed.events.toMutableList()
    val poemCats: MutableList<PoemCat> = seed.poem_cats.toMutableList()
    val poems: MutableList<Poem> = seed.poems.toMutableList()
    val narrations: MutableList<Narration> = seed.narrations.toMutableList()
    /** Chapter id -> times played on the radio. */
    val plays: MutableMap<Int, Int> = mutableMapOf()
    val ttsJobs: MutableList<TtsJob> = mutableListOf()
    val questions: MutableList<Question> = seed.questions.toMutableList()
    val posts: MutableList<Post> = seed.posts.toMutableList()
    val comments: MutableList<Comment> = seed.comments.toMutableList()
    /** The latest app version; a test may replace it: state.latest = state.latest.copy(version_code = 99). */
    var latest: AppVersion = seed.latest_app
    val courses: MutableList<Course> = seed.courses.toMutableList()
    val anketa: Anketa = seed.anketa
    /** Keyed by (user id, course id). */
    val enrolments: MutableMap<Pair<Int, Int>, Enrolment> = mutableMapOf()
    /** (user id, lesson id) of every lesson a user marked done. */
    val lessonsDone: MutableSet<Pair<Int, Int>> = mutableSetOf()
    /** Keyed by (user id, lesson id). */
    val quizTries: MutableMap<Pair<Int, Int>, QuizTry> = mutableMapOf()
    /** Keyed by (user id, lesson id). */
    val homework: MutableMap<Pair<Int, Int>, Homework> = mutableMapOf()
    /** user id -> saved questionnaire fields: a number per item key, comma-separated option keys per step key. */
    val anketaAnswers: MutableMap<Int, Map<String, String>> = mutableMapOf()
    /** Authors' books not yet published (drafts, imports): only the author's cabinet shows them. */
    val drafts: MutableList<Book> = seed.drafts.toMutableList()
    /** Sites a book can be imported from, and their book pages. */
    val importSites: List<String> = seed.import_sites
    val external: List<ExtPage> = seed.external
    val imports: MutableList<Imported> = mutableListOf()
    val contests: MutableList<Contest> = seed.contests.toMutableList()
    val marks: MutableList<Mark> = mutableListOf()
    /** Top-up amounts in roubles. */
    val topupTiers: List<Int> = seed.topup_tiers
    val ledger: MutableList<LedgerEntry> = seed.ledger.toMutableList()
    val topups: MutableList<Topup> = mutableListOf()
    val biblio: List<Biblio> = seed.biblio
    /** Notification kinds the site sends: key -> label, in the order shown. */
    val notifyKinds: Map<String, String> = seed.notify_kinds
    /** Unix seconds at load; scheduled chapters count from it. */
    val loaded: Long = System.currentTimeMillis() / 1000
    /** access_token -> user id; filled by logins (or by a test through [login]/[tokenFor]). */
    val tokens: MutableMap<String, Int> = mutableMapOf()

    init {
        val now = System.currentTimeMillis() / 1000
        notifications.forEach { if (it.time == 0L) it.time = now - it.ago_min * 60 }
        events.forEach { if (it.starts_ts == 0L) it.starts_ts = now + it.starts_in_min * 60 }
        questions.forEach { if (it.time == 0L) it.time = now - it.ago_min * 60 }
        posts.forEach { if (it.time == 0L) it.time = now - it.ago_min * 60 }
        comments.forEach { if (it.time == 0L) it.time = now - it.ago_min * 60 }
    }

    fun user(username: String): User = users.first { it.username == username }
    fun userById(id: Int): User? = users.firstOrNull { it.id == id }

    /** [u] follows or stops following author [authorId] (nobody follows themselves); returns the author. */
    fun toggleFollow(u: User, authorId: Int): User {
        val a = userById(authorId) ?: throw ApiFail("not_found", "Автор не найден")
        if (a.id == u.id) throw ApiFail("self", "Нельзя подписаться на себя")
        if (!u.following.remove(a.id)) u.following.add(a.id)
        return a
    }
    fun book(slug: String): Book = books.first { it.slug == slug }
    fun bookBySlug(slug: String): Book? = books.firstOrNull { it.slug == slug }
    fun bookById(id: Int): Book? = books.firstOrNull { it.id == id }
    fun genreById(id: Int): Genre? = genres.firstOrNull { it.id == id }
    fun userByToken(token: String?): User? = token?.takeIf { it.isNotEmpty() }?.let { tokens[it] }?.let(::userById)

    fun isFree(b: Book): Boolean = b.is_free == 1 || b.price_kop <= 0
    fun chapterFree(b: Book, idx: Int): Boolean = isFree(b) || idx <= b.free_chapters
    fun hasAccess(b: Book, u: User?): Boolean = isFree(b) || (u != null && (b.id in u.owned || b.author_id == u.id))
    fun likes(b: Book): Int = users.count { b.id in it.liked }
    fun poemAccess(p: Poem, u: User?): Boolean = p.price_kop <= 0 || (u != null && (p.id in u.owned || p.author_id == u.id))
    fun poemLikes(p: Poem): Int = users.count { p.id in it.liked }
    /** The next id free among books and poems. */
    fun nextBookId(): Int = (books.map { it.id } + poems.map { it.id }).max() + 1
    fun subscribers(u: User): Int = users.count { u.id in it.following }

    /** Checks the password; on success a new random token is mapped to the user and returned. */
    fun login(username: String, password: String): String? {
        val u = users.firstOrNull { it.username == username && it.password == password } ?: return null
        return tokenFor(u)
    }

    /** A fresh token for [u], for tests that want to sign in without the login request. */
    fun tokenFor(u: User): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }.also { tokens[it] = u.id }
    }

    companion object {
        private val random = SecureRandom()
        private val json = Json { ignoreUnknownKeys = true }

        fun load(file: File): StubState = StubState(json.decodeFromString(Seed.serializer(), file.readText()))
    }
}
