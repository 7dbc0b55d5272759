/*
 * Renders an artist screen's action row as a lazy-list item. It shows a play pill only when the
 * response has chapters, and a follow toggle whose look depends entirely on the following state.
 * Clicks are passed to the top-level functions startChapter and like, together with the same
 * states this row reads. Any change those functions make to following is therefore recomposed
 * here. The class keeps no state of its own; it only binds its constructor arguments into the two
 * click handlers.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * All fields are vals, so a changed resp, author, covers or authed takes effect only through a new
 * instance. The three MutableState fields belong to the caller: this class reads following.value
 * directly and passes note, following and followers on to the handlers.
 */
internal class RadioArtistActions(
    private val resp: RaResp,
    private val author: RaAuthor,
    private val covers: Map<Int, String>,
    private val context: Context,
    private val authed: Boolean,
    private val onLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val note: MutableState<String>,
    private val following: MutableState<Boolean>,
    private val followers: MutableState<Int>,
) {
    /**
     * Declared as a LazyItemScope extension inside the class, so it can be called only from a lazy
     * list item with this instance in scope, for example with(actions) { Content() }.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // «▶ Слушать» — стартует с первой главы
            if (resp.chapters.isNotEmpty()) {
                // With an empty chapter list the pill is not composed at all, leaving the follow
                // toggle as the row's only child. Otherwise the index 0 passed to startChapter
                // selects the first chapter.
                Row(
                    Modifier.clip(RoundedCornerShape(24.dp)).background(brand)
                        .clickable { startChapter(resp, context, note, author, covers, 0) }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null content description leaves this icon without its own spoken label,
                    // since the Text beside it already names the action.
                    Icon(Icons.Filled.PlayArrow, null, Modifier.size(20.dp), tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text("Слушать", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // «♥ Нравится/Вы подписаны» — переключает подписку на автора
            Row(
                Modifier.clip(RoundedCornerShape(24.dp))
                    .background(if (following.value) Color(0x1AC64D53) else Color.Transparent)
                    .border(1.dp, if (following.value) brand else muted.copy(alpha = 0.5f), RoundedCornerShape(24.dp))
                    .clickable { like(authed, onLogin, scope, following, followers, author, note) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Unlike the play icon, this icon has a content description that matches the
                // visible label and switches with following.value.
                Icon(
                    if (following.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    if (following.value) "Вы подписаны" else "Нравится",
                    Modifier.size(18.dp),
                    tint = if (following.value) brand else muted
                )
                Spacer(Modifier.width(6.dp))
                // The colour follows the same following.value switch as the border and icon: brand
                // while following, otherwise the theme's onSurface colour.
                Text(
                    if (following.value) "Вы подписаны" else "Нравится",
                    color = if (following.value) brand else MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
