package ru.eldeto.app.ui.screens

// Default content type: none for every item.
object BiblioSectionNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
