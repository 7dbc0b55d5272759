/*
 * Holds one required poem and two related item lists that default to empty.
 */
package ru.eldeto.app.data

data class PoemPage(
    val poem: PoemFull,
    val moreTitle: String = "Ещё у этого автора",
    val more: List<PoemItem> = emptyList(),
    val also: List<PoemItem> = emptyList()
)
