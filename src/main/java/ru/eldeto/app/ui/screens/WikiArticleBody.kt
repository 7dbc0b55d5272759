/*
 * Draws the expanded part of an article card. It is a full-width column with top padding that
 * holds a 1 dp divider tinted muted at 15% alpha, followed by each body block in list order.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.eldeto.app.ui.theme.muted

/** Раскрытое содержимое карточки статьи: разделитель и блоки текста. */
internal class WikiArticleBody(val article: WikiArticle) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(modifier = Modifier
        .fillMaxWidth()
        .padding(top = 10.dp)) {
            Box(modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(muted.copy(alpha = 0.15f)))
            // When body is empty, the divider is the only thing shown.
            article.body.forEach { b -> WikiBlockView(b) }
        }
    }
}
