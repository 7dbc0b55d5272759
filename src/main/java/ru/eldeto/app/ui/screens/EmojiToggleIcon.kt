/*
 * Draws the emoji toggle button's icon in the brand tint, reading showEmoji so the icon recomposes
 * whenever that flag changes.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.eldeto.app.ui.theme.brand

/** Значок переключателя эмодзи: клавиатура, пока открыта панель эмодзи, иначе смайлик. */
@Composable
internal fun EmojiToggleIcon(showEmoji: MutableState<Boolean>) {
    // The content description stays "Эмодзи" in both states; only the image switches.
    Icon(
        if (showEmoji.value) Icons.Filled.Keyboard else Icons.Filled.EmojiEmotions,
        "Эмодзи",
        tint = brand,
    )
}
