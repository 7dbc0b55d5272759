package ru.eldeto.app.ui.screens

/** Ключ элемента по индексу: применяет `key` к элементу списка `items`. */
internal class ItemsKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    /**
     * Index must lie within items, otherwise List.get throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
