package ru.eldeto.app.data

import java.net.URLEncoder

import ru.eldeto.app.core.Session

/**
 * Every URL here already carries "?action=...", so query helpers only ever append "&"-prefixed
 * pairs.
 */
object BookApi {
    // Query suffix carrying the session token, or nothing when not signed in
    private fun tok() = (Session.token.value?.takeIf { it.isNotEmpty() }?.let { "&access_token=$it" }) ?: ""

    /**
     * The genres, reviews and studio_afisha requests carry no token even when signed in.
     */
    suspend fun genres() = Net.json.decodeFromString(GenresResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=genres"))

    /**
     * A null or empty genre is left out of the query, and so is free=false, rather than being sent
     * as empty values.
     */
    suspend fun catalog(genre: String? = null, sort: String = "hot", free: Boolean = false, page: Int = 1) =
        Net.json.decodeFromString(CatalogResp.serializer(), Net.getString(
            Net.base + "book_api.php?action=catalog&sort=$sort&page=$page" +
            (if (genre.isNullOrEmpty()) "" else "&genre=$genre") + (if (free) "&free=1" else "") + tok()))

    suspend fun book(slug: String) = Net.json.decodeFromString(BookResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=book&slug=$slug${tok()}"))

    suspend fun chapters(bookId: Int) = Net.json.decodeFromString(ChaptersResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=chapters&book_id=$bookId${tok()}"))

    suspend fun chapter(bookId: Int, idx: Int) = Net.json.decodeFromString(ChapterResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=chapter&book_id=$bookId&idx=$idx${tok()}"))

    suspend fun me() = Net.json.decodeFromString(MeResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=me${tok()}"))

    /**
     * Form encoding turns a space into "+", so "war and peace" is sent as "war+and+peace".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    suspend fun search(q: String) = Net.json.decodeFromString(SearchResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=search&q=${enc(q)}${tok()}"))

    suspend fun author(id: Int) = Net.json.decodeFromString(AuthorResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=author&id=$id${tok()}"))

    suspend fun reviews(bookId: Int) = Net.json.decodeFromString(ReviewsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=reviews&book_id=$bookId"))

    suspend fun library() = Net.json.decodeFromString(LibraryResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=library${tok()}"))

    suspend fun studioAfisha() = Net.json.decodeFromString(StudioAfishaResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=studio_afisha"))

    suspend fun download(bookId: Int) = Net.json.decodeFromString(DownloadResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=download&book_id=$bookId${tok()}"))

    /**
     * Bare token for form bodies. Unlike tok(), POST calls always send the access_token field,
     * empty when signed out.
     */
    private fun token(): String = Session.token.value?.takeIf { it.isNotEmpty() } ?: ""

    suspend fun bookLike(bookId: Int) =
        Net.json.decodeFromString(LikeResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=book_like",
            mapOf("book_id" to bookId.toString(), "access_token" to token())))

    suspend fun authorFollow(authorId: Int) =
        Net.json.decodeFromString(FollowResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=author_follow",
            mapOf("author_id" to authorId.toString(), "access_token" to token())))

    suspend fun notifications() = Net.json.decodeFromString(NotifResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=notifications${tok()}"))

    /**
     * Returns the raw response body; nothing is decoded here.
     */
    suspend fun notifSeen(): String =
        Net.postForm(Net.base + "book_api.php?action=notif_seen", mapOf("access_token" to token()))

    suspend fun radioCats() = Net.json.decodeFromString(RadioCatsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=radio_cats${tok()}"))

    suspend fun radioBookChapters(bookId: Int) = Net.json.decodeFromString(RadioChaptersResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=radio_book_chapters&book_id=$bookId${tok()}"))

    /** value: 1 like, -1 dislike, 0 clears the mark. */
    suspend fun radioFeedback(bookId: Int, value: Int) =
        Net.json.decodeFromString(RadioFeedbackResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=radio_feedback",
            mapOf("book_id" to bookId.toString(), "val" to value.toString(), "access_token" to token())))

    /** The chosen moods as "1,2,3". */
    suspend fun radioPrefSet(cats: List<Int>) =
        Net.json.decodeFromString(RadioPrefResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=radio_pref_set",
            mapOf("cats" to cats.joinToString(","), "access_token" to token())))

    suspend fun ttsStatus(chapterId: Int, voiceId: Int) = Net.json.decodeFromString(TtsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=tts_status&chapter_id=$chapterId&voice=$voiceId${tok()}"))

    suspend fun ttsSubmit(chapterId: Int, voiceId: Int) =
        Net.json.decodeFromString(TtsResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=tts_submit",
            mapOf("chapter_id" to chapterId.toString(), "voice" to voiceId.toString(), "access_token" to token())))
}
