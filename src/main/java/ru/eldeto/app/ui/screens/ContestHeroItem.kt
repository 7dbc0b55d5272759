package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.ContestFull

// ── Hero конкурса ────────────────────────────────────────

@Composable
internal fun LazyGridItemScope.ContestHeroItem(
    c: ContestFull, loggedIn: Boolean, onEnterClick: () -> Unit,
) { ContestHero(c, loggedIn, onEnterClick) }
