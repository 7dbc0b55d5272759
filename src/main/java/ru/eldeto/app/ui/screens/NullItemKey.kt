package ru.eldeto.app.ui.screens

// Item function that always yields null.

private object NullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored; every item maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
