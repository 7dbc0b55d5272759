package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.Genre

// Строка списка жанров: пилюля выбора, отмеченная, если это выбранный жанр.
internal fun genrePickerItem(
    items: List<Genre>,
    selected: Int,
    onPick: (Genre) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val g = items[index]
    LaChoicePill(
        text = g.name, selected = g.id == selected,
        onClick = { onPick(g) },
    )
}
