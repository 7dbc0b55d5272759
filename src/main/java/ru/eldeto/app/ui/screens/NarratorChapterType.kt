package ru.eldeto.app.ui.screens

// Content type of a chapter row; always null.
class NarratorChapterType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * items[index] is still evaluated, so an out-of-range index throws even though the result is
     * always null.
     */
    override fun invoke(index: Int) = items[index]?.let { null }
}
