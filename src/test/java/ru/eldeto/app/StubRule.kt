package ru.eldeto.app

import org.junit.rules.ExternalResource
import ru.eldeto.stub.StubServer

/** Starts the stub server for a test and points the app's Net.base at it. */
class StubRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        System.setProperty("eldeto.base", server.base)
    }

    override fun after() {
        server.stop()
        System.clearProperty("eldeto.base")
    }
}
