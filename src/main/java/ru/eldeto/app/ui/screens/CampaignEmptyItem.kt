/*
 * Shows the empty-list placeholder, passing PublishEmpty both callbacks and whether a token is
 * held.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class CampaignEmptyItem(
    private val onLogin: () -> Unit,
    private val onCreate: () -> Unit,
    private val token: State<String?>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A null token and an empty string both count as no token.
        val hasToken = !token.value.isNullOrEmpty()
        PublishEmpty(hasToken, onLogin, onCreate)
    }
}
