/*
 * Shows an author's three counters in one top-aligned lazy-list row: followers from a shared
 * MutableState, and plays and audio chapters from the author record, each formatted by
 * radioFmtCount and labelled with one of three noun forms picked by plural.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Три стат-цифры (Подписчики/Прослушивания/Аудио-главы) в строку, зазор 22dp,
// выравнивание по верху.
class RadioArtistStats(
    private val author: RaAuthor,
    private val followers: MutableState<Int>,
) {
    /**
     * Reading followers.value during composition means that a change to that state redraws this
     * row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each stat passes the same raw count to both radioFmtCount and plural, so the word is
            // chosen from the number and not from its formatted text.
            RaStat(radioFmtCount(followers.value), plural(
                followers.value, "подписчик", "подписчика", "подписчиков"))
            RaStat(radioFmtCount(author.plays_total), plural(
                author.plays_total, "прослушивание", "прослушивания", "прослушиваний"))
            RaStat(radioFmtCount(author.audio_chapters), plural(
                author.audio_chapters, "аудио-глава", "аудио-главы", "аудио-глав"))
        }
    }
}
