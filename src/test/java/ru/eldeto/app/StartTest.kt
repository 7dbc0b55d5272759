package ru.eldeto.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** S1–S3: the start, the tabs, the update banner and the web route. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun updateBannerOffersAHigherVersionUntilLater() {
        val latest = stub.server.state.latest
        launchApp()
        rule.waitForText("Доступна версия ${latest.version_name}")
        rule.onNodeWithText("Установить").performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith(latest.apk_url.substringAfterLast('/')))
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithText("Доступна версия ${latest.version_name}").assertDoesNotExist()
    }

    @Test
    fun noBannerForTheInstalledVersion() {
        stub.server.state.latest = stub.server.state.latest.copy(version_code = 1)
        launchApp()
        rule.waitForText(stub.server.state.books.maxBy { it.views }.title)
        Thread.sleep(1000)          // the update check runs beside the catalog's loading
        rule.waitForIdle()
        rule.onNodeWithText("Позже").assertDoesNotExist()
    }
}
