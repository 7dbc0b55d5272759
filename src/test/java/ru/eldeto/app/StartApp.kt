package ru.eldeto.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the stub server, launches MainActivity under Robolectric,
 * prints the texts of the first screen and writes target/screenshots/start.png. Left out of the
 * test suite; run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForText(stub.server.state.books.maxBy { it.views }.title)
        println("== First screen ==")
        rule.screenTexts().forEach(::println)
        println("== Screenshot: " + rule.screenshot(File("target/screenshots/start.png")).absolutePath)
    }
}
