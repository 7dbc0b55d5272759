package ru.eldeto.app.ui.screens

/** Default content type of a lazy item: none. */
private val NullKey: (Any) -> Any? = { null }
