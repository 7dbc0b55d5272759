package ru.eldeto.app.ui.screens

/**
 * Returns null for every item, so all genres share one content type.
 */
object GenrePickerNoContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
