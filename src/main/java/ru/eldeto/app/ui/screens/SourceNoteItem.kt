package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.Net

/** Пункт списка со ссылкой на страницу наставников. */
@Composable
internal fun LazyItemScope.SourceNoteItem(open: (url: String, title: String) -> Unit) {
    // A tap always opens the mentors page under a fixed title.
    SourceNote { open(Net.base + "nastavniki.php", "Наставники") }
}
