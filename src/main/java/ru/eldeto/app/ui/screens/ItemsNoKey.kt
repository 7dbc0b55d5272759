package ru.eldeto.app.ui.screens

// Item function that yields no value for any element
object ItemsNoKey : (Any?) -> Nothing? {
    /**
     * The item is ignored, so every element, null included, gets null.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
