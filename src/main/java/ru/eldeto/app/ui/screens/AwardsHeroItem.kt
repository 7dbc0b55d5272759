/*
 * Wraps AwardsHero as a lazy list item, passing the whole awards response to it unchanged.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AwardsHeroItem(private val resp: AwardsResp) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        AwardsHero(resp)
    }
}
