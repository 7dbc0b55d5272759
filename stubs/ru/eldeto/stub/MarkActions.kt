// Stand-in of the site's server for tests and the start command: NOT the real backend.
// la_author_mark.php (an author's mark: status, issue, check a number) and la_mark_card.php (the mark's card picture).
package ru.eldeto.stub

import kotlinx.serialization.json.JsonObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.time.LocalDate
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** All handlers run under synchronized(state) (see StubServer.serve). */
class MarkActions(private val s: StubState, private val base: String) {

    /** action name -> handler for la_author_mark.php. */
    val actions: Map<String, (Req) -> JsonObject> = mapOf(
        "status" to ::status,
        "issue" to ::issue,
        "check" to ::check,
    )

    /** MarkStatusResp: the caller's mark, or whether they may get one (an author of a published book); needs auth. */
    fun status(r: Req): JsonObject {
        val u = r.needUser()
        val m = s.marks.firstOrNull { it.user_id == u.id }
        val books = s.books.count { it.author_id == u.id }
        return obj("ok" to true, "has" to (m != null), "mark_no" to m?.no.orEmpty(), "issued" to m?.issued.orEmpty(),
            "books" to books, "can_issue" to (m == null && books > 0))
    }

    /** MarkIssueResp: issues the caller's mark, once, to an author of a published book; needs auth. */
    fun issue(r: Req): JsonObject {
        val u = r.needUser()
        s.marks.firstOrNull { it.user_id == u.id }?.let { return fail("already", "Знак уже выдан: ${it.no}") }
        if (s.books.none { it.author_id == u.id }) return fail("no_books", "Знак выдаётся автору хотя бы одной опубликованной книги")
        val m = StubState.Mark(u.id, "ЛА-%06d".format(s.marks.size + 1), LocalDate.now().toString())
        s.marks.add(m)
        return obj("ok" to true, "mark_no" to m.no, "issued" to m.issued)
    }

    /** MarkCheckResp: the owner of mark no (any letter case) and their books; no sign-in needed. */
    fun check(r: Req): JsonObject {
        val m = s.marks.firstOrNull { it.no.equals(r.str("no"), ignoreCase = true) }
            ?: return obj("ok" to true, "found" to false, "msg" to "Знака с таким номером нет")
        val a = s.userById(m.user_id)!!
        val books = s.books.filter { it.author_id == a.id }
        return obj("ok" to true, "found" to true, "mark_no" to m.no, "active" to true, "issued" to m.issued,
            "author" to obj("name" to a.name, "username" to a.username, "url" to base + "author/" + a.username, "avatar" to absUrl(base, a.avatar)),
            "books_count" to books.size, "books" to books.map { obj("title" to it.title, "slug" to it.slug, "cover" to "") }, "deposits" to 0)
    }

    /** la_mark_card.php?no=: the card of an issued mark as a PNG (1200×630 in tenths), or null for an unknown number. */
    fun card(no: String): ByteArray? = s.marks.firstOrNull { it.no == no }?.let { solidPng(120, 63, 0x7A2E5C) }

    private fun fail(e: String, msg: String) = obj("ok" to false, "e" to e, "msg" to msg)
}

/** A PNG of one colour, made here in code. */
fun solidPng(w: Int, h: Int, rgb: Int): ByteArray {
    val row = ByteArray(1 + 3 * w) { i -> if (i == 0) 0 else (rgb shr (8 * (2 - (i - 1) % 3))).toByte() }
    val pixels = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { z -> repeat(h) { z.write(row) } } }.toByteArray()
    val out = ByteArrayOutputStream()
    DataOutputStream(out).use { d ->
        fun chunk(type: String, data: ByteArray) {
            d.writeInt(data.size); d.writeBytes(type); d.write(data)
            d.writeInt(CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt())
        }
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
    }
    return out.toByteArray()
}
