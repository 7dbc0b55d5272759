// Stand-in of the site's server for tests and the start command: NOT the real backend.
// This file holds the stub's in-memory state, loaded from stubs/seed.json. Tests may change it
// directly through StubServer.state (own a book, set the latest app version, ...).
package ru.eldeto.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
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
    )

    @Serializable
    data class Genre(val id: Int, val name: String, val slug: String)

    @Serializable
    data class Chapter(val title: String, val html: String)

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

    /** What app_ping.php answers; a relative apk_url is served under the stub's base. */
    @Serializable
    data class AppVersion(val version_code: Int, val version_name: String, val apk_url: String = "", val notes: String = "")

    @Serializable
    class Seed(
        val users: List<User> = emptyList(),
        val genres: List<Genre> = emptyList(),
        val books: List<Book> = emptyList(),
        val reviews: List<Review> = emptyList(),
        val notifications: List<Notif> = emptyList(),
        val events: List<Event> = emptyList(),
        val questions: List<Question> = emptyList(),
        val posts: List<Post> = emptyList(),
        val comments: List<Comment> = emptyList(),
        val latest_app: AppVersion,
    )

    val users: MutableList<User> = seed.users.toMutableList()
    val genres: MutableList<Genre> = seed.genres.toMutableList()
    val books: MutableList<Book> = seed.books.toMutableList()
    val reviews: MutableList<Review> = seed.reviews.toMutableList()
    val notifications: MutableList<Notif> = seed.notifications.toMutableList()
    val events: MutableList<Event> = seed.events.toMutableList()
    val questions: MutableList<Question> = seed.questions.toMutableList()
    val posts: MutableList<Post> = seed.posts.toMutableList()
    val comments: MutableList<Comment> = seed.comments.toMutableList()
    /** The latest app version; a test may replace it: state.latest = state.latest.copy(version_code = 99). */
    var latest: AppVersion = seed.latest_app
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
    fun book(slug: String): Book = books.first { it.slug == slug }
    fun bookBySlug(slug: String): Book? = books.firstOrNull { it.slug == slug }
    fun bookById(id: Int): Book? = books.firstOrNull { it.id == id }
    fun genreById(id: Int): Genre? = genres.firstOrNull { it.id == id }
    fun userByToken(token: String?): User? = token?.takeIf { it.isNotEmpty() }?.let { tokens[it] }?.let(::userById)

    fun isFree(b: Book): Boolean = b.is_free == 1 || b.price_kop <= 0
    fun chapterFree(b: Book, idx: Int): Boolean = isFree(b) || idx <= b.free_chapters
    fun hasAccess(b: Book, u: User?): Boolean = isFree(b) || (u != null && (b.id in u.owned || b.author_id == u.id))
    fun likes(b: Book): Int = users.count { b.id in it.liked }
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
