package ru.eldeto.app.ui.screens

/** Тип содержимого элемента списка по умолчанию — null. */
class NullItemKey : Function1<Any?, Void?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
