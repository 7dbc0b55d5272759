/*
 * Wraps RaHero as a lazy-list item, and reading followers.value here makes composition recompose
 * the hero when that state changes.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RadioArtistHeroItem(
    private val author: RaAuthor,
    private val followers: MutableState<Int>,
) {

    @Composable
    fun LazyItemScope.Content() {
        RaHero(author, followers.value)
    }
}
