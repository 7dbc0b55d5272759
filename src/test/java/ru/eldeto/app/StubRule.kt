package ru.eldeto.app

import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import ru.eldeto.app.core.Session
import ru.eldeto.stub.StubServer

/** Starts the stub server for a test, points the app's Net.base at it and starts signed out. */
class StubRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        System.setProperty("eldeto.base", server.base)
        runBlocking { Session.clear() }
    }

    /** Signs a seed user in as a saved session, as after an earlier login. */
    fun signIn(username: String = "reader") = runBlocking { Session.save(server.state.tokenFor(server.state.user(username))) }

    override fun after() {
        server.stop()
        System.clearProperty("eldeto.base")
    }
}
