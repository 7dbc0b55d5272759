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

    suspend fun myBooks() = Net.json.decodeFromString(MyBooksResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=my_books${tok()}"))

    suspend fun myChapters(bookId: Int) = Net.json.decodeFromString(MyChaptersResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=my_chapters&book_id=$bookId${tok()}"))

    suspend fun importState() = Net.json.decodeFromString(ImportStateResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=import_state${tok()}"))

    suspend fun importPreview(url: String) = Net.json.decodeFromString(ImportPreviewResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=import_preview&url=${enc(url)}${tok()}"))

    suspend fun importCreate(title: String, annotation: String, genreId: Int, coverUrl: String, source: String, sourceUrl: String) =
        Net.json.decodeFromString(ImportCreateResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=import_create",
            mapOf("title" to title, "annotation" to annotation, "genre_id" to genreId.toString(), "cover_url" to coverUrl,
                "source" to source, "source_url" to sourceUrl, "access_token" to token())))
}
