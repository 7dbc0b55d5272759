package ru.eldeto.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToIndex
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors

// Helpers for tests that drive the app's screens.

/** Starts the app as its launcher icon does. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits (up to 20 s) until a node shows this text, as screens load from the stub in the background. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The screen's vertical lazy list (the node that scrolls to an index). */
fun ComposeTestRule.lazyList(): SemanticsNodeInteraction =
    onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

/** Waits (up to 20 s) until the lazy list holds item [index], as its pages load, and scrolls to it. */
fun ComposeTestRule.waitForItem(index: Int) = waitUntil(20_000) { runCatching { lazyList().performScrollToIndex(index) }.isSuccess }

/** Every text on the screen, in order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
            .flatten()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            .toList()
    }

/** Writes what the screen shows to a PNG file. */
fun ComposeTestRule.screenshot(file: File): File {
    val bmp = onRoot().captureToImage().asAndroidBitmap()
    file.parentFile!!.mkdirs()
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The web view that the activity shows now (the web route's page). */
fun ActivityScenario<MainActivity>.webView(): WebView {
    var found: WebView? = null
    fun look(v: View) { if (v is WebView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { look(v.getChildAt(it)) } }
    onActivity { look(it.window.decorView) }
    return found!!
}

/** A slow network for a test: passes each GET on to [target] after [delayMs] and keeps the queries it passed. */
class SlowProxy(private val target: String, private val delayMs: Long) {
    val queries: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val base = "http://127.0.0.1:${http.address.port}/"

    init {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { ex ->
            ex.use {
                val path = ex.requestURI.toString().removePrefix("/")
                queries += path
                Thread.sleep(delayMs)
                val body = URL(target + path).readBytes()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
