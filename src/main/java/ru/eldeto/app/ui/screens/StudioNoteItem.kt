package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.Net

/** Пункт списка с заметкой о студии: открывает экран студии, а без него — её страницу. */
@Composable
internal fun LazyItemScope.StudioNoteItem(
    tap: () -> Unit,
    onOpenStudio: (() -> Unit)?,
    onOpenWeb: (url: String, title: String) -> Unit,
) {
    StudioNote {
        // tap runs on every click, before either branch.
        tap()
        // Without a studio screen, the studio's web page opens instead.
        if (onOpenStudio != null) {
            onOpenStudio()
        } else {
            onOpenWeb(Net.base + "studiya.php", "Студия-коворкинг")
        }
    }
}
