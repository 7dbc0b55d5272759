package ru.eldeto.app.ui.screens

/**
 * Returns null for every item, whatever argument it is given.
 */
object AuthorListNullKey : (Any) -> Nothing? { override fun invoke(p1: Any) = null }
