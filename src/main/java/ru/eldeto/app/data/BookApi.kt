/*
 * Maps each server action to one suspend call against book_api.php under Net.base. Reads go
 * through Net.getString with query parameters and writes through Net.postForm with form fields,
 * and most replies are decoded by Net.json into the matching response type. Most requests carry
 * the session token from Session.token: reads append it as an access_token query suffix built by
 * tok(), and writes send it as a form field from token(). Free text passes through enc() for URL
 * encoding, while ids, pages and sort keys are inserted as given. The object keeps no state of its
 * own, so each call reads the token at the moment it builds its request.
 */
package ru.eldeto.app.data

import java.net.URLEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

import ru.eldeto.app.core.Session

/**
 * Nothing here catches exceptions, so a failure from Net, or a decode failure from Net.json on a
 * reply that does not match the response type, reaches the caller's coroutine.
 */
object BookApi {
    // Query suffix carrying the session token, or nothing when not signed in
    private fun tok() = (Session.token.value?.takeIf { it.isNotEmpty() }?.let { "&access_token=$it" }) ?: ""

    /** The site root without the trailing "/", for web links such as WEB + "/book/" + slug. */
    val WEB: String get() = Net.base.trimEnd('/')

    /**
     * Sends no token, so the genre list does not depend on who is signed in.
     */
    suspend fun genres() = Net.json.decodeFromString(GenresResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=genres"))

    /**
     * Optional parts are appended only when set: for example, catalog(genre = "x", free = true,
     * page = 2) builds "action=catalog&sort=hot&page=2&genre=x&free=1" plus the token suffix,
     * while a null or empty genre drops "&genre" entirely. genre and sort are not passed through
     * enc, so they must already be URL-safe keys.
     */
    suspend fun catalog(genre: String? = null, sort: String = "hot", free: Boolean = false, page: Int = 1) =
        Net.json.decodeFromString(CatalogResp.serializer(), Net.getString(
            Net.base + "book_api.php?action=catalog&sort=$sort&page=$page" +
            (if (genre.isNullOrEmpty()) "" else "&genre=$genre") + (if (free) "&free=1" else "") + tok()))

    /**
     * The slug goes into the URL unencoded, so it must be URL-safe as it stands.
     */
    suspend fun book(slug: String) = Net.json.decodeFromString(BookResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=book&slug=$slug${tok()}"))

    suspend fun chapters(bookId: Int) = Net.json.decodeFromString(ChaptersResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=chapters&book_id=$bookId${tok()}"))

    /**
     * Fetches one chapter by the book id and the idx position the server expects.
     */
    suspend fun chapter(bookId: Int, idx: Int) = Net.json.decodeFromString(ChapterResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=chapter&book_id=$bookId&idx=$idx${tok()}"))

    suspend fun me() = Net.json.decodeFromString(MeResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=me${tok()}"))

    /**
     * Uses form encoding: "a b&c" becomes "a+b%26c", and non-ASCII text such as Cyrillic becomes
     * percent-encoded UTF-8 bytes. Without it, a space or "&" in user input would break the query
     * or split it into extra parameters.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * The query is encoded, so free text with spaces or "&" arrives as one q value.
     */
    suspend fun search(q: String) = Net.json.decodeFromString(SearchResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=search&q=${enc(q)}${tok()}"))

    suspend fun author(id: Int) = Net.json.decodeFromString(AuthorResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=author&id=$id${tok()}"))

    /**
     * Sends no token, unlike the neighbouring book calls.
     */
    suspend fun reviews(bookId: Int) = Net.json.decodeFromString(ReviewsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=reviews&book_id=$bookId"))

    suspend fun library() = Net.json.decodeFromString(LibraryResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=library${tok()}"))

    /**
     * Also sent without a token.
     */
    suspend fun studioAfisha() = Net.json.decodeFromString(StudioAfishaResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=studio_afisha"))

    suspend fun download(bookId: Int) = Net.json.decodeFromString(DownloadResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=download&book_id=$bookId${tok()}"))

    /**
     * Same rule as tok(): a null or empty token counts as signed out. Here it yields the bare
     * value for a form body, so a signed-out write still sends an access_token field, only empty.
     */
    private fun token(): String = Session.token.value?.takeIf { it.isNotEmpty() } ?: ""

    /**
     * The reply shares LikeResp with setLike.
     */
    suspend fun bookLike(bookId: Int) =
        Net.json.decodeFromString(LikeResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=book_like",
            mapOf("book_id" to bookId.toString(), "access_token" to token())))

    suspend fun authorFollow(authorId: Int) =
        Net.json.decodeFromString(FollowResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=author_follow",
            mapOf("author_id" to authorId.toString(), "access_token" to token())))

    /** userId 0 is the signed-in user's own list; kind is "followers" or "following". */
    suspend fun followersList(userId: Int, kind: String, page: Int) = Net.json.decodeFromString(FollowersResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=followers_list&user_id=$userId&kind=$kind&page=$page${tok()}"))

    /**
     * Read-only. Marking notifications as seen is the separate POST in notifSeen.
     */
    suspend fun notifications() = Net.json.decodeFromString(NotifResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=notifications${tok()}"))

    /**
     * Returns the raw reply text without decoding it, so the caller decides whether to inspect it.
     */
    suspend fun notifSeen(): String =
        Net.postForm(Net.base + "book_api.php?action=notif_seen", mapOf("access_token" to token()))

    /**
     * Loads the categories whose ids poemsList takes as cat.
     */
    suspend fun poemCats() = Net.json.decodeFromString(PoemCatsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=poem_cats${tok()}"))

    /** cat is a category id, empty for every category; sort is new, rating, views or audio. */
    suspend fun poemsList(cat: String, sort: String, page: Int) = Net.json.decodeFromString(PoemsListResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=poems_list&cat=${enc(cat)}&sort=$sort&page=$page${tok()}"))

    /** key is the poem's slug or id. A reply without the poem throws IllegalStateException with the server's message. */
    suspend fun poemGet(key: String): PoemPage {
        // The key is encoded, so both a slug and a numeric id can be passed as text.
        val r = Net.json.decodeFromString(PoemGetResp.serializer(),
            Net.getString(Net.base + "book_api.php?action=poem_get&key=${enc(key)}${tok()}"))
        // With no item in the reply, error() throws with the server's message, or with a fixed
        // fallback text when the reply has no error either.
        val poem = r.item ?: error(r.error?.msg ?: "Стихотворение не найдено")
        // A blank more_title falls back to a fixed heading, so the "more by this author" block
        // always has a label.
        return PoemPage(poem, r.more_title.ifBlank { "Ещё у этого автора" }, r.more, r.also)
    }

    /** value 1 likes the poem, 0 takes the like back. */
    suspend fun setLike(poemId: Int, value: Int) =
        Net.json.decodeFromString(LikeResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=set_like",
            mapOf("id" to poemId.toString(), "value" to value.toString(), "access_token" to token())))

    /**
     * Asks for the audio attached to a book, with the token suffix.
     */
    suspend fun bookAudio(bookId: Int) = Net.json.decodeFromString(BookAudioResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=book_audio&book_id=$bookId${tok()}"))

    /** The reply's top-level values: strings, booleans and numbers (Long or Double); objects and null give null. */
    private suspend fun postMap(action: String, form: Map<String, String>): Map<String, Any?> =
        Net.json.parseToJsonElement(Net.postForm(Net.base + "book_api.php?action=$action", form)).jsonObject
            .mapValues { (_, v) -> (v as? JsonPrimitive)?.run { if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull } }

    /** Creates an unpublished work; the reply carries its "work_id". */
    suspend fun createWork(type: String, marketType: String, categoryId: Int, title: String, subtitle: String, annotation: String) =
        postMap("create_work", mapOf("type" to type, "market_type" to marketType, "category_id" to categoryId.toString(),
            "title" to title, "subtitle" to subtitle, "annotation" to annotation, "access_token" to token()))

    /**
     * Goes through postMap, so numeric fields come back as Long. For example, a createWork reply
     * of {"work_id": 17} yields 17L, which has to be converted to Int before it can be passed here
     * as workId.
     */
    suspend fun addVersion(workId: Int, text: String, title: String, summary: String) =
        postMap("add_version", mapOf("work_id" to workId.toString(), "text" to text, "title" to title,
            "summary" to summary, "access_token" to token()))

    /**
     * Takes the same work_id, and also replies through postMap's loose map.
     */
    suspend fun publishWork(workId: Int) =
        postMap("publish_work", mapOf("work_id" to workId.toString(), "access_token" to token()))

    /**
     * Lists courses. The ids it returns feed kursGet, kursEnroll and the other kurs calls.
     */
    suspend fun kursList() = Net.json.decodeFromString(KursListResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=kurs_list${tok()}"))

    /**
     * Loads one course by its id.
     */
    suspend fun kursGet(courseId: Int) = Net.json.decodeFromString(KursGetResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=kurs_get&course_id=$courseId${tok()}"))

    /**
     * Enrols the signed-in user, so a signed-out call sends an empty access_token.
     */
    suspend fun kursEnroll(courseId: Int) =
        Net.json.decodeFromString(KursEnrollResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=kurs_enroll",
            mapOf("course_id" to courseId.toString(), "access_token" to token())))

    /**
     * The Boolean is sent as "1" or "0", because form fields carry only strings.
     */
    suspend fun kursPlanSet(courseId: Int, on: Boolean) =
        Net.json.decodeFromString(KursPlanResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=kurs_plan_set",
            mapOf("course_id" to courseId.toString(), "on" to (if (on) "1" else "0"), "access_token" to token())))

    /**
     * Sends only the course id and the token.
     */
    suspend fun kursCertRequest(courseId: Int) =
        Net.json.decodeFromString(KursCertResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=kurs_cert_request",
            mapOf("course_id" to courseId.toString(), "access_token" to token())))

    /**
     * Loads one lesson by its id.
     */
    suspend fun kursLesson(lessonId: Int) = Net.json.decodeFromString(KursLessonResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=kurs_lesson&lesson_id=$lessonId${tok()}"))

    /**
     * The lesson id goes in the form body, not the URL.
     */
    suspend fun kursDoneLesson(lessonId: Int) =
        Net.json.decodeFromString(KursLessonDoneResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=kurs_lesson_done",
            mapOf("lesson_id" to lessonId.toString(), "access_token" to token())))

    /** answers maps question id to the chosen option's index; sent as "id:index" pairs, comma-separated. */
    suspend fun kursQuizCheck(lessonId: Int, answers: Map<Int, Int>) =
        Net.json.decodeFromString(KursQuizResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=kurs_quiz_check",
            mapOf("lesson_id" to lessonId.toString(), "answers" to answers.entries.joinToString(",") { "${it.key}:${it.value}" },
                "access_token" to token())))

    /**
     * The answer text travels in the form body rather than the URL, so it is not run through enc.
     */
    suspend fun kursHomeworkSend(lessonId: Int, text: String) =
        Net.json.decodeFromString(KursHomeworkSendResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=kurs_homework_send",
            mapOf("lesson_id" to lessonId.toString(), "text" to text, "access_token" to token())))

    /**
     * Reads back the state of homework sent with kursHomeworkSend for the same lessonId.
     */
    suspend fun kursHomeworkStatus(lessonId: Int) = Net.json.decodeFromString(KursHomeworkStatusResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=kurs_homework_status&lesson_id=$lessonId${tok()}"))

    /**
     * Loads the questionnaire whose answers kursAnketaSave sends back.
     */
    suspend fun kursAnketa() = Net.json.decodeFromString(KursAnketaResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=kurs_anketa${tok()}"))

    /** Each number goes as its own field, each set of picked option keys as one comma-separated field. */
    suspend fun kursAnketaSave(nums: Map<String, Int>, picks: Map<String, Set<String>>, via: String) =
        Net.json.decodeFromString(KursAnketaSaveResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=kurs_anketa_save",
            nums.mapValues { it.value.toString() } + picks.mapValues { it.value.joinToString(",") } +
                mapOf("via" to via, "access_token" to token())))

    /**
     * Lists the signed-in user's own books. Their ids feed myChapters.
     */
    suspend fun myBooks() = Net.json.decodeFromString(MyBooksResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=my_books${tok()}"))

    /**
     * Loads the chapter list of one of the user's own books.
     */
    suspend fun myChapters(bookId: Int) = Net.json.decodeFromString(MyChaptersResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=my_chapters&book_id=$bookId${tok()}"))

    /**
     * Reads the state of the user's imports.
     */
    suspend fun importState() = Net.json.decodeFromString(ImportStateResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=import_state${tok()}"))

    suspend fun importPreview(url: String) = Net.json.decodeFromString(ImportPreviewResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=import_preview&url=${enc(url)}${tok()}"))

    /**
     * Every value becomes a string field, with genreId converted by toString.
     */
    suspend fun importCreate(title: String, annotation: String, genreId: Int, coverUrl: String, source: String, sourceUrl: String) =
        Net.json.decodeFromString(ImportCreateResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=import_create",
            mapOf("title" to title, "annotation" to annotation, "genre_id" to genreId.toString(), "cover_url" to coverUrl,
                "source" to source, "source_url" to sourceUrl, "access_token" to token())))

    /**
     * Loads the mood categories whose ids radioPrefSet takes.
     */
    suspend fun radioCats() = Net.json.decodeFromString(RadioCatsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=radio_cats${tok()}"))

    /**
     * Loads the chapters of one book for radio playback.
     */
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

    /**
     * Shares TtsResp and the same chapterId and voice pair with ttsSubmit, so a submission and a
     * later status check can be read the same way.
     */
    suspend fun ttsStatus(chapterId: Int, voiceId: Int) = Net.json.decodeFromString(TtsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=tts_status&chapter_id=$chapterId&voice=$voiceId${tok()}"))

    /**
     * Posts the same chapterId and voice pair that ttsStatus queries.
     */
    suspend fun ttsSubmit(chapterId: Int, voiceId: Int) =
        Net.json.decodeFromString(TtsResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=tts_submit",
            mapOf("chapter_id" to chapterId.toString(), "voice" to voiceId.toString(), "access_token" to token())))

    /** The community feed, newest first; before = next_before of the previous page, 0 for the first. */
    suspend fun socialFeed(before: Int = 0) = Net.json.decodeFromString(SocialFeedResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=social_feed" + (if (before > 0) "&before=$before" else "") + tok()))

    /**
     * Loads the comments on one feed post.
     */
    suspend fun postComments(postId: Int) = Net.json.decodeFromString(CommentsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=post_comments&post_id=$postId${tok()}"))

    /** parentId 0 posts a top-level comment, otherwise a reply to that comment. */
    suspend fun commentAdd(postId: Int, text: String, parentId: Int) =
        Net.json.decodeFromString(FeedCommentAddResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=comment_add",
            mapOf("post_id" to postId.toString(), "text" to text, "parent_id" to parentId.toString(),
                "access_token" to token())))

    /**
     * Needs both ids, and the reply is decoded as PostLikeResp.
     */
    suspend fun commentLike(postId: Int, commentId: Int) =
        Net.json.decodeFromString(PostLikeResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=comment_like",
            mapOf("post_id" to postId.toString(), "comment_id" to commentId.toString(), "access_token" to token())))

    /**
     * Needs only the comment id. The reply is a plain OkResp.
     */
    suspend fun commentDelete(commentId: Int) =
        Net.json.decodeFromString(OkResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=comment_delete",
            mapOf("comment_id" to commentId.toString(), "access_token" to token())))

    /**
     * Loads one studio event.
     */
    suspend fun studioEvent(id: Int) = Net.json.decodeFromString(StudioEventResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=studio_event&id=$id${tok()}"))

    /**
     * Loads the questions on the same event id that studioAsk posts to.
     */
    suspend fun studioQuestions(id: Int) = Net.json.decodeFromString(StudioQuestionsResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=studio_questions&id=$id${tok()}"))

    suspend fun studioAsk(eventId: Int, text: String) =
        Net.json.decodeFromString(OkResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=studio_ask",
            mapOf("event_id" to eventId.toString(), "text" to text, "access_token" to token())))

    /**
     * Loads one contest. Its entry ids feed contestVote.
     */
    suspend fun contestGet(id: Int) = Net.json.decodeFromString(ContestGetResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=contest_get&id=$id${tok()}"))

    /**
     * Votes by entry id rather than by contest id.
     */
    suspend fun contestVote(entryId: Int) =
        Net.json.decodeFromString(ContestActionResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=contest_vote",
            mapOf("entry_id" to entryId.toString(), "access_token" to token())))

    /**
     * Enters a book into a contest. The reply type is shared with contestVote.
     */
    suspend fun contestEnter(contestId: Int, bookId: Int) =
        Net.json.decodeFromString(ContestActionResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=contest_enter",
            mapOf("contest_id" to contestId.toString(), "book_id" to bookId.toString(), "access_token" to token())))

    /**
     * Only query and city go through enc, since they are free text. role and sort are inserted
     * raw, so an empty query still sends "q=".
     */
    suspend fun peopleList(query: String, role: String, city: String, sort: String, page: Int) =
        Net.json.decodeFromString(PeopleListResp.serializer(), Net.getString(
            Net.base + "book_api.php?action=people_list&q=${enc(query)}&role=$role&city=${enc(city)}&sort=$sort&page=$page${tok()}"))

    /**
     * Reads the signed-in user's balance.
     */
    suspend fun payBalance() = Net.json.decodeFromString(PayBalanceResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=pay_balance${tok()}"))

    /**
     * limit caps how many history entries are requested.
     */
    suspend fun payHistory(limit: Int) = Net.json.decodeFromString(PayHistoryResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=pay_history&limit=$limit${tok()}"))

    /** Starts a top-up of amount roubles; the reply carries the payment page's url and the topup_id to poll. */
    suspend fun topupStart(amount: Int) =
        Net.json.decodeFromString(TopupStartResp.serializer(), Net.postForm(
            Net.base + "book_api.php?action=topup_start",
            mapOf("amount" to amount.toString(), "access_token" to token())))

    /**
     * Takes the topup_id returned by topupStart.
     */
    suspend fun topupStatus(topupId: Int) = Net.json.decodeFromString(TopupStatusResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=topup_status&topup_id=$topupId${tok()}"))

    /**
     * Loads the signed-in user's account.
     */
    suspend fun account() = Net.json.decodeFromString(AccountResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=account${tok()}"))

    /**
     * The city name is encoded, so spaces and Cyrillic letters survive in the query.
     */
    suspend fun geoRecommend(city: String) = Net.json.decodeFromString(GeoRecommendResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=geo_recommend&city=${enc(city)}${tok()}"))

    /** Saves the signed-in user's city; the reply is not read. */
    suspend fun geoSet(city: String): String =
        Net.postForm(Net.base + "book_api.php?action=geo_set", mapOf("city" to city, "access_token" to token()))

    /**
     * Covers the whole book, using action biblio. The overload below uses biblio_chapter but
     * decodes the same BiblioResp.
     */
    suspend fun biblio(bookId: Int) = Net.json.decodeFromString(BiblioResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=biblio&book_id=$bookId${tok()}"))

    /** Only the characters who appear in that chapter. */
    suspend fun biblio(bookId: Int, chapter: Int) = Net.json.decodeFromString(BiblioResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=biblio_chapter&book_id=$bookId&chapter=$chapter${tok()}"))
}
