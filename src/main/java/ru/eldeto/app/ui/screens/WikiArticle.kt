package ru.eldeto.app.ui.screens

/** Статья wiki: раскрывающаяся карточка с заголовком, кратким описанием и блоками контента. */
internal data class WikiArticle(
    val id: String,
    val title: String,
    val subtitle: String,
    val body: List<WBlock>,
)
