/*
 * Lazy-list item for the site card. A click calls tap first, then passes the wiki page URL and its
 * title to onOpenWeb.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WikiSiteItem(val tap: () -> Unit, val onOpenWeb: (String, String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WikiSiteCard({
            tap()
            onOpenWeb("https://site.example/wiki.php", "Справка · Вики")
        })
    }
}
