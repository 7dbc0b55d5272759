/*
 * A function that ignores its item and always returns null.
 */
package ru.eldeto.app.ui.screens

object AuthorListNoContentType : (Any) -> Nothing? { override fun invoke(item: Any) = null }
