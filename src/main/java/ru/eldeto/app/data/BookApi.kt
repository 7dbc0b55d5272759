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

    /** The community feed, newest first; before = next_before of the previous page, 0 for the first. */
    suspend fun socialFeed(before: Int = 0) = Net.json.decodeFromString(SocialFeedResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=social_feed" + (if (before > 0) "&before=$before" else "") + tok()))

    suspend fun postComments(postId: Int) = Net.json.decodeFromString(CommentsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=post_comments&post_id=$postId${tok()}"))

    /** parentId 0 posts a top-level comment, otherwise a reply to that comment. */
    suspend fun commentAdd(postId: Int, text: String, parentId: Int) =
        Net.json.decodeFromString(FeedCommentAddResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=comment_add",
            mapOf("post_id" to postId.toString(), "text" to text, "parent_id" to parentId.toString(),
                "access_token" to token())))

    suspend fun commentLike(postId: Int, commentId: Int) =
        Net.json.decodeFromString(PostLikeResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=comment_like",
            mapOf("post_id" to postId.toString(), "comment_id" to commentId.toString(), "access_token" to token())))

    suspend fun commentDelete(commentId: Int) =
        Net.json.decodeFromString(OkResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=comment_delete",
            mapOf("comment_id" to commentId.toString(), "access_token" to token())))

    suspend fun studioEvent(id: Int) = Net.json.decodeFromString(StudioEventResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=studio_event&id=$id${tok()}"))

    suspend fun studioQuestions(id: Int) = Net.json.decodeFromString(StudioQuestionsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=studio_questions&id=$id${tok()}"))

    suspend fun studioAsk(eventId: Int, text: String) =
        Net.json.decodeFromString(OkResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=studio_ask",
            mapOf("event_id" to eventId.toString(), "text" to text, "access_token" to token())))
}
