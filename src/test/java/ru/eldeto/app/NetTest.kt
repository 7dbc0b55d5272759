/*
 * Calls the network layer directly against the stub's server, with no UI: JSON decoding, HTTP
 * error handling, login with right, wrong and empty replies, and the update check. Each test runs
 * inside runBlocking, so the suspending calls finish before the assertions. One test starts its
 * own local HTTP server and points the client at it through the eldeto.base system property.
 */
package ru.eldeto.app

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.AuthApi
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.GenresResp
import ru.eldeto.app.data.Net
import ru.eldeto.app.data.UpdateApi
import java.io.IOException
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetTest {
    /**
     * The only rule here; it provides the server and state that the API calls reach.
     */
    @get:Rule val stub = StubRule()

    @Test
    fun getReadsJsonFromTheServer() = runBlocking {
        // Fetches the raw body with Net.getString and decodes it with the app's own Json settings,
        // which covers both the transport and the genres model.
        val r = Net.json.decodeFromString(GenresResp.serializer(), Net.getString(Net.base + "book_api.php?action=genres"))
        assertTrue(r.ok)
        assertEquals(stub.server.state.genres.map { it.name }, r.genres.map { it.name })
    }

    @Test
    fun serverErrorThrows() = runBlocking {
        try {
            Net.getString(Net.base + "book_api.php?action=no_such_action")
            fail("no error")
        } catch (e: IOException) {
            assertEquals("HTTP 404", e.message)
        }
    }

    @Test
    fun loginWithTheRightPasswordGivesAWorkingToken() = runBlocking {
        val r = AuthApi.login("reader", "reader123")
        assertEquals("200", r.api_status)
        Session.token.value = r.access_token
        try {
            // BookApi.me sends the token held in Session. The finally block clears it so that
            // later code runs as a guest.
            assertEquals(stub.server.state.user("reader").name, BookApi.me().user.name)
        } finally {
            Session.token.value = null
        }
    }

    @Test
    fun loginWithAWrongPasswordIsRefused() = runBlocking {
        val r = AuthApi.login("reader", "wrong")
        // A refusal arrives as api_status «400» with no token and a non-blank error text, not as
        // an exception.
        assertEquals("400", r.api_status)
        assertNull(r.access_token)
        assertTrue(r.errors!!.error_text.isNotBlank())
    }

    @Test
    fun anEmptyLoginReplyIsAnError() = runBlocking {
        // Port 0 lets the system pick a free port. The handler answers 200 with length -1, which
        // for HttpServer means the response has no body.
        val blank = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        // Net.base follows this property, so the login request goes to the blank server.
        System.setProperty("eldeto.base", "http://127.0.0.1:${blank.address.port}/")
        try {
            AuthApi.login("reader", "reader123")
            fail("no error")
        } catch (e: IllegalStateException) {
            // An empty body from the login endpoint is reported as an IllegalStateException with
            // this message.
            assertEquals("Пустой ответ сервера авторизации", e.message)
        } finally {
            blank.stop(0)
        }
    }

    @Test
    fun latestVersionComesFromTheServer() = runBlocking {
        val state = stub.server.state
        // Changing the state's latest record is enough for UpdateApi.latest to return the new code
        // and name.
        state.latest = state.latest.copy(version_code = 42, version_name = "4.2")
        val v = UpdateApi.latest("device-1", "1.0")
        assertEquals(42, v.version_code)
        assertEquals("4.2", v.version_name)
    }
}
