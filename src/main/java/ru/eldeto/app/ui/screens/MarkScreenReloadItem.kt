/*
 * Adapts MarkMineCard into a lazy list item, reading status, the loading flag and the error from
 * shared states so the card recomposes when they change. The card asks for a reload by raising the
 * shared reload counter.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MarkScreenReloadItem(
    private val onLogin: () -> Unit,
    private val onOpenWeb: (String, String) -> Unit,
    private val status: MutableState<MarkStatusResp?>,
    private val statusLoading: MutableState<Boolean>,
    private val statusError: MutableState<String?>,
    private val reload: MutableIntState,
) : @Composable
    LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The lambda is remembered with no keys, so it keeps the counter captured at first
        // composition. Each call adds one; for example, a counter at 0 becomes 1.
        val onReload = remember {
            { reload.intValue = reload.intValue + 1 }
        }
        MarkMineCard(
            status = status.value,
            loading = statusLoading.value,
            error = statusError.value,
            onLogin = onLogin,
            onOpenWeb = onOpenWeb,
            onReload = onReload,
        )
    }
}
