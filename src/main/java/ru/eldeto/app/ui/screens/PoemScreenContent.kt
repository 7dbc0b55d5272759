/*
 * Bundles the poem screen's data, states and callbacks into a function object of type
 * (LazyListScope) -> Unit. It can then be passed wherever lazy-list content is expected. Calling
 * it forwards every captured value to the poemScreenContent extension, which adds the items. The
 * MutableState fields are shared references, so writes through them reach every holder of the same
 * state.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.PoemFull
import ru.eldeto.app.data.PoemPage

/**
 * Passes the captured screen state to [poemScreenContent] for the lazy list it is invoked on.
 */
private class PoemScreenContent(
    private val full: PoemFull,
    private val page: PoemPage,
    private val onBack: () -> Unit,
    private val onNavigate: (String?) -> Unit,
    private val onPageSelected: (Int) -> Unit,
    private val items: List<PoemHeaderSeriesItem>,
    private val showMore: Boolean,
    private val onRetry: () -> Unit,
    private val liked: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val likes: MutableState<Int>,
    private val busyLike: MutableState<Boolean>,
    private val expandedSeries: MutableState<Boolean>,
    private val text: String,
    private val context: Context,
    private val onPlay: (String?) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Receives the scope of whichever lazy list invokes this object and adds the screen's items to
     * it.
     */
    override operator fun invoke(listScope: LazyListScope) {
        // The arguments are positional, so their order must match poemScreenContent's parameters;
        // swapping same-typed ones such as liked and expandedSeries would still compile.
        listScope.poemScreenContent(
            full, page, onBack, onNavigate, onPageSelected, items, showMore, onRetry, liked, scope,
            likes, busyLike, expandedSeries, text, context, onPlay
        )
    }
}
