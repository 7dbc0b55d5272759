package ru.eldeto.app.ui.screens

// Content type of a chapter row; always null.
class NarratorChapterType(private val items: kotlin.collections.List<kotlin.Any?>) : (kotlin.Int) -> kotlin.Any? {
    /**
     * items[index] is still evaluated, so an out-of-range index throws even though the result is
     * always null.
     */
    override fun invoke(index: kotlin.Int) = items[index]?.let { null }
}
