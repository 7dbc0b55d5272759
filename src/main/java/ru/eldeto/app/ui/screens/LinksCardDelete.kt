/*
 * Deletes a promo link by id, ignores any failure and always reloads.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.RefLink

internal suspend fun linksCardDelete(onReload: () -> Unit, l: RefLink) {
    runCatching { BookApi.promoLinkDelete(l.id) }
    onReload()
}
