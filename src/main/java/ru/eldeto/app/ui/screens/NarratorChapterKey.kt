package ru.eldeto.app.ui.screens

/**
 * Turns an (index, item) key function into an index-only one. An out-of-range index throws.
 */
class NarratorChapterKey(private val key: (kotlin.Int, kotlin.Any?) -> kotlin.Any, private val items: kotlin.collections.List<kotlin.Any?>) : (kotlin.Int) -> kotlin.Any {
    override fun invoke(index: kotlin.Int): kotlin.Any {
        
            return key(index, items[index])
    }
}
