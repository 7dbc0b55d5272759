package ru.eldeto.app.ui.screens

/** Resolves the content type of the item at the given index. */
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, else List access throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
