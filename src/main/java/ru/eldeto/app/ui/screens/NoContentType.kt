package ru.eldeto.app.ui.screens

/** Default content type of a lazy item: none. */
private val NoContentType: (Any) -> Any? = { null }
