package ru.eldeto.app.ui.screens

// Default content type: no type for any item.
private object PeopleListNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item means any item may reuse another's composition.
     */
    override fun invoke(item: Any?): Nothing? = null
}
