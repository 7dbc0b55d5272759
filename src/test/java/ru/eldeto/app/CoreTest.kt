/*
 * Unit tests of the local state helpers on a Robolectric context. They cover bookmarks and
 * last-read progress in Reading, the device id in Device, and the saved token in Session.
 */
package ru.eldeto.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.eldeto.app.core.Bookmark
import ru.eldeto.app.core.Device
import ru.eldeto.app.core.LastRead
import ru.eldeto.app.core.Reading
import ru.eldeto.app.core.Session

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun bookmarkTogglesOnAndOff() {
        // toggleBookmark returns true when it adds and false when it removes. Lookups must match
        // both the book id and the chapter index.
        assertTrue(Reading.toggleBookmark(ctx, Bookmark(7, 3, "Книга")))
        assertTrue(Reading.isBookmarked(ctx, 7, 3))
        assertFalse(Reading.isBookmarked(ctx, 7, 4))
        assertFalse(Reading.toggleBookmark(ctx, Bookmark(7, 3, "Книга")))
        assertFalse(Reading.isBookmarked(ctx, 7, 3))
    }

    @Test
    fun bookmarksKeepTheNewest200() {
        for (i in 1..205) Reading.toggleBookmark(ctx, Bookmark(1, i, "Книга"))
        val list = Reading.bookmarks(ctx)
        // Of 205 bookmarks only the newest 200 stay, newest first. So 205 leads, chapters 1 to 5
        // are dropped, and 6 is the oldest kept.
        assertEquals(200, list.size)
        assertEquals(205, list.first().idx)
        assertFalse(Reading.isBookmarked(ctx, 1, 5))
        assertTrue(Reading.isBookmarked(ctx, 1, 6))
    }

    @Test
    fun lastReadIsSavedWithTimeAndCleared() {
        assertNull(Reading.lastRead(ctx))
        Reading.saveProgress(ctx, LastRead(4, 2, "Книга", "Глава 2"))
        val lr = Reading.lastRead(ctx)!!
        assertEquals(listOf(4, 2), listOf(lr.bookId, lr.idx))
        // saveProgress stamps the entry with a positive time.
        assertTrue(lr.ts > 0)
        Reading.clearLast(ctx)
        assertNull(Reading.lastRead(ctx))
    }

    @Test
    fun deviceIdIsStableAndReplacesAnEmptyOne() {
        val id = Device.id(ctx)
        // The id is 32 lowercase hex characters and is the same on the next call.
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        assertEquals(id, Device.id(ctx))
        // An empty stored id counts as none, so the next call makes a new one.
        ctx.getSharedPreferences("la_device", Context.MODE_PRIVATE).edit().putString("id", "").commit()
        val fresh = Device.id(ctx)
        assertEquals(32, fresh.length)
        assertNotEquals(id, fresh)
    }

    @Test
    fun sessionTokenSurvivesARestartUntilLogout() = runBlocking {
        Session.save("tok-1")
        assertTrue(Session.loggedIn)
        Session.token.value = null          // as after a restart
        Session.load()
        assertEquals("tok-1", Session.token.value)
        Session.logout()
        assertFalse(Session.loggedIn)
        // After logout, load finds no saved token.
        Session.load()
        assertNull(Session.token.value)
    }
}
