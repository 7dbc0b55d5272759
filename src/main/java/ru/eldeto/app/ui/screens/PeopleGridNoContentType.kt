package ru.eldeto.app.ui.screens

// Default content type: no type for any item.
private object PeopleGridNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items in one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
