package ru.eldeto.app.ui.screens

/** Resolves the key of the item at the given index. */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, else List access throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
