/*
 * Holds one award's fields in a serializable data class, and every property has a default, so
 * decoded input may omit any key.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates the serializer here; a property's default is used only when
 * its key is absent from the input.
 */
@Serializable
internal data class AwardItem(
    val code: String = "",
    val name: String = "",
    val group: String = "",
    val about: String = "",
    val done: Int = 0,
    val at_text: String = "",
    val fresh: Int = 0,
    val have: Int = 0,
    val need: Int = 0,
    val left: Int = 0,
    val progress: Float = 0f,
    val percent: Int = 0,
    val hint: String = "",
    val diploma: Int = 0,
    val diploma_url: String = "",
    val icon: String = "",
    val icon_w: Int = 0,       // ширина иконки
    val icon_h: Int = 0,       // высота иконки
)
