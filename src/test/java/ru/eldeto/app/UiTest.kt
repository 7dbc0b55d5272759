package ru.eldeto.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import java.io.File

// Helpers for tests that drive the app's screens.

/** Starts the app as its launcher icon does. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits (up to 20 s) until a node shows this text, as screens load from the stub in the background. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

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
