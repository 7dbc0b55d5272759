package ru.eldeto.app.ui.screens

// Default content type for list items: none.
private object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
