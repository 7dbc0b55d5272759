/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.eldeto.app.ui.screens

object GenrePickerNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
