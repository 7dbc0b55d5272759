package ru.eldeto.app.ui.screens

// Content type of a book row; always null.
class NarratorBookType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * items[index] is still evaluated, so an out-of-range index throws even though the result is
     * always null.
     */
    override fun invoke(index: Int) = items[index]?.let { null }
}
