package ru.eldeto.app

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.eldeto.app.core.Session
import ru.eldeto.stub.StubServer

/**
 * Starts the stub server for a test, points the app's Net.base at it and starts signed out. It also
 * registers the library's ComponentActivity, in which createComposeRule shows a screen: the app's
 * manifest does not declare it.
 */
class StubRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        System.setProperty("eldeto.base", server.base)
        runBlocking { Session.clear() }
        val ctx: Context = ApplicationProvider.getApplicationContext()
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
    }

    /** Signs a seed user in as a saved session, as after an earlier login. */
    fun signIn(username: String = "reader") = runBlocking { Session.save(server.state.tokenFor(server.state.user(username))) }

    override fun after() {
        server.stop()
        System.clearProperty("eldeto.base")
    }
}
