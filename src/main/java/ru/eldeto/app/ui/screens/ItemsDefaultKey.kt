package ru.eldeto.app.ui.screens

/** Ключ по умолчанию для LazyListScope.items: всегда null. */
internal object ItemsDefaultKey : Function1<Any?, Any?> {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(it: Any?): Any? = null
}
